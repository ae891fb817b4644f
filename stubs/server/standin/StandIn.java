/*
 * Stand-in for the servers the app calls that cannot be had here: the maker's hosts
 * (collab-server, transfer-service, explorer-keys, connectivity-check, links on port 80;
 * referral-api, fcm-server, log-server, ixdeno-rest, shortlinks on port 8080) and, over https on
 * port 443, Amazon S3 and Cognito Identity. This file starts the listeners and routes each request
 * by its Host header and path; AppServer.java and Aws.java do the work and keep the state.
 *
 * Tests: StandIn.startOnce() (binds 127.0.0.1:80, :8080, :443). Alone: StandIn.main.
 * System properties: standin.keystore (PKCS12 key store for https, made by stubs/standin-keys.sh),
 * standin.keystorePassword (default "standin"), standin.dataDir (default <java.io.tmpdir>/standin),
 * standin.log=true (print each request).
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandIn {

	static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

	private static final String RUNNING_MARK = "standin.running";
	private static boolean started = false;

	/**
	 * Starts the three listeners once per JVM; later calls do nothing. Under Robolectric these
	 * classes may be loaded once per sandbox class loader: a second loader finds the JVM-wide mark
	 * and does not bind again (the server of the first one answers; its state is that loader's).
	 */
	public static synchronized void startOnce() throws IOException {
		if (started || System.getProperties().containsKey(RUNNING_MARK)) return;
		ExecutorService pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "standin");
			t.setDaemon(true);
			return t;
		});
		HttpServer http80 = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
		HttpServer http8080 = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 50);
		HttpsServer https443 = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
		https443.setHttpsConfigurator(new HttpsConfigurator(serverSslContext()));
		for (HttpServer s : new HttpServer[] {http80, http8080, https443}) {
			s.createContext("/", StandIn::handle);
			s.setExecutor(pool);
			s.start();
		}
		started = true;
		System.getProperties().put(RUNNING_MARK, "true");
	}

	public static void main(String[] args) throws Exception {
		startOnce();
		System.out.println("stand-in server listening on 127.0.0.1:80, :8080 and :443 (https); data dir " + dataDir());
		Thread.currentThread().join();
	}

	/** Where files the stand-in writes go (uploaded logs). */
	static File dataDir() {
		File dir = new File(System.getProperty("standin.dataDir",
				new File(System.getProperty("java.io.tmpdir"), "standin").getPath()));
		dir.mkdirs();
		return dir;
	}

	private static SSLContext serverSslContext() throws IOException {
		String path = System.getProperty("standin.keystore");
		if (path == null) throw new IOException("set -Dstandin.keystore=<key store made by stubs/standin-keys.sh>");
		char[] pass = System.getProperty("standin.keystorePassword", "standin").toCharArray();
		try (InputStream in = new FileInputStream(path)) {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(in, pass);
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, pass);
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(kmf.getKeyManagers(), null, null);
			return ctx;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("cannot load " + path, e);
		}
	}

	// ---------------------------------------------------------------- requests and replies

	/** One request: host (no port), decoded path, query parameters and body. */
	static final class Req {
		final HttpExchange ex;
		final String method, host, path, rawQuery;
		final Map<String, String> q = new LinkedHashMap<>();
		final byte[] body;

		Req(HttpExchange ex) throws IOException {
			this.ex = ex;
			method = ex.getRequestMethod().toUpperCase();
			String h = ex.getRequestHeaders().getFirst("Host");
			h = h == null ? "" : h.toLowerCase();
			int colon = h.lastIndexOf(':');
			host = colon > 0 && h.indexOf(']') < colon ? h.substring(0, colon) : h;
			path = ex.getRequestURI().getPath();
			rawQuery = ex.getRequestURI().getRawQuery();
			if (rawQuery != null) {
				for (String pair : rawQuery.split("&")) {
					if (pair.isEmpty()) continue;
					int eq = pair.indexOf('=');
					String name = eq < 0 ? pair : pair.substring(0, eq);
					String value = eq < 0 ? "" : pair.substring(eq + 1);
					q.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
				}
			}
			body = readAll(ex.getRequestBody());
		}

		String header(String name) {
			return ex.getRequestHeaders().getFirst(name);
		}

		String p(String name) {
			return q.get(name);
		}

		/** A required parameter; a missing one ends the request with 400. */
		String need(String name) {
			String v = q.get(name);
			if (v == null) throw new Fail(400, "missing parameter " + name);
			return v;
		}

		String bodyText() {
			return new String(body, StandardCharsets.UTF_8);
		}
	}

	/** A reply: status, headers, body. */
	static final class Reply {
		final int code;
		final Map<String, String> headers = new LinkedHashMap<>();
		final byte[] body;

		Reply(int code, String contentType, byte[] body) {
			this.code = code;
			this.body = body;
			if (contentType != null) headers.put("Content-Type", contentType);
		}

		Reply header(String name, String value) {
			headers.put(name, value);
			return this;
		}

		static Reply text(String s) {
			return new Reply(200, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
		}

		static Reply json(Object o) {
			return new Reply(200, "application/json; charset=utf-8", GSON.toJson(o).getBytes(StandardCharsets.UTF_8));
		}

		/** {"output": value}, the shape the app's parsing reads. */
		static Reply output(Object value) {
			Map<String, Object> m = new LinkedHashMap<>();
			m.put("output", value);
			return json(m);
		}

		static Reply html(int code, String s) {
			return new Reply(code, "text/html; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
		}

		static Reply redirect(String location) {
			return new Reply(302, null, new byte[0]).header("Location", location);
		}
	}

	/** Ends a request with an error status. */
	static class Fail extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int code;
		final Reply reply;

		Fail(int code, String message) {
			this(code, message, null);
		}

		Fail(int code, String message, Reply reply) {
			super(message);
			this.code = code;
			this.reply = reply;
		}
	}

	private static void handle(HttpExchange ex) throws IOException {
		Reply reply;
		try {
			Req r = new Req(ex);
			int port = ex.getLocalAddress().getPort();
			reply = port == 443 ? Aws.handle(r) : AppServer.handle(r);
			if (reply == null) reply = Reply.html(404, "<h1>404 Not Found</h1>" + escape(r.host + r.path));
		} catch (Fail f) {
			reply = f.reply != null ? f.reply : new Reply(f.code, "text/plain; charset=utf-8", String.valueOf(f.getMessage()).getBytes(StandardCharsets.UTF_8));
		} catch (Throwable t) {
			t.printStackTrace();
			reply = new Reply(500, "text/plain; charset=utf-8", String.valueOf(t).getBytes(StandardCharsets.UTF_8));
		}
		if (Boolean.getBoolean("standin.log"))
			System.out.println("standin: " + ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Host") + ex.getRequestURI() + " -> " + reply.code);
		try {
			for (Map.Entry<String, String> h : reply.headers.entrySet()) ex.getResponseHeaders().set(h.getKey(), h.getValue());
			if (reply.body.length == 0 || ex.getRequestMethod().equalsIgnoreCase("HEAD")) {
				ex.sendResponseHeaders(reply.code, -1);
			} else {
				ex.sendResponseHeaders(reply.code, reply.body.length);
				try (OutputStream out = ex.getResponseBody()) {
					out.write(reply.body);
				}
			}
		} finally {
			ex.close();
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[65536];
		int n;
		while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
		return out.toByteArray();
	}

	static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}

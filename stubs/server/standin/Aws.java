/*
 * Stand-in for Amazon S3 (<bucket>.s3.amazonaws.com and s3.amazonaws.com/<bucket>) and Amazon
 * Cognito Identity (cognito-identity.us-east-1.amazonaws.com), as the AWS Android SDK 2.16.13 calls
 * them over https. S3 keeps the objects and each bucket's lifecycle rules in memory and lets the
 * rules expire objects; Cognito hands out session credentials for the identities and tokens that
 * the ixdeno-rest amazon_cognito_identity endpoint (AppServer) issued through issueIdentity.
 * Requests must carry session credentials that the Cognito stand-in issued (their signatures are not
 * checked); a presigned URL's signature query is let through.
 */
package standin;

import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.StandIn.Fail;
import standin.StandIn.Reply;
import standin.StandIn.Req;

public class Aws {

	/**
	 * S3 hosts: s3.amazonaws.com and the regional s3-<region> / s3.<region> forms, each alone (path
	 * style) or after "<bucket>." (virtual-hosted style). The SDK asks s3-us-west-1 for a bucket's
	 * region before its first call.
	 */
	static final Pattern S3_HOSTS = Pattern.compile("^(?:(.+)\\.)?s3(?:[.-][a-z]{2}-[a-z]+-\\d)?\\.amazonaws\\.com$");
	/** The region every stand-in bucket is in. */
	static final String REGION = "us-east-1";
	static final String COGNITO_HOST = "cognito-identity.us-east-1.amazonaws.com";

	// ---------------------------------------------------------------- state

	/** A stored S3 object. */
	public static final class S3Object {
		public final byte[] data;
		public final String etag; // md5 hex, without quotes
		public final long lastModified;
		public final String contentType;

		S3Object(byte[] data, String contentType) {
			this.data = data;
			this.etag = md5Hex(data);
			this.lastModified = System.currentTimeMillis();
			this.contentType = contentType;
		}
	}

	/** One lifecycle rule as far as it acts here: objects under prefix expire after days. */
	static final class Rule {
		String id, prefix = "", status;
		Integer days;
	}

	/** bucket -> key -> object; a bucket exists once it is listed in standin.buckets. */
	private static final Map<String, TreeMap<String, S3Object>> buckets = new HashMap<>();
	/** bucket -> the lifecycle configuration XML as last PUT, and its rules. */
	private static final Map<String, String> lifecycleXml = new HashMap<>();
	private static final Map<String, List<Rule>> lifecycleRules = new HashMap<>();

	static {
		for (String b : System.getProperty("standin.buckets", "ixdeno-transfers").split(","))
			if (!b.trim().isEmpty()) buckets.put(b.trim(), new TreeMap<>());
	}

	/** A developer-authenticated identity: its id and the tokens issued for it. */
	private static final Map<String, String> identityByUser = new ConcurrentHashMap<>(); // pool|provider|user -> id
	private static final Map<String, String[]> tokens = new ConcurrentHashMap<>(); // token -> {identityId, expiry ms}
	private static final Map<String, Long> sessionExpiry = new ConcurrentHashMap<>(); // access key id -> expiry ms

	private static final long TOKEN_LIFETIME_MS = 60 * 60 * 1000L;
	private static final long SESSION_LIFETIME_S = 60 * 60;
	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * For the amazon_cognito_identity endpoint: the stable identity id of this end user in this
	 * pool (made on first sight) and a fresh token for it.
	 */
	static String[] issueIdentity(String poolId, String provider, String endUser) {
		String region = poolId.contains(":") ? poolId.substring(0, poolId.indexOf(':')) : "us-east-1";
		String id = identityByUser.computeIfAbsent(poolId + "|" + provider + "|" + endUser,
				k -> region + ":" + java.util.UUID.randomUUID());
		String token = randomToken(48);
		tokens.put(token, new String[] {id, String.valueOf(System.currentTimeMillis() + TOKEN_LIFETIME_MS)});
		return new String[] {id, token};
	}

	/** The keys stored in a bucket (for tests). */
	public static List<String> keys(String bucket) {
		synchronized (buckets) {
			expire(bucket);
			TreeMap<String, S3Object> b = buckets.get(bucket);
			return b == null ? new ArrayList<>() : new ArrayList<>(b.keySet());
		}
	}

	/** The lifecycle rules of a bucket as {id, prefix, days, status} (for tests). */
	public static List<Map<String, String>> lifecycle(String bucket) {
		List<Map<String, String>> out = new ArrayList<>();
		synchronized (buckets) {
			for (Rule r : lifecycleRules.getOrDefault(bucket, new ArrayList<>())) {
				Map<String, String> m = new LinkedHashMap<>();
				m.put("id", r.id);
				m.put("prefix", r.prefix);
				m.put("days", r.days == null ? null : String.valueOf(r.days));
				m.put("status", r.status);
				out.add(m);
			}
		}
		return out;
	}

	// ---------------------------------------------------------------- routing

	static Reply handle(Req r) throws Exception {
		if (r.host.equals(COGNITO_HOST)) return cognito(r);
		Matcher host = S3_HOSTS.matcher(r.host);
		if (!host.matches()) return null;
		String bucket, key;
		if (host.group(1) != null) { // virtual-hosted style
			bucket = host.group(1);
			key = r.path.startsWith("/") ? r.path.substring(1) : r.path;
		} else { // path style
			String p = r.path.startsWith("/") ? r.path.substring(1) : r.path;
			int slash = p.indexOf('/');
			bucket = slash < 0 ? p : p.substring(0, slash);
			key = slash < 0 ? "" : p.substring(slash + 1);
			if (bucket.isEmpty()) return s3Error(400, "InvalidRequest", "no bucket", null);
		}
		return s3(r, bucket, key);
	}

	// ---------------------------------------------------------------- S3

	private static Reply s3(Req r, String bucket, String key) {
		Reply denied = checkAccess(r);
		if (denied != null) return denied;
		synchronized (buckets) {
			TreeMap<String, S3Object> objects = buckets.get(bucket);
			if (objects == null) return s3Error(404, "NoSuchBucket", "The specified bucket does not exist", bucket);
			expire(bucket);
			boolean lifecycle = r.q.containsKey("lifecycle");
			if (key.isEmpty()) {
				if (lifecycle && r.method.equals("GET")) {
					String xml = lifecycleXml.get(bucket);
					if (xml == null) return s3Error(404, "NoSuchLifecycleConfiguration", "The lifecycle configuration does not exist", bucket);
					return xml(200, xml);
				}
				if (lifecycle && r.method.equals("PUT")) {
					String xml = r.bodyText();
					lifecycleXml.put(bucket, xml);
					lifecycleRules.put(bucket, parseRules(xml));
					expire(bucket);
					return new Reply(200, null, new byte[0]);
				}
				if (r.method.equals("GET")) return list(r, bucket, objects);
				if (r.method.equals("HEAD")) return new Reply(200, null, new byte[0]).header("x-amz-bucket-region", REGION);
				return s3Error(405, "MethodNotAllowed", "The specified method is not allowed against this resource.", bucket);
			}
			switch (r.method) {
				case "PUT": {
					byte[] data = isAwsChunked(r) ? decodeAwsChunked(r.body) : r.body;
					String type = r.header("Content-Type");
					S3Object o = new S3Object(data, type == null ? "binary/octet-stream" : type);
					objects.put(key, o);
					return new Reply(200, null, new byte[0]).header("ETag", "\"" + o.etag + "\"");
				}
				case "GET": {
					S3Object o = objects.get(key);
					if (o == null) return s3Error(404, "NoSuchKey", "The specified key does not exist.", key);
					return new Reply(200, o.contentType, o.data)
							.header("ETag", "\"" + o.etag + "\"")
							.header("Last-Modified", rfc1123(o.lastModified))
							.header("Accept-Ranges", "bytes");
				}
				case "DELETE":
					objects.remove(key);
					return new Reply(204, null, new byte[0]);
				default:
					return s3Error(405, "MethodNotAllowed", "The specified method is not allowed against this resource.", key);
			}
		}
	}

	/**
	 * The buckets are private: a request must be signed with session credentials this stand-in's
	 * Cognito issued and that have not expired (the signature itself is not checked). A presigned
	 * URL (Signature or X-Amz-Signature in the query) is let through as it is.
	 */
	private static Reply checkAccess(Req r) {
		if (r.q.containsKey("Signature") || r.q.containsKey("X-Amz-Signature")) return null;
		String auth = r.header("Authorization");
		String accessKeyId = null;
		if (auth != null) {
			Matcher v4 = Pattern.compile("Credential=([^/,\\s]+)/").matcher(auth);
			Matcher v2 = Pattern.compile("^AWS ([^:]+):").matcher(auth);
			if (v4.find()) accessKeyId = v4.group(1);
			else if (v2.find()) accessKeyId = v2.group(1);
		}
		if (accessKeyId == null) return s3Error(403, "AccessDenied", "Access Denied", null);
		Long expires = sessionExpiry.get(accessKeyId);
		if (expires == null)
			return s3Error(403, "InvalidAccessKeyId", "The AWS Access Key Id you provided does not exist in our records.", null);
		if (expires < System.currentTimeMillis()) return s3Error(400, "ExpiredToken", "The provided token has expired.", null);
		return null;
	}

	/** ListObjects (v1): keys under prefix after marker, at most max-keys of them. */
	private static Reply list(Req r, String bucket, TreeMap<String, S3Object> objects) {
		String prefix = r.q.getOrDefault("prefix", "");
		String marker = r.q.getOrDefault("marker", "");
		int maxKeys = 1000;
		try {
			if (r.p("max-keys") != null) maxKeys = Math.max(0, Math.min(1000, Integer.parseInt(r.p("max-keys"))));
		} catch (NumberFormatException e) {
			return s3Error(400, "InvalidArgument", "max-keys", null);
		}
		boolean urlEncoding = "url".equals(r.p("encoding-type"));
		NavigableMap<String, S3Object> after = marker.isEmpty() ? objects : objects.tailMap(marker, false);
		StringBuilder contents = new StringBuilder();
		int n = 0;
		boolean truncated = false;
		for (Map.Entry<String, S3Object> e : after.entrySet()) {
			if (!e.getKey().startsWith(prefix)) continue;
			if (n == maxKeys) {
				truncated = true;
				break;
			}
			n++;
			S3Object o = e.getValue();
			contents.append("<Contents><Key>").append(xmlValue(e.getKey(), urlEncoding)).append("</Key>")
					.append("<LastModified>").append(iso8601(o.lastModified)).append("</LastModified>")
					.append("<ETag>&quot;").append(o.etag).append("&quot;</ETag>")
					.append("<Size>").append(o.data.length).append("</Size>")
					.append("<StorageClass>STANDARD</StorageClass></Contents>");
		}
		StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		x.append("<ListBucketResult xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\">")
				.append("<Name>").append(StandIn.escape(bucket)).append("</Name>")
				.append("<Prefix>").append(xmlValue(prefix, urlEncoding)).append("</Prefix>")
				.append("<Marker>").append(xmlValue(marker, urlEncoding)).append("</Marker>")
				.append("<MaxKeys>").append(maxKeys).append("</MaxKeys>");
		if (urlEncoding) x.append("<EncodingType>url</EncodingType>");
		x.append("<IsTruncated>").append(truncated).append("</IsTruncated>")
				.append(contents).append("</ListBucketResult>");
		return xml(200, x.toString());
	}

	/** Drops the objects whose lifecycle rule has expired them (call with buckets locked). */
	private static void expire(String bucket) {
		List<Rule> rules = lifecycleRules.get(bucket);
		TreeMap<String, S3Object> objects = buckets.get(bucket);
		if (rules == null || objects == null) return;
		long now = System.currentTimeMillis();
		for (Iterator<Map.Entry<String, S3Object>> it = objects.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry<String, S3Object> e = it.next();
			for (Rule rule : rules) {
				if (rule.days == null || !"Enabled".equalsIgnoreCase(rule.status) || !e.getKey().startsWith(rule.prefix)) continue;
				// S3 counts from the creation time and rounds up to the next midnight UTC
				LocalDate day = Instant.ofEpochMilli(e.getValue().lastModified).atZone(ZoneOffset.UTC).toLocalDate();
				long expiresAt = day.plusDays(rule.days + 1L).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
				if (now >= expiresAt) {
					it.remove();
					break;
				}
			}
		}
	}

	private static List<Rule> parseRules(String xml) {
		List<Rule> rules = new ArrayList<>();
		Matcher m = Pattern.compile("<Rule>(.*?)</Rule>", Pattern.DOTALL).matcher(xml);
		while (m.find()) {
			String body = m.group(1);
			Rule rule = new Rule();
			rule.id = tag(body, "ID");
			String prefix = tag(body, "Prefix"); // a plain Prefix or the one inside Filter
			rule.prefix = prefix == null ? "" : prefix;
			rule.status = tag(body, "Status");
			String expiration = tag(body, "Expiration");
			String days = expiration == null ? null : tag(expiration, "Days");
			rule.days = days == null ? null : Integer.valueOf(days.trim());
			rules.add(rule);
		}
		return rules;
	}

	private static String tag(String xml, String name) {
		Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
		return m.find() ? unescape(m.group(1)) : null;
	}

	private static boolean isAwsChunked(Req r) {
		String sha = r.header("x-amz-content-sha256");
		String enc = r.header("Content-Encoding");
		return (sha != null && sha.startsWith("STREAMING-")) || (enc != null && enc.contains("aws-chunked"));
	}

	/** aws-chunked body: "<hex size>;chunk-signature=...\r\n<data>\r\n" ... ending with size 0. */
	private static byte[] decodeAwsChunked(byte[] in) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int pos = 0;
		while (pos < in.length) {
			int eol = pos;
			while (eol + 1 < in.length && !(in[eol] == '\r' && in[eol + 1] == '\n')) eol++;
			String header = new String(in, pos, eol - pos, StandardCharsets.US_ASCII);
			int semi = header.indexOf(';');
			int size = Integer.parseInt((semi < 0 ? header : header.substring(0, semi)).trim(), 16);
			pos = eol + 2;
			if (size == 0) break;
			out.write(in, pos, size);
			pos += size + 2;
		}
		return out.toByteArray();
	}

	private static Reply s3Error(int code, String awsCode, String message, String resource) {
		String x = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + awsCode + "</Code><Message>"
				+ StandIn.escape(message) + "</Message>"
				+ (resource == null ? "" : "<Resource>" + StandIn.escape(resource) + "</Resource>")
				+ "<RequestId>" + randomToken(8) + "</RequestId></Error>";
		return xml(code, x);
	}

	private static Reply xml(int code, String x) {
		return new Reply(code, "application/xml", x.getBytes(StandardCharsets.UTF_8));
	}

	private static String xmlValue(String s, boolean urlEncoding) {
		try {
			return StandIn.escape(urlEncoding ? URLEncoder.encode(s, "UTF-8") : s);
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String unescape(String s) {
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
	}

	// ---------------------------------------------------------------- Cognito Identity

	private static Reply cognito(Req r) {
		if (!r.method.equals("POST")) return cognitoError(400, "InvalidParameterException", "POST only");
		String target = r.header("X-Amz-Target");
		Map<String, Object> in = StandIn.GSON.fromJson(r.bodyText(), new TypeToken<Map<String, Object>>() {}.getType());
		if (in == null) in = new HashMap<>();
		if ("AWSCognitoIdentityService.GetCredentialsForIdentity".equals(target)) return getCredentialsForIdentity(in);
		return cognitoError(400, "UnknownOperationException", "unsupported operation " + target);
	}

	private static Reply getCredentialsForIdentity(Map<String, Object> in) {
		Object identityId = in.get("IdentityId");
		if (!(identityId instanceof String)) return cognitoError(400, "InvalidParameterException", "IdentityId required");
		if (!identityByUser.containsValue(identityId))
			return cognitoError(400, "ResourceNotFoundException", "Identity '" + identityId + "' not found.");
		Object logins = in.get("Logins");
		Object token = logins instanceof Map ? ((Map<?, ?>) logins).get("cognito-identity.amazonaws.com") : null;
		String[] issued = token == null ? null : tokens.get(token.toString());
		if (issued == null || !issued[0].equals(identityId) || Long.parseLong(issued[1]) < System.currentTimeMillis())
			return cognitoError(400, "NotAuthorizedException", "Invalid login token.");
		String accessKeyId = "ASIA" + randomToken(16).toUpperCase(Locale.ROOT);
		long expiration = System.currentTimeMillis() / 1000 + SESSION_LIFETIME_S;
		sessionExpiry.put(accessKeyId, expiration * 1000);
		Map<String, Object> creds = new LinkedHashMap<>();
		creds.put("AccessKeyId", accessKeyId);
		creds.put("SecretKey", randomToken(40));
		creds.put("SessionToken", randomToken(120));
		creds.put("Expiration", expiration);
		Map<String, Object> out = new LinkedHashMap<>();
		out.put("IdentityId", identityId);
		out.put("Credentials", creds);
		return new Reply(200, "application/x-amz-json-1.1", StandIn.GSON.toJson(out).getBytes(StandardCharsets.UTF_8));
	}

	private static Reply cognitoError(int code, String type, String message) {
		Map<String, Object> out = new LinkedHashMap<>();
		out.put("__type", type);
		out.put("message", message);
		return new Reply(code, "application/x-amz-json-1.1", StandIn.GSON.toJson(out).getBytes(StandardCharsets.UTF_8))
				.header("x-amzn-ErrorType", type);
	}

	// ---------------------------------------------------------------- helpers

	static String md5Hex(byte[] data) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(data)) sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String randomToken(int length) {
		String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length; i++) sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
		return sb.toString();
	}

	private static String rfc1123(long ms) {
		SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return f.format(new Date(ms));
	}

	private static String iso8601(long ms) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(ms));
	}
}

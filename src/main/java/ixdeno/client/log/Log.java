/*
 * Collects log text in one shared in-memory buffer and sends it to a remote HTTP endpoint on a
 * timer. Callers either append at once through the synchronized pr and logException methods, or
 * submit a task to a two-thread pool that formats the entry and then calls pr. A single-thread
 * scheduler, started when the class loads, drains the buffer through getLog and uploads it; if the
 * upload fails, it puts the text back at the front of the buffer. File helpers append or overwrite
 * text under their own lock, DATA_LOCK, which is separate from the buffer's class lock.
 */
package ixdeno.client.log;

import ixdeno.client.service.Common;
import ixdeno.client.utils.Global;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class Log {

	/**
	 * Volatile so the uploader thread can test it without taking the lock. Every append path sets
	 * it; only getLog clears it, and a failed upload sets it again.
	 */
	private static volatile boolean HAS_LOG;
	/**
	 * Only the single-argument pr increments this, and getLog resets it.
	 */
	private static int LOG_COUNTER;
	private static final boolean PRINT_EXTRA_DEBUG_LOGS_TO_FILE = false;
	private static boolean flag = true;
	/**
	 * Every write to this buffer happens while holding the Log.class monitor, either in the
	 * synchronized static methods or in the explicit block in writeLogToServer, so a single lock
	 * covers all changes.
	 */
	private static StringBuffer logBuffer = new StringBuffer();
	private static String line_sep = System.getProperty("line.separator");
	/**
	 * Having one thread means scheduled uploads never overlap.
	 */
	private final static ScheduledExecutorService uploadFileExecutor = Executors.newSingleThreadScheduledExecutor();
	/**
	 * With two worker threads, two tasks submitted one after the other can run at the same time,
	 * so their entries may reach the buffer in either order.
	 */
	private final static ExecutorService logWriterService = Executors.newFixedThreadPool(2);

	static {
		// The executor fields above are initialized first because static initializers run in
		// textual order, so the scheduler exists before it is started here.
		Common.SINGLETON.createTempDirToSaveTempFile("ixdeno");
		initUploaderExecutor();
	}

	/**
	 * The task is submitted even when the constant is false, and then does nothing. Neither this
	 * method nor the next one prints to standard output.
	 */
	public static void addExtraDebugLogEntryWithSysout(final String txt) {
		Runnable logRunnable = new Runnable() {
			public void run() {
				if (PRINT_EXTRA_DEBUG_LOGS_TO_FILE) {
					Log.pr(txt);
				}
			};
		};
		logWriterService.submit(logRunnable);
	}

	public static void addExtraDebugLogEntryWithoutSysout(final String txt) {
		Runnable logRunnable = new Runnable() {
			public void run() {
				if (PRINT_EXTRA_DEBUG_LOGS_TO_FILE) {
					Log.pr(txt);
				}
			};
		};
		logWriterService.submit(logRunnable);
	}

	/**
	 * Formatting and buffering run later on a pool thread, so this returns before the entry is in
	 * the buffer, and a getLog right afterwards may not include it. The catch covers submit
	 * throwing, for example after the pool rejects tasks.
	 */
	public static void addLogEntryWithSysout(final String txt) {
		try {
			Runnable logRunnable = new Runnable() {
				public void run() {
					Log.pr(txt);
					System.out.println(new Date() + "\t " + txt);
				};
			};
			logWriterService.submit(logRunnable);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Appends one line of the form "date, five spaces, text". Callers are the pool tasks and
	 * logExceptionWithSysout.
	 */
	private static synchronized void pr(String txt) {
		if (flag) {
			logBuffer.append(new Date());
			logBuffer.append("     ");
			logBuffer.append(txt);
			logBuffer.append(line_sep);
			HAS_LOG = true;
			LOG_COUNTER++;
		}
	}

	/**
	 * Joins the parts with two spaces. Unlike the single-argument form, it leaves LOG_COUNTER
	 * unchanged.
	 */
	public static synchronized void pr(String txt1, String txt2) {
		if (flag) {
			logBuffer.append(new Date());
			logBuffer.append("  ");
			logBuffer.append(txt1);
			logBuffer.append("  ");
			logBuffer.append(txt2);
			logBuffer.append(line_sep);
			HAS_LOG = true;
		}
	}

	public static synchronized void pr(String txt1, String txt2, String txt3) {
		if (flag) {
			logBuffer.append(new Date());
			logBuffer.append("  ");
			logBuffer.append(txt1);
			logBuffer.append("  ");
			logBuffer.append(txt2);
			logBuffer.append("  ");
			logBuffer.append(txt3);
			logBuffer.append(line_sep);
			HAS_LOG = true;
		}
	}

	public static synchronized void pr(String txt1, String txt2, String txt3, String txt4) {
		if (flag) {
			logBuffer.append(new Date());
			logBuffer.append("  ");
			logBuffer.append(txt1);
			logBuffer.append("  ");
			logBuffer.append(txt2);
			logBuffer.append("  ");
			logBuffer.append(txt3);
			logBuffer.append("  ");
			logBuffer.append(txt4);
			logBuffer.append(line_sep);
			HAS_LOG = true;
		}
	}

	/**
	 * The whole block is built on the pool thread and handed to pr as one string, so it lands in
	 * the buffer unbroken; another thread's entry cannot end up between its marker lines.
	 */
	public static void logExceptionWithSysout(final Throwable ex) {
		Runnable logRunnable = new Runnable() {
			public void run() {
				final StringBuilder expLog = new StringBuilder();
				expLog.append(line_sep + "//************************  EXCEPTION  *************************//" + line_sep);
				expLog.append(new Date());
				expLog.append("  ");
				final StringWriter strWriter = new StringWriter();
				ex.printStackTrace(new PrintWriter(strWriter));
				expLog.append(strWriter.toString());
				expLog.append(line_sep + "//************************  END EXCEPTION  *************************//" + line_sep);
				expLog.append(line_sep);
				pr(expLog.toString());
				System.out.println(new Date() + "\t " + expLog.toString());
			};
		};
		logWriterService.submit(logRunnable);

	}

	/**
	 * Appends directly on the caller's thread and does not check flag.
	 */
	public static synchronized void logException(Throwable e) {
		StringWriter strWriter;
		String str = line_sep + "//************************  EXCEPTION  *************************//" + line_sep;
		logBuffer.append(str);
		logBuffer.append(new Date());
		logBuffer.append("  ");
		strWriter = new StringWriter();
		e.printStackTrace(new PrintWriter(strWriter));
		str = strWriter.toString();
		logBuffer.append(str);
		str = line_sep + "//************************  END EXCEPTION  *************************//" + line_sep;
		logBuffer.append(str);
		logBuffer.append(line_sep);
		HAS_LOG = true;
	}

	/**
	 * The message comes right after the date, and the start marker follows it with no separator.
	 * The StringWriter is closed after use, but its content has already been copied.
	 */
	public static synchronized void logException(String msg1, Throwable e) {
		StringWriter strWriter;
		String str = line_sep + "//************************  EXCEPTION  *************************//" + line_sep;
		logBuffer.append(new Date());
		logBuffer.append("  ");
		logBuffer.append(msg1);
		logBuffer.append(str);
		strWriter = new StringWriter();
		e.printStackTrace(new PrintWriter(strWriter));
		str = strWriter.toString();
		logBuffer.append(str);
		str = line_sep + "//************************  END EXCEPTION  *************************//" + line_sep;
		logBuffer.append(str);
		logBuffer.append(line_sep);
		HAS_LOG = true;
		try {
			strWriter.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Uses "\n" rather than line_sep and accepts a null Throwable, in which case only the message
	 * and the two markers are written.
	 */
	public static synchronized void logException(String msg1, Throwable e, boolean logOnly) {
		logBuffer.append(new Date());
		logBuffer.append("  ");
		logBuffer.append(msg1);
		String str = "\n" + "//************************  EXCEPTION  *************************//" + "\n";
		logBuffer.append(str);
		StringWriter strWriter = new StringWriter();
		if (e != null) {
			e.printStackTrace(new PrintWriter(strWriter));
			str = strWriter.toString();
			logBuffer.append(str);
		}

		str = "\n" + "//************************  END EXCEPTION  *************************//" + "\n";
		logBuffer.append(str);
		logBuffer.append("\n");
		HAS_LOG = true;
		try {
			strWriter.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * No stack trace: the text sits between the date and the start marker, and the end marker
	 * follows right after.
	 */
	public static synchronized void logException(String str) {
		String str1 = line_sep + "//************************  EXCEPTION  *************************//" + line_sep;
		logBuffer.append(new Date());
		logBuffer.append("  ");
		logBuffer.append(str);
		logBuffer.append(str1);
		str1 = line_sep + "//************************  END EXCEPTION  *************************//" + line_sep;
		logBuffer.append(str1);
		logBuffer.append(line_sep);
		HAS_LOG = true;
	}

	/**
	 * Reading and clearing happen under the same lock, so no entry can be added between toString
	 * and setLength and then lost.
	 */
	public static synchronized String getLog() {
		final String log = logBuffer.toString();
		logBuffer.setLength(0);
		HAS_LOG = false;
		LOG_COUNTER = 0;
		return log;
	}

	/**
	 * Returns a snapshot but leaves the buffer, HAS_LOG and LOG_COUNTER as they are.
	 */
	public static synchronized String getLogWithoutClear() {
		final String log = logBuffer.toString();
		return log;
	}

	// //////////////////////////////////////////////////////////////////////////////////////
	// Move the buffered log (if any) to the log file in the local downloads folder
	// //////////////////////////////////////////////////////////////////////////////////////
	@SuppressWarnings("unused")
	private static void writeLogToLocalDevice() {
		try {
			if (Global.DOWNLOADS_PATH == null)
				return;
			final String localDownloadsFolder = Global.DOWNLOADS_PATH.getAbsolutePath();
			if (HAS_LOG && localDownloadsFolder != null) {
				String log = getLog();
				appendLogToLocalFile(log, new File(localDownloadsFolder + "/ixdeno_logs.txt"));
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	// //////////////////////////////////////////////////////////////////////////////////////
	// Write message in local filesystem
	// //////////////////////////////////////////////////////////////////////////////////////
	public static void writeLogToLocalDevice_NoAsync(String txt1) {
		// Runs on the caller's thread. It writes a line separator and then the dated text in two
		// separate appends, and each append opens the file again.
		try {
			if (Global.DOWNLOADS_PATH == null)
				return;
			final String localDownloadsFolder = Global.DOWNLOADS_PATH.getAbsolutePath();
			appendLogToLocalFile(line_sep, new File(localDownloadsFolder + "/ixdeno_logs.txt"));
			appendLogToLocalFile(new Date() + "\t " + txt1, new File(localDownloadsFolder + "/ixdeno_logs.txt"));
			System.out.println(txt1);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	// //////////////////////////////////////////////////////////////////////////////////////
	// Uploads the buffered log only if HAS_LOG is true and the server is reachable; run periodically by the upload executor
	// //////////////////////////////////////////////////////////////////////////////////////
	private static void writeLogToServer() {
		// The catch-all matters because scheduleAtFixedRate stops all later runs once a task
		// throws.
		try {
			if (HAS_LOG && Global.UPLOAD_LOGS_TO_SERVER) {
				if (testInternet("connectivity-check.example")) {
					// The buffer is drained outside the lock, so other threads can keep appending
					// while the upload runs.
					String log = getLog();
					if (uploadLogFileToServer(log) == null) {
						synchronized (Log.class) {
							// Example: the buffer held "A" when it was drained, and "B" was added
							// during the upload. After the insert the buffer reads "AB", so older
							// text stays first.
							logBuffer.insert(0, log);
							HAS_LOG = true;
						}
					}
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns true only if a TCP connection to port 80 succeeds within 1000 ms. The socket is
	 * closed on both outcomes.
	 */
	private static boolean testInternet(String url) {
		Socket socket = new Socket();
		int timeout = 1000;
		InetSocketAddress socketAddress = new InetSocketAddress(url, 80);
		try {
			socket.connect(socketAddress, timeout);

		} catch (IOException e) {
			return false; // Either timeout or unreachable or failed DNS lookup.
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
				// ignore
			}
		}
		return true;

	}

	private static void initUploaderExecutor() {
		Runnable scheduledRunnable = new Runnable() {
			public void run() {
				writeLogToServer();
			}
		};
		// The first run is 10 seconds after class load, then every 30 seconds.
		uploadFileExecutor.scheduleAtFixedRate(scheduledRunnable, 10, 30, TimeUnit.SECONDS);
	}

	private static String uploadLogFileToServer(String log) {
		// Example: brand "BrandX", model "M1", release "11", id "ABC" give
		// "brandx_m1_android_11_abc", which is then padded with spaces to 100 characters. Null
		// fields are left out together with their underscore.
		String br = Global.BRAND != null ? Global.BRAND.toLowerCase() : "";
		String md = Global.MODEL != null ? "_" + Global.MODEL.toLowerCase() : "";
		String rel = Global.VERSIONRELEASE != null ? "_" + Global.VERSIONRELEASE.toLowerCase() : "";
		String uid = Global.DEVICEID_OR_SERIAL != null ? "_" + Global.DEVICEID_OR_SERIAL.toLowerCase() : "";
		// brand_model_android_release_deviceid, sent as a 100 character header before the log
		StringBuilder description = new StringBuilder(br + md + "_android" + rel + uid);
		byte[] logBytes = log.getBytes();
		HttpURLConnection urlConnection = null;
		try {
			URL url = new URL("http://log-server.example:8080/ixdeno/upload_log_and_write_on_server");
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setReadTimeout(10000);
			urlConnection.setConnectTimeout(15000);
			urlConnection.setRequestMethod("POST");
			urlConnection.setUseCaches(false);
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			urlConnection.setRequestProperty("Connection", "Keep-Alive");
			// Padding counts characters, not bytes, and a longer description is sent without being
			// shortened, so the header length is exactly 100 bytes only for single-byte text that
			// is 100 characters or shorter.
			while (description.length() < 100)
				description.append(" ");
			byte[] descriptionBytes = description.toString().getBytes();
			// uploading log_content to server
			BufferedOutputStream httpOut = new BufferedOutputStream(urlConnection.getOutputStream());
			try {
				httpOut.write(descriptionBytes);
				httpOut.write(logBytes);
				httpOut.flush();
			} finally {
				httpOut.close();
			}
			urlConnection.connect();
			// Any HTTP 200 reply counts as success, even with an empty body, because the lines are
			// joined without separators into a non-null string. Any other status or exception
			// leads to the null return, and the caller then restores the log.
			if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				BufferedReader reader = null;
				StringBuilder _contents = new StringBuilder();
				try {
					reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
					String str1 = null;
					while ((str1 = reader.readLine()) != null) {
						_contents.append(str1);
					}
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (reader != null) {
						try {
							reader.close();
						} catch (IOException ex) {
							ex.printStackTrace();
						}
					}
				}
				return _contents.toString();
			}
		} catch (Throwable e) {
			System.out.println("uploadLogFileToServer: " + e.getMessage());
		} finally {
			if (urlConnection != null)
				urlConnection.disconnect();
		}
		return null;
	}

	/**
	 * A zero-length array used only as a monitor for file writes.
	 */
	private static final Object[] DATA_LOCK = new Object[0];

	@SuppressWarnings("unused")
	public static boolean writeLogToLocalFile(String txt1, File data_file) {
		boolean updated = false;
		try {
			synchronized (DATA_LOCK) {
				if (data_file != null) {
					data_file.createNewFile();
					Writer file_writer = new BufferedWriter(new FileWriter(data_file), 1024);
					file_writer.write(txt1);
					file_writer.close();
					updated = true;
				}
			}

		} catch (IOException ex) {
		}
		return updated;
	}

	/**
	 * Opens in append mode, writes only if the file is writable, and returns false when nothing
	 * was written.
	 */
	private static boolean appendLogToLocalFile(String txt1, File data_file) {
		boolean updated = false;
		try {
			data_file.createNewFile();
			synchronized (DATA_LOCK) {
				if (data_file != null && data_file.canWrite()) {
					Writer file_writer = new BufferedWriter(new FileWriter(data_file, true), 1024);
					try {
						file_writer.write(txt1);
					} finally {
						file_writer.close();
					}
					updated = true;
				}
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return updated;
	}

	/**
	 * Sets the user id and queues one entry. The pool threads come from the default thread factory
	 * and are not daemon threads, so the JVM keeps running after main returns.
	 */
	public static void main(String[] args) {
		Global.MY_USERID = "someone@mail.example";

		Log.addLogEntryWithSysout("log written by android: " + Global.MY_USERID);
	}

}

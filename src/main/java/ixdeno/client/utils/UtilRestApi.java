package ixdeno.client.utils;

import ixdeno.client.handler.MessageHandler;
import ixdeno.client.log.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonString;
import javax.json.JsonValue;

/**
 * The device message queue on the server: messages to a device that is not on this network go to
 * its queue (keyed by its MAC, high or low priority), and each device polls its own queues and
 * hands the messages to MessageHandler.
 */
public class UtilRestApi {

	private static final String REST_URL = "http://ixdeno-rest.example:8080/ixdeno/";

	private static final String HIGH_PRIORITY = "high";
	private static final String LOW_PRIORITY = "low";

	/**
	 * One sender thread per priority, so the messages to the server keep their order and callers
	 * (some on the UI thread) don't wait for the network.
	 */
	private static final ExecutorService highPrioritySendExecutor = Executors.newSingleThreadExecutor();
	private static final ExecutorService lowPrioritySendExecutor = Executors.newSingleThreadExecutor();

	public static void sendHighPriorityRequestToPeerWithIP(JsonObject msg, String deviceName, String ipAddress, String macAddress) {
		sendRequestToPeer(highPrioritySendExecutor, HIGH_PRIORITY, msg, deviceName, ipAddress, macAddress);
	}

	public static void sendLowPriorityRequestToPeerWithIP(JsonObject msg, String deviceName, String ipAddress, String macAddress) {
		sendRequestToPeer(lowPrioritySendExecutor, LOW_PRIORITY, msg, deviceName, ipAddress, macAddress);
	}

	private static void sendRequestToPeer(ExecutorService executor, final String priority, final JsonObject msg,
			final String deviceName, final String ipAddress, final String macAddress) {
		Runnable sendRequest = new Runnable() {
			@Override
			public void run() {
				try {
					String urlStr = REST_URL + "send_message_to_device?macAddress=" + URLEncoder.encode(macAddress, "UTF-8")
							+ "&priority=" + priority;
					String output = getOutputAsString(post(urlStr, msg.toString()));
					if (!"success".equalsIgnoreCase(output)) {
						System.out.println(new Date() + "\t UtilRestApi -> send " + priority + " priority message to "
								+ deviceName + " (" + ipAddress + "|" + macAddress + ") -> " + output);
					}
				} catch (Throwable t) {
					Log.logExceptionWithSysout(t);
				}
			}
		};
		executor.execute(sendRequest);
	}

	public static void checkForHighPriorityMsgAndImplement() {
		implementMessages(getMessagesOfThisDevice(HIGH_PRIORITY));
	}

	public static void checkForLowPriorityMsgAndImplement() {
		implementMessages(getMessagesOfThisDevice(LOW_PRIORITY));
	}

	//at start: messages queued while the app was closed are dropped
	public static void checkForQueuedMessagesOnServerAndDelete_HighPriority() {
		List<String> dropped = getMessagesOfThisDevice(HIGH_PRIORITY);
		System.out.println(new Date() + "\t UtilRestApi -> deleted queued high priority messages: " + dropped.size());
	}

	public static void checkForQueuedMessagesOnServerAndDelete_LowPriority() {
		List<String> dropped = getMessagesOfThisDevice(LOW_PRIORITY);
		System.out.println(new Date() + "\t UtilRestApi -> deleted queued low priority messages: " + dropped.size());
	}

	/**
	 * Sends the connect request (RequestSendUtil.generateConnectToDeviceRequestJson) to the device
	 * whose code is its "generator_code"; that device asks its user to approve.
	 */
	public static void uploadAndGetGeneratorDetailsFromServer(String json) {
		try {
			JsonReader reader = Json.createReader(new StringReader(json));
			JsonObject request = reader.readObject();
			reader.close();
			String generatorCode = request.getString("generator_code");

			String urlStr = REST_URL + "connect_to_device?generatorCode=" + URLEncoder.encode(generatorCode, "UTF-8");
			String output = getOutputAsString(post(urlStr, json));
			Log.addLogEntryWithSysout(new Date() + "\t UtilRestApi -> connect to device with code " + generatorCode + " -> " + output);
		} catch (Throwable t) {
			Log.logExceptionWithSysout(t);
		}
	}

	//fetches (and so removes from the server) this device's queued messages, oldest first
	private static List<String> getMessagesOfThisDevice(String priority) {
		List<String> messages = new ArrayList<String>();
		try {
			String urlStr = REST_URL + "get_messages_of_device?macAddress=" + URLEncoder.encode(Global.MAC_ADDRESS, "UTF-8")
					+ "&secureCode=" + URLEncoder.encode(Global.MY_DEVICE_SECURE_CODE, "UTF-8")
					+ "&priority=" + priority;
			JsonValue output = getOutput(post(urlStr, null));
			if (output == null) {
				return messages;
			}
			if (output.getValueType() == JsonValue.ValueType.ARRAY) {
				for (JsonValue message : (JsonArray) output) {
					if (message.getValueType() == JsonValue.ValueType.STRING) {
						messages.add(((JsonString) message).getString());
					} else {
						messages.add(message.toString());
					}
				}
			} else if (output.getValueType() == JsonValue.ValueType.STRING) {
				messages.add(((JsonString) output).getString());
			}
		} catch (Throwable t) {
			Log.logExceptionWithSysout(t);
		}
		return messages;
	}

	private static void implementMessages(List<String> messages) {
		for (String message : messages) {
			MessageHandler.SINGLETON.implementMsg(message);
		}
	}

	//POST with the parameters in the query string and, when given, the message JSON as the body
	public static String post(String urlStr, String body) throws Exception {
		URL url = new URL(urlStr);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setUseCaches(false);
		try {
			if (body != null) {
				conn.setRequestProperty("content-type", "application/json");
				OutputStream os = conn.getOutputStream();
				try {
					os.write(body.getBytes(StandardCharsets.UTF_8));
				} finally {
					os.close();
				}
			} else {
				conn.setRequestProperty("content-type", "application/x-www-form-urlencoded");
			}

			InputStream is = conn.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
			StringBuilder response = new StringBuilder();
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					response.append(line);
					response.append('\n');
				}
			} finally {
				reader.close();
			}
			return response.toString().trim();
		} finally {
			conn.disconnect();
		}
	}

	//the "output" of a {"output":...} reply, or null
	private static JsonValue getOutput(String response) {
		JsonReader reader = Json.createReader(new StringReader(response));
		JsonObject replyJson = reader.readObject();
		reader.close();
		return replyJson.get("output");
	}

	public static String getOutputAsString(String response) {
		JsonValue output = getOutput(response);
		if (output == null) {
			return null;
		}
		if (output.getValueType() == JsonValue.ValueType.STRING) {
			return ((JsonString) output).getString();
		}
		return output.toString();
	}
}

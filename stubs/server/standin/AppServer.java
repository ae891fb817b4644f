/*
 * Stand-in for the maker's own back ends the app calls over http: collab-server.example (send to
 * friend, verification, circles, history writes), transfer-service.example (history reads and
 * clears), referral-api.example:8080 (refer and earn), fcm-server.example:8080 (FCM tokens),
 * log-server.example:8080 (log upload), ixdeno-rest.example:8080 (Cognito identities, device
 * message queue, offline table), explorer-keys.example (explorer keys), shortlinks.example:8080 and
 * links.example (short links). Everything the app sends is stored here and the replies are
 * made from what is stored. Mails and SMS are not delivered; they are kept in an outbox.
 */
package standin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import standin.StandIn.Fail;
import standin.StandIn.Reply;
import standin.StandIn.Req;

public class AppServer {

	static final String COLLAB = "collab-server.example";
	static final String TRANSFER = "transfer-service.example";
	static final String EXPLORER_KEYS = "explorer-keys.example";
	static final String LINKS = "links.example";
	static final String REFERRAL = "referral-api.example";
	static final String FCM = "fcm-server.example";
	static final String LOGS = "log-server.example";
	static final String REST = "ixdeno-rest.example";
	static final String SHORTLINKS = "shortlinks.example";

	/** The short-link service's API keys (Global.FIREBASE_API_KEY). */
	static final Set<String> SHORTLINK_KEYS = new LinkedHashSet<>(
			List.of(System.getProperty("standin.shortlinksKey", "ixdeno-shortlinks-key").split(",")));
	/** Points an inviter gets for each new device installed through his referral link. */
	static final int POINTS_PER_REFERRAL = Integer.getInteger("standin.pointsPerReferral", 50);

	private static final Object LOCK = new Object();

	// ---------------------------------------------------------------- state (guarded by LOCK)

	/** Mails and SMS the server "sent": type (email|sms|verification), from, to and the rest. */
	static final List<Map<String, String>> outbox = new ArrayList<>();
	/** android_id + "\n" + lower-cased e-mail of verified senders. */
	static final Set<String> verifiedPairs = new LinkedHashSet<>();
	/** lower-cased e-mail -> the android ids it was used from. */
	static final Map<String, Set<String>> androidIdsByEmail = new HashMap<>();
	/** pair -> sends queued until the sender is verified. */
	static final Map<String, List<Map<String, String>>> offlineSends = new LinkedHashMap<>();
	/** params_enc as given -> {email, androidIds}: verification mails not yet confirmed. */
	static final Map<String, PendingVerification> pendingVerifications = new LinkedHashMap<>();
	/** Transfer history rows, oldest first. */
	static final List<HistoryRow> history = new ArrayList<>();
	/** referrer -> {available, redeemed}. */
	static final Map<String, int[]> referralPoints = new HashMap<>();
	/** device_serial -> referrer it was installed through. */
	static final Map<String, String> referralInstalls = new LinkedHashMap<>();
	/** deviceSerial -> FCM token. */
	static final Map<String, String> fcmTokens = new LinkedHashMap<>();
	/** description header -> uploaded logs. */
	static final Map<String, StringBuilder> logs = new LinkedHashMap<>();
	/** userID -> macAddress -> {deviceName, hostName, macAddress, OS}. */
	static final Map<String, Map<String, Map<String, String>>> explorerKeys = new LinkedHashMap<>();
	/** MAC -> priority (high|low) -> queued message texts. */
	static final Map<String, Map<String, Deque<String>>> queues = new HashMap<>();
	/** device secure code -> MAC, learnt from get_messages_of_device. */
	static final Map<String, String> macBySecureCode = new HashMap<>();
	/** Offline table: uuid -> entry. */
	static final Map<String, Map<String, String>> offlineTable = new LinkedHashMap<>();
	/** short code -> long URL, and back. */
	static final Map<String, String> shortLinks = new HashMap<>();
	static final Map<String, String> shortCodeByUrl = new HashMap<>();

	static final class PendingVerification {
		final String email;
		final Set<String> androidIds;

		PendingVerification(String email, Set<String> androidIds) {
			this.email = email;
			this.androidIds = androidIds;
		}
	}

	static final class HistoryRow {
		final Map<String, String> fields = new LinkedHashMap<>();
		final List<String> paths = new ArrayList<>();
		final Map<String, String> statusByPath = new HashMap<>(); // "2" = cleared
	}

	// ---------------------------------------------------------------- routing

	static Reply handle(Req r) throws IOException {
		String path = r.path;
		synchronized (LOCK) {
			switch (r.host) {
				case COLLAB:
					return collab(r, path);
				case TRANSFER:
					return transferService(r, path);
				case REFERRAL:
					return referral(r, path);
				case FCM:
					return fcm(r, path);
				case LOGS:
					return path.equals("/ixdeno/upload_log_and_write_on_server") ? uploadLog(r) : null;
				case REST:
					return rest(r, path);
				case EXPLORER_KEYS:
					return path.equals("/collab/action/upload_explorer_id_of_user_v5.jsp") ? explorerKey(r) : null;
				case SHORTLINKS:
					return shortlinks(r, path);
				case LINKS:
					return path.length() > 1 ? follow(path.substring(1)) : null;
				default:
					return null;
			}
		}
	}

	// ---------------------------------------------------------------- collab-server.example

	private static Reply collab(Req r, String path) {
		String action = "/collab/action/";
		if (!path.startsWith(action)) return null;
		switch (path.substring(action.length())) {
			case "send_file_to_friend.jsp": {
				Map<String, String> mail = message("email", r.need("fromEmailId"), r.need("receiverEmail"));
				mail.put("pre_signed_url", r.need("pre_signed_url"));
				copy(r, mail, "fileName", "fileLength", "expiresIn", "comments", "pushFCMNotificationAndroid");
				outbox.add(mail);
				return Reply.output("successfully sent");
			}
			case "sms_file_to_friend.jsp": {
				Map<String, String> sms = message("sms", r.need("fromEmailId"), r.need("toContactNumber"));
				sms.put("pre_signed_url", r.need("pre_signed_url"));
				copy(r, sms, "fileName", "fileLength", "expiresIn", "comments");
				outbox.add(sms);
				return Reply.output("successfully sent");
			}
			case "check_email_verified_status.jsp": {
				String pair = seen(r.need("android_id"), r.need("from_email_id"));
				return Reply.output(verifiedPairs.contains(pair) ? "verified" : "not_verified");
			}
			case "user_notverified_sendto_offline.jsp": {
				String pair = seen(r.need("android_id"), r.need("from_email_id"));
				Map<String, String> send = new LinkedHashMap<>();
				// pre_signed_url comes encoded by the app; it is kept as given
				copy(r, send, "to_entries", "pre_signed_url", "file_name", "file_length", "expires_in", "comments", "send_type");
				if (verifiedPairs.contains(pair)) deliver(r.need("from_email_id"), send);
				else offlineSends.computeIfAbsent(pair, k -> new ArrayList<>()).add(send);
				return Reply.text("success");
			}
			case "send_verification_email.jsp": {
				String email = r.need("verify_email_id").trim();
				String paramsEnc = r.need("params_enc");
				Set<String> ids = new LinkedHashSet<>(androidIdsByEmail.getOrDefault(email.toLowerCase(), Collections.emptySet()));
				pendingVerifications.put(paramsEnc, new PendingVerification(email, ids));
				Map<String, String> mail = message("verification", "no-reply@" + COLLAB, email);
				mail.put("verifyUrl", "http://" + COLLAB + "/collab/action/verify_email.jsp?params_enc=" + paramsEnc);
				outbox.add(mail);
				return Reply.text("success");
			}
			case "verify_email.jsp": {
				// the link in the verification mail; it carries params_enc as it was sent
				PendingVerification p = pendingVerifications.remove(r.need("params_enc"));
				if (p == null) return Reply.html(404, "<h1>Unknown or used verification link</h1>");
				for (String androidId : p.androidIds) {
					String pair = androidId + "\n" + p.email.toLowerCase();
					verifiedPairs.add(pair);
					List<Map<String, String>> queued = offlineSends.remove(pair);
					if (queued != null) for (Map<String, String> send : queued) deliver(p.email, send);
				}
				return Reply.html(200, "<h1>Thank you</h1><p>" + StandIn.escape(p.email) + " is verified.</p>");
			}
			case "add_sendto_users_to_circle.jsp":
				return Reply.text("success");
			case "history/add_transfer_history_v11.jsp": {
				HistoryRow row = new HistoryRow();
				row.fields.put("uuid", r.need("uuid"));
				row.fields.put("sender", r.need("sender"));
				row.fields.put("senderMacAddress", r.need("senderMacAddress"));
				row.fields.put("receiver", r.need("sentTo"));
				row.fields.put("fileSize", r.q.getOrDefault("fileSize", "NA"));
				row.fields.put("sendType", r.q.getOrDefault("sendType", ""));
				String created = r.q.getOrDefault("createdTime", String.valueOf(System.currentTimeMillis()));
				try {
					Long.parseLong(created);
				} catch (NumberFormatException e) {
					throw new Fail(400, "createdTime must be milliseconds");
				}
				row.fields.put("createdTime", created);
				row.fields.put("expireIn", r.q.getOrDefault("expiresInDays", ""));
				row.fields.put("senderComments", r.q.getOrDefault("senderComments", ""));
				for (String p : r.need("filePaths").split("\\|")) if (!p.isEmpty()) row.paths.add(p);
				history.add(row);
				return Reply.text("success");
			}
			default:
				return null;
		}
	}

	/** Notes that this android id used this e-mail; returns their pair key. */
	private static String seen(String androidId, String email) {
		androidIdsByEmail.computeIfAbsent(email.trim().toLowerCase(), k -> new LinkedHashSet<>()).add(androidId);
		return androidId + "\n" + email.trim().toLowerCase();
	}

	/** Puts a queued send of a verified sender into the outbox, one message per recipient. */
	private static void deliver(String from, Map<String, String> send) {
		String type = send.getOrDefault("send_type", "email");
		for (String to : send.getOrDefault("to_entries", "").split(",")) {
			if (to.trim().isEmpty()) continue;
			Map<String, String> m = message(type, from, to.trim());
			m.put("pre_signed_url_encoded", send.get("pre_signed_url"));
			m.put("fileName", send.get("file_name"));
			m.put("fileLength", send.get("file_length"));
			m.put("expiresIn", send.get("expires_in"));
			m.put("comments", send.get("comments"));
			outbox.add(m);
		}
	}

	private static Map<String, String> message(String type, String from, String to) {
		Map<String, String> m = new LinkedHashMap<>();
		m.put("type", type);
		m.put("from", from);
		m.put("to", to);
		m.put("time", String.valueOf(System.currentTimeMillis()));
		return m;
	}

	private static void copy(Req r, Map<String, String> into, String... names) {
		for (String n : names) if (r.p(n) != null) into.put(n, r.p(n));
	}

	// ---------------------------------------------------------------- transfer-service.example

	private static Reply transferService(Req r, String path) {
		switch (path) {
			case "/collab/action/history/get_transfer_history_v11.jsp": {
				String mac = r.need("senderMacAddress");
				List<Map<String, String>> out = new ArrayList<>();
				for (int i = history.size() - 1; i >= 0; i--) { // newest first
					HistoryRow row = history.get(i);
					if (!row.fields.get("senderMacAddress").equals(mac)) continue;
					for (String p : row.paths) {
						if ("2".equals(row.statusByPath.get(p))) continue;
						Map<String, String> e = new LinkedHashMap<>();
						for (String k : new String[] {"uuid", "sender", "receiver"}) e.put(k, row.fields.get(k));
						e.put("filePath", p);
						for (String k : new String[] {"fileSize", "sendType", "createdTime", "expireIn", "senderComments"})
							e.put(k, row.fields.get(k));
						out.add(e);
					}
				}
				return Reply.output(out);
			}
			case "/collab/action/history/update_transfer_history_v11.jsp": {
				String mac = r.need("senderMacAddress");
				String status = r.need("status");
				int updated = 0;
				for (String entry : r.need("selectedUUIDEntries").split("\\|\\|")) {
					int bar = entry.indexOf('|');
					if (bar < 0) continue;
					String uuid = entry.substring(0, bar), p = entry.substring(bar + 1);
					for (HistoryRow row : history) {
						if (row.fields.get("uuid").equals(uuid) && row.fields.get("senderMacAddress").equals(mac) && row.paths.contains(p)) {
							row.statusByPath.put(p, status);
							updated++;
						}
					}
				}
				return Reply.output(updated > 0 ? "success" : "not_found");
			}
			default:
				return null;
		}
	}

	// ---------------------------------------------------------------- referral-api.example:8080

	private static Reply referral(Req r, String path) {
		switch (path) {
			case "/ixdeno/check_for_referral_access":
				return Reply.output(Boolean.parseBoolean(System.getProperty("standin.referralAccess", "true")));
			case "/ixdeno/get_referral_points": {
				int[] pts = referralPoints.getOrDefault(r.need("referrer"), new int[2]);
				Map<String, Integer> out = new LinkedHashMap<>();
				out.put("redeemedPoints", pts[1]);
				out.put("availablePointsToRedeem", pts[0]);
				return Reply.output(out);
			}
			case "/ixdeno/redeem_referral_points": {
				String referrer = r.need("referrer");
				int points;
				try {
					points = Integer.parseInt(r.need("redeem_points"));
				} catch (NumberFormatException e) {
					return Reply.output("failed: redeem_points is not a number");
				}
				int[] pts = referralPoints.computeIfAbsent(referrer, k -> new int[2]);
				if (points <= 0 || points > pts[0]) return Reply.output("failed: not enough points");
				pts[0] -= points;
				pts[1] += points;
				return Reply.output("success");
			}
			case "/ixdeno/insert_referral_details": {
				String referrer = r.need("referrer");
				String device = r.need("device_serial");
				if (!referralInstalls.containsKey(device) && !referrer.equals(device)) {
					referralInstalls.put(device, referrer);
					referralPoints.computeIfAbsent(referrer, k -> new int[2])[0] += POINTS_PER_REFERRAL;
					return Reply.output("success");
				}
				return Reply.output("already_recorded");
			}
			default:
				return null;
		}
	}

	// ---------------------------------------------------------------- fcm-server.example:8080

	private static Reply fcm(Req r, String path) {
		switch (path) {
			case "/ixdeno/insert_device_fcm_reg_token_map":
				fcmTokens.put(r.need("deviceSerial"), r.need("fcmRegToken"));
				return Reply.text("success");
			default:
				return null;
		}
	}

	// ---------------------------------------------------------------- log-server.example:8080

	private static Reply uploadLog(Req r) throws IOException {
		if (!r.method.equals("POST")) throw new Fail(405, "POST only");
		int headerLength = Math.min(100, r.body.length);
		String description = new String(r.body, 0, headerLength, StandardCharsets.UTF_8).trim();
		String log = new String(r.body, headerLength, r.body.length - headerLength, StandardCharsets.UTF_8);
		logs.computeIfAbsent(description, k -> new StringBuilder()).append(log);
		File dir = new File(StandIn.dataDir(), "logs");
		dir.mkdirs();
		String name = (description.isEmpty() ? "unknown" : description).replaceAll("[^A-Za-z0-9._-]", "_") + ".log";
		try (OutputStream out = new FileOutputStream(new File(dir, name), true)) {
			out.write(log.getBytes(StandardCharsets.UTF_8));
		}
		return Reply.text("success");
	}

	// ---------------------------------------------------------------- ixdeno-rest.example:8080

	private static Reply rest(Req r, String path) {
		switch (path) {
			case "/ixdeno/amazon_cognito_identity": {
				String[] idAndToken = Aws.issueIdentity(r.need("cognitoIdentityPoolId"), r.need("developerProvider"),
						r.need("amazonCognitoEndUserIdentifier"));
				return Reply.output(List.of(idAndToken[0], idAndToken[1]));
			}
			case "/ixdeno/send_message_to_device": {
				queue(r.need("macAddress"), priority(r)).add(r.bodyText());
				return Reply.output("success");
			}
			case "/ixdeno/get_messages_of_device": {
				String mac = r.need("macAddress");
				String code = r.p("secureCode");
				if (code != null && !code.isEmpty()) macBySecureCode.put(code, mac);
				Deque<String> q = queue(mac, priority(r));
				List<String> out = new ArrayList<>(q);
				q.clear();
				return Reply.output(out);
			}
			case "/ixdeno/connect_to_device": {
				String mac = macBySecureCode.get(r.need("generatorCode"));
				if (mac == null) return Reply.output("device_not_found");
				JsonElement body = parseJson(r.bodyText());
				JsonElement details = body != null && body.isJsonObject() ? body.getAsJsonObject().get("requestDetails") : null;
				if (details == null) throw new Fail(400, "body must hold requestDetails");
				queue(mac, "high").add(details.isJsonPrimitive() ? details.getAsString() : details.toString());
				return Reply.output("success");
			}
			case "/ixdeno/insert_offline_table_entry": {
				Map<String, String> e = new LinkedHashMap<>();
				e.put("targetDeviceId", r.need("targetDeviceId"));
				copy(r, e, "remoteDeviceName", "dataSize", "numberOfBufferSets", "metaDataFileName", "fileName", "isFileOrFolder");
				e.put("status", "pending");
				e.put("createdTime", String.valueOf(System.currentTimeMillis()));
				offlineTable.put(e.get("targetDeviceId"), e);
				return Reply.output("success");
			}
			case "/ixdeno/update_offline_table_entry": {
				Map<String, String> e = offlineTable.get(r.need("uuidStr"));
				if (e == null) return Reply.output("not_found");
				e.put("status", r.need("status"));
				e.put("updatedTime", String.valueOf(System.currentTimeMillis()));
				return Reply.output("success");
			}
			default:
				return null;
		}
	}

	private static String priority(Req r) {
		String p = r.need("priority").toLowerCase();
		if (!p.equals("high") && !p.equals("low")) throw new Fail(400, "priority must be high or low");
		return p;
	}

	private static Deque<String> queue(String mac, String priority) {
		return queues.computeIfAbsent(mac, k -> new HashMap<>()).computeIfAbsent(priority, k -> new ArrayDeque<>());
	}

	private static JsonElement parseJson(String s) {
		try {
			return JsonParser.parseString(s);
		} catch (RuntimeException e) {
			throw new Fail(400, "body is not JSON");
		}
	}

	// ---------------------------------------------------------------- explorer-keys.example

	private static Reply explorerKey(Req r) {
		Map<String, String> key = new LinkedHashMap<>();
		key.put("deviceName", r.need("deviceName"));
		key.put("hostName", r.need("hostName"));
		key.put("macAddress", r.need("macAddress"));
		key.put("OS", r.need("OS"));
		key.put("updated", String.valueOf(System.currentTimeMillis()));
		explorerKeys.computeIfAbsent(r.need("userID"), k -> new LinkedHashMap<>()).put(key.get("macAddress"), key);
		return Reply.text("success");
	}

	// ---------------------------------------------------------------- short links

	private static Reply shortlinks(Req r, String path) {
		if (path.equals("/v1/shortLinks") && r.method.equals("POST")) {
			// Global.GET_SHORT_LINK_FROM_FIREBASE_REST: ?key=<api key>&longDynamicLink=<links.example/?link=<url>>
			String key = r.p("key");
			if (key == null || !SHORTLINK_KEYS.contains(key)) throw new Fail(403, "API key not valid", Reply.json(error(403, "API key not valid")));
			String longLink = r.p("longDynamicLink");
			String target = longLink == null ? null : deepLink(longLink);
			if (target == null) throw new Fail(400, "bad longDynamicLink", Reply.json(error(400, "longDynamicLink must be http://" + LINKS + "/?link=<url>")));
			Map<String, String> out = new LinkedHashMap<>();
			out.put("shortLink", "http://" + LINKS + "/" + shortCode(target));
			return Reply.json(out);
		}
		if (path.equals("/v1/shorten") && r.method.equals("POST")) {
			Map<String, String> out = new LinkedHashMap<>();
			out.put("shortLink", "http://" + SHORTLINKS + ":8080/s/" + shortCode(r.need("url")));
			return Reply.json(out);
		}
		if (path.startsWith("/s/")) return follow(path.substring(3));
		return null;
	}

	private static Reply follow(String code) {
		String url = shortLinks.get(code);
		return url == null ? Reply.html(404, "<h1>Unknown short link</h1>") : Reply.redirect(url);
	}

	/** The link parameter of a long dynamic link on links.example, or null. */
	private static String deepLink(String longLink) {
		try {
			java.net.URI u = new java.net.URI(longLink);
			if (!LINKS.equalsIgnoreCase(u.getHost()) || u.getRawQuery() == null) return null;
			for (String pair : u.getRawQuery().split("&"))
				if (pair.startsWith("link=")) return java.net.URLDecoder.decode(pair.substring(5), "UTF-8");
		} catch (Exception e) {
			return null;
		}
		return null;
	}

	private static String shortCode(String url) {
		String code = shortCodeByUrl.get(url);
		if (code == null) {
			do code = Aws.randomToken(7); while (shortLinks.containsKey(code));
			shortLinks.put(code, url);
			shortCodeByUrl.put(url, code);
		}
		return code;
	}

	private static Map<String, Object> error(int code, String message) {
		Map<String, Object> e = new LinkedHashMap<>();
		e.put("code", code);
		e.put("message", message);
		Map<String, Object> out = new LinkedHashMap<>();
		out.put("error", e);
		return out;
	}

	// ---------------------------------------------------------------- for tests

	/** Copies of the stored state, for tests. */
	public static List<Map<String, String>> outbox() {
		synchronized (LOCK) {
			return new ArrayList<>(outbox);
		}
	}

	public static String fcmToken(String deviceSerial) {
		synchronized (LOCK) {
			return fcmTokens.get(deviceSerial);
		}
	}

	public static String uploadedLog(String description) {
		synchronized (LOCK) {
			StringBuilder sb = logs.get(description);
			return sb == null ? null : sb.toString();
		}
	}

	/** The MAC of the device that asked for its queue with this code, or null. */
	public static String macOfCode(String code) {
		synchronized (LOCK) {
			return macBySecureCode.get(code);
		}
	}

	public static Map<String, Map<String, String>> explorerKeys(String userId) {
		synchronized (LOCK) {
			return new LinkedHashMap<>(explorerKeys.getOrDefault(userId, new LinkedHashMap<>()));
		}
	}

	/** The verify link of the last verification mail sent to this address, or null. */
	public static String verificationLink(String email) {
		synchronized (LOCK) {
			for (int i = outbox.size() - 1; i >= 0; i--) {
				Map<String, String> m = outbox.get(i);
				if (m.get("type").equals("verification") && m.get("to").equalsIgnoreCase(email)) return m.get("verifyUrl");
			}
			return null;
		}
	}
}

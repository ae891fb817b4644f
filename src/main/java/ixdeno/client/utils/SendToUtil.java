/*
 * Wraps calls to a collaboration server's action pages for sharing files: emailing or texting a
 * download link, recording unverified offline sends, checking and requesting email verification,
 * adding recipients to circles, and storing transfer history. Each static method appends encoded
 * values to a query string and opens an HttpURLConnection with method POST. It then reads the
 * whole response body line by line and trims it. A reply is handled in one of three ways: the
 * "output" entry of a JSON object is taken, the raw text is returned, or the text is compared with
 * "success". Connection failures are recognised from message text and become "no_internet" or
 * false, while other throwables are logged and give null or false.
 */
package ixdeno.client.utils;

import ixdeno.client.log.Log;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

/**
 * Holds only static helpers with no fields, so nothing needs to be created or set up before a
 * call. Each call opens and disconnects its own connection.
 */
public class SendToUtil {
	
	/**
	 * Type is file
	 * 
	 * @param fromEmailId
	 * @param receiverEmailId
	 * @param fileUrl
	 * @param fileName
	 * @param fileLength
	 * @param expiresIn
	 * @param comment
	 * 
	 * Email a friend to download a file
	 */
	public static String sendMailToFriendToDownloadFile(String fromEmailId, String receiverEmailId,
			String fileUrl, String fileName, String fileLength,
			int expiresIn, String comment) {
		
		Log.addLogEntryWithSysout("Sending mail from "+fromEmailId+" to: "+receiverEmailId+" to download the file");
		
		// Stays null unless the JSON reply carries an "output" entry or a connection failure is
		// recognised, so callers must treat null as a general failure.
		String output = null;
		
		HttpURLConnection connection = null;
		try {
			
			// Every parameter is appended to this query string, so the request body stays empty
			// even though the method is POST and output is enabled.
			String requestUrl = "http://collab-server.example/collab/action/send_file_to_friend.jsp?";
			
			// Each value is URL-encoded as UTF-8 before joining, so '&' or '=' in a comment or
			// file name cannot split into extra parameters; for example "a&b" becomes "a%26b". A
			// null argument makes encode throw, and the catch block treats that as a non-network
			// error.
			String fromEmailIdUrl = URLEncoder.encode(fromEmailId,"UTF-8");
			String receiverEmailIdUrl = URLEncoder.encode(receiverEmailId,"UTF-8");
			
			String fileUrlEncoded = URLEncoder.encode(fileUrl,"UTF-8");
			String fileNameEncoded = URLEncoder.encode(fileName,"UTF-8");
			String fileLengthEncoded = URLEncoder.encode(fileLength,"UTF-8");
			
			String encodedMessage = URLEncoder.encode(comment,"UTF-8");
			
			requestUrl = requestUrl+"fromEmailId="+fromEmailIdUrl;
			
			requestUrl = requestUrl+"&receiverEmail="+receiverEmailIdUrl;
			requestUrl = requestUrl+"&pre_signed_url="+fileUrlEncoded;
			requestUrl = requestUrl+"&fileName="+fileNameEncoded;
			requestUrl = requestUrl+"&fileLength="+fileLengthEncoded;
			// expiresIn is an int and is appended unencoded, because decimal digits need no
			// escaping.
			requestUrl = requestUrl+"&expiresIn="+expiresIn;
			requestUrl = requestUrl+"&comments="+encodedMessage;
			
			//To push notification to Android
			requestUrl = requestUrl + "&pushFCMNotificationAndroid="+1;
			
			URL url = new URL(requestUrl);
			// openConnection does not contact the server yet. The connection is made by
			// getInputStream below, which is also where unreachable-host errors and HTTP error
			// statuses are thrown.
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setUseCaches(true);
			connection.setRequestProperty("content-type", "application/x-www-form-urlencoded");
			
			InputStream is = connection.getInputStream();
			// InputStreamReader decodes with the platform default charset here, not with UTF-8.
			BufferedReader in = new BufferedReader(new InputStreamReader(is));
			
		    String line = "";
			String response = "";

			// read response
			while ((line = in.readLine()) != null) {
				// Lines are rejoined with "\n" because readLine strips line endings, and trim
				// removes the last one afterwards. A reply of {"output":"x"} sent as one line
				// becomes exactly that string.
				response = response + line + "\n";
			}
			
			in.close();
			
			response = response.trim();
			
			Gson gson = new Gson();
			HashMap<String, String> responseMap = null;
			
			// Gson parses into a raw HashMap, so values keep whatever JSON type the server sent.
			// Assigning to output casts to String, so a numeric or nested "output" throws and ends
			// in the catch block. An empty body makes fromJson return null, and the size() call
			// then throws, which gives a logged error and a null result.
			responseMap = gson.fromJson(response, HashMap.class);
			// A parsed empty object {} leaves output null, and a map without an "output" key also
			// yields null from get.
			if(responseMap.size()>0){
				
				output = responseMap.get("output");
				
			}
			
		} catch (Throwable t){
			
			// Network-down errors are recognised only by text in the message. The first three
			// phrases are matched case-insensitively, and ENETUNREACH is matched in its exact
			// case. For example, "Failed to connect to host" lowercases to contain "failed to
			// connect" and yields "no_internet". Any other Throwable, including Gson or cast
			// errors, is logged and leaves output null.
			if(t.getMessage() != null && (t.getMessage().toLowerCase().contains("failed to connect") 
					|| t.getMessage().toLowerCase().contains("connect failed")
					|| t.getMessage().toLowerCase().contains("unable to resolve host")
					|| t.getMessage().contains("ENETUNREACH"))){
				
				System.out.println("sendMailToFriendToDownloadFile: "+t.getMessage());
				
				output = "no_internet";
			} else {
				Log.logExceptionWithSysout(t);
			}
		} finally {
			// Runs on every path, including the early returns in the methods below, so the
			// connection is always released. It is null only when the failure came before
			// openConnection.
			if (connection != null) connection.disconnect();
		}
		
		return output;
		
	}
	
	/**
	 * Type is file
	 * 
	 * @param fromEmailId
	 * @param toContactNumber
	 * @param fileUrl
	 * @param fileName
	 * @param fileLength
	 * @param expiresDate
	 * @param comment
	 * 
	 * SMS a friend to download this file
	 */
	public static String sendSMSToFriendToDownloadFile(String fromEmailId, String toContactNumber,
			String fileUrl, String fileName, String fileLength, int expiresDate, String comment) {
		
		Log.addLogEntryWithSysout("Sending sms from "+fromEmailId+" to: "+toContactNumber+" to download the file");
		
		String output = null;
		
		HttpURLConnection connection = null;
		try {
			
			// Follows the same flow as the email method but targets the SMS page. It sends
			// toContactNumber instead of receiverEmail and leaves out the Android push flag.
			String requestUrl = "http://collab-server.example/collab/action/sms_file_to_friend.jsp?";
			
			String fromEmailIdUrl = URLEncoder.encode(fromEmailId,"UTF-8");
			String toContactNumberUrl = URLEncoder.encode(toContactNumber,"UTF-8");
			
			String fileUrlEncoded = URLEncoder.encode(fileUrl,"UTF-8");
			String fileNameEncoded = URLEncoder.encode(fileName,"UTF-8");
			String fileLengthEncoded = URLEncoder.encode(fileLength,"UTF-8");
			
			String encodedMessage = URLEncoder.encode(comment,"UTF-8");
			
			requestUrl = requestUrl+"fromEmailId="+fromEmailIdUrl;
			requestUrl = requestUrl+"&toContactNumber="+toContactNumberUrl;
			
			requestUrl = requestUrl+"&pre_signed_url="+fileUrlEncoded;
			requestUrl = requestUrl+"&fileName="+fileNameEncoded;
			requestUrl = requestUrl+"&fileLength="+fileLengthEncoded;
			
			// The expiresDate argument is sent under the expiresIn key, as a plain integer.
			requestUrl = requestUrl+"&expiresIn="+expiresDate;
			requestUrl = requestUrl+"&comments="+encodedMessage;
			
			URL url = new URL(requestUrl);
			connection = (HttpURLConnection) url.openConnection();
			
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setUseCaches(true);
			connection.setRequestProperty("content-type", "application/x-www-form-urlencoded");
			
			InputStream is = connection.getInputStream();
			
			BufferedReader in = new BufferedReader(new InputStreamReader(is));
			
		    String line = "";
			String response = "";

			// read response
			while ((line = in.readLine()) != null) {
				response = response + line + "\n";
			}
			
			in.close();
			
			response = response.trim();
			
			Gson gson = new Gson();
			HashMap<String, String> responseMap = null;
			
			// Same JSON handling as the email method: an empty body or a non-string "output" ends
			// in the catch block with a null result.
			responseMap = gson.fromJson(response, HashMap.class);
			if(responseMap.size()>0){
				
				output = responseMap.get("output");
				
			}
			
		} catch (Throwable t){
			
			if(t.getMessage() != null && (t.getMessage().toLowerCase().contains("failed to connect") 
					|| t.getMessage().toLowerCase().contains("connect failed")
					|| t.getMessage().toLowerCase().contains("unable to resolve host")
					|| t.getMessage().contains("ENETUNREACH"))){
				
				System.out.println("sendSMSToFriendToDownloadFile: "+t.getMessage());
				
				output = "no_internet";
			} else {
				Log.logExceptionWithSysout(t);
			}
		} finally {
			if (connection != null) connection.disconnect();
		}
		
		return output;
		
	}
	
	/**
	 * 
	 * @param androidId
	 * @param fromEmailId
	 * @param toEntries
	 * @param preSignedUrl
	 * @param fileName
	 * @param fileLength
	 * @param expiresIn
	 * @param comment
	 * @param sendType
	 */
	static String userNotVerifiedSendTo_Offline(String androidId, String fromEmailId, String toEntries,
															String preSignedUrl, String fileName, 
															String fileLength, int expiresIn, 
															String comment, String sendType) {
		
		// Unlike the JSON-based methods, this returns one of three things: the trimmed response
		// body as it is, "no_internet" for a recognised connection failure, or null after logging
		// any other error.
		HttpURLConnection connection = null;
		try {
			
			String requestUrl = "http://collab-server.example/collab/action/user_notverified_sendto_offline.jsp?";
			
			// The parameters are overwritten with their encoded forms, so from here on they hold
			// query-ready text rather than the caller's values.
			androidId = URLEncoder.encode(androidId,"UTF-8");
			fromEmailId = URLEncoder.encode(fromEmailId,"UTF-8");
			toEntries = URLEncoder.encode(toEntries,"UTF-8");
			
			// The pre-signed URL goes through EncryptionUtil.encode instead of URLEncoder, and its
			// result is appended to the query directly.
			preSignedUrl = EncryptionUtil.encode(preSignedUrl);//Encrypted instead of URL-encoded
			
			fileName = URLEncoder.encode(fileName,"UTF-8");
			fileLength = URLEncoder.encode(fileLength,"UTF-8");
			
			comment = URLEncoder.encode(comment,"UTF-8");
			
			sendType = URLEncoder.encode(sendType, "UTF-8");
			
			// Parameter names on this page use snake_case, such as from_email_id and file_name,
			// unlike the camelCase names sent to the email and SMS pages.
			requestUrl = requestUrl+"android_id="+androidId;
			
			requestUrl = requestUrl+"&from_email_id="+fromEmailId;
			requestUrl = requestUrl+"&to_entries="+toEntries;
			
			requestUrl = requestUrl+"&pre_signed_url="+preSignedUrl;
			requestUrl = requestUrl+"&file_name="+fileName;
			requestUrl = requestUrl+"&file_length="+fileLength;
			
			requestUrl = requestUrl+"&expires_in="+expiresIn;
			requestUrl = requestUrl+"&comments="+comment;
			
			requestUrl = requestUrl+"&send_type="+sendType;
			
			URL url = new URL(requestUrl);
			connection = (HttpURLConnection) url.openConnection();
			
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setUseCaches(true);
			connection.setRequestProperty("content-type", "application/x-www-form-urlencoded");
			
			InputStream is = connection.getInputStream();
			
			BufferedReader in = new BufferedReader(new InputStreamReader(is));
			
		    String line = "";
			String response = "";

			// read response
			while ((line = in.readLine()) != null) {
				response = response + line + "\n";
			}
			
			in.close();
			
			response = response.trim();
			
			// Returning from inside try still runs the finally block, so the connection is
			// disconnected before the caller receives the text.
			return response;
			
		} catch (Throwable t){
			
			if(t.getMessage() != null && (t.getMessage().toLowerCase().contains("failed to connect") 
					|| t.getMessage().toLowerCase().contains("connect failed")
					|| t.getMessage().toLowerCase().contains("unable to resolve host")
					|| t.getMessage().contains("ENETUNREACH"))){
				
				System.out.println("userNotVerifiedSendTo_Offline: "+t.getMessage());
				
				return "no_internet";
			} else {
				Log.logExceptionWithSysout(t);
			}
		} finally {
			if (connection != null) connection.disconnect();
		}
		
		// Reached only after the catch block has logged a non-network error.
		return null;
	}
	
	/**
	 * 
	 * @param androidId
	 * @param fromEmailId
	 * @return
	 * The server's output, no_internet, or null(error)
	 */
	public static String checkEmailVerifiedStatus(String androidId, String fromEmailId){
		
		// Besides server errors, null also covers an empty reply, a JSON object without "output",
		// and a parse failure.
		String output = null;
		
		HttpURLConnection connection = null;
		try {
			
			String requestUrl = "http://collab-server.example/collab/action/check_email_verified_status.jsp?";
			
			androidId = URLEncoder.encode(androidId,"UTF-8");
			fromEmailId = URLEncoder.encode(fromEmailId,"UTF-8");
			
			requestUrl = requestUrl+"android_id="+androidId;
			
			requestUrl = requestUrl+"&from_email_id="+fromEmailId;
			
			URL url = new URL(requestUrl);
			connection = (HttpURLConnection) url.openConnection();
			
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setUseCaches(true);
			connection.setRequestProperty("content-type", "application/x-www-form-urlencoded");
			
			InputStream is = connection.getInputStream();
			
			BufferedReader in = new BufferedReader(new InputStreamReader(is));
			
		    String line = "";
			String response = "";

			// read response
			while ((line = in.readLine()) != null) {
				response = response + line + "\n";
			}
			
			in.close();
			
			response = response.trim();
			
			Gson gson = new Gson();
			HashMap<String, String> responseMap = null;
			
			responseMap = gson.fromJson(response, HashMap.class);
			if(responseMap.size()>0){
				
				output = responseMap.get("output");
				
			}
			
		} catch (Throwable t){
			
			// Uses the same message-based check as the other methods; any other error is logged
			// through Log and output stays null.
			if(t.getMessage() != null && (t.getMessage().toLowerCase().contains("failed to connect") 
					|| t.getMessage().toLowerCase().contains("connect failed")
					|| t.getMessage().toLowerCase().contains("unable to resolve host")
					|| t.getMessage().contains("ENETUNREACH"))){
				
				System.out.println("checkEmailVerifiedStatus: "+t.getMessage());
				
				output = "no_internet";
			} else {
				Log.logExceptionWithSysout(t);
			}
		} finally {
			if (connection != null) connection.disconnect();
		}
		
		return output;
	}
	
	/**
	 * 
	 * @param androidId
	 * @param fromEmailId
	 * @return
	 * 
	 * Send user verification email
	 */
	public static String sendUserVerificationEmail(String androidId, String fromEmailId){
		
		HttpURLConnection connection = null;
		try {
			
			String requestUrl = "http://collab-server.example/collab/action/send_verification_email.jsp?";
			
			// The three values are joined without URL-encoding. The whole string is then passed to
			// EncryptionUtil.encode and sent as the single params_enc value.
			String strParams = "";
			
			// If androidId is null, string concatenation inserts the text "null" here instead of
			// throwing.
			strParams += "android_id="+androidId;
			strParams += "&from_email_id="+fromEmailId.trim();
			
			// verified_status is always sent as 1, whatever the arguments are.
			strParams += "&verified_status="+1;//Verified
			
			String strParamsEnc = EncryptionUtil.encode(strParams);
			
			String verifyEmailId = URLEncoder.encode(fromEmailId,"UTF-8");
			
			// Only two parameters reach the query directly: the URL-encoded address and the
			// encoded bundle. androidId travels only inside params_enc.
			requestUrl += "verify_email_id="+verifyEmailId+"&params_enc="+strParamsEnc;
			
			URL url = new URL(requestUrl);
			
			connection = (HttpURLConnection) url.openConnection();
			
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setUseCaches(true);
			connection.setRequestProperty("content-type", "application/x-www-form-urlencoded");
			
			InputStream is = connection.getInputStream();
			
			BufferedReader in = new BufferedReader(new InputStreamReader(is));
			
		    String line = "";
			String response = "";

			// read response
			while ((line = in.readLine()) != null) {
				response  = response + line + "\n";
			}
			
			in.close();
			
			response = response.trim();
			
			// Returns the trimmed raw body without parsing JSON, like
			// userNotVerifiedSendTo_Offline.
			return response;
			
		} catch (Throwable t){
			
			if(t.getMessage() != null && (t.getMessage().toLowerCase().contains("failed to connect") 
					|| t.getMessage().toLowerCase().contains("connect failed")
					|| t.getMessage().toLowerCase().contains("unable to resolve host")
					|| t.getMessage().contains("ENETUNREACH"))){
				
				System.out.println("sendUserVerificationEmail: "+t.getMessage());
				
				return "no_internet";
			} else {
				Log.logExceptionWithSysout(t);
			}
		} finally {
			if (connection != null) connection.disconnect();
		}
		
		return null;
		
	}
	
	/**
	 * 
	 * @param fromUser
	 * @param sendToEmails
	 * @return
	 * 
	 * Add the Send To users to circles
	 */
	public static boolean addSendToUsersToCircle(String fromUser, String sendToEmails){
		
		// Reduces the reply to a boolean: true only when the body, trimmed and lowercased, equals
		// "success". So " SUCCESS\n" counts, but "success: 3 added" does not.
		HttpURLConnection connection = null;
		try {
		
			String url = "http://collab-server.example/collab/action/add_sendto_users_to_circle.jsp?";
			
			url  = url + "from_user="+URLEncoder.encode(fromUser,"UTF-8");
			url  = url + "&sendToEmails="+URLEncoder.encode(sendToEmails,"UTF-8");
			
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setUseCaches(true);
			connection.setRequestProperty("content-type", "application/x-www-form-urlencoded");
			
			InputStream is = connection.getInputStream();
			BufferedReader in = new BufferedReader(new InputStreamReader(is));
			
		    String line = "";
			String response = "";

			// read response
			while ((line = in.readLine()) != null) {
				response = response + line + "\n";
			}
			
			in.close();
			
			if(response.trim().toLowerCase().equals("success")){
				return true;
			} else {
				return false;
			}
			
		} catch (Throwable t){
			
			// Network failures and other errors both give false; the two branches differ only in
			// what is printed. This method prints t.toString() to standard output instead of using
			// Log.
			if(t.getMessage() != null && (t.getMessage().toLowerCase().contains("failed to connect") 
					|| t.getMessage().toLowerCase().contains("connect failed")
					|| t.getMessage().toLowerCase().contains("unable to resolve host")
					|| t.getMessage().contains("ENETUNREACH"))){
				
				System.out.println("addSendToUsersToCircle: "+t.getMessage());
				
				return false;
			} else {
				System.out.println(t.toString());
			}
		} finally {
			if (connection != null) connection.disconnect();
		}
		
		// Reached only after a non-network exception has been printed.
		return false;
	}
	
	/**
	 * 
	 * @param transferId
	 * @param senderName
	 * @param sendToEmailIds
	 * @param sendToContactNos
	 * @param filePaths
	 * @param expiresInDays
	 * @param senderComments
	 * @return
	 * 
	 * Add transfer history to the server
	 */
	static boolean uploadTransferHistoryToServer(String transferId, String senderName, String sendToEmailIds, String sendToContactNos,
			String filePaths, int expiresInDays, String senderComments){
		
		// The timestamp is taken on entry, in milliseconds since the epoch, and is sent as
		// createdTime.
		long createdTime = System.currentTimeMillis();
		
		String sentTo = sendToEmailIds + (sendToEmailIds.isEmpty() || sendToContactNos.isEmpty() ? "" : ",") + sendToContactNos;
		
		HttpURLConnection connection = null;
		try {
			
			String requestUrl = "http://collab-server.example/collab/action/history/add_transfer_history_v11.jsp?";
			
			String uuidUrl = URLEncoder.encode(transferId,"UTF-8");
			
			String senderNameUrl = URLEncoder.encode(senderName,"UTF-8");
			// The sender's MAC address comes from the shared Global.MAC_ADDRESS value, not from an
			// argument. If that value is null, encode throws and the method returns false.
			String senderMacAddressUrl = URLEncoder.encode(Global.MAC_ADDRESS,"UTF-8");
			
			String sentToUrl = URLEncoder.encode(sentTo,"UTF-8");
			String fileDetailsUrl = URLEncoder.encode(filePaths,"UTF-8");
			// fileSize is always the literal "NA", and sendType is always "Send To", which
			// URLEncoder turns into "Send+To".
			String fileSizeUrl = "NA";
			String sendTypeUrl = URLEncoder.encode("Send To","UTF-8");
			
			String senderCommentsUrl = URLEncoder.encode(senderComments,"UTF-8");
			
			requestUrl = requestUrl+"uuid="+uuidUrl;
			
			requestUrl = requestUrl+"&sender="+senderNameUrl;
			requestUrl = requestUrl+"&senderMacAddress="+senderMacAddressUrl;
			
			requestUrl = requestUrl+"&sentTo="+sentToUrl;
			requestUrl = requestUrl+"&filePaths="+fileDetailsUrl;
			requestUrl = requestUrl+"&fileSize="+fileSizeUrl;
			requestUrl = requestUrl+"&sendType="+sendTypeUrl;
			
			requestUrl = requestUrl+"&createdTime="+createdTime;
			requestUrl = requestUrl+"&expiresInDays="+expiresInDays;
			requestUrl = requestUrl+"&senderComments="+senderCommentsUrl;
			
			requestUrl = requestUrl+"&encoded="+0;//Not encoded
			
			URL url = new URL(requestUrl);
			
			connection = (HttpURLConnection) url.openConnection();
			
			connection.setRequestMethod("POST");
			
			connection.setDoOutput(true);
			connection.setUseCaches(true);
			connection.setRequestProperty("content-type", "application/x-www-form-urlencoded");
			
			InputStream is = connection.getInputStream();
			
			BufferedReader in = new BufferedReader(new InputStreamReader(is));
			
		    String line = "";
			String response = "";

			// read response
			while ((line = in.readLine()) != null) {
				response = response + line + "\n";
			}
			
			in.close();
			
			// Same success test as addSendToUsersToCircle: only a trimmed, case-insensitive
			// "success" gives true.
			if(response.trim().toLowerCase().equals("success")){
				return true;
			} else {
				return false;	
			}
			
		} catch (Throwable t){
			
			// Connection failures and all other errors both return false, so the result alone
			// cannot tell an offline device from a server refusal.
			if(t.getMessage() != null && (t.getMessage().toLowerCase().contains("failed to connect") 
					|| t.getMessage().toLowerCase().contains("connect failed")
					|| t.getMessage().toLowerCase().contains("unable to resolve host")
					|| t.getMessage().contains("ENETUNREACH"))){
				
				System.out.println("addSendToUsersToCircle: "+t.getMessage());
				
				return false;
			} else {
				System.out.println(t.toString());
			}
		} finally {
			if (connection != null) connection.disconnect();
		}
		
		// Reached only after a non-network error has been printed.
		return false;	
	}
}

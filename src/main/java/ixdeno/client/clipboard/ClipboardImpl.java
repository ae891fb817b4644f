/*
 * Keeps one shared clipboard text, saves it to a file in a temp directory, and exchanges it with
 * the user's other registered devices. For each entry in MyDevices other than this device's MAC,
 * an "Intranet" peer is reached by a direct TCP socket carrying the JSON padded to at least 1000
 * characters, and any other connection type goes through a UtilRestApi peer request. A fetch reads
 * the peer's reply to end of stream, parses and decodes it, and hands it to the listener flagged
 * as remote. Local text is written to the file and broadcast only when it differs from the last
 * text written.
 */
package ixdeno.client.clipboard;

import android.os.AsyncTask;

import ixdeno.client.devices.MyDevices;
import ixdeno.client.log.Log;
import ixdeno.client.service.Common;
import ixdeno.client.service.comm.RequestUtil;
import ixdeno.client.utils.EncryptionUtil;
import ixdeno.client.utils.Global;
import ixdeno.client.utils.UtilRestApi;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonValue;

/**
 * I am singleton
 *  
 */

public class ClipboardImpl {

	/**
	 * Only instance; the constructor is private, so every caller goes through this field.
	 */
	public static ClipboardImpl SINGLETON = new ClipboardImpl();
	private String clipboardProperties = "ixdeno_clipboard";
	/**
	 * Null means not loaded yet, which makes the display method fall back to the file; the write
	 * method turns null into an empty string.
	 */
	public String clipboardTextFromMemory = null;
	/**
	 * Set only after a successful file write; starting empty means an empty clipboard is neither
	 * written nor broadcast until other text has been written first.
	 */
	private String previousText = "";
	
	
	/**
	 * Five threads for fetch tasks only; broadcast sends run on Global.executor instead.
	 */
	Executor clipboardExecutor = Executors.newFixedThreadPool(5);
	
	
	private ClipboardImpl() {
		
	}
	
	
	

	/**
	 * Does nothing without a user id; the same request object is sent to every device.
	 */
	void requestClipboardTextFromAllConnectedDevices() {
		if(Global.MY_USERID == null) {
			return;
		}
		JsonObject requestJson = RequestUtil.getStringFor_requestToGetClipBoardTextFromDevice();
		try {
			for (String deviceMAC : MyDevices.SINGLETON.myDevicesMap.keySet()) {
				if(deviceMAC.equalsIgnoreCase(Global.MAC_ADDRESS)) { //To skip self entry
					continue;
				}
				ArrayList<String> nicknameIP_PORT = MyDevices.SINGLETON.myDevicesMap.get(deviceMAC);
				// Entries whose field count differs from userMapWithIPPortConnType_SIZE are
				// skipped without notice.
				if(nicknameIP_PORT != null && nicknameIP_PORT.size() == Global.userMapWithIPPortConnType_SIZE) {
					
					String nickname = nicknameIP_PORT.get(Global.DEVICE_NAME_INDEX);
					String connectedIP = nicknameIP_PORT.get(Global.IP_INDEX);
					String connectionType = nicknameIP_PORT.get(Global.CONNECTION_TYPE_INDEX);
					String connectedPortBeamMetaServer = nicknameIP_PORT.get(Global.BEAM_METASERVER_PORT_INDEX);
					
					// Compared without regard to case; any other value, including an unknown one,
					// takes the peer-to-peer path.
					if(connectionType.equalsIgnoreCase("Intranet")) {
						requestToGetClipboardText(connectedIP, connectedPortBeamMetaServer, requestJson.toString());
					}
					else { //Remote
						//Peer to Peer
						UtilRestApi.sendHighPriorityRequestToPeerWithIP(requestJson, nickname, connectedIP, deviceMAC);
					}
				}
			}
		}
		catch (Exception e) {
			// An exception here ends the loop, so later devices get no request.
			e.printStackTrace();
		}
		
	}


	/**
	 * Work is queued on clipboardExecutor, so the caller never waits on the network.
	 */
	private void requestToGetClipboardText(
			final String hostIPAddress,
			final String hostBeamMetaServerPort,
			String requestJson) {
		
		AsyncTask<Void, Void, Void> execute = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {

				try {

					String request = requestJson;
					// Pads with spaces to at least 1000 characters, and longer requests go out
					// unpadded; a 120-character request gets 880 spaces.
					while (request.length() < 1000) {
						request += " ";
					}

					final byte[] frameArray = request.getBytes();

					sendRequestTCP_requestToGetClipboardText(hostIPAddress,
							hostBeamMetaServerPort, frameArray);

				} catch (Throwable tr) {
					tr.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {

			}

			@Override
			protected void onPreExecute() {
			}

		};
		// Uses the class's own pool, so up to five fetches run at once.
		execute.executeOnExecutor(clipboardExecutor, new Void[0]);
	}



	/**
	 * Host lookup, port parsing or connect failures throw to the background task, which prints
	 * them.
	 */
	private void sendRequestTCP_requestToGetClipboardText(
			String hostIPAddress, String hostBeamMetaServerPort, byte[] frameArray) 
					throws Exception {
		

		InetAddress receiver_InetAddress = InetAddress.getByName(hostIPAddress);
		
		BufferedOutputStream bufferedOutputStream = null;
		Socket socket = null;
		
		try {
			socket = new Socket(receiver_InetAddress, Integer.parseInt(hostBeamMetaServerPort));
			
			bufferedOutputStream = new BufferedOutputStream(
					socket.getOutputStream());

			bufferedOutputStream.write(frameArray, 0, frameArray.length);
			bufferedOutputStream.flush();
			
			
			
			
			
			BufferedInputStream bufferedInputStream = new BufferedInputStream(
					socket.getInputStream());

			byte[] bytesOfBuff = new byte[1024];

			int bytesRead;
			String responseFromMachine = "";
			// Loops until read returns -1, so it finishes only when the peer closes its side of
			// the connection.
			while ((bytesRead = bufferedInputStream.read(bytesOfBuff)) != -1) {

				String str = new String(bytesOfBuff, 0, bytesRead);
				responseFromMachine += str;
			}
			
			
			
			JsonObject jsonObject = getJsonObjectFromStr(responseFromMachine);
			
			if(jsonObject == null) {
				// A reply that is not a JSON object is dropped with no listener call.
				return;
			}
			
			JsonValue txtReqType = jsonObject.get("type");
			JsonValue txtReqAction = jsonObject.get("action");

			String str_reqType = txtReqType.toString();
			String str_reqAction = txtReqAction.toString();
			
			// toString on a JSON string keeps its quotes; removing every double quote turns
			// "\"response\"" into response.
			str_reqType = str_reqType.replaceAll("\"", "");
			str_reqAction = str_reqAction.replaceAll("\"", "");

		
			if (str_reqType.equalsIgnoreCase("response") && str_reqAction.equalsIgnoreCase("getClipboardText")) {
				
				
				JsonValue clipboardText = jsonObject.get("clipboardText");
				String str_clipboardText = clipboardText.toString();
				str_clipboardText = str_clipboardText.replaceAll("\"", "");
				
				// Quotes are removed before decoding, so the encoded text must not depend on them.
				String str_decoded = EncryptionUtil.decode(str_clipboardText);
				
				// The regex matches a literal backslash followed by n, so the characters a, \, n,
				// b become a, newline, b.
				String toShow = str_decoded.replaceAll("\\\\n", "\n");
				if(clipboardListener != null) {
					// The in-memory text is not updated here; only the listener sees the fetched
					// value.
					clipboardListener.setClipboardTextInUIOnUiThread(toShow, true);
				}
				
				
			}
			
			
		}
		finally {
			// Runs on every path, including the early return for an unusable reply.
			if(socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	
	/**
	 * Only one listener is held; while it is null, fetched and loaded text is not shown.
	 */
	public ClipboardListener clipboardListener = null;
	

	/**
	 * Null text counts as empty. Text equal to the last written value is neither written nor
	 * broadcast.
	 */
	void writeToClipboardPropertiesFileAndBroadcast() {
		
		if(clipboardTextFromMemory == null) {
			clipboardTextFromMemory = "";
		}
		
		if(ClipboardImpl.SINGLETON.previousText.equals(ClipboardImpl.SINGLETON.clipboardTextFromMemory)) {
			return; // no change
		}
		
		// The broadcast runs even if the file write failed, and then previousText stays unchanged,
		// so the same text is written and sent again next time.
		writeToClipboardPropertiesFile(clipboardTextFromMemory);
		broadCastMyClipboardTextToMyAllConnectedDevices(clipboardTextFromMemory);
	}
	
	
	
	void writeToClipboardPropertiesFile(String str) {

		 // Rebuilt the same way in the read method, so both always use one path.
		 File file = 
		 new File(Common.SINGLETON.createTempDirToSaveTempFile("ixdeno")+File.separator+clipboardProperties);
		try {
			// if file doesnt exists, then create it
			if (!file.exists()) {
				file.createNewFile();
			}

			// FileWriter without append replaces the whole file with the new text.
			FileWriter fw = new FileWriter(file.getAbsoluteFile());
			BufferedWriter bw = new BufferedWriter(fw);
			try {
				bw.write(str);
				bw.flush();
			} finally {
				bw.close();
			}
			
			previousText = str;

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Joins lines with a newline and drops any trailing one; a missing file is created and yields
	 * an empty string, and a read error returns whatever was read so far.
	 */
	private String readFromClipboardPropertiesFile() {
		String str = "";
		try {
			File file = new File(Common.SINGLETON.createTempDirToSaveTempFile("ixdeno")+File.separator+clipboardProperties);
			
			if (!file.exists()) {
				file.createNewFile();
				return "";
			}
			
			BufferedReader br = new BufferedReader(new FileReader(file));
			try {

		    String textFirstLine = br.readLine();
		    if(textFirstLine != null) {
		    	str += textFirstLine;    
		    }

		    // A file holding "a\nb\n" returns "a\nb".
		    for(;;) {
		        String subsequentLine = br.readLine();
		        if(subsequentLine == null) {
		        	break;
		        }
		        str += "\n";
		        str += subsequentLine;    
		    }
			} finally {
				br.close();
			}
		} catch (Throwable tr) {
			tr.printStackTrace();
		}
	   return str;
	}
	

	
	/**
	 * The file is read only while the memory text is null; the result is kept there, so later
	 * calls skip the file, and false marks it as local.
	 */
	void readClipboardFromMemoryOrPropertiesFileAndDisplayInUI() {
		
		if(clipboardTextFromMemory == null) {
			clipboardTextFromMemory = readFromClipboardPropertiesFile();
		}
		
		if(clipboardListener != null) {
			clipboardListener.setClipboardTextInUIOnUiThread(clipboardTextFromMemory, false);
		}
	}
	
	
	
	/**
	 * Sends a response-type message, the same form a peer returns for a fetch, so peers get the
	 * text without asking.
	 */
	private void broadCastMyClipboardTextToMyAllConnectedDevices(String clipboardText) {
		
		if(Global.MY_USERID == null) {
			return;
		}
		JsonObject requestJson = RequestUtil.getStringFor_responseToGetClipBoardTextOfDevice(clipboardText);
		try {
			for (String deviceMAC : MyDevices.SINGLETON.myDevicesMap.keySet()) {
				if(deviceMAC.equalsIgnoreCase(Global.MAC_ADDRESS)) { //To skip self entry
					continue;
				}
				ArrayList<String> nicknameIP_PORT = MyDevices.SINGLETON.myDevicesMap.get(deviceMAC);
				if(nicknameIP_PORT != null && nicknameIP_PORT.size() == Global.userMapWithIPPortConnType_SIZE) {
					
					String nickname = nicknameIP_PORT.get(Global.DEVICE_NAME_INDEX);
					String connectedIP = nicknameIP_PORT.get(Global.IP_INDEX);
					String connectionType = nicknameIP_PORT.get(Global.CONNECTION_TYPE_INDEX);
					String connectedPortBeamMetaServer = nicknameIP_PORT.get(Global.BEAM_METASERVER_PORT_INDEX);
					
					if(connectionType.equalsIgnoreCase("Intranet")) {
						sendMyClipboardTextToMyDevices(connectedIP, connectedPortBeamMetaServer, requestJson.toString());
					}
					else { //Remote
						//Peer to Peer
						UtilRestApi.sendHighPriorityRequestToPeerWithIP(requestJson, nickname, connectedIP, deviceMAC);
					}
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}	
	}


	private void sendMyClipboardTextToMyDevices(
			final String hostIPAddress,
			final String hostBeamMetaServerPort,
			final String requestJson) {
		
			
			Log.addLogEntryWithSysout("ClipboardEditor -> sendMyClipboardTextToMyDevices() -> Start: "+System.currentTimeMillis());
						
			Runnable runnableObj = new Runnable() {
				
				@Override
				public void run() {

					try {

						// Same 1000-character padding as the fetch request.
						String request = requestJson;
						while (request.length() < 1000) {
							request += " ";
						}

						final byte[] frameArray = request.getBytes();
						Log.addLogEntryWithSysout("ClipboardEditor -> sendMyClipboardTextToMyDevices: "+new String(frameArray));
						sendRequestTCP_withNoResponseForClipboardText(hostIPAddress,
								hostBeamMetaServerPort, frameArray);

					} catch (Throwable tr) {
						tr.printStackTrace();
					}
				}
			};
			
		// Runs on Global.executor, not on clipboardExecutor.
		Global.executor.execute(runnableObj);		
	}



	/**
	 * Writes the frame and closes without reading; the inner catch prints and swallows lookup,
	 * port and connect errors, so they never reach the caller.
	 */
	private void sendRequestTCP_withNoResponseForClipboardText(
			String hostIPAddress, String hostBeamMetaServerPort, byte[] frameArray) 
					throws Exception {
		
		BufferedOutputStream bufferedOutputStream = null;
		Socket socket = null;
		
		try {
			try {
				Log.addLogEntryWithSysout("ClipboardEditor -> sendRequestTCP_withNoResponseForClipboardText -> receiver_InetAddress: "+hostIPAddress+", receiver_ReqRespPort: "+hostBeamMetaServerPort);

				InetAddress receiver_InetAddress = InetAddress.getByName(hostIPAddress);
				int receiver_ReqRespPort = Integer.parseInt(hostBeamMetaServerPort);

				socket = new Socket(receiver_InetAddress, receiver_ReqRespPort);
			
				
				bufferedOutputStream = new BufferedOutputStream(
						socket.getOutputStream());
	
				bufferedOutputStream.write(frameArray, 0, frameArray.length);
				bufferedOutputStream.flush();
			
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			
		}
		finally {
			if(socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	
	

	/**
	 * Returns null for any parse failure, such as an empty reply or a top-level array, and always
	 * closes the reader.
	 */
	private JsonObject getJsonObjectFromStr(String responseFromMachine) {

		JsonReader jsonReader = null;
		try {

			StringReader strReader = new StringReader(responseFromMachine);

			jsonReader = Json.createReader(strReader);

			JsonObject object = jsonReader.readObject();

			return object;
		} catch (Throwable tr) {
			tr.printStackTrace();
		} finally {
			if (jsonReader != null) {
				jsonReader.close();
			}
		}
		return null;

	}






	///////////----------- Clipboard listener code ---------/////////////////
	
	
	void addClipboardListener(ClipboardListener clipboardListener) {
		// Replaces any listener already set.
		this.clipboardListener = clipboardListener;
	}

	public void removeClipboardListener(ClipboardListener clipboardListener) {
		// Clears the current listener whatever argument is passed.
		this.clipboardListener = null;
	}
	
}

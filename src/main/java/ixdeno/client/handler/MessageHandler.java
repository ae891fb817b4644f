/*
 * Polls for queued messages and carries out each one by its type and action. init starts two
 * endless loops on a shared pool, one high-priority and one low-priority. Each loop asks
 * UtilRestApi to fetch and act on messages once this device's model, IP, MAC and secure code are
 * all known. implementMsg parses one JSON message, strips quotes from its type and action, and
 * passes the work to the matching singleton (file system, device list, sessions, clipboard,
 * status). Several branches reply to the peer over UtilRestApi, routed by the peer's name, IP and
 * MAC taken from the request.
 */
package ixdeno.client.handler;

import ixdeno.client.beam.client.FileHandlerBeam;
import ixdeno.client.beam.server.FileSystemHandler;
import ixdeno.client.clipboard.ClipboardImpl;
import ixdeno.client.devices.DeviceDetailsStruct;
import ixdeno.client.devices.DeviceExplorerActivityUtil;
import ixdeno.client.devices.FileTransferImpl;
import ixdeno.client.devices.MyDevices;
import ixdeno.client.devices.MyDevicesImpl;
import ixdeno.client.devices.filesystemlayer.FileSystem;
import ixdeno.client.log.Log;
import ixdeno.client.service.RemoteService;
import ixdeno.client.service.comm.DataSendUtil;
import ixdeno.client.service.comm.RequestUtil;
import ixdeno.client.session.SendSession;
import ixdeno.client.session.SessionManager;
import ixdeno.client.utils.EncryptionUtil;
import ixdeno.client.utils.FreePorts;
import ixdeno.client.utils.Global;
import ixdeno.client.utils.Util;
import ixdeno.client.utils.UtilRestApi;
import ixdeno.client.wakelock.WakeLockImpl;

import java.io.StringReader;
import java.util.Date;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;

public class MessageHandler {
	public static MessageHandler SINGLETON = new MessageHandler();
	/**
	 * Each init call permanently takes two of these five threads, because its loops never return.
	 * A third call would leave one loop queued and never run.
	 */
	private final Executor msgHandlerExecutor = Executors.newFixedThreadPool(5);
	
	private MessageHandler() {
		
	}
	
	public void init() {
		// The flag is set before either loop is submitted.
		Global.MSG_HANDLER_INITIATED = true;
		Runnable highPriorityExecuter = new Runnable() {			
			@Override
			public void run() {
				while(true) {
					try {
						// Until all four globals are set, the loop skips the fetch but still
						// sleeps, so it checks again after each interval.
						if(Global.MODEL != null
								&& RemoteService.IP != null 
								&& Global.MAC_ADDRESS != null 
								&& Global.MY_DEVICE_SECURE_CODE != null) {
							UtilRestApi.checkForHighPriorityMsgAndImplement();
						}
						Thread.sleep(Global.TIME_GAP_FOR_DOWNLOAD_HIGHPRIORITY_MSG);
					} catch(Throwable e) {
						e.printStackTrace();
					}
				}
			}
		};
		msgHandlerExecutor.execute(highPriorityExecuter);
		
		Runnable lowPriorityExecuter = new Runnable() {			
			@Override
			public void run() {
				while(true) {
					try {
						if(Global.MODEL != null
								&& RemoteService.IP != null 
								&& Global.MAC_ADDRESS != null 
								&& Global.MY_DEVICE_SECURE_CODE != null) {
							UtilRestApi.checkForLowPriorityMsgAndImplement();
						}
						Thread.sleep(Global.TIME_GAP_FOR_DOWNLOAD_LOWPRIORITY_MSG);
					} catch(Throwable e) {
						e.printStackTrace();
					}
				}
			}
		};
		msgHandlerExecutor.execute(lowPriorityExecuter);
	
	}
	
	/**
	 * Only the first matching branch runs, so order matters. The version-"2" getRemoteFileData
	 * request goes to FileSystem before the plain getRemoteFileData request branch further down,
	 * which sends everything else to FileHandlerBeam. A type/action pair that matches no branch is
	 * ignored silently. A null msg or any thrown error is caught and printed at the end.
	 */
	public void implementMsg(String msg) {
		try {
			// The comparison ignores case, so any casing of this sentinel counts as "nothing to
			// do".
			if(msg.equalsIgnoreCase("no_messages_in_queue_to_download")) {
				System.out.println(new Date() + "\t no_messages_in_queue_to_download. Ignore; ");
				return;
			}
			
			JsonReader reader = Json.createReader(new StringReader(msg));
			if(reader == null) {
				return;
			}
			
			JsonObject json = null;
			try {
				json = reader.readObject();				
			} catch(Throwable t) {
				t.printStackTrace();
				return;
			}
		
			if(!json.containsKey("type") || !json.containsKey("action")) {
				System.out.println(new Date() + "\t Unparseable message to implement. Ignore; " + json);
				return;
			}
			
			String version = null;
			if(json.containsKey("version")) {
				// Both "version":2 and "version":"2" become 2 after toString and quote stripping.
				version = json.get("version").toString().replaceAll("\"", "");
			} 
			
			String type = json.get("type").toString();
			String action = json.get("action").toString();
			
			type = type.replaceAll("\"", "");
			action = action.replaceAll("\"", "");	
			
			reader.close();
			
			if(version != null && version.equalsIgnoreCase("2") && type.equalsIgnoreCase("request") && action.equalsIgnoreCase("getRemoteFileData")) {
				FileSystem.SINGLETON.handleRequest(action, json);
				
			} else if(version != null && version.equalsIgnoreCase("2") && type.equalsIgnoreCase("response") && action.equalsIgnoreCase("getRemoteFileData")) {
				FileSystem.SINGLETON.handleResponse(action, json);
				
			} else if(type.equalsIgnoreCase("request") && action.equalsIgnoreCase("connectToDevice")) {
				DeviceDetailsStruct deviceDetails = new DeviceDetailsStruct();
				// JsonObject.getString throws when a key is missing or not a string. Such a
				// failure aborts the branch and is caught by the outer handler.
				deviceDetails.deviceName = json.getString("deviceName");
				deviceDetails.connectorMacAddress = json.getString("mac_address");
				deviceDetails.connectorInternalIP = json.getString("internal_ip_address");
				deviceDetails.connectorExternalIP = json.getString("external_ip_address");
				deviceDetails.connectorOS = json.getString("os");
				deviceDetails.connectorDeviceCode = json.getString("secure_code");
				
				DeviceExplorerActivityUtil.SINGLETON.createAddDeviceApprovalConfirmationDialog(deviceDetails);
				
			} else if(type.equalsIgnoreCase("response") && action.equalsIgnoreCase("connectToDevice")) {
				String deviceNameRead = json.getString("deviceName");
				String macAddressRead = json.getString("mac_address");
				String internalIPRead = json.getString("internal_ip_address");
				String externalIPRead = json.getString("external_ip_address");
				String OSRead = json.getString("os");
				String secureCodeRead = json.getString("secure_code");
				String approvalStatus = json.getString("approval_status");			
				
				// Any status text containing "true" is accepted as approval: "true" passes and
				// "false" fails.
				if(!approvalStatus.contains("true")) {
					String msgRead = "Approval denied for adding device: " + deviceNameRead;
					DeviceExplorerActivityUtil.SINGLETON.showAlertOnActivity(msgRead);
					Log.addLogEntryWithSysout(msgRead);
					return;
				}
				Log.addLogEntryWithSysout("Approval success for adding device: " + deviceNameRead);
				
				// The in-memory map is updated first, then saved to file (a save failure is only
				// printed), then the whole map is sent on, so a failed save still shares the new
				// device.
				MyDevices.SINGLETON.updateDefaultDeviceDetailsMap(deviceNameRead, internalIPRead, macAddressRead, OSRead);
				try { 
					MyDevicesImpl.SINGLETON.saveDeviceInfoToFile(deviceNameRead, internalIPRead, macAddressRead, OSRead);
				} catch(Throwable t) {
					t.printStackTrace();
				}
				MyDevicesImpl.SINGLETON.sendDeviceDetailsToMyDevices(MyDevices.SINGLETON.myDevicesMap);
			
			} else if(type.equalsIgnoreCase("request") && action.equalsIgnoreCase("deviceConnectionDetails")) {
				String ipAddress = json.getString("ipAddress");
				String portForUdpConnection = json.getString("portForUDPConnection");
				String httpdCommunicationPort = json.getString("httpdCommunicationPort");
				String devName = json.getString("deviceName");
				String os = json.getString("OS");
				String macAddress = json.getString("macAddress");

				if(macAddress == null) return;
				
				Log.addLogEntryWithSysout("Received DeviceConnectionDetails request from P2P " + ipAddress + "||" + portForUdpConnection + "||" + httpdCommunicationPort + "||" + devName + "||" + macAddress + "||" + (json.containsKey("deviceId") ? json.getString("deviceId").replaceAll("\"", "") : null) + " reset my map");
				
				// The request is recorded as an "Internet" entry and counted as a ping. This
				// device then replies with its own ports.
				MyDevices.SINGLETON.updateDeviceDetailsWithIpMap(ipAddress, portForUdpConnection, httpdCommunicationPort, devName, macAddress, os, "Internet");
				MyDevicesStatusHandler.SINGLETON.handlePingRequest(macAddress, devName, ipAddress, os, "Internet");

				sendDeviceDetailsResponseWithP2P(devName, ipAddress, macAddress);
				
			} else if(type.equalsIgnoreCase("response") && action.equalsIgnoreCase("deviceConnectionDetails")) {
				String ipAddress = json.getString("ipAddress");
				String beamMetaServerPort = json.getString("beamMetaServerPort");
				String httpdCommunicationPort = json.getString("httpdCommunicationPort");
				String os = json.getString("OS");
				String macAddress = json.getString("macAddress");
				String devName = json.getString("deviceName");
				
				if(macAddress == null) return;
				
				String deviceId = null;
				if(json.containsKey("deviceId")) {
					deviceId = json.getString("deviceId");
				}
				// getString already returns the text without surrounding quotes, so these calls
				// remove only quotes inside the values.
				macAddress = macAddress.replaceAll("\"", "");
				
				if(ipAddress != null) ipAddress = ipAddress.replaceAll("\"", "");
				if(beamMetaServerPort != null) beamMetaServerPort = beamMetaServerPort.replaceAll("\"", "");
				if(httpdCommunicationPort != null) httpdCommunicationPort = httpdCommunicationPort.replaceAll("\"", "");
				if(os != null) os = os.replaceAll("\"", "");
				if(deviceId != null) deviceId = deviceId.replaceAll("\"", "");
				
				Log.addLogEntryWithSysout("Received DeviceConnectionDetails response from P2P " + ipAddress + "||" + beamMetaServerPort + "||" + httpdCommunicationPort + "||" + devName + "||" + macAddress + " reset my map");
				
				MyDevices.SINGLETON.updateDeviceDetailsWithIpMap(ipAddress, beamMetaServerPort, httpdCommunicationPort, devName, macAddress, os, "Internet");
				
				// After the internet details are recorded, a LAN handshake to the reported address
				// and port is queued. If it succeeds, the same device is updated again, tagged
				// "Intranet".
				IntranetMessageHandlerActionForDevice.SINGLETON.sendHandshakeRequestForDevice(devName, ipAddress, beamMetaServerPort);
				
			} else if(type.equalsIgnoreCase("request") && action.equalsIgnoreCase("getFileSystemOfDevice")) {
				DeviceExplorerActivityUtil.SINGLETON.handle_getFileSystemOfDevice(json);
			} else if(type.equalsIgnoreCase("response") && action.equalsIgnoreCase("putFileSystemOfDevice")) {
				DeviceExplorerActivityUtil.SINGLETON.handle_putFileSystemOfDevice(json);				
				
			} else if(type.equalsIgnoreCase("request") && action.equalsIgnoreCase("getChildFileSystem")) {
				String ipAddress = json.getString("ipAddress");
				String macAddress = json.getString("macAddress");
				String deviceName = json.getString("deviceName");
				// The reply is built from the request and sent back to the requester's name, IP
				// and MAC.
				JsonObject msgToSend = FileSystemHandler.SINGLETON.getChildFileSystem(json);
				UtilRestApi.sendHighPriorityRequestToPeerWithIP(msgToSend, deviceName, ipAddress, macAddress);
			} else if(type.equalsIgnoreCase("response") && action.equalsIgnoreCase("putChildFileSystem")) {
				DeviceExplorerActivityUtil.SINGLETON.handle_putChildFileSystemOfDevice(json);
				
			} else if(type.equalsIgnoreCase("request") && action.equalsIgnoreCase("checkIfFileOrFolderExists")) {
				String targetDirPathToPaste = json.getString("targetDirPathToPaste");
				String srcDirPathToCopyFrom = json.getString("srcDirPathToCopyFrom");
				String copiedFileFolderName = json.getString("copiedFileFolderName");		
				String ipAddress = json.getString("ipAddress");
				String macAddress = json.getString("macAddress");
				String viewUUID = json.getString("viewUUID");
				String deviceName = json.getString("deviceName");
				
				// The int returned by Util is passed back to the requester unchanged.
				int overwriteStatus = Util.checkIfFileOrFolderExists(targetDirPathToPaste, copiedFileFolderName);
				
				sendResponseFor_checkIfFileOrFolderExists(viewUUID, targetDirPathToPaste, srcDirPathToCopyFrom, copiedFileFolderName, overwriteStatus, deviceName, ipAddress, macAddress);
			} else if(type.equalsIgnoreCase("response") && action.equalsIgnoreCase("checkIfFileOrFolderExists")) {
				int overwriteStatusRead = json.getInt("overwriteStatus");
				String targetDirPathToPasteRead = json.getString("targetDirPathToPaste");
				String srcDirPathToCopyFromRead = json.getString("srcDirPathToCopyFrom");
				String copiedFileFolderNameRead = json.getString("copiedFileFolderName");
				String macAddressRead = json.getString("macAddress");
				String osRead = json.getString("OS");
				String deviceNameRead= json.getString("deviceName");
				
				targetDirPathToPasteRead = targetDirPathToPasteRead.replaceAll("\"", "");
				macAddressRead = macAddressRead.replaceAll("\"", "");
				osRead = osRead.replaceAll("\"", "");
				deviceNameRead = deviceNameRead.replaceAll("\"", "");

				FileTransferImpl.SINGLETON.writeOrOverwriteStatus(osRead, macAddressRead, targetDirPathToPasteRead, srcDirPathToCopyFromRead, copiedFileFolderNameRead, overwriteStatusRead, deviceNameRead);
				
			} else if(type.equalsIgnoreCase("request") && action.equalsIgnoreCase("getRemoteFileData")) {
				String deviceName = json.getString("deviceName");
				// Requests that reach this branch (anything but version 2) are always handled as
				// "insecure".
				String secureOrInsecure = "insecure";
				FileHandlerBeam.SINGLETON.handle_getDataRequestP2P(json, deviceName, secureOrInsecure);
				
			} else if(type.equalsIgnoreCase("info") && action.equalsIgnoreCase("fileTransferMetadataP2P")) {
				// Reading through toString accepts numbers or strings. The double parse then
				// truncates: "12.0" gives 12 buffer sets, and 1.5E9 gives 1500000000 bytes.
				String numberOfBufferSetsStr = json.get("numberOfBufferSets").toString();
				String dataSizeToSendInBytesStr = json.get("dataSize").toString();
				String uuidStr = json.getString("uuidStr");
				String dirPath = json.getString("dirPath");
				String fileName = json.getString("fileName");
				String isFileOrFolder = json.getString("isFileOrFolder");
				String secureOrInsecure = json.getString("secureOrInsecure");
				
				String macAddress = json.getString("macAddress");
				
				numberOfBufferSetsStr = numberOfBufferSetsStr.replaceAll("\"", "");
				dataSizeToSendInBytesStr = dataSizeToSendInBytesStr.replaceAll("\"", "");
				
				int numberOfBufferSets = (int)Double.parseDouble(numberOfBufferSetsStr); 
				long dataSizeToSendInBytes = (long)Double.parseDouble(dataSizeToSendInBytesStr);
				
				String relativePath = null;
				// get returns null for an absent key, so relativePath stays null. A JSON null
				// value would instead become the text "null".
				if(json.get("uriFromDocumentTreeStr") != null) relativePath = json.get("uriFromDocumentTreeStr").toString().replaceAll("\"", "");
				
				boolean requestRemoteDataLocally = true;
				// The wake lock, keyed by the transfer UUID, is taken before the receive session
				// is set up.
				WakeLockImpl.SINGLETON.setWakeLock(requestRemoteDataLocally, uuidStr);
				SessionManager.SINGLETON.setupReceiveSessionAWS(uuidStr, relativePath, macAddress, dirPath, fileName, dataSizeToSendInBytes, numberOfBufferSets, isFileOrFolder, secureOrInsecure, requestRemoteDataLocally);
				
			} else if(type.equalsIgnoreCase("request") && action.equalsIgnoreCase("awsUploadCompleted")) {
				String uuidStr = json.getString("uuidStr");
				String deviceName = json.getString("deviceName");
				String ipAddress = json.getString("ipAddress");
				String macAddress = json.getString("macAddress");
				if(macAddress == null) return;

				// The sender is acknowledged before the session manager is told that the upload
				// finished.
				acknowledgeSenderOnSendTransferCompleted(uuidStr, deviceName, ipAddress, macAddress);
				SessionManager.SINGLETON.receivedUploadCompletedToAWS(uuidStr);				
				
			} else if(type.equalsIgnoreCase("response") && action.equalsIgnoreCase("awsUploadCompleted")) {
				String uuidStr = json.getString("uuidStr");				
				SessionManager.SINGLETON.awsUploadCompletedAcknowledgement(uuidStr);
				
			} else if(type.equalsIgnoreCase("response") && action.equalsIgnoreCase("mergeStatus")) {
				String uuidStr = json.getString("uuidStr");
				String deviceName = json.getString("deviceName");
				boolean status = json.getBoolean("status");
				
				// The status text is derived from the send session found by UUID, and this happens
				// before the session is marked completed at the sender.
				updateTransferStatus(uuidStr, status);
				SessionManager.SINGLETON.addFileOrFolderNodeToRemoteTreeAWS(uuidStr, status, deviceName);

				SessionManager.SINGLETON.transferSessionCompletedAtSender(uuidStr);				
				
			} else if(type.contains("pingRequest") && action.equalsIgnoreCase("onlineStatus")) {
				String deviceName = json.getString("deviceName");
				String ipAddress = json.getString("ipAddress");
				String macAddress = json.getString("macAddress");
				String OS = json.getString("os");			
				
				MyDevicesStatusHandler.SINGLETON.handlePingRequest(macAddress, deviceName, ipAddress, OS, "Internet");
				
			} else if(type.equalsIgnoreCase("info") && action.equalsIgnoreCase("statusMsg")) {
				String uuidStr = json.getString("uuidStr");	
				String statusMsg = json.get("statusMsg").toString();

				uuidStr = uuidStr.replaceAll("\"", "");					
				statusMsg = statusMsg.replaceAll("\"", "");
				Log.addLogEntryWithSysout(statusMsg);
				FileTransferImpl.SINGLETON.updateStatusMsgLocal(statusMsg);
				
			} else if(type.equalsIgnoreCase("dispatch") && action.equalsIgnoreCase("copyFromSrcDeviceToTargetDevice")) {
				String secureOrInsecure = "insecure";
				FileHandlerBeam.SINGLETON.handle_dispatchRequestToSrcDeviceToTransferCopiedFilesToTargetDevice(json, secureOrInsecure);
		
			} else if(type.equalsIgnoreCase("request") && action.equalsIgnoreCase("getClipboardText")) {
				String clipboardTextFromMemory = ClipboardImpl.SINGLETON.clipboardTextFromMemory;				
				JsonObject msgToSendDirectAdvert = RequestUtil.getStringFor_responseToGetClipBoardTextOfDevice(clipboardTextFromMemory);
				sendResponseFor_clipboardTextRequest(json, msgToSendDirectAdvert);
				
			} else if(type.equalsIgnoreCase("response") && action.equalsIgnoreCase("getClipboardText")) {
				String clipboardTextInBase64 = json.get("clipboardText").toString();
				clipboardTextInBase64 = clipboardTextInBase64.replaceAll("\"", "");
				// EncryptionUtil decodes the Base64 text. The regex then turns each literal
				// backslash-n pair into a real newline: the characters a, \, n, b become "a",
				// newline, "b".
				String clipboardText = EncryptionUtil.decode(clipboardTextInBase64).replaceAll("\\\\n", "\n");
				
				// With no listener registered, the received text is dropped.
				if(ClipboardImpl.SINGLETON.clipboardListener != null) {
					ClipboardImpl.SINGLETON.clipboardListener.setClipboardTextInUIOnUiThread(clipboardText, true);
				}
			}
				
		} catch(Throwable t) {
			t.printStackTrace();
		}
		
	}
	
	private void sendResponseFor_clipboardTextRequest(JsonObject json, JsonObject msgToSendDirectAdvert) {
		String deviceName = json.getString("deviceName");
		String ipAddress = json.getString("ipAddress");
		String macAddress = json.getString("macAddress");
		UtilRestApi.sendHighPriorityRequestToPeerWithIP(msgToSendDirectAdvert, deviceName, ipAddress, macAddress);

	}

	/**
	 * A status of true gives "Successfully transferred <name>", and false gives "Failed to
	 * transfer <name>". If no send session matches the UUID, the exception is printed and the UI
	 * is not updated.
	 */
	private void updateTransferStatus(String uuidStr, boolean status) {
		try {
			SendSession session = SessionManager.SINGLETON.getSendSession(uuidStr);
			String dirPathRelativeToDownloads = session.targetDirPathToPasteTo;
			String fileFolderName = session.copyFileFolderName;			
			long dataSize = session.dataSize;
			
			String message = "Failed to transfer " + fileFolderName;
			if(status) {
				message = "Successfully transferred " + fileFolderName;				
			}
			FileTransferImpl.SINGLETON.updateTransferStatusDevice(dirPathRelativeToDownloads, fileFolderName, message);
		} catch(Exception e) {
			e.printStackTrace();
		}		
	}
	
	private void acknowledgeSenderOnSendTransferCompleted(String uuidStr, String deviceName, String ipAddress, String macAddress) {
		// The receipt carries type "response" and action "awsUploadCompleted", the pair that
		// implementMsg hands to awsUploadCompletedAcknowledgement.
		JsonObject msgToSend = DataSendUtil.getStringFor_sendTransferCompletedReceipt("response", "awsUploadCompleted", uuidStr);
		UtilRestApi.sendHighPriorityRequestToPeerWithIP(msgToSend, deviceName, ipAddress, macAddress);
	}
	
	private void sendResponseFor_checkIfFileOrFolderExists(String viewUUID, String targetDirPathToPaste, String srcDirPathToCopyFrom, String copiedFileFolderName, int overwriteStatus, String deviceName, String ipAddress, String macAddress) {
		JsonObject msgToSend = DataSendUtil.getStringFor_sendResponseIsFileExistOrOverwrite(viewUUID, targetDirPathToPaste, srcDirPathToCopyFrom, copiedFileFolderName, overwriteStatus);
		UtilRestApi.sendHighPriorityRequestToPeerWithIP(msgToSend, deviceName, ipAddress, macAddress);			
	}
	
	private void sendDeviceDetailsResponseWithP2P(String deviceName, String ipAddress, String macAddress) {
		// This device's own beam meta server and httpd ports from FreePorts are advertised. These
		// are the values the deviceConnectionDetails response branch reads and uses for the LAN
		// handshake.
		UtilRestApi.sendHighPriorityRequestToPeerWithIP(DataSendUtil.getStringFor_deviceConnectionDetailsResponse(FreePorts.SINGLETON.beamMetaServerPort, FreePorts.SINGLETON.httpdCommunicationPort), deviceName, ipAddress, macAddress);
	}	
}

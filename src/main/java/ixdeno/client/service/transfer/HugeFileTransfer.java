/*
 * Starts peer file transfers and sends transfer control messages for the local device. A
 * remote-file request looks up the target device's IP, port, connection type and name in
 * MyDevices, sets a wake lock, then goes either straight to an intranet peer or through
 * UtilRestApi. Metadata and status messages both go through UtilRestApi, while the TCP and AWS put
 * paths hand off to SessionManager, passing a folder path only for folders.
 */
package ixdeno.client.service.transfer;

import ixdeno.client.devices.MyDevices;
import ixdeno.client.handler.IntranetMessageHandlerAction;
import ixdeno.client.service.comm.DataSendUtil;
import ixdeno.client.service.comm.RequestUtil;
import ixdeno.client.session.SessionManager;
import ixdeno.client.utils.Global;
import ixdeno.client.utils.UtilRestApi;
import ixdeno.client.wakelock.WakeLockImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import javax.json.JsonObject;

public class HugeFileTransfer {
	
	public static HugeFileTransfer SINGLETON = new HugeFileTransfer();
	
	private HugeFileTransfer() {
		
	}
	
	public void requestForFile_fromRemoteToLocal(String from_userID, String filePath, String fileFullName, String fileType, String to_aws_key, String to_userID) {
		
		
		ArrayList<String> userMap = MyDevices.SINGLETON.myDevicesMap.get(to_userID);
		// The device entry must have exactly the expected number of fields; otherwise the indexed
		// reads below could miss, so the request is dropped with a log line.
		if(userMap == null || userMap.size() != Global.userMapWithIPPortConnType_SIZE){
			System.out.println("Could not fetch user details: " + to_aws_key);
			return;
		}
		String ip = userMap.get(Global.IP_INDEX);
		String port = userMap.get(Global.BEAM_METASERVER_PORT_INDEX);
		String connectionType = userMap.get(Global.CONNECTION_TYPE_INDEX);
		String remoteDeviceName = userMap.get(Global.DEVICE_NAME_INDEX);
		
		System.out.println("requestForFile_fromRemoteToLocal -> connectionType(" + to_aws_key + "): " + connectionType);
		
		JsonObject obj = RequestUtil.getStringFor_requestFileDataFromRemote(from_userID, filePath, fileFullName, fileType);
		
		String message = obj.toString();

		// Set before either send path runs, and not released in this method.
		WakeLockImpl.SINGLETON.setWakeLock(true, from_userID);
		
		// Intranet peers (matched in any case) are addressed directly by resolved IP and
		// metaserver port; every other connection type goes through the REST helper with device
		// name and IP.
		if(connectionType.equalsIgnoreCase("Intranet")){
			try{
				// getByName resolves a hostname or parses a literal address; on
				// UnknownHostException the trace is printed and nothing is sent.
				java.net.InetAddress add = java.net.InetAddress.getByName(ip);
				IntranetMessageHandlerAction.SINGLETON.sendRequestToPeer_forRequestForRemoteFileSystem(message, to_aws_key, add, port);
			}catch(java.net.UnknownHostException ue){
				ue.printStackTrace();
			}
		}else{
			UtilRestApi.sendHighPriorityRequestToPeerWithIP(obj, remoteDeviceName, ip, to_userID);
		}
	}
	
	public void sendMetaDataToRemoteUserAWS(String fileHash, long totalSize, int chunkSize, String baseFolderName, String path, String fileName, String aws_folder, 
			String remoteIP, String remoteDeviceType, String to_aws_key) {
		UtilRestApi.sendHighPriorityRequestToPeerWithIP(DataSendUtil.getStringFor_sendMetaDataToRemoteUserAWS(fileHash, totalSize, chunkSize, baseFolderName, path, fileName, aws_folder), remoteDeviceType, remoteIP, to_aws_key);
	}
	
	public void sendStatusMessageToDevice_Internet(String fileHash, String aws_folder, String aws_file, String to_aws_key, String status) {
		UtilRestApi.sendHighPriorityRequestToPeerWithIP(DataSendUtil.getStringFor_sendStatusMsg(fileHash, status), aws_folder, aws_file, to_aws_key);
	}
	
	/*
	 * Copies all bytes from in to out.
	 */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		// Reads in 4096-byte blocks until read returns -1 at end of stream; only the count
		// actually read is written, so a short final block is copied exactly. Neither stream is
		// closed here.
		byte[] buffer = new byte[4096];
		  while (true) {
		    int read = in.read(buffer);
		    if (read == -1) {
		      break;
		    }
		    out.write(buffer, 0, read);
		  }
	}
	
	public void putTCPToRemote(String action, String id, String fileLocation, String cloneIp, String cloneUserId, String fileType, String filePath, java.net.InetAddress prem_ip, String prem_port, String remoteDevice, String wifiAccessPoint, String beamUserId) {
		
		try {
			// Types match case-insensitively; a file passes a null path, a folder passes filePath,
			// and any other type sends nothing.
			if(fileType.equalsIgnoreCase("file")){
				SessionManager.SINGLETON.initializeAndSendTCPToRemote(action, id, fileLocation, cloneIp, cloneUserId, fileType, null, prem_ip, prem_port, remoteDevice, wifiAccessPoint, beamUserId);
			}else if(fileType.equalsIgnoreCase("folder")){
				SessionManager.SINGLETON.initializeAndSendTCPToRemote(action, id, fileLocation, cloneIp, cloneUserId, fileType, filePath, prem_ip, prem_port, remoteDevice, wifiAccessPoint, beamUserId);
			}
		}catch(Exception e){
			// Failures from the TCP setup are printed, not rethrown, so callers get no signal.
			e.printStackTrace();
		}
	}
	
	public void putAWSToRemote(String action, String fileLocation, String cloneIp, String cloneUserId, String fileType, String filePath, String id, boolean callOnce, String remoteDevice, String aws_secret, String aws_key, String awsPath) {
		
		// Same dispatch as the TCP path, but without a catch, so exceptions reach the caller.
		if(fileType.equalsIgnoreCase("file")){
			SessionManager.SINGLETON.initializeAndSendAWS(action, fileLocation, cloneIp, cloneUserId, fileType, null, id, callOnce, remoteDevice, aws_secret, aws_key, awsPath);
		}else if(fileType.equalsIgnoreCase("folder")){
			SessionManager.SINGLETON.initializeAndSendAWS(action, fileLocation, cloneIp, cloneUserId, fileType, filePath, id, callOnce, remoteDevice, aws_secret, aws_key, awsPath);
		}
	}
}

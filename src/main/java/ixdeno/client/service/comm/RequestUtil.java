/*
 * Builds the JSON requests this device sends to a peer to browse its file system, fetch file data
 * and read its clipboard, plus the clipboard reply. Each method creates a javax.json builder, sets
 * "type" and "action", adds its arguments and identity fields from Global, RemoteService.IP and
 * FreePorts.SINGLETON, and returns the built JsonObject.
 */
package ixdeno.client.service.comm;

import ixdeno.client.service.RemoteService;
import ixdeno.client.utils.EncryptionUtil;
import ixdeno.client.utils.FreePorts;
import ixdeno.client.utils.Global;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

public class RequestUtil {
	
	
	/**
	 * This is the only builder here that includes Global.MY_DEVICE_SECURE_CODE, under the key
	 * "deviceCode". nodeUUID is passed through unchanged.
	 */
	public static JsonObject getStringFor_requestForDeviceFileSystem(String nodeUUID){
    	JsonObjectBuilder json = Json.createObjectBuilder();
		json.add("type", "request");
		json.add("action", "getFileSystemOfDevice");
		json.add("nodeUUID", nodeUUID);
		json.add("deviceCode", Global.MY_DEVICE_SECURE_CODE);
		json.add("macAddress", Global.MAC_ADDRESS);
		json.add("ipAddress", RemoteService.IP);
		json.add("deviceName", Global.MODEL);
		json.add("OS", Global.OS);
		return json.build();
    }
	
	/**
	 * isFile and isSecure are added as JSON booleans. This device's beamMetaServerPort goes in as
	 * a number.
	 */
	public static JsonObject getStringFor_requestForDeviceChildFileSystem(String filePath, String childNodeUUID, boolean isFile, boolean isSecure){
    	JsonObjectBuilder json = Json.createObjectBuilder();
		json.add("type", "request");
		json.add("action", "getChildFileSystem");
		json.add("filePath", filePath);
		json.add("isFile", isFile);
		json.add("isSecure", isSecure);
		json.add("childNodeUUID", childNodeUUID);
		json.add("deviceName", Global.MODEL);
		json.add("ipAddress", RemoteService.IP);
		json.add("macAddress", Global.MAC_ADDRESS);
		json.add("beamMetaServerPort", FreePorts.SINGLETON.beamMetaServerPort);
		return json.build();
    }
	
	/**
	 * Shares the action "getRemoteFileData" with the next builder. This one fixes viewUUID to
	 * "NA", always adds uriFromDocumentTreeStr (a null throws NullPointerException) and sends no
	 * version.
	 */
	public static JsonObject getStringFor_requestFileDataFromRemote(String uuidForTransfer, String uriFromDocumentTreeStr,
																	String filePathToCopyFrom, String targetDirPathToPasteTo) {
		JsonObjectBuilder json = Json.createObjectBuilder();
		
        json.add("type", "request");
        json.add("action", "getRemoteFileData");
        json.add("filePathToCopyFrom", filePathToCopyFrom);
        json.add("targetDirPathToPasteTo", targetDirPathToPasteTo);
        json.add("deviceName", Global.MODEL);
        json.add("deviceType", Global.OS);
        json.add("ipAddress", RemoteService.IP);
        json.add("macAddress", Global.MAC_ADDRESS);
        json.add("viewUUID", "NA");
        json.add("UUID_ForTransfer", uuidForTransfer);
        json.add("beamMetaServerPort", FreePorts.SINGLETON.beamMetaServerPort);
    	json.add("httpdCommunicationPort", FreePorts.SINGLETON.httpdCommunicationPort);
    	
    	json.add("uriFromDocumentTreeStr",uriFromDocumentTreeStr);
        
        return json.build();
	}
	
	/**
	 * Takes viewUUID from the caller instead of fixing it. Both ports come from
	 * FreePorts.SINGLETON as numbers.
	 */
	public static JsonObject getStringFor_requestFileDataFromRemoteToLocal(String viewUUID, String uuidForTransfer,
																				String filePathToCopyFrom, String targetDirPathToPasteTo, String version) {
		JsonObjectBuilder json = Json.createObjectBuilder();
		
        json.add("type", "request");
        json.add("action", "getRemoteFileData");
        json.add("filePathToCopyFrom", filePathToCopyFrom);
        json.add("targetDirPathToPasteTo", targetDirPathToPasteTo);
        json.add("deviceName", Global.MODEL);
        json.add("deviceType", Global.OS);
        json.add("ipAddress", RemoteService.IP);
        json.add("macAddress", Global.MAC_ADDRESS);
        json.add("viewUUID", viewUUID);
        json.add("UUID_ForTransfer", uuidForTransfer);
        json.add("UUID_ForTransfer", uuidForTransfer);
        json.add("beamMetaServerPort", FreePorts.SINGLETON.beamMetaServerPort);
    	json.add("httpdCommunicationPort", FreePorts.SINGLETON.httpdCommunicationPort);
    	
    	// version is optional: when it is null the key is left out rather than added, because add
    	// would throw on a null value.
    	if(version != null) {
    		json.add("version", version);
    	}
        
        return json.build();
	}
	
	/**
	 * Takes no arguments and carries only the requester's identity. The peer's clipboard text
	 * comes back in the message built by the next method.
	 */
	public static JsonObject getStringFor_requestToGetClipBoardTextFromDevice() {
		JsonObjectBuilder json = Json.createObjectBuilder();
		json.add("type", "request");
		json.add("action", "getClipboardText");
		json.add("deviceName", Global.MODEL);
		json.add("ipAddress", RemoteService.IP);
		json.add("macAddress", Global.MAC_ADDRESS);
		return json.build();
	}
	
	
	public static JsonObject getStringFor_responseToGetClipBoardTextOfDevice(String clipboardText) {
		// The clipboard text is placed under "clipboardText" only in the form
		// EncryptionUtil.encode returns, never raw.
		String encodedClipboardText = EncryptionUtil.encode(clipboardText);
    	JsonObjectBuilder json = Json.createObjectBuilder();
		json.add("type", "response");
		json.add("action", "getClipboardText");
		json.add("clipboardText", encodedClipboardText);
		json.add("deviceName", Global.MODEL);
		json.add("ipAddress", RemoteService.IP);
		json.add("macAddress", Global.MAC_ADDRESS);
		return json.build();
    }

}

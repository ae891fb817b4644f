/*
 * Assembles the JSON messages a device exchanges with peers: transfer metadata, existence checks,
 * completion and merge reports, pings, connection details and handshakes. Each method creates a
 * fresh javax.json builder, sets a "type" key and an "action" key, adds its arguments, and returns
 * either the built JsonObject or its serialized text. Most methods also add identity fields read
 * at call time from shared static state: Global.MODEL, Global.MAC_ADDRESS, RemoteService.IP and,
 * for some, ports from FreePorts.SINGLETON. JsonObjectBuilder.add throws NullPointerException on a
 * null String, so those statics must be set before these builders run.
 */
package ixdeno.client.service.comm;

import ixdeno.client.service.RemoteService;
import ixdeno.client.utils.FreePorts;
import ixdeno.client.utils.Global;

import java.util.Date;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

public class DataSendUtil {
	
	/**
	 * Carries the peer-to-peer transfer announcement. Here dataSize is added as a JSON number (a
	 * long) and numberOfBufferSets as an int, whereas the intranet metadata builder turns dataSize
	 * into a string.
	 */
	public static JsonObject getStringFor_sendMetaDataToRemoteUserAWS(String uuidStr, long dataSize,
    		int numberOfBufferSets, String dirPath, String fileName, String isFileOrFolder, String secureOrInsecure){
    	JsonObjectBuilder json = Json.createObjectBuilder();
        json.add("type", "info");
        json.add("action", "fileTransferMetadataP2P");
        json.add("dataSize", dataSize);
        json.add("numberOfBufferSets", numberOfBufferSets);
        json.add("uuidStr", uuidStr);
        json.add("dirPath", dirPath);
        json.add("fileName", fileName);
        json.add("isFileOrFolder", isFileOrFolder);
        json.add("secureOrInsecure", secureOrInsecure);
        json.add("deviceName", Global.MODEL);
        json.add("ipAddress", RemoteService.IP);
        json.add("macAddress", Global.MAC_ADDRESS);
        return json.build();
    }
	
	/**
	 * Asks a peer whether copiedFileFolderName already exists under targetDirPathToPaste. viewUUID
	 * is fixed to "NA" and OS is hard-coded to "Android" rather than read from Global.OS. This
	 * device's beamMetaServerPort from FreePorts.SINGLETON is included as a number.
	 */
	public static JsonObject getStringFor_checkIfFileOrFolderExists(String targetDirPathToPaste, String srcDirPathToCopyFrom, String copiedFileFolderName){
		JsonObjectBuilder json = Json.createObjectBuilder();
		json.add("type", "request");
        json.add("action", "checkIfFileOrFolderExists");
        json.add("macAddress", Global.MAC_ADDRESS);
        json.add("ipAddress", RemoteService.IP);
        json.add("deviceName", Global.MODEL);
        json.add("beamMetaServerPort",FreePorts.SINGLETON.beamMetaServerPort);
        json.add("targetDirPathToPaste", targetDirPathToPaste);
        json.add("srcDirPathToCopyFrom", srcDirPathToCopyFrom);
        json.add("copiedFileFolderName", copiedFileFolderName);
        json.add("OS", "Android");
        json.add("viewUUID","NA");
        return json.build();
    }
	
	/**
	 * Sends the reply to checkIfFileOrFolderExists. It uses the same action name with type
	 * "response", echoes the three path arguments and the caller's viewUUID, and adds
	 * overwriteStatus as an integer.
	 */
	public static JsonObject getStringFor_sendResponseIsFileExistOrOverwrite(String viewUUID,String targetDirPathToPaste, String srcDirPathToCopyFrom, String copiedFileFolderName, int overwriteStatus){
    	JsonObjectBuilder json = Json.createObjectBuilder();
    	json.add("type", "response");
        json.add("action", "checkIfFileOrFolderExists");
        json.add("deviceName", Global.MODEL);
        json.add("macAddress", Global.MAC_ADDRESS);
        json.add("ipAddress", RemoteService.IP);
        json.add("targetDirPathToPaste", targetDirPathToPaste);
        json.add("srcDirPathToCopyFrom", srcDirPathToCopyFrom);
        json.add("copiedFileFolderName", copiedFileFolderName);
        json.add("overwriteStatus", overwriteStatus);
        json.add("OS", "Android");
        json.add("viewUUID",viewUUID);
        return json.build();
    }
	
	/**
	 * The caller supplies type and action, so this one builder can serve several message kinds. It
	 * yields the same keys and values as getStringFor_sendTransferCompletedReceipt given the same
	 * arguments; only the order of the add calls differs.
	 */
	public static JsonObject getStringFor_sendTransferCompleted(String type, String action, String uuidStr){
		JsonObjectBuilder json = Json.createObjectBuilder();
    	json.add("type", type);
        json.add("action", action);
        json.add("uuidStr", uuidStr);
        json.add("deviceName", Global.MODEL);
        json.add("ipAddress", RemoteService.IP);
        json.add("macAddress", Global.MAC_ADDRESS);
        return json.build();
    }
	
	/**
	 * Identical in content to getStringFor_sendTransferCompleted; both builders take type and
	 * action from the caller rather than fixing them.
	 */
	public static JsonObject getStringFor_sendTransferCompletedReceipt(String type, String action, String uuidStr){
		JsonObjectBuilder json = Json.createObjectBuilder();
    	json.add("type",type);
        json.add("action", action);
        json.add("uuidStr", uuidStr);
        json.add("ipAddress", RemoteService.IP);
        json.add("deviceName", Global.MODEL);
        json.add("macAddress", Global.MAC_ADDRESS);
        return json.build();
    }
	
	/**
	 * Reports a merge outcome as a "response" with a JSON boolean status. This differs from
	 * getStringFor_mergeStatus below, which returns a string with type "info" and encodes the
	 * outcome in the action name.
	 */
	public static JsonObject getStringFor_MergeStatus(String uuidStr, boolean status, String isFileOrFolder){
		JsonObjectBuilder json = Json.createObjectBuilder();
    	json.add("type","response");
        json.add("action", "mergeStatus");
        json.add("uuidStr", uuidStr);
        json.add("status", status);
        json.add("isFileOrFolder", isFileOrFolder);
        json.add("deviceName", Global.MODEL);
        json.add("ipAddress", RemoteService.IP);
        json.add("macAddress", Global.MAC_ADDRESS);
        return json.build();
    }
	
	/**
	 * Builds a liveness ping with type "pingRequest". The OS value is stored under the lowercase
	 * key "os", while other builders in this class use "OS", so a reader must look up this exact
	 * casing.
	 */
	public static JsonObject getStringFor_sendOnlineStatusRequestToDevice() {
		JsonObjectBuilder json = Json.createObjectBuilder();
		json.add("type", "pingRequest");
		json.add("action", "onlineStatus");
		json.add("ipAddress", RemoteService.IP);
		json.add("deviceName", Global.MODEL);
		json.add("macAddress", Global.MAC_ADDRESS);
		json.add("os", Global.OS);
		json.add("beamMetaServerPort", FreePorts.SINGLETON.beamMetaServerPort);

		return json.build();
	}
	
	public static void main(String[] args) {
    	JsonObjectBuilder json = Json.createObjectBuilder();
		json.add("type", "request");
		json.add("action", "get_file_system");
		json.add("fs", "FILE_SYSTEM");
		json.build();
		
	}
	
	/**
	 * Both ports are turned into strings with ""+, so 8080 arrives as "8080", whereas the
	 * handshake builders add ports as JSON numbers. OS is fixed to "Android", and deviceId comes
	 * from Global.DEVICEID_OR_SERIAL.
	 */
	public static JsonObject getStringFor_deviceConnectionDetailsRequest(int portForUDPConnection, int httpdCommunicationPort){
		JsonObjectBuilder json = Json.createObjectBuilder();
	    json.add("type","request");
		json.add("action", "deviceConnectionDetails");
		json.add("portForUDPConnection", ""+portForUDPConnection);
		json.add("httpdCommunicationPort", ""+httpdCommunicationPort);
		json.add("ipAddress", RemoteService.IP);
		json.add("deviceName", Global.MODEL);
		json.add("macAddress", Global.MAC_ADDRESS);
		json.add("OS", "Android");
		json.add("deviceId", Global.DEVICEID_OR_SERIAL);
		return json.build();
    }
	
	/**
	 * Answers deviceConnectionDetails. Like the request, it stringifies both ports, but it reports
	 * this device's beamMetaServerPort instead of a UDP port and takes OS from Global.OS instead
	 * of the fixed "Android".
	 */
	public static JsonObject getStringFor_deviceConnectionDetailsResponse(int beamMetaServerPort, int httpdCommunicationPort){
		JsonObjectBuilder json = Json.createObjectBuilder();
	    json.add("type","response");
		json.add("action", "deviceConnectionDetails");
		json.add("beamMetaServerPort", ""+beamMetaServerPort);
		json.add("httpdCommunicationPort", ""+httpdCommunicationPort);
		json.add("ipAddress", RemoteService.IP);
		json.add("deviceName", Global.MODEL);
		json.add("macAddress", Global.MAC_ADDRESS);
		json.add("OS", Global.OS);
		json.add("deviceId", Global.DEVICEID_OR_SERIAL);
		return json.build();
    }
	
	/**
	 * Returns the serialized text of the object rather than the JsonObject. Both ports are read
	 * from FreePorts.SINGLETON and added as numbers.
	 */
	public static String getStringFor_handshakeRequestForDevice(){
		JsonObjectBuilder json = Json.createObjectBuilder();
		json.add("type", "request");
		json.add("action", "deviceHandShake");
		json.add("ipAddress", RemoteService.IP);
		json.add("deviceName", Global.MODEL);
		json.add("macAddress", Global.MAC_ADDRESS);
		json.add("OS", Global.OS);
		json.add("beamMetaServerPort", FreePorts.SINGLETON.beamMetaServerPort);
		json.add("httpdCommunicationPort", FreePorts.SINGLETON.httpdCommunicationPort);
		
		return json.build().toString();
		
		
	}
	
	/**
	 * Has the same fields as the handshake request; only type differs ("response").
	 */
	public static String getStringFor_handshakeResponseForDevice(){
		JsonObjectBuilder json = Json.createObjectBuilder();
		json.add("type", "response");
		json.add("action", "deviceHandShake");
		json.add("ipAddress", RemoteService.IP);
		json.add("deviceName", Global.MODEL);
		json.add("macAddress", Global.MAC_ADDRESS);
		json.add("OS", Global.OS);
		json.add("beamMetaServerPort", FreePorts.SINGLETON.beamMetaServerPort);
		json.add("httpdCommunicationPort", FreePorts.SINGLETON.httpdCommunicationPort);
		
		return json.build().toString();
		
	}
	
	/**
	 * Carries only deviceName, ipAddress and uuidStr alongside type and action, with no MAC
	 * address, and returns serialized text.
	 */
	public static String getStringFor_sendMergingNotificationToSender(String uuidStr){
		JsonObjectBuilder json = Json.createObjectBuilder();
		json.add("type", "response");
		json.add("action", "merging");
		json.add("deviceName", Global.MODEL);
		json.add("ipAddress", RemoteService.IP);
		json.add("uuidStr", uuidStr);
		return json.build().toString();
	}
	
	/**
	 * The action name is chosen from the flag. For example, mergeStatus=true gives action
	 * "mergeSuccess" and "mergeStatus": true, while false gives "mergeFailed" and "mergeStatus":
	 * false.
	 */
	public static String getStringFor_mergeStatus(String uuidStr, boolean mergeStatus){
    	String action = "";
        if(mergeStatus){
        	action = "mergeSuccess";
        }
        else{
        	action = "mergeFailed";
        }
        JsonObjectBuilder json = Json.createObjectBuilder();
		json.add("type", "info");
		json.add("action", action);
		json.add("ipAddress", RemoteService.IP);
		json.add("uuidStr", uuidStr);
		json.add("deviceName", Global.MODEL);
		json.add("mergeStatus", mergeStatus);
		return json.build().toString();
    }
	
	/**
	 * Builds the metadata message for a file that is about to be sent to some device.
	 */
	public static String getStringFor_sendMetaDataToRemoteUserIntranet(String uuidStr, int noOfServers, int noOfClients, 
			   String destinationDir,String localFileName, 
   			   String isFileOrFolder, long dataSize, String secureOrInsecure){
		// No ipAddress key is added here, unlike most builders in this class. viewUUID is fixed to
		// "NA".
		JsonObjectBuilder json = Json.createObjectBuilder();
		json.add("type", "request");
		json.add("action", "fileTransferMetadataToRemote");
		json.add("uuidStr", uuidStr);
		json.add("macAddress", Global.MAC_ADDRESS);
		json.add("deviceName", Global.MODEL);
		json.add("localFileName", localFileName);
		json.add("destinationDir", destinationDir);
		json.add("isFileOrFolder", isFileOrFolder);
		json.add("secureOrInsecure", secureOrInsecure);
		// dataSize is stringified, so 1048576 becomes "1048576", while noOfServers and noOfClients
		// stay JSON numbers.
		json.add("dataSize", ""+dataSize);
		json.add("noOfServers", noOfServers);
		json.add("noOfClients", noOfClients);
		json.add("viewUUID","NA");
		return json.build().toString();
	}
	
	/**
	 * Holds only uuidStr and statusMsg besides type and action; no device identity fields are
	 * included.
	 */
	public static JsonObject getStringFor_sendStatusMsg(String uuidStr, String statusMsg){
    	JsonObjectBuilder json = Json.createObjectBuilder();
		json.add("type", "info");
		json.add("action", "statusMsg");
		json.add("uuidStr", uuidStr);
		json.add("statusMsg", statusMsg);
		return json.build();
    }

	
	public static String getStringFor_fileTransferCompleted(String uuidStr, String localFileName) {
    	// Each call writes a timestamped line with the file name to standard output before
    	// building the message.
    	System.out.println(new Date()+"\t getStringFor_fileTransferCompleted()-> "+localFileName);
    	JsonObjectBuilder json = Json.createObjectBuilder();
		json.add("type", "request");
		json.add("action", "fileTransferCompletedToRemote");
		json.add("uuidStr", uuidStr);
		json.add("deviceName", Global.MODEL);
		json.add("ipAddress", RemoteService.IP);
		json.add("beamMetaServerPort", FreePorts.SINGLETON.beamMetaServerPort);
		json.add("localFileName",localFileName);
		return json.build().toString();
    }
	
	/**
	 * Holds only the transfer uuidStr besides type and action.
	 */
	public static String getStringFor_startDownload(String uuidStr){
		JsonObjectBuilder json = Json.createObjectBuilder();
		json.add("type", "request");
		json.add("action", "startDownloadHttpd");
		json.add("uuidStr",uuidStr);
		return json.build().toString();
	}
	
	/**
	 * Reports a failed download as type "info", identifying only the transfer uuidStr and this
	 * device's name.
	 */
	public static String getStringFor_downloadFailed(String uuidStr){
		JsonObjectBuilder json = Json.createObjectBuilder();
		json.add("type", "info");
		json.add("action","downloadFailedHttpd");
		json.add("uuidStr",uuidStr);
		json.add("deviceName", Global.MODEL);
		return json.build().toString();
	}
	
	/**
	 * Builds the response to a getRemoteFileData request. Identity fields and the caller's
	 * viewUUID, uriFromDocumentTreeStr and version are added after the optional content fields.
	 */
	public static JsonObject getStringFor_sendFileContentToRemoteUser(String uriFromDocumentTreeStr,
			  String viewUUID, 
			  String uuidStr, 
			  long dataSize, 
			  String targetDirPathToPasteTo,
			  String parentDir, 
			  String fileName,
			  String fileContent,
			  String base64,
			  String awsS3FileUrl, String version) {
    	JsonObjectBuilder json = Json.createObjectBuilder();
		json.add("type", "response");
		json.add("action", "getRemoteFileData");
		json.add("dataSize", dataSize);
		json.add("uuidStr", uuidStr);
		json.add("targetDirPathToPasteTo", targetDirPathToPasteTo);
		json.add("parentDir", parentDir);
		json.add("fileName", fileName);
		
		// fileContent, base64 and awsS3FileUrl are each added only when non-null, because add
		// throws on a null value, so a receiver must test whether each key is present. viewUUID,
		// uriFromDocumentTreeStr and version are added below without such a check, so a null in
		// any of them makes the call throw.
		if(fileContent != null) {
			json.add("fileContent",fileContent);
		}
		
		if(base64 != null) {
			json.add("base64",base64);
		}
		
		if(awsS3FileUrl != null) {
			json.add("awsS3FileUrl", awsS3FileUrl);
		}
		json.add("deviceName", Global.MODEL);
		json.add("ipAddress", RemoteService.IP);
		json.add("macAddress", Global.MAC_ADDRESS);
		json.add("viewUUID",viewUUID);
		
		json.add("uriFromDocumentTreeStr",uriFromDocumentTreeStr);
		
		json.add("version",version);
		
		return json.build();
    }
}

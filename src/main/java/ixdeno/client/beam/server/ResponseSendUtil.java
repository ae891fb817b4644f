/*
 * Builds the JSON replies sent back for connection approval, file-system listings, free-port
 * checks, overwrite prompts and transfer-metadata acknowledgements. Each static method starts a
 * new javax.json builder and sets type to "response" plus its own action name. It then adds device
 * identity read at call time from Global, RemoteService, Build or FreePorts, and returns the built
 * JsonObject or its serialized text. No state is kept between calls.
 */
package ixdeno.client.beam.server;

import android.os.Build;

import ixdeno.client.service.RemoteService;
import ixdeno.client.utils.FreePorts;
import ixdeno.client.utils.Global;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

public class ResponseSendUtil {

	/**
	 * The caller's status string goes out unchanged as approval_status, next to this device's
	 * identity and secure code.
	 */
	public static JsonObject generateConnectToDeviceResponseJson(String status) {

		JsonObjectBuilder json = Json.createObjectBuilder();
		// A javax.json builder throws when given a null value, so an unset field such as the MAC
		// address ends this block early. The object built below then holds only the keys added
		// before that field.
		try {

			json.add("type", "response");
			json.add("action", "connectToDevice");
			json.add("deviceName", Global.MODEL);
			json.add("mac_address", Global.MAC_ADDRESS);
			json.add("internal_ip_address", RemoteService.IP);
			// Both the internal and the external address carry the same RemoteService.IP value.
			json.add("external_ip_address", RemoteService.IP);

			json.add("deviceId", Global.DEVICEID_OR_SERIAL);
			json.add("os", Global.OS);
			json.add("secure_code", Global.MY_DEVICE_SECURE_CODE);
			json.add("approval_status", status);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return json.build();
	}

	static JsonObject getStringFor_ResponseForGetFileSystem(String nodeUuid,
			JsonArrayBuilder jsonArray) {

		JsonObjectBuilder jsonResponse = Json.createObjectBuilder();
		jsonResponse.add("type", "response");

		jsonResponse.add("action", "putFileSystemOfDevice");
		jsonResponse.add("nodeUUID", nodeUuid);
		jsonResponse.add("macAddress", Global.MAC_ADDRESS);
		jsonResponse.add("ipAddress", RemoteService.IP);
		jsonResponse.add("deviceName", Global.MODEL);
		jsonResponse.add("OS", Global.OS);

		// The array builder is built into the object here, so the listing holds whatever was added
		// to it before this call.
		jsonResponse.add("fileSystem", jsonArray);

		return jsonResponse.build();

	}

	public static JsonObject getStringFor_ResponseForGetChildFileSystem(
			String nodeuuid, String filesystemFolders) {

		JsonObjectBuilder response = Json.createObjectBuilder();
		response.add("type", "response");
		response.add("action", "putChildFileSystem");
		// Unlike the top-level listing, the child listing arrives already serialized and is stored
		// as a JSON string, not a nested array.
		response.add("fileSystem", filesystemFolders);
		response.add("childNodeUUID", nodeuuid);
		response.add("deviceName", Global.MODEL);
		response.add("ipAddress", RemoteService.IP);
		response.add("macAddress", Global.MAC_ADDRESS);
		response.add("OS", Global.OS);

		return response.build();
	}

	/*
	 * get string for free port request
	 */
	static String getStringFor_FreePortRequest() {

		JsonObjectBuilder builder = Json.createObjectBuilder();
		builder.add("type", "response");
		builder.add("action", "responseToFreeReqRespPortCheck_Intranet");
		// This reply takes the model from Build.MODEL and the address from Global.MY_IP, while the
		// other replies use Global.MODEL and RemoteService.IP.
		builder.add("deviceName", Build.MODEL);
		builder.add("metaServerIP", Global.MY_IP);
		// The leading plus is unary and leaves the port number as it is.
		builder.add("metaServerPort",
				+FreePorts.SINGLETON.beamMetaServerPort);
		builder.add("httpdCommunicationPort",
				FreePorts.SINGLETON.httpdCommunicationPort);

		return builder.build().toString();
	}

	/*
	 * { "fileFolderExistsStatus": 1, "targetDirPathToPaste":
	 * "/storage/emulated/0/colabr_share/test11", "action":
	 * "overwriteOrIgnore", "type": "response" }
	 */

	static String sendStringFor_IfFileOrFolderExists(String targetDirPath,
			String targetFolder, int fileFolderExistsStatus) {

		JsonObjectBuilder builder = Json.createObjectBuilder();
		builder.add("type", "response");
		builder.add("action", "overwriteOrIgnore");
		builder.add("fileFolderExistsStatus", fileFolderExistsStatus);
		builder.add("targetDirPathToPaste", targetDirPath);

		return builder.build().toString();
	}

	static String getStringFor_MetaDataAcknowledgement(String uuidStr,
			int availableSpace) {

		JsonObjectBuilder builder = Json.createObjectBuilder();
		builder.add("type", "response");
		builder.add("action", "fileTransferMetadataToRemote");
		builder.add("uuidStr", uuidStr);
		builder.add("deviceName", Global.MODEL);
		builder.add("spaceAvailable", availableSpace);

		return builder.build().toString();
	}

}

package ixdeno.client.breezit.transfer;

import ixdeno.client.utils.FreePorts;
import ixdeno.client.utils.Global;

import java.util.List;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

/**
 * Builders for the JSON messages of the share-files transfer. IxdenoItMetadataParser reads every
 * value with getString, so all values, numbers included, go out as strings. The JSON-P builder
 * throws NullPointerException on a null value, so unset globals are sent as "".
 */
public class IxdenoItDataSendUtil {

	/**
	 * Sender to receiver: the list of files to fetch, each entry "parentDir||name||displayName||size",
	 * with their total size and where the sender's HTTP server is reached. When the sender has no
	 * previous address, its current one is sent in that field.
	 */
	public static JsonObject getStringFor_sendMetaDataToReceiver_IxdenoIt(String uuidStr, List fileList, long dataSize) {
		JsonArrayBuilder fileListJsonArray = Json.createArrayBuilder();
		for (Object fileEntry : fileList) {
			fileListJsonArray.add(String.valueOf(fileEntry));
		}
		String previousIP = (Global.MY_PREVIOUS_IP != null) ? Global.MY_PREVIOUS_IP : Global.MY_IP;

		JsonObjectBuilder json = Json.createObjectBuilder();
		json.add("type", "meta");
		json.add("action", "fileTransferMetadata_IxdenoIt");
		// POSTed metadata is accepted by IxdenoItHandler only when the body names "breezit".
		json.add("transferType", "breezit");
		json.add("uuidStr", uuidStr);
		json.add("dataSize", String.valueOf(dataSize));
		json.add("fileList", fileListJsonArray);
		json.add("deviceName", nonNull(Global.MODEL));
		json.add("senderHttpdIPAddress", nonNull(Global.MY_IP));
		json.add("senderPreviousHttpdIPAddress", nonNull(previousIP));
		json.add("senderHttpdPort", String.valueOf(FreePorts.SINGLETON.httpdCommunicationPort));
		return json.build();
	}

	/**
	 * Receiver to sender: acknowledges the metadata; isSpaceAvailable is "1" when the receiver has
	 * room for the files, "0" when not.
	 */
	public static JsonObject getStringFor_sendMetaDataResponseToSender_IxdenoIt(String uuidStr, int isSpaceAvailable) {
		JsonObjectBuilder json = Json.createObjectBuilder();
		json.add("type", "response");
		json.add("action", "fileTransferMetadata_IxdenoIt");
		json.add("uuidStr", uuidStr);
		json.add("isSpaceAvailable", String.valueOf(isSpaceAvailable));
		json.add("deviceName", nonNull(Global.MODEL));
		return json.build();
	}

	/** Receiver to sender: progress (0-100) of the file being received. */
	public static JsonObject getJsonFor_MetaDataFromReceiverToSender_AboutTransferStatusUpdate(String uuidStr, String filePath, String fileName, int percentCompleted) {
		JsonObjectBuilder json = Json.createObjectBuilder();
		json.add("type", "meta");
		json.add("action", "transferStatusUpdateFromReceiver");
		json.add("uuidStr", uuidStr);
		json.add("deviceName", nonNull(Global.MODEL));
		json.add("percentCompleted", String.valueOf(percentCompleted));
		json.add("filePath", nonNull(filePath));
		json.add("fileName", nonNull(fileName));
		return json.build();
	}

	/** Receiver to sender: one file was received completely. */
	public static JsonObject getJsonFor_MetaDataFromReceiverToSender_AboutTransferStatusCompleted(String uuidStr, String filePath, String fileName, String fileSizeHumanReadable, int percentCompleted) {
		JsonObjectBuilder json = Json.createObjectBuilder();
		json.add("type", "meta");
		json.add("action", "transferStatusCompletedFromReceiver");
		json.add("uuidStr", uuidStr);
		json.add("deviceName", nonNull(Global.MODEL));
		json.add("percentCompleted", String.valueOf(percentCompleted));
		json.add("filePath", nonNull(filePath));
		json.add("fileName", nonNull(fileName));
		json.add("fileSizeHumanReadable", nonNull(fileSizeHumanReadable));
		return json.build();
	}

	/** Receiver to sender: every file of the transfer has been handled. */
	public static JsonObject getJsonFor_MetaDataFromReceiverToSender_AboutTransferStatusCompletedForUUID(String uuidStr) {
		JsonObjectBuilder json = Json.createObjectBuilder();
		json.add("type", "meta");
		json.add("action", "transferStatusCompletedForUUIDFromReceiver");
		json.add("uuidStr", uuidStr);
		json.add("deviceName", nonNull(Global.MODEL));
		return json.build();
	}

	/** Receiver to sender: one file could not be received. */
	public static JsonObject getJsonFor_MetaDataFromReceiverToSender_AboutTransferStatusFailed(String uuidStr, String filePath, String fileName, String fileSizeHumanReadable) {
		JsonObjectBuilder json = Json.createObjectBuilder();
		json.add("type", "meta");
		json.add("action", "transferStatusFailedFromReceiver");
		json.add("uuidStr", uuidStr);
		json.add("deviceName", nonNull(Global.MODEL));
		json.add("filePath", nonNull(filePath));
		json.add("fileName", nonNull(fileName));
		json.add("fileSizeHumanReadable", nonNull(fileSizeHumanReadable));
		return json.build();
	}

	private static String nonNull(String value) {
		return (value != null) ? value : "";
	}
}

/*
 * Parses JSON control messages passed between sender and receiver and routes each one to a handler
 * by its "type" and "action" fields. On the receiving side, a "meta" file-transfer message
 * triggers a storage check, starts the download on a background thread through SessionManager, and
 * yields a JSON acknowledgement for the caller to send back. On the sending side, status messages
 * from the receiver become SenderProgressListener calls. Completion for a UUID clears the global
 * in-progress flag and the selected-path map. Only the session setup handler returns a reply;
 * every other handler returns null, meaning nothing is sent.
 */
package ixdeno.client.breezit.transfer;

import ixdeno.client.log.Log;
import ixdeno.client.utils.Global;
import ixdeno.client.utils.Util;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonReader;

public class IxdenoItMetadataParser {
	
	/**
	 * Single shared instance; the private constructor prevents any others.
	 */
	public static IxdenoItMetadataParser SINGLETON = new IxdenoItMetadataParser();
	
	private IxdenoItMetadataParser(){}
	
	/**
	 * Holds the file names from the most recent setup message; each setup reassigns it to a new
	 * list rather than clearing the old one.
	 */
	List<String> fileNamesList;
	
	/**
	 * Returns the JSON reply to send back, or null when the text is not a JSON object, no branch
	 * matches, or the chosen handler has nothing to reply. A null argument throws
	 * NullPointerException at trim, before any parsing.
	 */
	public JsonObject parseAndHandleMetaData_IxdenoIt(String dataFromDevice){
		JsonObject metadataObj = null, needsToBeSentResponse = null;
		
		dataFromDevice = dataFromDevice.trim();
		JsonReader jreader = Json.createReader(new StringReader(dataFromDevice));
		
		if(null == jreader){
			return null;
		}
		
		// Malformed JSON or a top-level array makes readObject throw; the error is printed and
		// null is returned.
		try{
			metadataObj = jreader.readObject();
		}catch(Throwable e){
			e.printStackTrace();
			return null;
		}
		
		
		// Both keys are required: getString throws if either is missing or not a string, and these
		// calls are outside the try, so the exception reaches the caller.
		String dataTypeValue = metadataObj.getString("type");
		String actionVal = metadataObj.getString("action");
		
		// The type is compared case-insensitively, but the action is a case-sensitive substring
		// match. A "response" type reaches only the acknowledgement branch, and any other
		// combination leaves the reply null.
		if(dataTypeValue.equalsIgnoreCase("meta") && actionVal.contains("fileTransferMetadata_IxdenoIt")){
			//set up session and ack to the sender
			needsToBeSentResponse = setupReceiverSessionForFileData(metadataObj);
		}else if(dataTypeValue.equalsIgnoreCase("response") && actionVal.contains("fileTransferMetadata_IxdenoIt")){
			//received metadata ack
			needsToBeSentResponse = receivedAcknowledgementForMetadata(metadataObj);
		}else if(dataTypeValue.equalsIgnoreCase("meta") && actionVal.contains("transferStatusUpdateFromReceiver")){
			needsToBeSentResponse = handleTransferStatusUpdateFromReceiver(metadataObj);
		}else if(dataTypeValue.equalsIgnoreCase("meta") && actionVal.contains("transferStatusCompletedFromReceiver")){
			needsToBeSentResponse = handleTransferStatusCompletedFromReceiver(metadataObj);
		}else if(dataTypeValue.equalsIgnoreCase("meta") && actionVal.contains("transferStatusFailedFromReceiver")){
			needsToBeSentResponse = handleTransferStatusFailedFromReceiver(metadataObj);
		}else if(dataTypeValue.equalsIgnoreCase("meta") && actionVal.contains("transferStatusCompletedForUUIDFromReceiver")){
			needsToBeSentResponse = transferStatusCompletedForUUIDFromReceiver(metadataObj);
		}
		
		return needsToBeSentResponse;
	}
	
	
	/**
	 * Runs the same storage check and background start as setupReceiverSessionForFileData but has
	 * no empty-list branch. Its thread reads the fileNamesList field when it runs, not a captured
	 * local.
	 */
	private JsonObject getListOfSelectedFilesToBeDownload_FromSender(JsonObject metadataObj){
		try{
			Log.addExtraDebugLogEntryWithSysout("IxdenoItMetadataParser -> 1. setupReceiverSessionForFileData");
			String uuid = metadataObj.getString("uuidStr");
			String dataSize = metadataObj.getString("dataSize");
			JsonArray fileListJsonArray = metadataObj.getJsonArray("fileList");
			String deviceName = metadataObj.getString("deviceName");
			String senderHttpdIPAddress = metadataObj.getString("senderHttpdIPAddress");
			String senderPreviousHttpdIPAddress = metadataObj.getString("senderPreviousHttpdIPAddress");
			String senderHttpdPort = metadataObj.getString("senderHttpdPort");
			// A non-numeric dataSize throws NumberFormatException, which is caught below and gives
			// null.
			final long fileDataSizeToBeTransfered = Long.parseLong(dataSize);
			
			boolean isSpaceAvailable = isSpaceAvailableForTransfer(fileDataSizeToBeTransfered);
			
			Log.addExtraDebugLogEntryWithSysout("IxdenoItMetadataParser -> 2. setupReceiverSessionForFileData -> isSpaceAvailable: "+isSpaceAvailable);
			if(!isSpaceAvailable){
				SessionManager.SINGLETON.receiverProgressListener.updateLowStorageStatusAtReceiver(true);
				return IxdenoItDataSendUtil.getStringFor_sendMetaDataResponseToSender_IxdenoIt(uuid, 0);
			}
			
			fileNamesList = new ArrayList<String>();
			for(int i = 0, size = fileListJsonArray.size(); i < size; i++) {						
				fileNamesList.add(fileListJsonArray.getString(i));									  	
			}
			
			//before ack back to the sender - let us start our downloads
			new Thread(new Runnable(){
				public void run(){
					SessionManager.SINGLETON.setupReceiveSession_IxdenoIt(uuid, senderHttpdIPAddress, senderPreviousHttpdIPAddress, senderHttpdPort, fileNamesList, fileDataSizeToBeTransfered);
				}
			}).start();
			JsonObject toRet = IxdenoItDataSendUtil.getStringFor_sendMetaDataResponseToSender_IxdenoIt(uuid, 1);
			Log.addExtraDebugLogEntryWithSysout("IxdenoItMetadataParser -> 7. setupReceiverSessionForFileData -> After getStringFor_sendMetaDataResponseToSender_IxdenoIt");
			return toRet;
		}catch(Exception e){
			e.printStackTrace();
			Log.addExtraDebugLogEntryWithSysout("IxdenoItMetadataParser -> 8. setupReceiverSessionForFileData -> Exception: "+e.getMessage());
		}
		return null;
	}
	
	
	
	/**
	 * Builds the receiver's reply to a sender's metadata message. The string fields uuidStr,
	 * dataSize, deviceName, senderHttpdIPAddress, senderPreviousHttpdIPAddress and senderHttpdPort
	 * are required, along with the fileList array. A missing or wrongly typed field, or a
	 * non-numeric size, is caught and yields null, so no reply is sent.
	 */
	private JsonObject setupReceiverSessionForFileData(JsonObject metadataObj){
		try{
			Log.addExtraDebugLogEntryWithSysout("IxdenoItMetadataParser -> 1. setupReceiverSessionForFileData");
			String uuid = metadataObj.getString("uuidStr");
			String dataSize = metadataObj.getString("dataSize");
			JsonArray fileListJsonArray = metadataObj.getJsonArray("fileList");
			String deviceName = metadataObj.getString("deviceName");
			String senderHttpdIPAddress = metadataObj.getString("senderHttpdIPAddress");
			String senderPreviousHttpdIPAddress = metadataObj.getString("senderPreviousHttpdIPAddress");
			String senderHttpdPort = metadataObj.getString("senderHttpdPort");
			final long fileDataSizeToBeTransfered = Long.parseLong(dataSize);
			
			boolean isSpaceAvailable = isSpaceAvailableForTransfer(fileDataSizeToBeTransfered);
			
			Log.addExtraDebugLogEntryWithSysout("IxdenoItMetadataParser -> 2. setupReceiverSessionForFileData -> isSpaceAvailable: "+isSpaceAvailable);
			// With too little space, the UI is told, no download starts, and the reply is built
			// with 0 instead of 1.
			if(!isSpaceAvailable){
				SessionManager.SINGLETON.receiverProgressListener.updateLowStorageStatusAtReceiver(true);
				return IxdenoItDataSendUtil.getStringFor_sendMetaDataResponseToSender_IxdenoIt(uuid, 0);
			}
			
			int fileListAvailableToDownload = fileListJsonArray.size();
			Log.addExtraDebugLogEntryWithSysout("IxdenoItMetadataParser -> 2. setupReceiverSessionForFileData -> fileListAvailableToDownload: "+fileListAvailableToDownload);
			// An empty list still gets a reply built with 1, but the UI is told there is nothing
			// to download and no session is started.
			if(fileListAvailableToDownload <= 0){
				SessionManager.SINGLETON.receiverProgressListener.noFilesAvailableToDownload_FromSender(true);
				return IxdenoItDataSendUtil.getStringFor_sendMetaDataResponseToSender_IxdenoIt(uuid, 1);
			}
			
			
			// The thread captures this local list, so a later setup message that reassigns the
			// field cannot change the names this download uses.
			final List<String> fileNamesList = this.fileNamesList = new ArrayList<String>();
			for(int i = 0, size = fileListJsonArray.size(); i < size; i++) {						
				fileNamesList.add(fileListJsonArray.getString(i));									  	
			}
			
			//before ack back to the sender - let us start our downloads
			new Thread(new Runnable(){
				public void run(){
					// The download runs on its own thread so the acknowledgement is returned at
					// once instead of waiting for the files to arrive.
					SessionManager.SINGLETON.setupReceiveSession_IxdenoIt(uuid, senderHttpdIPAddress, senderPreviousHttpdIPAddress, senderHttpdPort, fileNamesList, fileDataSizeToBeTransfered);
				}
			}).start();
			JsonObject toRet = IxdenoItDataSendUtil.getStringFor_sendMetaDataResponseToSender_IxdenoIt(uuid, 1);
			Log.addExtraDebugLogEntryWithSysout("IxdenoItMetadataParser -> 7. setupReceiverSessionForFileData -> After getStringFor_sendMetaDataResponseToSender_IxdenoIt");
			return toRet;
		}catch(Exception e){
			e.printStackTrace();
			Log.addExtraDebugLogEntryWithSysout("IxdenoItMetadataParser -> 8. setupReceiverSessionForFileData -> Exception: "+e.getMessage());
		}
		return null;
	}
	
	
	/**
	 * True only when free internal storage minus the requested size stays above 100 MiB
	 * (104,857,600 bytes). For example, with 500 MiB free, a 350 MiB request leaves 150 MiB
	 * (true), while a 450 MiB request leaves 50 MiB (false). Any exception from the storage query
	 * counts as no space.
	 */
	private boolean isSpaceAvailableForTransfer(long fileSizeToRequest){
		try{
			long availableInternalStorageSizeAtReceiver = Util.getAvailableInternalMemorySize();
			long finalSpaceAvailable = availableInternalStorageSizeAtReceiver - fileSizeToRequest;
			if(finalSpaceAvailable > 100 * 1024 * 1024l){
				return true;
			}
		}catch(Exception e){
			e.printStackTrace();
			Log.addExtraDebugLogEntryWithSysout("IxdenoItMetadataParser -> 3. isSpaceAvailableForTransfer -> Exception: "+e.getMessage());
		}
		return false;
	}
	
	
	/**
	 * Sender-side handling of the receiver's acknowledgement. An isSpaceAvailable value of 0 flags
	 * low storage on the sender listener; any other number does nothing more. A non-numeric value
	 * or a missing field is caught. Every path returns null.
	 */
	private JsonObject receivedAcknowledgementForMetadata(JsonObject metadataObj){
		try{
			String uuid = metadataObj.getString("uuidStr");
			
			String isSpaceAvailableStr = metadataObj.getString("isSpaceAvailable");
			String deviceName = metadataObj.getString("deviceName");
			int isSpaceAvailableVal = Integer.parseInt(isSpaceAvailableStr);
			
			if(isSpaceAvailableVal == 0){
				SessionManager.SINGLETON.senderProgressListener.updateLowStorageStatusAtSender(true);
				return null;
			}
		}catch(Exception e){
			e.printStackTrace();
			Log.addExtraDebugLogEntryWithSysout("IxdenoItMetadataParser -> 6. receivedAcknowledgementForMetadata -> Exception: "+e.getMessage());
		}
		return null;
	}
	
	/**
	 * Forwards the receiver's percentCompleted to the sender's progress listener. If uuidStr,
	 * deviceName, filePath or fileName is missing, the exception comes before the update, so that
	 * percentage is dropped.
	 */
	private JsonObject handleTransferStatusUpdateFromReceiver(JsonObject metadataObj){
		try{
			String uuid = metadataObj.getString("uuidStr");
			
			String deviceName = metadataObj.getString("deviceName");
			String percentCompleted = metadataObj.getString("percentCompleted");
			String filePath = metadataObj.getString("filePath");
			String fileName = metadataObj.getString("fileName");
			
			int percentCompletedInt = Integer.parseInt(percentCompleted);
			SessionManager.SINGLETON.senderProgressListener.updateSenderPercentage(percentCompletedInt);
		}catch(Exception e){
			e.printStackTrace();
			Log.addExtraDebugLogEntryWithSysout("IxdenoItMetadataParser -> 3. handleTransferStatusUpdateFromReceiver -> Exception: "+e.getMessage());
		}
		return null;
	}
	
	
	/**
	 * Forces the sender's progress to 100, then sets status text such as "Transfer complete: \n
	 * report.pdf (2 MB)" and records the file as succeeded. percentCompleted must be present, but
	 * its value is ignored.
	 */
	private JsonObject handleTransferStatusCompletedFromReceiver(JsonObject metadataObj){
		try{
			String uuid = metadataObj.getString("uuidStr");
			
			String deviceName = metadataObj.getString("deviceName");
			String percentCompleted = metadataObj.getString("percentCompleted");
			String filePath = metadataObj.getString("filePath");
			String fileName = metadataObj.getString("fileName");
			String fileSizeHumanReadable = metadataObj.getString("fileSizeHumanReadable");
			
			int percentCompletedInt = 100;
			SessionManager.SINGLETON.senderProgressListener.updateSenderPercentage(percentCompletedInt);
			SessionManager.SINGLETON.senderProgressListener.updateSendStatusText("Transfer complete: \n"+fileName+" ("+fileSizeHumanReadable+")");
			SessionManager.SINGLETON.senderProgressListener.updateTransferSuccessStatus(filePath, fileName, fileSizeHumanReadable, "Transfer complete");
		}catch(Exception e){
			e.printStackTrace();
			Log.addExtraDebugLogEntryWithSysout("IxdenoItMetadataParser -> 3. handleTransferStatusCompletedFromReceiver -> Exception: "+e.getMessage());
		}
		return null;
	}
	
	
	/**
	 * Marks the transfer as finished by resetting the global in-progress flag and emptying the
	 * selected-path map, creating the map first if it is null. The UUID is read but not compared
	 * with any session. A missing uuidStr or deviceName is caught before the flag is reset.
	 */
	private JsonObject transferStatusCompletedForUUIDFromReceiver(JsonObject metadataObj){
		try{
			String uuid = metadataObj.getString("uuidStr");
			
			String deviceName = metadataObj.getString("deviceName");
			Global.TRANSFER_IN_PROGRESS_BREEZIT = false;
			
			if(Global.selectedPathsToSendShareFilesAL == null){
				Global.selectedPathsToSendShareFilesAL = new HashMap<>();
			}
			Global.selectedPathsToSendShareFilesAL.clear();
			Log.addExtraDebugLogEntryWithSysout("IxdenoItMetadataParser -> Global.TRANSFER_IN_PROGRESS_BREEZIT: "+Global.TRANSFER_IN_PROGRESS_BREEZIT);
		}catch(Exception e){
			e.printStackTrace();
			Log.addExtraDebugLogEntryWithSysout("IxdenoItMetadataParser -> 1. handleTransferStatusCompletedFromReceiver -> Exception: "+e.getMessage());
		}
		return null;
	}
	
	
	/**
	 * Sets failure status text and reports the file as failed; the progress percentage is left
	 * where it was.
	 */
	private JsonObject handleTransferStatusFailedFromReceiver(JsonObject metadataObj){
		try{
			String uuid = metadataObj.getString("uuidStr");
			
			String deviceName = metadataObj.getString("deviceName");
			String filePath = metadataObj.getString("filePath");
			String fileName = metadataObj.getString("fileName");
			String fileSizeHumanReadable = metadataObj.getString("fileSizeHumanReadable");
			
			SessionManager.SINGLETON.senderProgressListener.updateSendStatusText("Transfer failed: \n"+fileName+" ("+fileSizeHumanReadable+")");
			SessionManager.SINGLETON.senderProgressListener.updateTransferFailedStatus(filePath, fileName, fileSizeHumanReadable, "Transfer failed");
		}catch(Exception e){
			e.printStackTrace();
			Log.addExtraDebugLogEntryWithSysout("IxdenoItMetadataParser -> 3. handleTransferStatusFailedFromReceiver -> Exception: "+e.getMessage());
		}
		return null;
	}
}

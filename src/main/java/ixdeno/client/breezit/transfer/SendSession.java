/*
 * Sender-side transfer session. initializeAndSend_IxdenoIt serializes the file list and the total
 * dataSize into a metadata message, posts it to the receiver, then marks a transfer as in
 * progress. The acknowledgement and completion methods update session fields, global flags and the
 * wake lock. dataSize must be set before sending, because its current value goes into the
 * metadata.
 */
package ixdeno.client.breezit.transfer;

import ixdeno.client.breezit.http.UploadManagerHttpdMetadata;
import ixdeno.client.log.Log;
import ixdeno.client.utils.Global;
import ixdeno.client.wakelock.WakeLockImpl;

import java.util.List;
import java.util.concurrent.ExecutorService;

public class SendSession extends TransferSession {
    String dataSizeStr;
    
    public String isFileOrFolder = ""; //file or folder
    public long dataSize;	           //size of all files as a long
    public int totalFilesCnt;			//total files to be transferred
    public String sourceDirPathToCopyFrom = "";  // where to copy the file
    public String copyFileFolderName = ""; // Name of the destination file name based on source file
    public String targetDirPathToPasteTo = "";   // where to create the file
    public String remoteDeviceName = "";
    public String finalZipFilePath = "";
    public String secureOrInsecure = "";
    
    private ExecutorService clientExecutor = null;
    /**
     * Both are set by receivedAcknowledgementForMetadata_IxdenoIt; lowSpaceOnTarget is the inverse
     * of the space flag the receiver reports.
     */
    private boolean metaDataAckFromReceiver = false;
    private boolean lowSpaceOnTarget = false;
    
    void receivedAcknowledgementForMetadata_IxdenoIt(String uuid, boolean isSpaceAvailable){
    	Log.addLogEntryWithSysout("Successfully received the meta data acknowledgement for: "+uuid);
    	metaDataAckFromReceiver = true;
    	lowSpaceOnTarget = !isSpaceAvailable;
    }
    
    /**
     * Only logs; it changes no session state.
     */
    void receivedAcknowledgementForMetadataToRemote(String uuid, boolean isSpaceAvailable){
    	Log.addLogEntryWithSysout("Successfully received the meta data acknowledgement for: "+uuid);
    }
    
	/**
	 * Status 2 means complete. This also clears the remote-transfer flag and turns the wake lock
	 * off for this session's UUID.
	 */
	void transferSessionCompleted() {
		this.transferStatus = 2; // transfer complete
		Global.TRANSFER_IN_PROGRESS_TO_REMOTE = false;
    	WakeLockImpl.SINGLETON.setWakeLock(false, this.uuidStr);
	}
	
	
	void initializeAndSend_IxdenoIt(String url, String ipAddress, String UUIDStr, List fileListWithSize){
		try{
			Log.addExtraDebugLogEntryWithSysout("SendSession -> 1. initializeAndSend_IxdenoIt -> filesListWithSize: "+fileListWithSize);
			String metaData = IxdenoItDataSendUtil.getStringFor_sendMetaDataToReceiver_IxdenoIt(UUIDStr, fileListWithSize, dataSize).toString();
	        UploadManagerHttpdMetadata.SINGLETON.uploadMetadata_POST(url, ipAddress, metaData);
			// Reached only if the upload call returns normally; an exception is logged and leaves
			// the flag unchanged.
			Global.TRANSFER_IN_PROGRESS_BREEZIT = true;
			Log.addExtraDebugLogEntryWithSysout("SendSession -> initializeAndSend_IxdenoIt -> Global.TRANSFER_IN_PROGRESS_BREEZIT: "+Global.TRANSFER_IN_PROGRESS_BREEZIT);
		}catch(Exception e){
			Log.logExceptionWithSysout(e);
			Log.addExtraDebugLogEntryWithSysout("SendSession -> 2. initializeAndSend_IxdenoIt -> Exception: "+e.getMessage());
		}
    }
	
	
	/**
	 * Shuts down the executor if one exists, and clears the general TRANSFER_IN_PROGRESS flag
	 * either way. That is a separate flag from TRANSFER_IN_PROGRESS_BREEZIT.
	 */
	void shutdownClientExecutors(){
		if(clientExecutor != null){
			Log.addLogEntryWithSysout("IxdenoItSender -> shutdownClientExecutors");
			clientExecutor.shutdown();
		}
		Global.TRANSFER_IN_PROGRESS = false;
	}

	
	@Override
	void cleanup() {
	}
}

/*
 * Callback contract through which the UI receives overwrite decisions, status text and progress;
 * FileTransferImpl calls it only from tasks on Global.executor.
 */
package ixdeno.client.devices;

public interface FileTransferListener {
	
	void writeOrOverwriteStatusDevice(String targetSystemOS, String targetDeviceMacAddress,
										String targetDirPathToPaste, String srcDirPathToCopyFrom, 
										String copiedFileFolderName, int continueWithCopyPaste, 
										String remoteDeviceName);
	
	void updateTransferStatusLocal(String targetDirPathToPasteTo, String fileFolderName, String sysOutputStr);
	void updateTransferStatusDevice(String targetDirPathToPasteTo, String fileFolderName, String sysOutputStr);
	void updateStatusMsgLocal(String sysOutputStr);
	void updatePercentageTransferredDevice(String isSenderOrReceiver, String fileFolderName, 
											long dataSize, int percentDone);
	
}

/*
 * Receiver-side transfer session. receiveData hands the sender's addresses, port, UUID and file
 * list to the HTTP download manager and sets the global transfer-in-progress flag around that
 * call.
 */
package ixdeno.client.breezit.transfer;

import android.net.Uri;

import ixdeno.client.breezit.http.DownloadManagerHttpd;
import ixdeno.client.breezit.listeners.ReceiverProgressListener;
import ixdeno.client.log.Log;
import ixdeno.client.utils.Global;
import ixdeno.client.utils.ZipUtil;

import java.io.File;
import java.util.List;

public class ReceiveSession extends TransferSession {
	public String macAddress = "";
	
	public String isFileOrFolder = ""; 	   //file or folder
	Uri targetDocumentUri = null;
	public long dataSize = 0;	//size of all files as a long
	public String targetDirPathToPasteTo = "";   // where to create the file
	public String fileFolderName = "";     // Name of the destination file name based on source file
	
	List<String> fileList;
	
	/**
	 * The flag is cleared as soon as startDownload returns. If startDownload throws, the flag is
	 * left set because there is no finally block.
	 */
	void receiveData(String ipAddressOfSender, String ipAddressOfPreviousContactedSender, String senderHttpdPort, final String uuidStr, List<String> fileListWithSize, final ReceiverProgressListener receiverProgressListener) {
		Global.TRANSFER_IN_PROGRESS_BREEZIT = true;
		Log.addExtraDebugLogEntryWithSysout("ReceiveSession -> receiveData -> Global.TRANSFER_IN_PROGRESS_BREEZIT: "+Global.TRANSFER_IN_PROGRESS_BREEZIT);
		
		DownloadManagerHttpd.SINGLETON.startDownload(ipAddressOfSender, fileListWithSize, ipAddressOfPreviousContactedSender, senderHttpdPort, uuidStr, receiverProgressListener);
		Global.TRANSFER_IN_PROGRESS_BREEZIT = false;
		Log.addExtraDebugLogEntryWithSysout("ReceiveSession -> receiveData -> Global.TRANSFER_IN_PROGRESS_BREEZIT: "+Global.TRANSFER_IN_PROGRESS_BREEZIT);
	}

	/**
	 * Standalone entry point, outside the transfer flow, that unzips a fixed local zip file into a
	 * folder of the same base name.
	 */
	public static void main(String args[]){
		File sourceZipFile = new File("F:\\temp\\folder_with_only_pdf_33MB.zip");
		File pasteFileOrFolder = new File("F:\\temp\\folder_with_only_pdf_33MB");
		ZipUtil.unzipUsingStream(sourceZipFile, pasteFileOrFolder);
	}
	
	@Override
	void cleanup() {
		//Nothing to cleanup as of now
	}

}

/*
 * Drives the receiver side of a multi-file download from a sender's HTTP server and reports each
 * step back. startDownload stores the transfer id, file list, sender address, port and listener in
 * the singleton, then hands each parsed entry in turn to one DownloadProcess. The package-private
 * transfer methods read those stored fields to update the listener and post JSON status to the
 * sender through UploadManagerHttpdMetadata. They therefore depend on startDownload having run,
 * and a later call replaces the values they use. A final notice for the whole transfer is queued
 * once every entry has been handled.
 */
package ixdeno.client.breezit.http;

import ixdeno.client.breezit.listeners.ReceiverProgressListener;
import ixdeno.client.breezit.transfer.IxdenoItDataSendUtil;
import ixdeno.client.log.Log;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class DownloadManagerHttpd {
    public static DownloadManagerHttpd SINGLETON = new DownloadManagerHttpd();
    /**
     * Single background thread for the end-of-transfer notice, so notices from successive
     * startDownload calls run one after another.
     */
    private ExecutorService updateExecutorService = Executors.newFixedThreadPool(1);
    private ReceiverProgressListener receiverProgressListener;
    private String senderHttpdIPAddress;
    private String senderHttpdPort;
    private String senderPreviousHttpdIPAddress;
    private String uuidStr;
    private List<String> fileList;

    private DownloadManagerHttpd(){}

    /**
     * Blocks the calling thread until the last entry has been handed to downloadFile.
     */
    public void startDownload(String uuidStr, List<String> fileList, String senderHttpdIPAddress, String senderPreviousHttpdIPAddress, String senderHttpdPort, ReceiverProgressListener receiverProgressListener){
        this.uuidStr = uuidStr;
        this.fileList = fileList;
        this.senderPreviousHttpdIPAddress = senderPreviousHttpdIPAddress;
        this.senderHttpdIPAddress = senderHttpdIPAddress;
        this.senderHttpdPort = senderHttpdPort;
        this.receiverProgressListener = receiverProgressListener;
        DownloadProcess downloadProcess = new DownloadProcess(uuidStr, senderHttpdIPAddress, senderPreviousHttpdIPAddress, senderHttpdPort);
        int size = fileList.size();
        for(int i = 0; i < size; i++){
            try {
                // Splits each entry on a literal "||" into directory, name, type and size. E.g.
                // "/sdcard/in||a.jpg||image||2048" gives filePath "/sdcard/in/a.jpg" and size
                // 2048. An entry with fewer than four fields or a non-numeric size throws, is
                // logged and skipped, and the loop carries on.
                final String FILE_PATH_DIR_NAME_SPLITTER = "\\|\\|";
                final int POSITION_DIR_NAME = 0;
                final int POSITION_FILE_NAME = 1;
                final int POSITION_FILE_TYPE = 2;
                final int POSITION_FILE_SIZE = 3;

                final String filePathConcatenated = fileList.get(i);
                String[] filePathDirAryInThread=filePathConcatenated.split(FILE_PATH_DIR_NAME_SPLITTER);
                final String dirName = filePathDirAryInThread[POSITION_DIR_NAME];
                final String fileName = filePathDirAryInThread[POSITION_FILE_NAME];
                final String fileType = filePathDirAryInThread[POSITION_FILE_TYPE];
                final String fileSizeStr = filePathDirAryInThread[POSITION_FILE_SIZE];
                final String filePath = dirName + File.separator + fileName;
                final long fileSize = Long.parseLong(fileSizeStr);
                // Polls every 500 ms until the process reports no download in progress, so files
                // are fetched one at a time.
                while (downloadProcess.downloadInProgress) {
                    Thread.sleep(500);
                }
                downloadProcess.downloadFile(filePath, fileName, fileType, fileSize, filePathConcatenated);
            }
            catch (Exception e){
                e.printStackTrace();
                Log.logException(e);
            }
        }
        // Every downloadFile call has returned and queued its callbacks, which still run.
        downloadProcess.updateExecutorService.shutdown();
        // The completion notice for the whole transfer is sent on a single background thread after
        // every entry has been processed, whether or not each one succeeded, and after the last
        // file's callbacks have run.
        Runnable progressTaskThread = new Runnable() {
            @Override
            public void run() {
                try {
                    // Waits with no practical limit for the callbacks queued by the download
                    // process. If interrupted, it logs and still sends the notice.
                    downloadProcess.updateExecutorService.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    Log.logException(e);
                }
                transferCompletedForUUID(uuidStr);
            }
        };
        updateExecutorService.execute(progressTaskThread);
    }

    /**
     * Resets the listener's percentage to the given status and shows the file being received.
     * Listener errors are logged, not thrown.
     */
    void transferStarted(String fileName, int status, String currentProgressStatusForReceiver){
        try {
            receiverProgressListener.initReceiverPercentage(status);
            receiverProgressListener.updateReceiveStatusText("Receiving: \n" + fileName + " (" + currentProgressStatusForReceiver + ")");
        }
        catch(Exception ex){
            Log.logException(ex);
        }
    }

    /**
     * Each progress step both moves the local percentage and sends the sender a status update
     * naming the transaction, file and type.
     */
    void transferStatusUpdate(String txnID, String fileName, String fileType, int status){
        try{
            receiverProgressListener.updateReceiverPercentage(status);
            final String statusJsonStr = IxdenoItDataSendUtil.getJsonFor_MetaDataFromReceiverToSender_AboutTransferStatusUpdate
                    (txnID, fileName, fileType, status).toString();
            UploadManagerHttpdMetadata.SINGLETON.uploadMetadata(senderHttpdIPAddress, senderHttpdPort, statusJsonStr);
        }
        catch(Exception e){
            Log.logException(e);
        }
    }

    /**
     * Unlike transferStarted, transferStatusUpdate and transferError, this has no catch, so a
     * listener or upload failure reaches the caller. The success row is recorded under the stored
     * transfer id, and the sender is told the file reached 100.
     */
    void transferCompleted(String txnID, File outFile, String currentProgressStatusForReceiver, String receiveStatusText, String senderPath) {
        final String fileName = outFile.getName();
        receiverProgressListener.updateReceiveStatusText("Received: \n" + fileName + " (" + currentProgressStatusForReceiver + ")");
        receiverProgressListener.updateTransferSuccessOrFailedStatus(uuidStr, outFile, fileName, currentProgressStatusForReceiver, receiveStatusText, senderPath, senderHttpdIPAddress, senderHttpdPort);
        final String statusJsonStr = IxdenoItDataSendUtil.getJsonFor_MetaDataFromReceiverToSender_AboutTransferStatusCompleted(this.uuidStr,
                txnID, fileName, currentProgressStatusForReceiver, 100).toString();
        UploadManagerHttpdMetadata.SINGLETON.uploadMetadata(senderHttpdIPAddress, senderHttpdPort, statusJsonStr);
    }

    /**
     * Tells the sender, at the address and port stored by the latest startDownload, that the
     * transfer with this id has finished.
     */
    private void transferCompletedForUUID(String uuidStr) {
        System.out.println("transferCompletedForUUID: " + uuidStr);
        final String statusJsonStr = IxdenoItDataSendUtil.getJsonFor_MetaDataFromReceiverToSender_AboutTransferStatusCompletedForUUID
                (uuidStr).toString();
        UploadManagerHttpdMetadata.SINGLETON.uploadMetadata(this.senderHttpdIPAddress, this.senderHttpdPort, statusJsonStr);
    }

    /**
     * Marks the file failed under its transaction id, enables the retry button, and sends the
     * sender a failure status with the sender-side path. Errors are logged.
     */
    void transferError(String txnID, String senderPath, File outFile, String currentProgressStatusForReceiver, String receiveStatusText){
        try {
            final String fileName = outFile.getName();
            receiverProgressListener.updateReceiveStatusText("Receive failed: \n" + fileName + " (" + currentProgressStatusForReceiver + ")");
            receiverProgressListener.updateTransferSuccessOrFailedStatus(txnID, outFile, fileName, currentProgressStatusForReceiver, "Receive failed", senderPath, senderHttpdIPAddress, senderHttpdPort);
            receiverProgressListener.enableRetryFailedTransfersBtn(true);
            final String statusJsonStr = IxdenoItDataSendUtil.getJsonFor_MetaDataFromReceiverToSender_AboutTransferStatusFailed(txnID,
                    senderPath, fileName, currentProgressStatusForReceiver).toString();
            UploadManagerHttpdMetadata.SINGLETON.uploadMetadata(senderHttpdIPAddress, senderHttpdPort, statusJsonStr);
        }
        catch(Exception e){
            Log.logException(e);
        }
    }
}

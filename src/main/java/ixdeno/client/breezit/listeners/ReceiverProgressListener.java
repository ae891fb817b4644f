/*
 * Callback interface through which receive-side transfer code reports progress, status text,
 * per-file outcome, low storage and an empty file list from the sender to whatever observer is
 * registered.
 */
package ixdeno.client.breezit.listeners;

import java.io.File;

public interface ReceiverProgressListener {

    public void initReceiverPercentage(int percent);

    public void updateReceiverPercentage(int percent);

    public void updateReceiveStatusText(String status);

    public void updateTransferSuccessOrFailedStatus(
            String filePath, File downloadedFile, String receivedFileName, String receivedFileSizeHumanReadable,
            String latestModDate, String statusStrVal, String actionAllowed, String transferType);

    public void enableRetryFailedTransfersBtn(boolean makeVisible);

    /**
     * The metadata parser calls this with true when free storage after the transfer would be 100
     * MiB or less.
     */
    public void updateLowStorageStatusAtReceiver(boolean lowStorageOnReceiver);

    public void noFilesAvailableToDownload_FromSender(boolean noFilesAvailable);

}

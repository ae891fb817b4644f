/*
 * Callback interface for send-side progress. The metadata parser drives it from the receiver's
 * messages: percentages, status text, per-file success or failure, and low storage reported by the
 * receiver.
 */
package ixdeno.client.breezit.listeners;

public interface SenderProgressListener {

    public void initSenderPercentage(int percent);

    public void updateSenderPercentage(int percent);

    public void updateSendStatusText(String status);

    public void updateTransferSuccessStatus(String filePathWhichFailedTransfer, String fileNameToBeSent, String fileSizeHumanReadable, String statusStrVal);

    public void updateTransferFailedStatus(String filePathWhichFailedTransfer, String fileNameToBeSent, String fileSizeHumanReadable, String statusStrVal);

    public void updateLowStorageStatusAtSender(boolean lowStorageOnSender);

}

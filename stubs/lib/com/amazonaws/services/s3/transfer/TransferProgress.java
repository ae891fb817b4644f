// Stand-in for the desktop AWS SDK's com.amazonaws.services.s3.transfer.TransferProgress: how far
// one upload of the stand-in TransferManager has got, counted from the request's progress events.
package com.amazonaws.services.s3.transfer;

public class TransferProgress {

    private final long totalBytesToTransfer;
    private long bytesTransferred;
    private boolean completed;

    TransferProgress(long totalBytesToTransfer) {
        this.totalBytesToTransfer = totalBytesToTransfer;
    }

    /**
     * 100 once the upload has completed. Before that, the share of the total size sent so far, at
     * most 99 (the last bytes may be sent while the reply is still awaited, and a failed upload
     * never completes), or 0 when the total size is not known.
     */
    public synchronized double getPercentTransfered() {
        if (completed) {
            return 100.0;
        }
        if (totalBytesToTransfer <= 0) {
            return 0.0;
        }
        return Math.min(99.0, bytesTransferred * 100.0 / totalBytesToTransfer);
    }

    synchronized void addBytesTransferred(long bytes) {
        bytesTransferred += bytes;
    }

    synchronized void reset() {
        bytesTransferred = 0;
    }

    synchronized void completed() {
        completed = true;
    }
}

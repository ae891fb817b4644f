// Stand-in for the desktop AWS SDK's com.amazonaws.services.s3.transfer.Upload: the state of one
// upload started by the stand-in TransferManager. It is done once the upload has completed or
// failed.
package com.amazonaws.services.s3.transfer;

public class Upload {

    private final TransferProgress progress;
    private volatile boolean done;

    Upload(TransferProgress progress) {
        this.progress = progress;
    }

    /**
     * True once the upload has completed or failed.
     */
    public boolean isDone() {
        return done;
    }

    public TransferProgress getProgress() {
        return progress;
    }

    void completed() {
        progress.completed();
    }

    void finished() {
        done = true;
    }
}

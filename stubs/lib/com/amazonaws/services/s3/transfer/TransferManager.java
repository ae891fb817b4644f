// Stand-in for the desktop AWS SDK's com.amazonaws.services.s3.transfer.TransferManager, whose jar
// cannot share a class path with the Android AWS SDK. upload runs one putObject through the
// AmazonS3 client it was given, on the executor it was given, and tracks progress from the
// request's progress events. No multipart upload.
package com.amazonaws.services.s3.transfer;

import com.amazonaws.event.ProgressEvent;
import com.amazonaws.event.ProgressListener;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.PutObjectRequest;

import java.util.concurrent.ThreadPoolExecutor;

public class TransferManager {

    private final AmazonS3 s3;
    private final ThreadPoolExecutor executor;

    public TransferManager(AmazonS3 s3, ThreadPoolExecutor executor) {
        this.s3 = s3;
        this.executor = executor;
    }

    /**
     * Starts the upload on the executor and returns at once. The total size is the file's length,
     * else the content length in the request's metadata. A progress listener already on the
     * request still gets every event.
     */
    public Upload upload(final PutObjectRequest putObjectRequest) {
        long totalBytes = -1;
        if (putObjectRequest.getFile() != null) {
            totalBytes = putObjectRequest.getFile().length();
        } else if (putObjectRequest.getMetadata() != null) {
            totalBytes = putObjectRequest.getMetadata().getContentLength();
        }
        final Upload upload = new Upload(new TransferProgress(totalBytes));

        final ProgressListener previousListener = putObjectRequest.getGeneralProgressListener();
        putObjectRequest.setGeneralProgressListener(new ProgressListener() {
            @Override
            public void progressChanged(ProgressEvent progressEvent) {
                if (progressEvent.getEventCode() == ProgressEvent.RESET_EVENT_CODE) {
                    upload.getProgress().reset();
                } else {
                    upload.getProgress().addBytesTransferred(progressEvent.getBytesTransferred());
                }
                if (previousListener != null) {
                    previousListener.progressChanged(progressEvent);
                }
            }
        });

        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    s3.putObject(putObjectRequest);
                    upload.completed();
                } catch (RuntimeException e) {
                    // A failed upload ends as done without reaching 100%; callers then find the
                    // object missing in the bucket.
                    e.printStackTrace();
                } finally {
                    upload.finished();
                }
            }
        });
        return upload;
    }
}

/*
 * Fetches a session's buffer-set objects from an S3 bucket into a local temp directory and tracks
 * them in the ReceiveSession's available and completed maps. The batch method lists keys under the
 * uuid prefix and keeps ids found in neither map. It marks each one available, opens its object on
 * the calling thread, and hands the copy to a five-thread pool. A writer compares the file length
 * with the object's content length: a match marks the id completed and advances the receiver's
 * progress, anything else clears the available mark so a later pass lists it again. A second
 * method copies one object named by a full S3 URI without touching the session.
 */
package ixdeno.client.beam.transfer.aws;

import ixdeno.client.devices.FileTransferImpl;
import ixdeno.client.log.Log;
import ixdeno.client.service.Common;
import ixdeno.client.session.ReceiveSession;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.AmazonS3URI;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectSummary;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AwsDownload {

    public boolean mergeInProgress = false;
    public boolean mergeStatus = false;

    /**
     * Both download paths share this pool, so at most five copies run at once and further tasks
     * wait in its queue.
     */
    private final ExecutorService downloadAndFileWriterExecutorService = Executors
            .newFixedThreadPool(5);

    ReceiveSession receiveSession = null;
    /**
     * Counts the sets this instance has fully written. Writer threads increment it under this
     * object's lock, and it is turned into a percentage of numberOfBufferSets.
     */
    private int uploadCountForProgress = 0;

    public AwsDownload(ReceiveSession rs) {
        receiveSession = rs;
    }


    /*
     * Downloads the missing buffersets for this uuid
     */
    public void downloadBuffersetsFromS3AndWriteToTempDir(String uuidStr) {

        try {
            // Ids already marked available or completed are left out, so a repeat call retries
            // only the sets whose entries were removed after a failure.
            ArrayList<Integer> listOfPendingFilesToDownloadFromS3 = getListOfPendingFilesToDownloadFromS3Bucket(uuidStr);
            Log.addLogEntryWithSysout(new Date() + "\t Number of S3 objects to download: " + listOfPendingFilesToDownloadFromS3.size() + ", number_of_buffer_sets: " + receiveSession.numberOfBufferSets);
            AmazonS3 s3 = new AmazonS3Client(Common.SINGLETON.credentialsProvider);

            for (int i = 0; i < listOfPendingFilesToDownloadFromS3.size(); i++) {
                final int bufferSetIdFinal = listOfPendingFilesToDownloadFromS3.get(i);
                Log.addLogEntryWithSysout(new Date() + "\t bufferSetId " + bufferSetIdFinal + " does not exist. Downloading...");
                // The mark is set before the download starts, and every failure path below removes
                // it again.
                receiveSession.bufferBitSets_AvailableStatus.put(bufferSetIdFinal, true);
                downloadBuffersetFromAWS(s3, uuidStr, bufferSetIdFinal);
            }
            // Copies submitted by the loop may still be running, so only those finished by now are
            // counted, while a set already complete on disk counts at once. With 32 sets the
            // status flag is set only when all 32 entries read true.
            int countDownloaded = Collections.frequency(new ArrayList(receiveSession.bufferBitSets_CompletedStatus.values()), true);
            Log.addLogEntryWithSysout(new Date() + "\t Successfully downloaded " + countDownloaded + "/" + receiveSession.numberOfBufferSets + " buffer sets from S3");
            if (receiveSession.numberOfBufferSets == countDownloaded) {
                receiveSession.downloadBuffersetsStatus_FromS3 = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void downloadBuffersetFromAWS(AmazonS3 s3, String uuidStr, int bufferSetIdFinal) {
        // The key is the uuid, SUFFIX, the id and ".bin"; trim strips whitespace around the
        // assembled key.
        String s3KeyName = (uuidStr + Common.SINGLETON.SUFFIX + bufferSetIdFinal + ".bin").trim();
        S3Object s3Object = new S3Object();
        try {
            // The local path is the bucket's temp directory, then SUFFIX, then the full S3 key.
            final File tempFile = new File(Common.SINGLETON.createTempDirToSaveTempFile(Common.SINGLETON.BUCKET_NAME) + Common.SINGLETON.SUFFIX + s3KeyName);
            // getObject opens the object on the calling thread, so a missing key raises
            // AmazonS3Exception before any file work starts.
            s3Object = s3.getObject(Common.SINGLETON.BUCKET_NAME, s3KeyName);
            final long objectSize = s3Object.getObjectMetadata().getContentLength();

            //Check if file is already present at temp localtion before writing
            if (tempFile.exists()) {
                // A temp file of exactly the object's size counts as already downloaded, so a
                // resumed session skips it. The unread object stream is closed before returning.
                if (tempFile.length() == objectSize) {
                    receiveSession.bufferBitSets_CompletedStatus.put(bufferSetIdFinal, true);
                    Log.addLogEntryWithSysout(new Date() + "\t AWS -> File exists: " + receiveSession.uuidStr + "[" + bufferSetIdFinal + "](" + tempFile.length() + "), Continue with other...");
                    try {
                        s3Object.close();
                    } catch (IOException e) {
                        Log.logExceptionWithSysout(e);
                    }
                    return;
                } else {
                    // A size mismatch means an earlier write stopped short, so the completed entry
                    // is dropped and the file deleted before it is rewritten from the start.
                    receiveSession.bufferBitSets_CompletedStatus.remove(bufferSetIdFinal);
                    Log.addLogEntryWithSysout(new Date() + "\t AWS -> Found partially written file: " + receiveSession.uuidStr + "[" + bufferSetIdFinal + "]. Deleting...");
                    tempFile.delete();
                }
            } else {
                Log.addLogEntryWithSysout(new Date() + "\t AWS -> File doesn't exists: " + receiveSession.uuidStr + "[" + bufferSetIdFinal + "], Download...");
            }

            // mkdir creates a single directory level and reports failure by returning false, so
            // only a SecurityException is caught here.
            if (!tempFile.getParentFile().exists()) {
                try {
                    tempFile.getParentFile().mkdir();
                } catch (SecurityException e) {
                    Log.logExceptionWithSysout(e);
                }
            }
            // The stream opened above passes to a pool thread, which reads and closes it, and this
            // method returns without waiting.
            final S3Object s3ObjectfinalCopy = s3Object;
            Runnable tt = new Runnable() {
                @Override
                public void run() {
                    writeS3ObjectContentToTempFile(s3ObjectfinalCopy, tempFile, objectSize, bufferSetIdFinal);
                }
            };
            downloadAndFileWriterExecutorService.submit(tt);

        } catch (AmazonS3Exception s3Exception) {
            // A 404 NoSuchKey is logged as an absent key. Any S3 error then clears the available
            // mark so the id can be listed as pending again.
            if (s3Exception.getStatusCode() == 404 && s3Exception.getErrorCode().equalsIgnoreCase("NoSuchKey")) {
                Log.addLogEntryWithSysout(s3KeyName + " is not available in S3");
            }
            receiveSession.bufferBitSets_AvailableStatus.remove(bufferSetIdFinal);
        } catch (Exception e) {
            Log.logExceptionWithSysout(e);
            receiveSession.bufferBitSets_AvailableStatus.remove(bufferSetIdFinal);
        }
    }

    /*
     * Writes InputStream to local filename
     */
    private void writeS3ObjectContentToTempFile(S3Object s3Object, File fileToWriteTo, long objectSize, int bufferSetIdFinal) {

        InputStream is = null;
        BufferedOutputStream fos = null;
        byte b[];

        try {
            is = s3Object.getObjectContent();
            // Copies in 20000-byte chunks until read returns -1 at the end of the object.
            b = new byte[20000];
            fos = new BufferedOutputStream(new FileOutputStream(fileToWriteTo));
            int c;

            while ((c = is.read(b)) != -1) {
                fos.write(b, 0, c);
            }
            fos.flush();
            fos.close();
            is.close();

            // Success is judged only after the streams are closed, by comparing the file's length
            // on disk with the expected content length.
            setBuffersetBitsetStatus(objectSize, fileToWriteTo, bufferSetIdFinal);

        } catch (Exception e) {
            Log.logExceptionWithSysout(e);
            // A failed copy clears the available mark so the next listing treats the id as
            // pending. The partial file stays on disk until the next attempt's size check deletes
            // it.
            receiveSession.bufferBitSets_AvailableStatus.remove(bufferSetIdFinal);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    Log.logExceptionWithSysout(e);
                }
            }
            try {
                s3Object.close();
            } catch (IOException e) {
                Log.logExceptionWithSysout(e);
            }
        }

    }

    private void setBuffersetBitsetStatus(long objectSize, File fileToWriteTo, int bufferSetIdFinal) {
        try {
            if (!fileToWriteTo.exists()) {
                Log.addLogEntryWithSysout("AWS -> Could not find the file: " + receiveSession.uuidStr + "[" + bufferSetIdFinal + "]");
                receiveSession.bufferBitSets_AvailableStatus.remove(bufferSetIdFinal);
            } else {
                long fileLength = fileToWriteTo.length();
                if (objectSize == fileLength) {
                    receiveSession.bufferBitSets_CompletedStatus.put(bufferSetIdFinal, true);
                    Log.addLogEntryWithSysout("AWS -> Successfully downloaded: " + receiveSession.uuidStr + "[" + bufferSetIdFinal + "]");
                    // Writers run at the same time, so the increment and the progress call share
                    // this object's lock. With 32 sets, the 8th completion reports 8*100/32 = 25
                    // percent.
                    synchronized (this) {
                        ++uploadCountForProgress;
                        updatePercentageTransferred(uploadCountForProgress);
                    }
                } else {
                    // On a length mismatch the file is deleted and the available mark cleared,
                    // which leaves the id for a later pass.
                    receiveSession.bufferBitSets_AvailableStatus.remove(bufferSetIdFinal);
                    Log.addLogEntryWithSysout("AWS -> Partially downloaded: " + receiveSession.uuidStr + "[" + bufferSetIdFinal + "]. Deleting...");
                    fileToWriteTo.delete();
                }
            }
        } catch (Exception ex) {
            Log.logExceptionWithSysout(ex);
            receiveSession.bufferBitSets_AvailableStatus.remove(bufferSetIdFinal);
        }
    }


    private void updatePercentageTransferred(int uploadCount) {
        try {
            String fileFolderName = receiveSession.fileFolderName;
            long fileFolderSize = receiveSession.dataSize;
            // Integer division truncates, so 5 of 32 sets gives 500/32 = 15 percent. A zero
            // numberOfBufferSets throws ArithmeticException, which the catch below absorbs.
            int percentageTransferred = (uploadCount * 100) / receiveSession.numberOfBufferSets;
            FileTransferImpl.SINGLETON.updatePercentageTransferredDevice("receiver", fileFolderName, fileFolderSize, percentageTransferred);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /* Lists the buffer set ids stored in S3 for this uuid that are
     * neither downloading nor completed
     * param:  uuidStr
     * return: buffer set ids pending download
     */
    private ArrayList<Integer> getListOfPendingFilesToDownloadFromS3Bucket(String uuidStr) {
        ArrayList<Integer> arrayListOfDifference_BufferSetIds_PendingToDownload = new ArrayList<Integer>();

        ListObjectsRequest listObjectsRequest = new ListObjectsRequest()
                .withBucketName(Common.SINGLETON.BUCKET_NAME).
                        withPrefix(uuidStr + Common.SINGLETON.SUFFIX);

        AmazonS3 s3 = new AmazonS3Client(Common.SINGLETON.credentialsProvider);
        // listObjects returns one page at a time; while the listing is truncated the next batch is
        // fetched and appended, so every key under the prefix is gathered.
        ObjectListing objectListing = s3.listObjects(listObjectsRequest);
        List<S3ObjectSummary> s3ObjListing = objectListing.getObjectSummaries();
        while (objectListing.isTruncated()) {
            objectListing = s3.listNextBatchOfObjects(objectListing);
            s3ObjListing.addAll(objectListing.getObjectSummaries());
        }
        for (S3ObjectSummary objectSummary : s3ObjListing) {
            String s3ObjName = objectSummary.getKey();
            // Each key is split on slashes, and any segment holding ".bin" after its first
            // character is parsed as an id; for example "12.bin" yields 12. A non-numeric part
            // before ".bin" throws NumberFormatException, which ends the whole pass in the
            // caller's catch.
            String[] keyArr = s3ObjName.split("/");
            for (int i = 0; i < keyArr.length; i++) {
                int bufferFileIndex = keyArr[i].indexOf(".bin");
                if (bufferFileIndex > 0) {
                    int bufferSetId = Integer.parseInt(keyArr[i].substring(0, bufferFileIndex));
                    // An id absent from both maps is neither in progress nor done, so it goes on
                    // the pending list.
                    if (!(receiveSession.bufferBitSets_AvailableStatus.containsKey(bufferSetId) || receiveSession.bufferBitSets_CompletedStatus.containsKey(bufferSetId))) {
                        Log.addLogEntryWithSysout(new Date() + "\t " + bufferSetId + ".bin" + " download is NOT in progress or NOT completed. Add to the pending list...");
                        arrayListOfDifference_BufferSetIds_PendingToDownload.add(bufferSetId);
                    } else {
                        Log.addLogEntryWithSysout(new Date() + "\t " + bufferSetId + ".bin" + " download is in progress or completed");
                    }
                }
            }
        }
        return arrayListOfDifference_BufferSetIds_PendingToDownload;
    }


    /**
     * Parses the full S3 URI into bucket and key, opens the object here and copies it to the given
     * local path on the pool. Unlike the buffer-set path, it makes no size check and updates no
     * session map.
     */
    public void downloadFileFromS3AndWriteToTempDir(String s3ObjectFullPathWithName,
                                                    String destinationPathToDownloadFileObjectToAmazonServer) {
        try {
            URI fileURI = new URI(s3ObjectFullPathWithName);

            AmazonS3URI fileS3URI = new AmazonS3URI(fileURI);
            AmazonS3 s3 = new AmazonS3Client(Common.SINGLETON.credentialsProvider);
            final S3Object s3Object = s3.getObject(fileS3URI.getBucket(), fileS3URI.getKey());
            final File fileToWriteTo = new File(destinationPathToDownloadFileObjectToAmazonServer);
            long objectSize = s3Object.getObjectMetadata().getContentLength();

            if (!fileToWriteTo.getParentFile().exists()) {
                try {
                    fileToWriteTo.getParentFile().mkdir();
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
            }
            Runnable tt = new Runnable() {
                @Override
                public void run() {
                    InputStream is = null;
                    BufferedOutputStream fos = null;
                    byte b[];

                    try {
                        is = s3Object.getObjectContent();
                        b = new byte[20000];
                        fos = new BufferedOutputStream(new FileOutputStream(fileToWriteTo));
                        int c;

                        while ((c = is.read(b)) != -1) {
                            fos.write(b, 0, c);
                        }
                        fos.flush();
                        fos.close();
                        is.close();

                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (fos != null) {
                            try {
                                fos.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        try {
                            s3Object.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            };
            downloadAndFileWriterExecutorService.submit(tt);
        } catch (AmazonS3Exception s3Exception) {

            s3Exception.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Fills in a sample session with 32 buffer sets but starts no download.
     */
    public static void main(String[] args) {
        ReceiveSession rs = new ReceiveSession();
        rs.uuidStr = "9b61f506-97ed-4809-8b88-e7fb64757f3f";
        rs.numberOfBufferSets = 32;
        rs.pastedFileFolderNameWithPath = "F:\\temp\\shared_files\\test.pdf";
    }


}

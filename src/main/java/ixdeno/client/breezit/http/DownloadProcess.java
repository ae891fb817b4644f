/*
 * Downloads one file from a sender's HTTP server into a folder under Global.DOWNLOAD_TO and
 * reports its progress. The constructor builds the base request URL. downloadFile resolves and
 * checks the target path, opens the URL and hands the stream to copyFileUsingStream. When opening
 * fails it retries, first against the current address and then once against the previous one.
 * Every callback to DownloadManagerHttpd is queued on a single-thread executor, so started,
 * progress, completed and error notices run in the order they were submitted, and
 * downloadInProgress is cleared only on that thread after the final completion or error callback.
 */
package ixdeno.client.breezit.http;

import ixdeno.client.log.Log;
import ixdeno.client.utils.Global;
import ixdeno.client.utils.PingUtil;
import ixdeno.client.utils.Util;
import ixdeno.client.wakelock.WakeLockImpl;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadProcess {

    private String uuidStr;
    /**
     * Address used for one final attempt after the retries against ipAddress have run out.
     */
    private String previousIPAddress;
    private String ipAddress;
    private String httpdCommunicationPort;

    /**
     * Base URL ending in "?", so query parameters are appended directly; downloadFile switches it
     * to previousIPAddress for the final attempt.
     */
    private String downloadHttpdURL;
    private boolean errorOccurredDiscontinue = false;
    private File destFileToCopyTo;
    /**
     * One thread, so queued callbacks never overlap and always run in submission order.
     */
    ExecutorService updateExecutorService = Executors.newFixedThreadPool(1);
    volatile boolean downloadInProgress = false;
    /**
     * Counts failed attempts across every downloadFile call on this instance; the shown code only
     * increments it.
     */
    private int retryCnt = 0;
    /**
     * Percentage reached after the previous chunk, used to skip chunks that do not change the
     * rounded value.
     */
    private int lastPercentCompleted = 0;


    DownloadProcess(String uuidStr, String ipAddress, String previousIPAddress, String httpdCommunicationPort) {
        try {
            this.uuidStr = uuidStr;
            this.previousIPAddress = previousIPAddress;
            this.ipAddress = ipAddress;
            this.httpdCommunicationPort = httpdCommunicationPort;
            downloadHttpdURL = "http://" + ipAddress + ":" + httpdCommunicationPort + "/breezit/file?";
        } catch (Exception e2) {
            Log.logException(e2);
        }
    }

    void downloadFile(String filePath_From, String filePath_To, String displayName, long contentLength, String fileDetails_FullPath) {
        downloadInProgress = true;
        Log.addLogEntryWithSysout(new Date() + "\t" + " -- DownloadProcess --");
        Log.addLogEntryWithSysout("uuidStr" + "|" + "srcFilePath" + "|" + "targetFileNameWithRelativePath" + "|" + "targetFileName");
        Log.addLogEntryWithSysout(uuidStr + "|" + filePath_From + "|" + filePath_To + "|" + displayName);
        String fileSizeHuman = Util.humanReadableByteCount(contentLength, false);

        try {
            // Path and display name are URL-encoded as UTF-8 because spaces, slashes or non-ASCII
            // characters would otherwise break the query string.
            String myURL = downloadHttpdURL + "uuid=" + uuidStr + "&filePath=" + URLEncoder.encode(filePath_From, StandardCharsets.UTF_8.toString()) + "&displayName=" + URLEncoder.encode(displayName, StandardCharsets.UTF_8.toString());

            // The saved file keeps the folder part of filePath_To but takes displayName as its
            // file name: filePath_To "a/b/c.txt" with displayName "d.txt" becomes
            // DOWNLOAD_TO/a/b/d.txt.
            File filePathToPasteTo = new File(Global.DOWNLOAD_TO + File.separator + filePath_To);
            File destDir = filePathToPasteTo.getParentFile();
            String destPathWithFileNamePath = destDir.getPath() + File.separator + displayName;
            destFileToCopyTo = new File(destPathWithFileNamePath);

            File downloadBaseDir = new File(Global.DOWNLOAD_TO + File.separator);
            // Both the folder and the final file are checked, since displayName can carry its own
            // ".." segments. On failure the sender gets an error, the wake lock for uuidStr is
            // released and nothing is written.
            if (!isInsideDir(downloadBaseDir, destDir) || !isInsideDir(downloadBaseDir, destFileToCopyTo)) {
                Log.addLogEntryWithSysout(new Date() + "\t" + " Target path is outside of the download directory: " + destPathWithFileNamePath);
                errorOccurredDiscontinue = true;
                sendTransferErrorToSender(filePath_From, fileSizeHuman, fileDetails_FullPath);
                WakeLockImpl.SINGLETON.setWakeLock(false, uuidStr);
                return;
            }

            // A failed mkdirs is only logged; the FileOutputStream in copyFileUsingStream then
            // fails and reports the error.
            if (!destDir.exists()) {
                if (destDir.mkdirs()) {
                    Log.addLogEntryWithSysout(new Date() + "\t" + " If Pasted Directory is not available just create the dir/subdir");
                } else {
                    Log.addLogEntryWithSysout(new Date() + "\t" + " Failed to create dir/subDir for Pasted Directory is not available");
                }
            }

            // use the url as input stream
            BufferedInputStream in = new BufferedInputStream(new URL(myURL).openStream());

            // copyFileUsingStream catches its own exceptions, so failures during the copy are
            // reported there and never reach the retry logic below; only failures up to opening
            // the stream do.
            copyFileUsingStream(in, filePath_From, contentLength, fileSizeHuman, fileDetails_FullPath);

        } catch (Throwable e) {
            Log.logException(e);
            errorOccurredDiscontinue = true;

            // Up to ten retries, 500 ms apart, each a recursive call with the same arguments;
            // because retryCnt lives on the instance, later calls share the same budget.
            if (retryCnt < 10) {
                try {
                    Thread.sleep(500);
                    retryCnt++;
                    Log.writeLogToLocalDevice_NoAsync("DownloadProcess -> downloadFile() -> " + "retry: " + retryCnt);
                    downloadFile(filePath_From, filePath_To, displayName, contentLength, fileDetails_FullPath);
                } catch (InterruptedException e1) {
                    Log.logException(e);
                    sendTransferErrorToSender(filePath_From, fileSizeHuman, fileDetails_FullPath);
                    WakeLockImpl.SINGLETON.setWakeLock(false, uuidStr);
                }
                return;
            }
            // make 1 more attempt with previous IP address
            if (retryCnt == 10) {
                retryCnt++;
                PingUtil.pingIP(previousIPAddress);
                Log.writeLogToLocalDevice_NoAsync("DownloadProcess -> downloadFile() -> " + "retry with previous IP of sender: " + retryCnt);
                downloadHttpdURL = "http://" + previousIPAddress + ":" + httpdCommunicationPort + "/breezit/file?";
                downloadFile(filePath_From, filePath_To, displayName, contentLength, fileDetails_FullPath);
                return;
            }

            sendTransferErrorToSender(filePath_From, fileSizeHuman, fileDetails_FullPath);
            WakeLockImpl.SINGLETON.setWakeLock(false, uuidStr);
        }
    }

    /**
     * Canonical paths resolve ".", ".." and symbolic links before comparing. The separator is
     * appended so a sibling such as /data/dl2 does not pass as inside /data/dl. The second test
     * accepts the base folder itself: /data/dl plus a separator equals the base "/data/dl/".
     */
    private static boolean isInsideDir(File baseDir, File file) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        String filePath = file.getCanonicalPath();
        return filePath.startsWith(basePath) || (filePath + File.separator).equals(basePath);
    }

    /**
     * Queued on the shared executor so the error notice follows any earlier notices, and
     * downloadInProgress is cleared only after it has run.
     */
    private void sendTransferErrorToSender(final String filePath_From, final String fileSizeHuman, final String fileDetails_FullPath) {
        Runnable runnableME = new Runnable() {
            @Override
            public void run() {
                DownloadManagerHttpd.SINGLETON.transferError(uuidStr, filePath_From, destFileToCopyTo, fileSizeHuman, fileDetails_FullPath);
                downloadInProgress = false;
            }
        };
        updateExecutorService.execute(runnableME);
    }

    /**
     * Returns true once the whole stream is written and false after an exception; in both cases
     * the finally block closes both streams.
     */
    private boolean copyFileUsingStream(BufferedInputStream in, final String filePath_From, long contentLength, final String fileSizeHuman, final String fileDetails_FullPath) {
        BufferedOutputStream out = null;
        try {

            Runnable runnableME2 = new Runnable() {
                @Override
                public void run() {
                    System.out.println("transferStarted: " + destFileToCopyTo.getName() + " (" + fileSizeHuman + ")");
                    DownloadManagerHttpd.SINGLETON.transferStarted(destFileToCopyTo.getName(), 0, fileSizeHuman);
                }
            };
            // Queued before the output file is opened, so the started notice precedes every
            // progress notice.
            updateExecutorService.execute(runnableME2);


            // destFile is to copy to
            out = new BufferedOutputStream(new FileOutputStream(destFileToCopyTo));

            final int BUFFER_SIZE = 50 * 1024;
            byte[] dataBuffer = new byte[BUFFER_SIZE];

            long totalBytesTransferred = 0;
            int bytesRead;
            int tmpPercentage = 0;
            while ((bytesRead = in.read(dataBuffer)) > 0) {
                out.write(dataBuffer, 0, bytesRead);


                totalBytesTransferred = totalBytesTransferred + bytesRead;
                // Double division keeps the fraction: with contentLength 10,000,000 and
                // 51,200-byte chunks, 8 chunks (409,600 bytes) give 4. A contentLength of zero
                // yields Infinity, which the cast and min turn into 100 on the first chunk.
                int percentCompleted = (int) (((double) totalBytesTransferred / (double) contentLength) * 100);
                percentCompleted = Math.min(percentCompleted, 100);
                // A chunk that leaves a non-zero percentage unchanged is skipped entirely; zero is
                // never skipped here, but it never passes the test below either.
                if (percentCompleted > 0) {
                    if (percentCompleted == lastPercentCompleted) {
                        // skipping
                        continue;
                    }
                }
                // A notice goes out only at 100 or when the value is more than 3 above the last
                // one sent: from 0 the first notice comes at 4, the next at 8 or above.
                if (percentCompleted == 100 || percentCompleted - tmpPercentage > 3) {
                    final int percentCompletedFinal = percentCompleted;
                    Runnable runnableME = new Runnable() {
                        @Override
                        public void run() {
                            DownloadManagerHttpd.SINGLETON.transferStatusUpdate(uuidStr, filePath_From, destFileToCopyTo.getName(), percentCompletedFinal);
                        }
                    };
                    updateExecutorService.execute(runnableME);
                    tmpPercentage = percentCompleted;
                }

                lastPercentCompleted = percentCompleted;
            }

            // Queued after every progress notice, so its 100 percent update may repeat one already
            // sent from the loop.
            Runnable runnableME1 = new Runnable() {
                @Override
                public void run() {
                    try {
                        Global.uuidMapWithPercentageUpload.remove(uuidStr);
                        System.out.println("transferCompleted: " + destFileToCopyTo.getName() + " (" + fileSizeHuman + ")");
                        DownloadManagerHttpd.SINGLETON.transferStatusUpdate(uuidStr, filePath_From, destFileToCopyTo.getName(), 100);
                        DownloadManagerHttpd.SINGLETON.transferCompleted(filePath_From, destFileToCopyTo, fileSizeHuman, "Received", fileDetails_FullPath);
                    } finally {
                        // downloadInProgress is cleared after the completion callbacks, as it is after
                        // the error callbacks, so the next file starts only then.
                        downloadInProgress = false;
                    }
                }
            };
            updateExecutorService.execute(runnableME1);

            return true;

        } catch (Exception e) {
            // Any failure during the copy is reported as an error here instead of being retried.
            Log.logException(e);
            Runnable runnableME = new Runnable() {
                @Override
                public void run() {
                    DownloadManagerHttpd.SINGLETON.transferError(uuidStr, filePath_From, destFileToCopyTo, fileSizeHuman, fileDetails_FullPath);
                    downloadInProgress = false;
                }
            };
            updateExecutorService.execute(runnableME);
            return false;
        } finally {
            // Closing out also flushes its remaining buffered bytes into the file.
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                Log.logException(e);
            }
        }
    }

}

/*
 * Downloads one file from the sender's HTTP server as byte ranges, writing each to its own
 * numbered temp file in a directory named by the session id. The constructor reads the sender's
 * address, ports, size and split parameters from the session; run then submits one task per range
 * to a ten-thread pool and waits. All listener callbacks go through a single-thread executor, so
 * started, progress, error and completion reach the listener in the order queued. Byte and set
 * counters shared by the download threads are guarded by this object's lock, and the first failure
 * stops further work.
 */
package ixdeno.client.http;

import ixdeno.client.devices.MyDevices;
import ixdeno.client.log.Log;
import ixdeno.client.service.Common;
import ixdeno.client.session.ReceiveSession;
import ixdeno.client.session.SessionManager;
import ixdeno.client.utils.Global;
import ixdeno.client.wakelock.WakeLockImpl;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadProcess implements Runnable{
    private TransferProgressListener transferProgressListener = null;
    private volatile boolean completed = false;
    /**
     * Set by a constructor failure or by the first failing range task; once true, no more ranges
     * are submitted and the wait loop in doDownload ends.
     */
    private volatile boolean errorOccurredDiscontinue = false;

    private String partialDownloadURL;
    private File partialTempFilePath;

    private long totalRead = 0;
    private int receivedBufferSets = 0;
    /**
     * Up to ten ranges download at once; shut down in run and force-stopped on the first range
     * error.
     */
    private ExecutorService downloadExecutorService = Executors.newFixedThreadPool(10);
    /**
     * Single thread so listener callbacks never overlap and stay in submission order; the error
     * and completion tasks shut it down after running.
     */
    private ExecutorService updateExecutorService = Executors.newFixedThreadPool(1);

    private long fileSize;
    private long numberOfBufferSets;
    private long bufferSize;
    private int percentageTransferred;

    private int lastPercentCompleted = 0;

    String uuidStr;
    String ipAddress;
    private int httpdCommunicationPort;
    int beamMetaServerPort;

    DownloadProcess(final String uuidStr, final TransferProgressListener listener) {
        transferProgressListener = listener;
        try {
            this.uuidStr = uuidStr;

            ReceiveSession receiveSession = SessionManager.SINGLETON.getReceiveSession(uuidStr);
            // The device entry is a list indexed by Global constants holding the sender's IP and
            // both ports as strings.
            ArrayList list = MyDevices.SINGLETON.myDevicesMap.get(receiveSession.macAddress);
            ipAddress = list.get(Global.IP_INDEX).toString();
            beamMetaServerPort = Integer.parseInt(list.get(Global.BEAM_METASERVER_PORT_INDEX).toString());
            httpdCommunicationPort = Integer.parseInt(list.get(Global.HTTPD_COMMUNICATION_PORT_INDEX).toString());
            fileSize = receiveSession.dataSize;
            numberOfBufferSets = receiveSession.numberOfBufferSets;
            bufferSize = receiveSession.bufferSize;
            percentageTransferred = 0;

            // Each range request appends uuid, start and inclusive end query parameters to this
            // base.
            partialDownloadURL = "http://" + ipAddress + ":" + httpdCommunicationPort + "/mydevices/file?";

            // Create dir if not exists to save TEMP file
            partialTempFilePath = new File(Common.SINGLETON.createTempDirToSaveTempFile("ixdeno") + File.separator + this.uuidStr);
            if (!partialTempFilePath.exists()) {
                if (partialTempFilePath.mkdirs()) {
                    Log.addLogEntryWithSysout( new Date() + "\t If Pasted Directory is not available just create the dir/subdir");
                } else {
                    Log.addLogEntryWithSysout( new Date() + "\t Failed to create dir/subDir for Pasted Directory is not available");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.logException(e);
            // Errors here do not throw; doDownload sees the flag, reports transferError and skips
            // the download.
            errorOccurredDiscontinue = true;
        }
    }

    @Override
    public void run() {
        try {
            doDownload();
        } catch (Exception e) {
            e.printStackTrace();
            Log.logException(e);
        } finally {
            // Lets range tasks already running finish but accepts no new ones; reached once the
            // wait loop ends or doDownload throws.
            downloadExecutorService.shutdown();
        }
    }

    private void doDownload() throws Exception {

        Runnable task_started = new Runnable() {
            @Override
            public void run() {
                if (transferProgressListener!=null) {
                    transferProgressListener.transferStarted(uuidStr);
                }
            }
        };
        // Queued first, so the started callback precedes any progress or error callback.
        updateExecutorService.execute(task_started);

        if (errorOccurredDiscontinue) {
            updateExecutorService.execute(new Runnable() {
                @Override
                public void run() {
                    if (transferProgressListener!=null) {
                        transferProgressListener.transferError(DownloadProcess.this);
                    }
                    updateExecutorService.shutdown();
                }
            });
            // The wake lock for this session is released here and on a range failure; this path
            // returns before any range is requested.
            WakeLockImpl.SINGLETON.setWakeLock(false, uuidStr);
            return;
        }

        System.out.println("==== DownloadProcess ====");
        System.out.println("uuidStr: " + uuidStr);
        System.out.println("numberOfBufferSets: " + numberOfBufferSets);
        System.out.println("fileSize: " + fileSize);
        System.out.println("bufferSize: " + bufferSize);
        // The flag is checked before each submission, so a failure stops further ranges being
        // queued; submissions are spaced 50 ms apart by the sleep below.
        for(int i = 0; i< (int) numberOfBufferSets && !errorOccurredDiscontinue; i++){
            final int counter = i;
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    try {
                        long start = counter * bufferSize;
                        // With fileSize 2500, bufferSize 1000 and three sets, set 0 covers bytes 0
                        // to 999, set 1 covers 1000 to 1999, and the last set ends at fileSize,
                        // covering 2000 to 2499. The URL end is end minus one because it is
                        // inclusive.
                        long end = (numberOfBufferSets-1) == counter ? fileSize : (counter + 1) * bufferSize;
                        String downloadUrl = partialDownloadURL + "uuid=" + uuidStr + "&start=" + start + "&end=" + (end - 1);
                        System.out.println("downloadUrl: " + downloadUrl);
                        BufferedInputStream bufferedInputStream = new BufferedInputStream(new URL(downloadUrl).openStream());
                        File file=new File(partialTempFilePath+File.separator + counter + ".bin");
                        int finalCounter = counter;
                        if (!copyFileUsingStream(bufferedInputStream, file, finalCounter)) {
                            throw new IOException("Failed to copy buffer set " + finalCounter);
                        }
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                        Log.logException(ex);
                        // Only the first failing task passes this check and reports the error;
                        // later failures just return.
                        synchronized (DownloadProcess.this) {
                            if (errorOccurredDiscontinue) {
                                return;
                            }
                            errorOccurredDiscontinue = true;
                        }

                        Runnable task_error = new Runnable() {
                            @Override
                            public void run() {
                                if (transferProgressListener!=null) {
                                    String uuidStr = DownloadProcess.this.uuidStr;
                                    transferProgressListener.transferError(DownloadProcess.this);
                                }
                                updateExecutorService.shutdown();
                            }
                        };
                        updateExecutorService.execute(task_error);

                        System.out.println("KILLING ExecutorService: " + DownloadProcess.this.uuidStr);
                        // Cancels queued range tasks and interrupts running ones.
                        downloadExecutorService.shutdownNow();
                        WakeLockImpl.SINGLETON.setWakeLock(false, DownloadProcess.this.uuidStr);
                    }
                }
            };
            downloadExecutorService.execute(task);
            Thread.sleep(50);
        }

        // Keeps run blocked, checking once a second, until the final set's completion task or an
        // error sets a flag.
        while (true) {
            if (completed || errorOccurredDiscontinue) {
                break;
            }
            Thread.sleep(1000);
        }
    }

    /**
     * Copies one range's response into dest, updating the shared progress counters per read;
     * returns true once the stream ends and false on any exception, which the caller turns into an
     * IOException.
     */
    private boolean copyFileUsingStream(BufferedInputStream bufferedInputStream, File dest,final int counter) {
        BufferedOutputStream outputStream = null;
        try {
            outputStream = new BufferedOutputStream(new FileOutputStream(dest));
            int bytesRead;
            byte[] buffer = new byte[51200];

            while((bytesRead = bufferedInputStream.read(buffer)) > 0){
                outputStream.write(buffer, 0, bytesRead);
                synchronized (this) {
                    totalRead += bytesRead;
                    // Progress is over the whole file across all threads: 512000 of 2048000 bytes
                    // gives 25.0, so 25 is posted; reads that leave the whole percent unchanged
                    // post nothing.
                    double val = ((double)totalRead/(double)fileSize)*100;
                    int percentCompleted = (int) val;
                    if (percentCompleted != lastPercentCompleted) {
                        Runnable task_status_update = new Runnable() {
                            @Override
                            public void run() {
                                if (transferProgressListener != null) {
                                    transferProgressListener.transferStatusUpdate(uuidStr, percentCompleted);
                                }
                            }
                        };
                        updateExecutorService.execute(task_status_update);
                        lastPercentCompleted = percentCompleted;
                    }
                }
            }

            boolean lastBufferSet;
            synchronized (this) {
                // The increment and compare run under the lock, so exactly one task sees the count
                // reach numberOfBufferSets; with three sets, whichever finishes third queues
                // completion.
                lastBufferSet = ++receivedBufferSets == numberOfBufferSets;
            }

            if (lastBufferSet) {
                Runnable task_status_update = new Runnable() {
                    @Override
                    public void run() {
                        if (transferProgressListener != null) {
                            // completed is set before transferCompleted runs, which lets the wait
                            // loop in doDownload end.
                            completed = true;
                            Global.uuidMapWithPercentageUpload.remove(uuidStr);
                            transferProgressListener.transferCompleted(DownloadProcess.this);
                        }
                        updateExecutorService.shutdown();
                    }
                };
                updateExecutorService.execute(task_status_update);
            }

            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.logException(ex);
            return false;
        } finally {
            // Both streams are closed whether the copy succeeded or failed, input first.
            try {
                if (bufferedInputStream!=null) {
                    bufferedInputStream.close();
                }
                if (outputStream!=null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                Log.logException(e);
            }
        }
    }
}

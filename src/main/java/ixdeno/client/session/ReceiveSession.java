/*
 * Receives a transfer that arrives as numbered buffer-set files ("0.bin", "1.bin", …) in a
 * per-transfer temp directory, Common.SINGLETON.USER_TEMP_DIR_FOR_FILE + "/" + uuidStr. It joins
 * those files in index order into the target, which is either a document Uri opened through the
 * content resolver or a local file path. On the remote path, initializeForAwsReceive polls
 * AwsDownload until downloadBuffersetsStatus_FromS3 turns true, then downloadCompletedFromAWS
 * merges and reports the result to the peer or to the offline table. On the intranet path, the
 * caller invokes receivedTransferCompleted_Merge_Intranet once all parts are present. Folders
 * arrive as one zip that is merged and then unzipped, and temp-file deletion runs on a separate
 * two-thread executor that cleanup() shuts down.
 */
package ixdeno.client.session;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.system.Os;
import android.system.OsConstants;

import ixdeno.client.LaunchActivity;
import ixdeno.client.beam.transfer.aws.AwsDownload;
import ixdeno.client.devices.FileTransferImpl;
import ixdeno.client.devices.MyDevices;
import ixdeno.client.log.Log;
import ixdeno.client.service.Common;
import ixdeno.client.service.comm.DataSendUtil;
import ixdeno.client.utils.Global;
import ixdeno.client.utils.UtilRestApi;
import ixdeno.client.utils.ZipUtil;
import ixdeno.client.wakelock.WakeLockImpl;

import java.io.File;
import java.io.FileDescriptor;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Date;
import java.util.Hashtable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.json.JsonObject;

/**
 * Most fields are filled in from outside before a merge starts, and the merge methods read them as
 * they stand.
 */
public class ReceiveSession extends TransferSession {
    /**
     * Compared case-insensitively with "folder"; any other value, including the empty default, is
     * handled as a single file.
     */
    public String isFileOrFolder = "";
    private String TEMP_DIR_NAME = "";
    public File TEMP_DIR_NAME_FOR_SPLIT = null;

    public String macAddress = "";
    /**
     * Number of "i.bin" files merged on the remote path and by the local-path intranet merge; when
     * it is still 0 there, mergeFileAfterCompletion_Intranet overwrites it with
     * noOfServers*noOfClients.
     */
    public int numberOfBufferSets = 0;
    public long bufferSize = 0;
    Uri targetDocumentUri = null;

    public BitSet numberOfBufferBitSets = new BitSet();

    /**
     * Only "secure" (in any case) makes mergeFileAfterCompletionAWS skip the local paste and take
     * its result from awsDownload.mergeStatus.
     */
    public String secureOrInsecure = "insecure";
    /**
     * Chooses how downloadCompletedFromAWS reports the result: to the peer device when true, to
     * the offline table when false.
     */
    boolean isUserOnline = false;
    public long dataSize = 0;
    /**
     * Local target used when targetDocumentUri is null; for a folder, the zip is written to this
     * path plus ".zip" and extracted into this path itself.
     */
    public String pastedFileFolderNameWithPath = "";
    /**
     * Passed with fileFolderName to FileTransferImpl.updateTransferStatusLocal.
     */
    public String targetDirPathToPasteTo = "";
    public String fileFolderName = "";
    private String senderIPAddress = "";
    String senderDeviceName = "";
    /**
     * The product noOfServers*noOfClients is the buffer-set count on the intranet paths; for
     * example, 2 servers and 3 clients give files 0.bin to 5.bin.
     */
    int noOfServers = 0;
    int noOfClients = 0;

    private AwsDownload awsDownload = null;

    public Hashtable<Integer, Boolean> bufferBitSets_AvailableStatus  = new Hashtable<Integer, Boolean>();

    public Hashtable<Integer, Boolean> bufferBitSets_CompletedStatus = new Hashtable<Integer, Boolean>();

    private Thread bufferSetFileWriterThread = null;

    /**
     * One thread, so the AWS polling tasks of this session run one after another, never side by
     * side.
     */
    private final ExecutorService executorService = Executors.newFixedThreadPool(1);
    /**
     * Two threads, so per-file deletions and whole-directory cleanups can run alongside each other
     * and alongside a merge still in progress.
     */
    private final ExecutorService cleanupTempDataExecutor = Executors.newFixedThreadPool(2);
    private boolean transferCompletedStopThread = false;
    public boolean downloadBuffersetsStatus_FromS3 = false;
    /**
     * Pause of 2000 ms between polls and after a failed poll.
     */
    private static int SLEEP_TIME = 1000*2;

    /**
     * Binds a new AwsDownload to this session, replacing any earlier one, and queues one polling
     * task that ends in a merge.
     */
    void initializeForAwsReceive() {
        awsDownload = new AwsDownload(this);

        Runnable r = new Runnable() {
            @Override
            public void run() {

                // The outer loop repeats only after an exception that is not an interrupt; the
                // normal way out is the break, then the merge and return.
                while(true) {
                    try {
                        do {
                            //while I get all the buffersets
                            awsDownload.downloadBuffersetsFromS3AndWriteToTempDir(uuidStr);
                            if (downloadBuffersetsStatus_FromS3){
                                break;
                            }
                            Thread.sleep(SLEEP_TIME);
                        } while (true);
                    }  catch (Exception e) {
                        e.printStackTrace();
                        Log.logExceptionWithSysout(e);
                        // An interrupt during a download or sleep sets the thread's interrupt flag
                        // again and ends the task without merging.
                        if (e instanceof InterruptedException) {
                            Thread.currentThread().interrupt();
                            return;
                        }
                        try {
                            Thread.sleep(SLEEP_TIME);
                        } catch (InterruptedException ie) {
                            Thread.currentThread().interrupt();
                            return;
                        }
                        // An exception other than an interrupt restarts polling after the usual
                        // pause instead of ending the task, so the merge runs only after the flag
                        // has been seen.
                        continue;
                    }
                    // Reached only through the break, once the flag has been seen true.
                    downloadCompletedFromAWS(senderIPAddress, senderDeviceName);
                    // Reset so that a later polling task on the same session waits for the flag
                    // again.
                    downloadBuffersetsStatus_FromS3 = false;
                    return;
                }
            }
        };
        executorService.submit(r);
    }

    /**
     * Returns whether the received data ended up in the target; mergeInProgress is cleared only by
     * the success path of pasteDataToTargetPathAWS.
     */
    private boolean mergeFileAfterCompletionAWS(){
        awsDownload.mergeInProgress = true;


        // Clears the writer thread reference and raises the stop flag before any data is merged.
        if (bufferSetFileWriterThread != null) {
            transferCompletedStopThread = true;
            bufferSetFileWriterThread =  null;
        }

        try{
            boolean mergeStatus;
            // Any value other than "secure", including the default "insecure", pastes locally.
            if (!secureOrInsecure.equalsIgnoreCase("secure")) {
                mergeStatus = pasteDataToTargetPathAWS();
                // A failed paste queues the temp-directory cleanup; that task reads
                // awsDownload.mergeStatus when it runs, which decides only whether it logs its
                // first line.
                if (!mergeStatus)
                    cleanupTempDataAWS();
            } else {
                // No local write here; the result is whatever awsDownload.mergeStatus already
                // holds.
                mergeStatus =  awsDownload.mergeStatus;
            }
            return mergeStatus;
        } catch (Exception e) {
            Log.logExceptionWithSysout(e);
            onMergeFailed_cleanupPartialData();
            return false;
        }
    }

    /**
     * Returns false at the first failed merge or unzip, without a status update or cleanup, and
     * leaves those to mergeFileAfterCompletionAWS; on success it reports 100%, sets mergeStatus
     * and queues cleanup.
     */
    private boolean pasteDataToTargetPathAWS(){
        /*
		 * 4 cases:
		 * 	a. Paste folder (to local path/URI) as zip -> paste file/zip/unzip/delete
		 * 	b. Paste single file (to local path/URI) 	-> paste file/update status 
		 * 	c. Paste folder (target path not set)	-> paste file/zip/unzip/delete
		 * 	d. Paste single file (target path not set)	-> paste file/update status
		 */
        File file = new File(pastedFileFolderNameWithPath);
        boolean mergeStatus ;
        // When a Uri is set it takes precedence, and pastedFileFolderNameWithPath serves only for
        // log text.
        if(targetDocumentUri != null){
            //a. & b. Paste folder (to local path/URI)
            Context context = LaunchActivity.getContext();

            //1. Paste file
            mergeStatus = mergeUsingURIAWS();

            if (mergeStatus == false){
                Log.addLogEntryWithSysout("*====== Merging failed for "+file.getAbsolutePath()+"("+uuidStr+")");
                return false;
            }

            //2. If folder
            if(isFileOrFolder.equalsIgnoreCase("folder")){
                //Step: 2.1 Unzip
                boolean unzipStatus = ZipUtil.unzipUsingURI(context, targetDocumentUri, fileFolderName);
                if (unzipStatus == false){
                    Log.addLogEntryWithSysout("*====== Unzip failed for "+file.getAbsolutePath()+"("+uuidStr+")");
                    return false;
                }
            }
        } else{
            //c. & d. Paste file/folder
            file = new File(pastedFileFolderNameWithPath);
            mergeStatus = mergeUsingStreamAWS(file);

            if (mergeStatus == false) {
                Log.addLogEntryWithSysout("*====== Merging failed for "+file.getAbsolutePath()+"("+uuidStr+")");
                return false;
            }

            //For Folder
            if(isFileOrFolder.equalsIgnoreCase("folder")){
                //Step: 2.1 Unzip
                boolean unzipStatus = ZipUtil.unzipUsingStream(new File(file.getAbsolutePath()+".zip"), new File(file.getAbsolutePath()));
                if (unzipStatus == false){
                    Log.addLogEntryWithSysout("*====== Unzip failed for "+file.getAbsolutePath()+"("+uuidStr+")");
                    return false;
                }

            }
        }
        // mergeStatus is always true here, so the "Successfully received" description is written.
        updateTransferStatus(mergeStatus);
        updateStatus(100);
        status("success");
        // Set before cleanupTempDataAWS so that the queued cleanup sees true and logs its opening
        // line.
        awsDownload.mergeStatus = true;
        awsDownload.mergeInProgress = false;

        cleanupTempDataAWS();
        return true;
    }

    /**
     * mkdirs creates every missing level; a failure is only logged, so opening the target
     * afterwards throws and the merge returns false.
     */
    private void createTargetPathsParentDirIfNotExists(String filePath) {
        File file =  new File(filePath);

        if (!file.exists()) {
            if (file.mkdirs()) {
                Log.addLogEntryWithSysout(new Date() + "\t Folder [" +filePath+ "] doesn't exist. Creating...");
            } else {
                Log.addLogEntryWithSysout(new Date() + "\t Failed to create folder: "+ filePath+ "]");
            }
        }
    }

    /**
     * Reads each whole bin into memory and writes it at a running offset; for example, bins of
     * 1000, 1000 and 500 bytes land at 0, 1000 and 2000, for 2500 bytes. Any exception, such as a
     * missing bin, returns false, and the caller closes out.
     */
    private boolean mergeUsingStreamAWS(RandomAccessFile out) {

        try {
            long position = 0L;
            for(int i=0; i<numberOfBufferSets; i++){
                RandomAccessFile raf = new RandomAccessFile(
                        Common.SINGLETON.USER_TEMP_DIR_FOR_FILE + "/" + uuidStr + "/" + i + ".bin", "r");

                // The int cast limits a single bin to lengths that fit in an int.
                int length = (int) raf.length();  //Buffer size
                byte[] b = new byte[length];
                raf.seek(0L);
                raf.read(b);

                Log.addLogEntryWithSysout(new Date()+"\t Merging position: " + position+"; "+uuidStr+"["+i+"]; Buffersize: "+length);
                out.seek(position);
                out.write(b);
                position = position + raf.length();
                raf.close();
            }

        } catch(Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Deletion runs later on a cleanup thread and reads awsDownload.mergeStatus at that time.
     */
    private void cleanupTempDataAWS() {
        //cleanup with thread
        Runnable r = new Runnable() {
            @Override
            public void run() {
                deleteLocalTempFilesAndCleanup(awsDownload.mergeStatus);
            }
        };
        cleanupTempDataExecutor.submit(r);
    }

    /**
     * Removes only the entry at pastedFileFolderNameWithPath; File.delete removes a file or an
     * empty directory and reports other failures only through its unread return value.
     */
    private void onMergeFailed_cleanupPartialData() {
        //Cleanup target path
        Log.addLogEntryWithSysout("Failed to merge files");
        try {
            new File(pastedFileFolderNameWithPath).delete();
        } catch(Exception ee) {
            Log.logExceptionWithSysout(ee);
        }
        Log.addLogEntryWithSysout("Transfer failed");
    }

    /**
     * Deletes the local temp dir of this transfer and releases the wake lock.
     */
    private void deleteLocalTempFilesAndCleanup(boolean logCleanup) {
        // The path is the same per-uuid temp directory that every merge reads its "i.bin" files
        // from.
        try {
            String fileDirPathToDelete = Common.SINGLETON.USER_TEMP_DIR_FOR_FILE + "/" + uuidStr;
            fileDirPathToDelete = fileDirPathToDelete.trim();
            String[] children;
            File fileDirToDelete = new File(fileDirPathToDelete);
            // logCleanup controls only this opening log line; deletion happens either way.
            if (logCleanup)
                Log.addLogEntryWithSysout(fileDirToDelete+"\t Cleaning up the cache...");

            if (fileDirToDelete.exists()){
                //Go into the directory and delete
                children = fileDirToDelete.list();
                // Only direct children are deleted; the directory delete after this loop succeeds
                // only if nothing is left inside.
                for (String child : children) {
                    new File(fileDirToDelete.getPath(), child).delete();
                }
                fileDirToDelete.delete();
            }

            // Logged even when the directory did not exist.
            Log.addLogEntryWithSysout("Successfully cleaned up the cache for: "+uuidStr);

            if (TEMP_DIR_NAME != null)
                TEMP_DIR_NAME = "";

            // Releases the wake lock keyed by uuidStr; an exception earlier in the block skips
            // this release.
            WakeLockImpl.SINGLETON.setWakeLock(false, uuidStr);
        } catch(Exception e) {
            Log.logExceptionWithSysout(e);
        }
    }


    /**
     * Copies the input stream to the output stream with a 4 KB buffer
     */
    public void copyDataToTargetFile(InputStream in, OutputStream out) {
        try {
            // Transfer bytes from in to out
            byte[] buf = new byte[1024*4];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
        } catch (Exception ex) {
            Log.logExceptionWithSysout(ex);
        }
    }

    /**
     * Runs on the polling thread after all bins are present; the first parameter is not read in
     * the body.
     */
    private void downloadCompletedFromAWS(String senderDeviceIP, String senderDeviceName) {
        Log.addLogEntryWithSysout(new Date()+"\t downloadCompletedFromAWS called for uuid: "+uuidStr);

        boolean mergeStatus = mergeFileAfterCompletionAWS();

        // Online reporting needs a device entry under macAddress whose size is exactly
        // Global.userMapWithIPPortConnType_SIZE; otherwise it logs a failure and returns before
        // transferStatus is set.
        if (isUserOnline) {
            JsonObject jsonObj = DataSendUtil.getStringFor_MergeStatus(uuidStr, mergeStatus, isFileOrFolder);
            //send to "peer" to update with status: failed/success
            ArrayList userDetailsIndex = MyDevices.SINGLETON.myDevicesMap.get(macAddress);
            if (userDetailsIndex == null || userDetailsIndex.size() != Global.userMapWithIPPortConnType_SIZE) {
                Log.addLogEntryWithSysout("Failed downloading "+isFileOrFolder+" ("+fileFolderName+") from "
                        +senderDeviceName);
                return;
            }
            updateTransferStatus(mergeStatus);
            // Sends the JSON merge status to the peer at the device name and IP held in that
            // entry.
            UtilRestApi.sendHighPriorityRequestToPeerWithIP(jsonObj, userDetailsIndex.get(Global.DEVICE_NAME_INDEX).toString(), userDetailsIndex.get(Global.IP_INDEX).toString(), macAddress);
        }else{
            if(mergeStatus){
                String fileSize = Common.SINGLETON.humanReadableByteCount(dataSize, false);
                Log.addLogEntryWithSysout(new Date()+"\t Successfully downloaded a "+ isFileOrFolder
                        +" ("+fileFolderName+"|"+ fileSize+")");
                // Offline result is stored by uuid: 1 for success, 0 for failure.
                Common.SINGLETON.updateOfflineTableEntry(uuidStr, 1);
            } else{
                Log.addLogEntryWithSysout("Failed downloading "+ isFileOrFolder+" ("+fileFolderName
                        +") from "+ senderDeviceName);
                Common.SINGLETON.updateOfflineTableEntry(uuidStr, 0);
            }
        }
        // 2 marks the session finished; the intranet success path sets the same value.
        transferStatus = 2;

    }

    /**
     * Writes a success or failure description for the local transfer list; an exception here is
     * printed and does not affect the merge result.
     */
    private void updateTransferStatus(boolean mergeStatus) {

        //Update transfer status
        try {
            String description = "Failed to receive "+fileFolderName;
            if(mergeStatus == true){
                description = "Successfully received "+fileFolderName;
            }

            FileTransferImpl.SINGLETON.updateTransferStatusLocal(targetDirPathToPasteTo, fileFolderName, description);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void receivedUploadCompletedToAWS() {
        // Sets the same stop flag as mergeFileAfterCompletionAWS.
        transferCompletedStopThread = true;
    }

    /**
     * Merges intranet buffersets into the target, unzips folders and schedules cleanup. It returns
     * false at the first failed step after scheduling cleanup, without a status change.
     */
    boolean receivedTransferCompleted_Merge_Intranet(){
        // The regex "\\\\" matches one backslash, so "C:\dir\a.txt" becomes "C:/dir/a.txt" before
        // the path is used.
        pastedFileFolderNameWithPath = pastedFileFolderNameWithPath.replaceAll("\\\\", "/");
        /*
         * 4 cases:
         * 	a. Paste folder (to local path/URI) as zip -> paste file/zip/unzip/delete
         * 	b. Paste single file (to local path/URI) 	-> paste file/update status
         * 	c. Paste folder (target path not set)	-> paste file/zip/unzip/delete
         * 	d. Paste single file (target path not set)	-> paste file/update status
         */
        File file = new File(pastedFileFolderNameWithPath);
        // Only an initial value; each branch overwrites it before it is read.
        boolean mergeStatus = true;

        if(targetDocumentUri != null){
            //a. & b. Paste folder (to local path/URI)
            Context context = LaunchActivity.getContext();

            //1. Paste file
            mergeStatus = mergeUsingURI_Intranet();

            if (mergeStatus == false){
                Log.addLogEntryWithSysout("*====== Merging failed for "+file.getAbsolutePath()+"("+uuidStr+")");
                cleanupTempDataUDP_Intranet();
                return false;
            }

            //2. If folder
            if(isFileOrFolder.equalsIgnoreCase("folder")){
                //Step: 2.1 Unzip
                boolean unzipStatus = ZipUtil.unzipUsingURI(context, targetDocumentUri, fileFolderName);
                if (unzipStatus == false){
                    Log.addLogEntryWithSysout("*====== Unzip failed for "+file.getAbsolutePath()+"("+uuidStr+")");
                    cleanupTempDataUDP_Intranet();
                    return false;
                }
            }
        } else{
            //c. & d. Paste file/folder
            mergeStatus = mergeUsingStream_Intranet(file);

            if (mergeStatus == false) {
                Log.addLogEntryWithSysout("*====== Merging failed for "+file.getAbsolutePath()+"("+uuidStr+")");
                cleanupTempDataUDP_Intranet();
                return false;
            }

            //For Folder
            if(isFileOrFolder.equalsIgnoreCase("folder")){
                //Step: 2.1 Unzip
                boolean unzipStatus = ZipUtil.unzipUsingStream(new File(file.getAbsolutePath()+".zip"), new File(file.getAbsolutePath()));
                if (unzipStatus == false){
                    Log.addLogEntryWithSysout("*====== Unzip failed for "+file.getAbsolutePath()+"("+uuidStr+")");
                    cleanupTempDataUDP_Intranet();
                    return false;
                }

            }
        }

        //Update progress
        updateStatus(100);
        // Unlike the AWS path, no updateTransferStatus call is made here on success.
        status("success");

        cleanupTempDataUDP_Intranet();

        // Set only on full success; failure returns leave transferStatus unchanged.
        transferStatus = 2;
        return true;
    }

    /**
     * Copies every bin in chunks of at most Global.INTRANET_DIRECT_TRANSFER_FILE_SIZE and queues
     * deletion of each bin once it is copied; an exception returns false, and bins already deleted
     * stay gone.
     */
    private boolean mergeUsingURI_Intranet(){
        //Merge all buffersets' data, to the write location

        ParcelFileDescriptor pfd = null;
        try {
            pfd = LaunchActivity.getContext().getContentResolver().openFileDescriptor(this.targetDocumentUri, "rw");
            FileDescriptor fd = pfd.getFileDescriptor();

            //Write to the file descriptor in chunks instead of writing 1byte at a time
            long writePosition = 0;

            // With zero servers or zero clients the loop never runs and the method returns true
            // with nothing written.
            for(int i=0; i<noOfServers*noOfClients; i++){
                String fileLocalStorageLocation = Common.SINGLETON.USER_TEMP_DIR_FOR_FILE + "/" +uuidStr+"/"+i+".bin";
                RandomAccessFile in = new RandomAccessFile(fileLocalStorageLocation, "r");
                long length = in.length();
                long bytesLeft = length;
                int bytesToWrite_PerChunk;
                // First chunk size: the limit S, or the whole bin when it is smaller than S.
                if (Global.INTRANET_DIRECT_TRANSFER_FILE_SIZE < bytesLeft)
                    bytesToWrite_PerChunk = Global.INTRANET_DIRECT_TRANSFER_FILE_SIZE;
                else
                    bytesToWrite_PerChunk = (int) bytesLeft;

                long readPosition = 0;
                long totalBytesWritten_ForCurrentBufferset = 0;

                // For a bin of length L = 2.5S, chunks of S, S and 0.5S are written, with
                // bytesLeft going 1.5S, 0.5S, 0.
                while (bytesLeft > 0) {
                    byte[] dataBuf = new byte[bytesToWrite_PerChunk];
                    //Get the data into the array
                    in.seek(readPosition);
                    in.read(dataBuf, 0, bytesToWrite_PerChunk);

                    //Write the data
                    Os.lseek(fd, writePosition, OsConstants.SEEK_SET);
                    Os.write(fd, ByteBuffer.wrap(dataBuf));
                    writePosition = writePosition + bytesToWrite_PerChunk;
                    totalBytesWritten_ForCurrentBufferset = totalBytesWritten_ForCurrentBufferset + bytesToWrite_PerChunk;

                    bytesLeft = length - totalBytesWritten_ForCurrentBufferset;

                    if (Global.INTRANET_DIRECT_TRANSFER_FILE_SIZE < bytesLeft)
                        bytesToWrite_PerChunk = Global.INTRANET_DIRECT_TRANSFER_FILE_SIZE;
                    else
                        bytesToWrite_PerChunk = (int) bytesLeft;

                    // The loop condition would stop it anyway; the break only skips the
                    // readPosition update.
                    if (bytesLeft == 0)
                        break;
                    readPosition = totalBytesWritten_ForCurrentBufferset;
                }

                in.close();
                // Deletion is only queued and runs on a cleanup thread, possibly while later bins
                // are still being merged.
                deleteLocalTempFiles(fileLocalStorageLocation);
            } //End of for loop for file-list
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(pfd);
        }
        return false;
    }

    /**
     * Reads each bin whole and writes it at a running offset through the Uri's descriptor; with
     * numberOfBufferSets at 0 it writes nothing and returns true.
     */
    private boolean mergeUsingURIAWS(){
        ParcelFileDescriptor pfd = null;
        try {

            pfd = LaunchActivity.getContext().getContentResolver().openFileDescriptor(this.targetDocumentUri, "rw");
            FileDescriptor fd = pfd.getFileDescriptor();

            //Merge all buffersets' data, to the write location
            long writePosition = 0;

            for(int i=0; i<numberOfBufferSets; i++){
                String fileLocalStorageLocation = Common.SINGLETON.USER_TEMP_DIR_FOR_FILE + "/"+uuidStr+"/"+i+".bin";
                RandomAccessFile in = new RandomAccessFile(fileLocalStorageLocation, "r");

                int length = (int) in.length();
                byte[] b = new byte[length];
                in.seek(0L);
                in.read(b);

                Log.addLogEntryWithSysout(new Date()+"\t Merging position: " + writePosition+"; "+uuidStr+"["+i+"]; Buffersize: "+b.length);
                Os.lseek(fd, writePosition, OsConstants.SEEK_SET);
                Os.write(fd, ByteBuffer.wrap(b));
                // in.length() equals b.length here because the bin is not changed between the read
                // and this line.
                writePosition = writePosition + in.length();
                in.close();

                deleteLocalTempFiles(fileLocalStorageLocation);
            } //Merge all the files in a folder
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            closeQuietly(pfd);
        }
        return true;
    }

    /**
     * A null descriptor is allowed and ignored, and a failure while closing is only logged.
     */
    private static void closeQuietly(ParcelFileDescriptor pfd) {
        if (pfd == null)
            return;
        try {
            pfd.close();
        } catch (Exception e) {
            Log.logExceptionWithSysout(e);
        }
    }

    /**
     * Chooses "<path>.zip" for a folder or the path itself for a file, truncates it, merges into
     * it and closes it; any exception gives false.
     */
    private boolean mergeUsingStream_Intranet(File file) {
        try {
            createTargetPathsParentDirIfNotExists(file.getParent());
            RandomAccessFile out;
            if(isFileOrFolder.equalsIgnoreCase("folder"))
                out = new RandomAccessFile(file.getAbsolutePath()+".zip","rw");
            else
                out = new RandomAccessFile(file.getAbsolutePath(),"rw");
            out.setLength(0); // an existing target is replaced, not written over in place

            Log.addLogEntryWithSysout("\t mergeUsingStream -> Merging data to: " +file.getAbsolutePath() );
            boolean mergeStatus = mergeFileAfterCompletion_Intranet(out);

            out.close();
            return mergeStatus;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Same flow as mergeUsingStream_Intranet, except that each bin is read whole by the
     * RandomAccessFile overload.
     */
    private boolean mergeUsingStreamAWS(File file) {
        try {
            createTargetPathsParentDirIfNotExists(file.getParent());
            RandomAccessFile out;
            if(isFileOrFolder.equalsIgnoreCase("folder"))
                out = new RandomAccessFile(file.getAbsolutePath()+".zip","rw");
            else
                out = new RandomAccessFile(file.getAbsolutePath(),"rw");
            out.setLength(0); // an existing target is replaced, not written over in place

            Log.addLogEntryWithSysout("\t mergeUsingStreamAWS -> Merging data to: " +file.getAbsolutePath() );
            boolean mergeStatus = mergeUsingStreamAWS(out);

            out.close();
            return mergeStatus;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Same chunked copy as mergeUsingURI_Intranet, but into a RandomAccessFile; any exception is
     * logged and returns false.
     */
    private boolean mergeFileAfterCompletion_Intranet(RandomAccessFile out){
        try{
            System.out.println("ReceiveSession -> mergeFileAfterCompletionTCP -> numberOfBufferSets||noOfServers||noOfClients: "+numberOfBufferSets+"||"+noOfServers+"||"+noOfClients);
            // The fallback count is stored in the field, so later readers see
            // noOfServers*noOfClients as well.
            if (numberOfBufferSets == 0)
                numberOfBufferSets = noOfServers*noOfClients;

            long position = 0;
            for(int i=0; i<numberOfBufferSets; i++){
                String fileLocalStorageLocation = Common.SINGLETON.USER_TEMP_DIR_FOR_FILE + "/"+uuidStr+"/"+i+".bin";
                RandomAccessFile in = new RandomAccessFile(fileLocalStorageLocation, "r");

                //Get the file size
                long length = in.length();
                long bytesLeft = length;

                int bytesToWrite_PerChunk;
                if (Global.INTRANET_DIRECT_TRANSFER_FILE_SIZE < bytesLeft)
                    bytesToWrite_PerChunk = Global.INTRANET_DIRECT_TRANSFER_FILE_SIZE;
                else
                    bytesToWrite_PerChunk = (int) bytesLeft;

                long readPosition = 0;
                long totalBytesWritten_ForCurrentBufferset = 0;

                while (bytesLeft > 0) {
                    byte[] dataBuf = new byte[bytesToWrite_PerChunk];

                    //Get the data into the array
                    in.seek(readPosition);
                    in.read(dataBuf, 0, bytesToWrite_PerChunk);

                    // position runs across all bins, so each chunk is written right after the
                    // previous one.
                    out.seek(position);
                    out.write(dataBuf);

                    position = position + bytesToWrite_PerChunk;
                    totalBytesWritten_ForCurrentBufferset = totalBytesWritten_ForCurrentBufferset + bytesToWrite_PerChunk;

                    bytesLeft = length - totalBytesWritten_ForCurrentBufferset;

                    if (Global.INTRANET_DIRECT_TRANSFER_FILE_SIZE < bytesLeft)
                        bytesToWrite_PerChunk = Global.INTRANET_DIRECT_TRANSFER_FILE_SIZE;
                    else
                        bytesToWrite_PerChunk = (int) bytesLeft;

                    if (bytesLeft == 0)
                        break;
                    readPosition = totalBytesWritten_ForCurrentBufferset;
                }

                in.close();

                //Delete local temp file
                deleteLocalTempFiles(fileLocalStorageLocation);
            }
            return true;
        }
        catch(Exception e){
            e.printStackTrace();
            Log.logException("\t ReceiveSession -> mergeFileAfterCompletionTCP: "+e.getMessage(), e);
            return false;
        }
    }

    /**
     * Queues deletion of one bin on the cleanup executor; a missing file is skipped and an error
     * is only logged.
     */
    private void deleteLocalTempFiles(final String readFromTempFilePath){
        //cleanup with thread
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    File fileToDelete = new File(readFromTempFilePath);
                    if (fileToDelete.exists())
                        fileToDelete.delete();
                } catch(Exception e) {
                    Log.logExceptionWithSysout(e);
                }
            }
        };
        cleanupTempDataExecutor.submit(r);
    }

    /**
     * Waits 2000 ms on a cleanup thread, then deletes the temp directory with logging and releases
     * the wake lock; an interrupt during the wait skips the whole cleanup.
     */
    private void cleanupTempDataUDP_Intranet() {
        //cleanup with thread
        Runnable r = new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000*2);
                    deleteLocalTempFilesAndCleanup(true);
                } catch (InterruptedException e) {
                    Log.logExceptionWithSysout(e);
                }
            }
        };
        cleanupTempDataExecutor.submit(r);
    }


    /**
     * Called by SessionManager once the session is completed and removed. Tasks already queued
     * still run.
     */
    @Override
    void cleanup() {
        // After shutdown each executor rejects new tasks, so any later submit from this session
        // throws RejectedExecutionException.
        executorService.shutdown();
        cleanupTempDataExecutor.shutdown();
    }

    /**
     * Standalone entry point that only runs ZipUtil.unzipUsingStream on a fixed zip file and
     * target folder.
     */
    public static void main(String[] args) {
        //temp code
        ZipUtil.unzipUsingStream(new File("F:\\temp\\shared_demo\\folder_with_only_pdf_33MB.zip"), new File("F:\\temp\\shared_demo\\folder_with_only_pdf_33MB"));
        //temp code

    }

    class BufferSet_ID{
        String ID;
        byte[] bufferSet;
    }
}

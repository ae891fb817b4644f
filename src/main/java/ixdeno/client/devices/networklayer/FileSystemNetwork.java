/*
 * Copies files between this device and a peer from the device registry, using either a direct HTTP
 * transfer on the local network or a request relayed over the internet. Each public entry point
 * looks up the peer's name, IP, connection type and port by MAC address in
 * MyDevices.SINGLETON.myDevicesMap, then branches on the connection type. Intranet transfers
 * stream bytes to or from the peer's HTTP server on a ten-thread pool and report success through
 * the struct's PostActionHandler. Internet transfers only send a high-priority request to the
 * peer, and uploads are split by size: small files go inline as Base64, mid-size ones go as an AWS
 * bucket link on a two-thread executor, and larger ones are not sent. Failures are printed or
 * logged and never reach the handler.
 */
package ixdeno.client.devices.networklayer;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;

import ixdeno.client.beam.transfer.aws.AwsUpload;
import ixdeno.client.devices.MyDevices;
import ixdeno.client.devices.model.CopyFileStruct;
import ixdeno.client.log.Log;
import ixdeno.client.service.Common;
import ixdeno.client.service.comm.DataSendUtil;
import ixdeno.client.service.comm.RequestUtil;
import ixdeno.client.utils.Global;
import ixdeno.client.utils.UtilRestApi;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.json.JsonObject;

public class FileSystemNetwork {

    /**
     * Shared instance; the class keeps no per-request state, so each transfer's data lives in its
     * CopyFileStruct and in its runnable's locals.
     */
    public static FileSystemNetwork SINGLETON = new FileSystemNetwork();

    /**
     * Protocol version, sent both in the URL path as "/v2/" and as the version query parameter or
     * request field.
     */
    private static final String VERSION_2                                               = "2";
    /**
     * Size limits in bytes for internet uploads (10240 and 10485760); both comparisons are
     * inclusive, so a file of exactly 10240 bytes still goes inline.
     */
    private static final long   FILE_LEN_10KB                                           = 10 * 1024;
    private static final long   FILE_LEN_10MB                                           = 10 * 1024 * 1024;

    /**
     * Ten-thread pool shared by intranet downloads and intranet uploads, so at most ten direct
     * transfers run at once and further ones wait in its queue.
     */
    private ExecutorService     downloadExecutorService                                 = Executors.newFixedThreadPool(10);
    /**
     * Two-thread pool for AWS-backed internet uploads, so at most two bucket uploads run at once.
     */
    private Executor            fsNetworkExecutor                                       = Executors.newFixedThreadPool(2);


    /**
     * Routes a remote-to-local copy. The MAC must be a key in myDevicesMap; otherwise get returns
     * null and the next line throws NullPointerException to the caller. A device list too short to
     * hold the connection type is treated as Internet, and one without a port entry uses 2001.
     */
    public void copyRemoteFileToLocal(CopyFileStruct copyFileStruct){
        ArrayList<String> deviceInfoList = MyDevices.SINGLETON.myDevicesMap.get(copyFileStruct.remoteMacAddress);
        String remoteUserName               = deviceInfoList.get(Global.DEVICE_NAME_INDEX);
        String remoteIpSelected             = deviceInfoList.get(Global.IP_INDEX);
        String connectionType               = (deviceInfoList.size() > Global.CONNECTION_TYPE_INDEX) ? deviceInfoList.get(Global.CONNECTION_TYPE_INDEX) : "Internet";
        String portUsed                     = (deviceInfoList.size() > Global.HTTPD_COMMUNICATION_PORT_INDEX) ? deviceInfoList.get(Global.HTTPD_COMMUNICATION_PORT_INDEX) : "2001";

        if(connectionType.equalsIgnoreCase("Intranet")){
            try {
                // Resolves the host first; if it cannot be resolved the exception is printed, no
                // download starts and no handler call follows.
                InetAddress.getByName(remoteIpSelected);

                downloadProcess(copyFileStruct, remoteIpSelected, portUsed);
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
        } else {

            // Internet path: asks the peer to send the file, passing the action id twice, the
            // remote path and a local temp directory; no local download or handler call happens
            // here.
            JsonObject json = RequestUtil.getStringFor_requestFileDataFromRemoteToLocal(
                                                                        copyFileStruct.actionUuid,
                                                                        copyFileStruct.actionUuid,
                                                                        copyFileStruct.remoteFilePath,
                                                                        Common.SINGLETON.createTempDirToSaveTempFile("ixdeno"),
                                                                        VERSION_2);

            UtilRestApi.sendHighPriorityRequestToPeerWithIP(json, remoteUserName, remoteIpSelected, copyFileStruct.remoteMacAddress);
        }
    }

    /**
     * Downloads the remote file over HTTP into the local file path on a background thread,
     * then notifies the post action handler.
     * @param copyFileStruct
     * @param remoteIpSelected
     * @param portUsed
     */
    private void downloadProcess(final CopyFileStruct copyFileStruct, String remoteIpSelected, String portUsed){
        // Uri.encode escapes the remote path so spaces, & or / cannot break the query; for example
        // the path /a b.txt becomes filepath=%2Fa%20b.txt.
        final String downloadUrl = "http://" + remoteIpSelected + ":" + portUsed + "/v" + VERSION_2 + "/mydevices/" + "file?filepath=" + Uri.encode(copyFileStruct.remoteFilePath) + "&version=" + VERSION_2;

        Log.addLogEntryWithSysout("FileSystemNetwork -> downloadProcess -> STARTED AT: " + downloadUrl);

        Runnable threadForDownload = new Runnable() {
            @Override
            public void run() {
                BufferedInputStream in      = null;
                BufferedOutputStream bout    = null;

                try{
                    in = new BufferedInputStream(new URL(downloadUrl).openStream());

                    File file = new File(copyFileStruct.localFilePath);
                    bout = new BufferedOutputStream(new FileOutputStream(file));

                    // Copies in 50 KB chunks; read blocks until at least one byte arrives or
                    // returns -1 at end of stream, which ends the loop.
                    byte data[] = new byte[50 * 1024];
                    int len = 0;

                    // read the contents of file
                    while((len = in.read(data)) > 0){
                        bout.write(data,0,len);
                    }

                }catch (Throwable exp){
                    // Any failure, such as an unreachable host or an unwritable local path,
                    // returns here after the finally block runs, so the handler never hears about
                    // a failed download.
                    Log.logException(exp);
                    Log.addLogEntryWithSysout("EXCEPTION: " + exp + ": " + copyFileStruct.actionUuid);
                    System.out.println("KILLING ExecutorService: " + copyFileStruct.actionUuid);
                    return;
                } finally {

                    // Closing the output flushes the last buffered chunk to disk, which has to
                    // happen before the handler below is told the file is ready.
                    try {
                        if(in != null) in.close();
                        if(bout != null) bout.close();
                    } catch (IOException e) {
                        Log.logException(e);
                    }
                }

                // Runs after the finally block only when the download succeeded, on a pool
                // thread.
                Map<String, Object> dataToSend = new HashMap<>();
                // Status 1 marks success; the struct is passed back so the handler can identify
                // which copy finished.
                dataToSend.put("actionUuid",            copyFileStruct.actionUuid);
                dataToSend.put("status",                1);
                dataToSend.put("copyFileStruct",        copyFileStruct);

                copyFileStruct.postActionHandler.postAction(dataToSend);

            }//end run
        };//end of runnable

        downloadExecutorService.execute(threadForDownload);
    }


    /**
     * Entry point for local-to-remote copies. The catch only covers work on the calling thread,
     * such as a MAC missing from myDevicesMap (a NullPointerException); failures inside the
     * background upload threads are handled there.
     */
    public void copyLocalFileToRemote(CopyFileStruct copyFileStruct) {

        try {
            ArrayList<String> destDeviceInfoList = MyDevices.SINGLETON.myDevicesMap.get(copyFileStruct.remoteMacAddress);

            uploadFile_fromLocalToRemote(copyFileStruct, destDeviceInfoList);
        } catch (Exception e) {
            e.printStackTrace();
        }


    }//end of fun


    /**
     * Same device-list lookup as copyRemoteFileToLocal, except that a list without the
     * connection-type entry defaults to Intranet here, so such peers get a direct HTTP upload.
     */
    private void uploadFile_fromLocalToRemote(final CopyFileStruct copyFileStruct, ArrayList<String> deviceInfoList){
        String remoteUserName               = deviceInfoList.get(Global.DEVICE_NAME_INDEX);
        String remoteIpSelected             = deviceInfoList.get(Global.IP_INDEX);
        String connectionType               = (deviceInfoList.size() > Global.CONNECTION_TYPE_INDEX) ? deviceInfoList.get(Global.CONNECTION_TYPE_INDEX) : "Intranet";
        String portUsed                     = (deviceInfoList.size() > Global.HTTPD_COMMUNICATION_PORT_INDEX) ? deviceInfoList.get(Global.HTTPD_COMMUNICATION_PORT_INDEX) : "2001";


        if(connectionType.equalsIgnoreCase("Intranet")){
            try {
                InetAddress.getByName(remoteIpSelected);

                uploadProcess_Intranet(copyFileStruct, remoteIpSelected, portUsed);
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
        } else {
            uploadProcess_Internet(copyFileStruct, remoteUserName, remoteIpSelected);
        }

    }


    private void uploadProcess_Intranet(final CopyFileStruct copyFileStruct, String remoteIpSelected, String portUsed){

        // Identical to the download URL; only the POST method set below differs.
        final String uploadUrl = "http://" + remoteIpSelected + ":" + portUsed + "/v" + VERSION_2 + "/mydevices/" + "file?filepath=" + Uri.encode(copyFileStruct.remoteFilePath) + "&version=" + VERSION_2;

        System.out.println("STARTED AT: " + new Date() + " || " + uploadUrl);

        Runnable threadForUpload = new Runnable() {
            @Override
            public void run() {
                BufferedInputStream bufferedReader = null;
                BufferedOutputStream out = null;
                HttpURLConnection con = null;
                try {
                    File fileToUpload = new File(copyFileStruct.localFilePath);
                    bufferedReader =   new BufferedInputStream(new FileInputStream(copyFileStruct.localFilePath));

                    int value;
                    byte[] byteArray = new byte[50 * 1024];

                    con = (HttpURLConnection)new URL(uploadUrl).openConnection();
                    con.setRequestMethod("POST");
                    con.setUseCaches(false);
                    con.setDoInput(true);
                    con.setDoOutput(true);
                    // Fixed-length streaming sends the body without holding it all in memory, and
                    // it requires exactly fileToUpload.length() bytes to be written; if the file
                    // grows or shrinks before the loop ends, the write or the close fails and
                    // control goes to the catch.
                    con.setFixedLengthStreamingMode(fileToUpload.length());


                    out = new BufferedOutputStream(con.getOutputStream());

                    while ((value = bufferedReader.read(byteArray)) > 0){
                        out.write(byteArray, 0, value);
                    }
                    // Closes the file and finishes the request body before the response is read.
                    bufferedReader.close();
                    out.flush();
                    out.close();


                    // Reading the response waits for the peer to finish; getInputStream throws for
                    // error statuses such as 404 or 500, so the handler below runs only after a
                    // successful reply.
                    StringBuilder response = new StringBuilder();
                    BufferedReader in = null;
                    try {
                        in = new BufferedReader( new InputStreamReader(con.getInputStream()));

                        String line;
                        while ((line = in.readLine()) != null)
                            response.append(line);
                        in.close();

                    } finally {
                        if(in != null)
                            in.close();
                    }




                    Map<String, Object> dataToSend = new HashMap<>();
                    dataToSend.put("actionUuid",            copyFileStruct.actionUuid);
                    dataToSend.put("status",                1);
                    dataToSend.put("copyFileStruct",        copyFileStruct);

                    // The success notification matches the download's: action id, status 1 and the
                    // struct.
                    copyFileStruct.postActionHandler.postAction(dataToSend);

                } catch (Throwable exp){
                    // Failures are only printed; no handler call is made.
                    exp.printStackTrace();
                    System.out.println("EXCEPTION: " + exp + ": " + copyFileStruct.actionUuid);
                    System.out.println("KILLING ExecutorService: " + copyFileStruct.actionUuid);
                } finally {
                    // These closes cover the case where the try block threw before its own close
                    // calls; disconnect then releases the connection.
                    try {
                        if(bufferedReader != null) bufferedReader.close();
                        if(out != null) out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if(con != null) con.disconnect();
                }
            }
        };

        // Runs on the same pool as downloads and shares its ten threads.
        downloadExecutorService.execute(threadForUpload);
    }


    //Algo:
    //Case 1:   if       file.size <= 10KB      then send the file contents Base64-encoded inside the request (Android 8.0+; below that as Case 2)
    //Case 2:   else if   file.size <= 10MB      then upload the file to the AWS bucket and send its link to the remote client
    //Case 3:   else                             not handled

    private void uploadProcess_Internet(final CopyFileStruct copyFileStruct, String remoteUserName, String remoteIpSelected){
        // File.length() returns 0 for a missing file, so a bad path lands in Case 1 and fails
        // there at readAllBytes.
        final String localFilePath      = copyFileStruct.localFilePath;
        final File fileToCopyFrom       = new File(localFilePath);
        final long fileLen              = fileToCopyFrom.length();

        // Examples: a 4 KB file goes inline on API 26 and above, but through AWS on API 24; a 3 MB
        // file goes through AWS on any API level; a 20 MB file reaches handle_Case3 and nothing is
        // sent.
        if     (fileLen <= FILE_LEN_10KB){
            //Case 1: if       file.size <= 10KB      then send the file contents inside the request

            //reads file content to memory, shouldn't be for large files, so added limit of 10KB

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // java.nio.file and java.util.Base64 exist on Android only from API 26; below that
                // the file goes through the AWS bucket as in Case 2.
                handle_Case1_Android26AndAbove(copyFileStruct, fileToCopyFrom, fileLen, remoteUserName, remoteIpSelected);
            } else {
                handle_Case2(copyFileStruct, fileToCopyFrom, fileLen, remoteUserName, remoteIpSelected);
            }
        }
        else if(fileLen <= FILE_LEN_10MB){
            //Case 2:   else if   file.size <= 10MB      then upload the file to the AWS bucket and send its link
            handle_Case2(copyFileStruct, fileToCopyFrom, fileLen, remoteUserName, remoteIpSelected);
        } else {
            //Case 3:   else                             not handled
            handle_Case3();
        }
    }


    /**
     * Reads the whole file into memory and Base64-encodes it, which grows it by a third: a
     * 10240-byte file becomes 13656 characters (ceil(10240 / 3) * 4). This runs on the caller's
     * thread, and any I/O or send failure is only printed. The inline form sends the "1" flag with
     * a null link, while handle_Case2 sends a null flag with a link instead.
     */
    private void handle_Case1_Android26AndAbove(final CopyFileStruct copyFileStruct, final File fileToCopyFrom, final long fileLen, String remoteUserName, String remoteIpSelected){

        try {
            String filePath = fileToCopyFrom.getAbsolutePath();
            byte[] encoded;
            encoded = Files.readAllBytes(FileSystems.getDefault().getPath(filePath));

            final String fileBase64 = new String(Base64.getEncoder().encode(encoded));

            // The remote path is split into its parent directory and file name, and the local
            // parent directory is sent too; the handler in copyFileStruct is not called on this
            // path.
            UtilRestApi.sendHighPriorityRequestToPeerWithIP(DataSendUtil.getStringFor_sendFileContentToRemoteUser(
                    "NA",
                    "NA",
                    "NA",
                    fileLen,
                    new File(copyFileStruct.remoteFilePath).getParent(),
                    fileToCopyFrom.getParent(),
                    new File(copyFileStruct.remoteFilePath).getName(),
                    fileBase64,
                    "1",
                    null,
                    VERSION_2), remoteUserName, remoteIpSelected, copyFileStruct.remoteMacAddress);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uploads the file to the AWS bucket and then sends the returned link to the peer. Both steps
     * run inside doInBackground on fsNetworkExecutor, so the network work happens off the calling
     * thread. The content field is null here, the reverse of Case 1.
     */
    private void handle_Case2(final CopyFileStruct copyFileStruct, final File fileToCopyFrom, final long fileLen, String remoteUserName, String remoteIpSelected){

        try {
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected void onPreExecute() {

                }

                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        // The request is sent only after the upload returns its link; an exception
                        // from either step is printed, nothing is sent and no handler is called.
                        String getLink = ((new AwsUpload()).uploadFileToAWSBucket(fileToCopyFrom));

                        UtilRestApi.sendHighPriorityRequestToPeerWithIP(DataSendUtil.getStringFor_sendFileContentToRemoteUser(
                                "NA",
                                "NA",
                                "NA",
                                fileLen,
                                new File(copyFileStruct.remoteFilePath).getParent(),
                                fileToCopyFrom.getParent(),
                                new File(copyFileStruct.remoteFilePath).getName(),
                                null,
                                null,
                                getLink,
                                VERSION_2), remoteUserName, remoteIpSelected, copyFileStruct.remoteMacAddress);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Void unused) {


                }

            }.executeOnExecutor(fsNetworkExecutor);
        } catch (Exception e) {
            // Catches failures in creating or submitting the task, not those thrown inside
            // doInBackground.
            e.printStackTrace();
        }
    }

    /**
     * Files over 10 MB end here: nothing is uploaded, no request is sent and no handler is
     * notified.
     */
    private void handle_Case3(){

    }


}//end of class

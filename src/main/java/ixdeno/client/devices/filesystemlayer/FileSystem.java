/*
 * Serves file-data requests and responses exchanged with peer devices as JSON, and forwards plain
 * copy calls to FileSystemNetwork. For a request, it reads the source file's length and MIME type
 * and picks a send path. On Android API 26 and above, files up to 10 KB are Base64-encoded inline;
 * up to 10 MB, or for small files on older devices, the file is uploaded to an AWS bucket on a
 * two-thread executor and only its URL is sent. For a response, it validates the file name and
 * target path, writes the inline content or downloads it from the URL, then reports to EditorImpl
 * through PostActionHandler.
 */
package ixdeno.client.devices.filesystemlayer;

import android.os.AsyncTask;
import android.os.Build;

import ixdeno.client.beam.server.FileSystemHandler;
import ixdeno.client.beam.transfer.aws.AwsDownload;
import ixdeno.client.beam.transfer.aws.AwsUpload;
import ixdeno.client.devices.EditorImpl;
import ixdeno.client.devices.MyDevices;
import ixdeno.client.devices.model.CopyFileStruct;
import ixdeno.client.devices.networklayer.FileSystemNetwork;
import ixdeno.client.log.Log;
import ixdeno.client.preview.MimeTypes;
import ixdeno.client.service.Common;
import ixdeno.client.service.RemoteService;
import ixdeno.client.service.comm.DataSendUtil;
import ixdeno.client.utils.FreePorts;
import ixdeno.client.utils.Global;
import ixdeno.client.utils.UtilRestApi;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.json.JsonObject;

public class FileSystem {
    /**
     * All async uploads share these two threads, so at most two run at once and the rest queue.
     */
    private Executor fsExecutor = Executors.newFixedThreadPool(2);

    /**
     * 10 * 1024 bytes. The bounds are inclusive, so a file of exactly 10240 bytes still takes the
     * inline path.
     */
    private static final long FILE_LEN_10KB = 10240L;
    /**
     * 10 * 1024 * 1024 bytes. Files above this go to case 4.
     */
    private static final long FILE_LEN_10MB = 10485760L;

    /**
     * Passed as the last argument of every message built here.
     */
    private static final String VERSION_2 = "2";

    /**
     * Eagerly created single instance; the private constructor blocks any others.
     */
    public static FileSystem SINGLETON = new FileSystem();

    private FileSystem() {
    }

    public void copyRemoteFileToLocal(CopyFileStruct copyFileStruct) {
        FileSystemNetwork.SINGLETON.copyRemoteFileToLocal(copyFileStruct);
    }

    public void copyLocalFileToRemote(CopyFileStruct copyFileStruct) {
        FileSystemNetwork.SINGLETON.copyLocalFileToRemote(copyFileStruct);
    }

    /**
     * Only "getRemoteFileData" is acted on, matched case-insensitively; every other action is
     * ignored.
     */
    public void handleRequest(String action, JsonObject requestData) {

        if (action.equalsIgnoreCase("getRemoteFileData")) {
            getRemoteFileData_Request(requestData);
        }
    }

    public void handleResponse(String action, JsonObject responseData) {
        if (action.equalsIgnoreCase("getRemoteFileData")) {
            getRemoteFileData_Response(responseData);
        }
    }

    private void getRemoteFileData_Request(JsonObject requestData) {

        try {
            // JsonValue.toString() keeps the quotes of a JSON string, so they are stripped. This
            // also removes any quote characters inside the value itself. A missing key gives null,
            // and the resulting exception is printed by the final catch.
            String sourceFilePath_FINAL = requestData.get("filePathToCopyFrom").toString().replaceAll("\"", "");

            String targetDirPathToPasteTo_FINAL = requestData.get("targetDirPathToPasteTo").toString().replaceAll("\"", "");

            String remoteMacAddress = requestData.get("macAddress").toString().replaceAll("\"", "");
            String remoteIpAddress = requestData.get("ipAddress").toString().replaceAll("\"", "");
            String remoteDeviceName = requestData.get("deviceName").toString().replaceAll("\"", "");
            String remoteDeviceType = requestData.get("deviceType").toString().replaceAll("\"", "");

            String viewUUID = requestData.get("viewUUID").toString().replaceAll("\"", "");
            String UUID_ForTransfer = requestData.get("UUID_ForTransfer").toString().replaceAll("\"", "");
            // Stays "NA" when the request has no document tree URI.
            String uriFromDocumentTreeStr_FINAL = "NA";

            if (requestData.get("uriFromDocumentTreeStr") != null) {
                uriFromDocumentTreeStr_FINAL = requestData.get("uriFromDocumentTreeStr").toString().replaceAll("\"", "");
            }

            File tempFile = new File(sourceFilePath_FINAL);
            // File.length() returns 0 for a missing file, so such a file counts as at most 10 KB.
            // On API 26 and above, readAllBytes then throws, and the error is only printed.
            long len = tempFile.length();
            sourceFilePath_FINAL = tempFile.getAbsolutePath();
            boolean isDir = new File(sourceFilePath_FINAL).isDirectory();
            String sourceFileFolderPath = new File(sourceFilePath_FINAL).getParent();
            String sourceFileFolderName = new File(sourceFilePath_FINAL).getName();

            Log.addLogEntryWithSysout("FileHandler -> handle_getDataRequest -> sourceFilePath: " + sourceFilePath_FINAL
                    + ", targetDirPathToPasteTo: " + targetDirPathToPasteTo_FINAL + ", sourceFileFolderName: " + sourceFileFolderName + ", isDir: " + isDir + ", deviceName: " + remoteDeviceName + ", remoteMacAddress: " + remoteMacAddress);

            final File fileToCopyFrom = tempFile;

            // Only the MIME type prefix "text" separates case 1 from case 2.
            boolean isTxt = MimeTypes.getMimeType(sourceFilePath_FINAL).startsWith("text");

            // Case #1: TEXT and has len <= 10Kb
            if ((isTxt) && (len <= FILE_LEN_10KB)) {

                // Path and Files need API 26, so older devices send even small files through case
                // 3's upload.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Path sourceFilePath_FINAL_AS_PATH_OBJ = FileSystems.getDefault().getPath(sourceFilePath_FINAL);
                    handle_Case1_Android26AndAbove(sourceFilePath_FINAL_AS_PATH_OBJ, uriFromDocumentTreeStr_FINAL, viewUUID, UUID_ForTransfer, len, targetDirPathToPasteTo_FINAL, fileToCopyFrom, remoteDeviceName, remoteIpAddress, remoteMacAddress);
                } else {
                    handle_Case3(uriFromDocumentTreeStr_FINAL, viewUUID, UUID_ForTransfer, len, targetDirPathToPasteTo_FINAL, fileToCopyFrom, remoteDeviceName, remoteIpAddress, remoteMacAddress);
                }
            }
            // Case #2: Other than TEXT and has len <= 10Kb
            else if ((!isTxt) && (len <= FILE_LEN_10KB)) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Path sourceFilePath_FINAL_AS_PATH_OBJ = FileSystems.getDefault().getPath(sourceFilePath_FINAL);
                    handle_Case2_Android26AndAbove(sourceFilePath_FINAL_AS_PATH_OBJ, uriFromDocumentTreeStr_FINAL, viewUUID, UUID_ForTransfer, len, targetDirPathToPasteTo_FINAL, fileToCopyFrom, remoteDeviceName, remoteIpAddress, remoteMacAddress);
                } else {
                    handle_Case3(uriFromDocumentTreeStr_FINAL, viewUUID, UUID_ForTransfer, len, targetDirPathToPasteTo_FINAL, fileToCopyFrom, remoteDeviceName, remoteIpAddress, remoteMacAddress);
                }
            }
            // Case #3: len > 10Kb && len <= 10Mb
            else if ((len > FILE_LEN_10KB) && (len <= FILE_LEN_10MB)) {
                handle_Case3(uriFromDocumentTreeStr_FINAL, viewUUID, UUID_ForTransfer, len, targetDirPathToPasteTo_FINAL, fileToCopyFrom, remoteDeviceName, remoteIpAddress, remoteMacAddress);
            }
            // Case #4: len > 10Mb, regardless of the Android SDK version
            else if (len > FILE_LEN_10MB) {
                // Unlike the other cases, this passes the folder path and name, plus the remote
                // device type, instead of a File.
                handle_Case4(uriFromDocumentTreeStr_FINAL, viewUUID, UUID_ForTransfer, sourceFileFolderPath, sourceFileFolderName, targetDirPathToPasteTo_FINAL, remoteDeviceName, remoteDeviceType, remoteIpAddress, remoteMacAddress);
            }
        } catch (Throwable t) { t.printStackTrace(); }
    }

    /**
     * Reads the whole file into memory and Base64-encodes it, which grows 10240 bytes to about
     * 13.7 KB. The content argument is filled and the URL is null.
     */
    private void handle_Case1_Android26AndAbove(Path sourceFilePath_FINAL_AS_PATH_OBJ, String uriFromDocumentTreeStr_FINAL, String viewUUID, String UUID_ForTransfer, long len, String targetDirPathToPasteTo_FINAL, File fileToCopyFrom, String remoteDeviceName, String remoteIpAddress, String remoteMacAddress) {
        try {
            byte[] sourceFileByteArr = Files.readAllBytes(sourceFilePath_FINAL_AS_PATH_OBJ);
            String sourceFileByteStr = new String(Base64.getEncoder().encode(sourceFileByteArr));

            String senderVersion = "1";

            JsonObject str = DataSendUtil.getStringFor_sendFileContentToRemoteUser(uriFromDocumentTreeStr_FINAL, viewUUID, UUID_ForTransfer, len, targetDirPathToPasteTo_FINAL, fileToCopyFrom.getParent(), fileToCopyFrom.getName(), sourceFileByteStr, senderVersion, null, VERSION_2);
            UtilRestApi.sendHighPriorityRequestToPeerWithIP(str, remoteDeviceName, remoteIpAddress, remoteMacAddress);
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Takes the same steps as case 1, so binary content also travels inline as Base64.
     */
    private void handle_Case2_Android26AndAbove(Path sourceFilePath_FINAL_AS_PATH_OBJ, String uriFromDocumentTreeStr_FINAL, String viewUUID, String UUID_ForTransfer, long len, String targetDirPathToPasteTo_FINAL, File fileToCopyFrom, String remoteDeviceName, String remoteIpAddress, String remoteMacAddress) {
        try {
            byte[] sourceFileByteArr = Files.readAllBytes(sourceFilePath_FINAL_AS_PATH_OBJ);
            String sourceFileByteStr = new String(Base64.getEncoder().encode(sourceFileByteArr));

            String senderVersion = "1";
            JsonObject str = DataSendUtil.getStringFor_sendFileContentToRemoteUser(uriFromDocumentTreeStr_FINAL, viewUUID, UUID_ForTransfer, len, targetDirPathToPasteTo_FINAL, fileToCopyFrom.getParent(), fileToCopyFrom.getName(), sourceFileByteStr, senderVersion, null, VERSION_2);
            UtilRestApi.sendHighPriorityRequestToPeerWithIP(str, remoteDeviceName, remoteIpAddress, remoteMacAddress);
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * The upload runs on an fsExecutor thread, and the message carries only the bucket URL with
     * null content. A failure is printed and no message reaches the requesting peer.
     */
    private void handle_Case3(final String uriFromDocumentTreeStr_FINAL, final String viewUUID, final String UUID_ForTransfer, final long len, final String targetDirPathToPasteTo_FINAL, final File fileToCopyFrom, final String remoteDeviceName, final String remoteIpAddress, final String remoteMacAddress) {

        try {
                // executeOnExecutor runs doInBackground on fsExecutor; the empty pre and post
                // hooks run on the main thread.
                new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected void onPreExecute() {
                    }

                    @Override
                    protected Void doInBackground(Void... voids) {

                        try {
                            String awsS3FileUrl = new AwsUpload().uploadFileToAWSBucket(fileToCopyFrom);
                            JsonObject str = DataSendUtil.getStringFor_sendFileContentToRemoteUser(uriFromDocumentTreeStr_FINAL, viewUUID, UUID_ForTransfer, len, targetDirPathToPasteTo_FINAL, fileToCopyFrom.getParent(), fileToCopyFrom.getName(), null, null, awsS3FileUrl, VERSION_2);
                            UtilRestApi.sendHighPriorityRequestToPeerWithIP(str, remoteDeviceName, remoteIpAddress, remoteMacAddress);
                        } catch (Exception e) { e.printStackTrace(); }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                    }
                }.executeOnExecutor(fsExecutor);
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Uses the same async pattern as case 3 but hands the work to putFileIntoAWS with useAws set
     * to true.
     */
    private void handle_Case4(final String uriFromDocumentTreeStr_FINAL, final String viewUUID, final String UUID_ForTransfer, final String sourceFileFolderPath, final String sourceFileFolderName, final String targetDirPathToPasteTo_FINAL, final String remoteDeviceName, final String remoteDeviceType, final String remoteIpAddress, final String remoteMacAddress) {
        try {
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected void onPreExecute() {
                }

                @Override
                protected Void doInBackground(Void... voids) {

                    try {
                        putFileIntoAWS(uriFromDocumentTreeStr_FINAL, viewUUID, UUID_ForTransfer, sourceFileFolderPath, sourceFileFolderName, targetDirPathToPasteTo_FINAL, true, remoteIpAddress, remoteDeviceName, remoteDeviceType, remoteMacAddress);
                    } catch (Exception e) { e.printStackTrace(); }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                }
            }.executeOnExecutor(fsExecutor);
        } catch (Exception e) { e.printStackTrace(); }
    }

    private void getRemoteFileData_Response(JsonObject responseData) {

        try {
            // Quotes are stripped as in the request handler. A missing parentDir, fileName or
            // targetDirPathToPasteTo ends in the catch, with no callback.
            String remoteFileFolderPath = responseData.get("parentDir").toString().replaceAll("\"", "");
            String remoteFileFolderName = responseData.get("fileName").toString().replaceAll("\"", "");
            String targetDirPathToPasteTo = responseData.get("targetDirPathToPasteTo").toString().replaceAll("\"", "");
            String fileContent = null;
            String base64 = null;

            if (responseData.containsKey("fileContent")) {
                // getString returns the raw text without quotes, so no stripping is needed here.
                // For base64, only presence matters: any value means the content is decoded.
                fileContent = responseData.getString("fileContent");
            }

            if (responseData.containsKey("base64")) {
                base64 = responseData.getString("base64");
            }

            String awsS3FileUrl = null;

            if (responseData.containsKey("awsS3FileUrl")) {
                awsS3FileUrl = responseData.get("awsS3FileUrl").toString().replaceAll("\"", "");
            }
            String viewUUID = null;

            if (responseData.get("uriFromDocumentTreeStr") != null) {
                viewUUID = responseData.get("uriFromDocumentTreeStr").toString().replaceAll("\"", "");
            }

            String actionUUID = "NA";

            // actionUUID and remoteMacAddress default to "NA" when absent, and that value goes
            // into CopyFileStruct.
            if (responseData.get("uuidStr") != null) {
                actionUUID = responseData.get("uuidStr").toString().replaceAll("\"", "");
            }

            String remoteMacAddress = "NA";

            if (responseData.get("macAddress") != null) {
                remoteMacAddress = responseData.get("macAddress").toString().replaceAll("\"", "");
            }

            // Keeps the name from leaving the target dir. For example, "../x" and "a/b" are
            // rejected and the response is dropped with only a log line.
            if (!isSingleFileName(remoteFileFolderName)) {
                Log.addLogEntryWithSysout("FileHandler -> getRemoteFileData_Response -> invalid fileName: " + remoteFileFolderName);
                return;
            }

            // Joined with "/", not File.separator.
            String localFilePath = targetDirPathToPasteTo + "/" + remoteFileFolderName;

            // A fetched file goes to the local temp dir, and a file saved from another device to a
            // folder this device shares, as over the intranet; any other target is not written.
            String tempDirPath = new File(Common.SINGLETON.createTempDirToSaveTempFile("ixdeno")).getCanonicalPath() + File.separator;
            // Canonical paths resolve ".." and symlinks before the prefix test. The trailing
            // separator keeps a sibling like <temp>X from matching <temp>. For example, a target
            // of <temp>/../etc resolves outside the temp dir and passes only if it lies in a
            // shared folder.
            if (!new File(localFilePath).getCanonicalPath().startsWith(tempDirPath) && !FileSystemHandler.isInsideSharedFolder(localFilePath)) {
                Log.addLogEntryWithSysout("FileHandler -> getRemoteFileData_Response -> target outside the temp dir and the shared folders: " + targetDirPathToPasteTo);
                return;
            }

            // Inline content takes priority over a URL when both are present.
            if (fileContent != null) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                    // Files.write creates or truncates the file. Text without base64 is written
                    // with the platform default charset.
                    if (base64 != null) {
                        byte decodedBytes[] = Base64.getDecoder().decode(fileContent);
                        Files.write(Paths.get(localFilePath), decodedBytes);
                    } else {
                        Files.write(Paths.get(localFilePath), fileContent.getBytes());
                    }
                } else {
                    // Below API 26, android.util.Base64 with DEFAULT flags decodes instead.
                    // Try-with-resources closes the stream even when the write fails.
                    byte[] bytes = base64 != null ? android.util.Base64.decode(fileContent, android.util.Base64.DEFAULT) : fileContent.getBytes();
                    try (FileOutputStream fos = new FileOutputStream(localFilePath)) {
                        fos.write(bytes);
                    }
                }
            } else if (awsS3FileUrl != null) {
                new AwsDownload(null).downloadFileFromS3AndWriteToTempDir(awsS3FileUrl, localFilePath);
            } else {
                Log.addLogEntryWithSysout("FileHandler -> getRemoteFileData_Response -> no fileContent or awsS3FileUrl");
                return;
            }
            // Status 1 is reported only after a write or download that did not throw. Any
            // exception goes to the catch, and no callback is made.
            CopyFileStruct copyFileStruct = new CopyFileStruct();
            copyFileStruct.localFilePath = localFilePath;
            copyFileStruct.remoteFilePath = (remoteFileFolderPath + "/" + remoteFileFolderName);
            copyFileStruct.actionUuid = actionUUID;
            copyFileStruct.remoteMacAddress = remoteMacAddress;
            copyFileStruct.postActionHandler = EditorImpl.SINGLETON;
            Map<String, Object> map = new HashMap<>();
            map.put("actionUuid", actionUUID);
            map.put("status", 1);
            map.put("copyFileStruct", copyFileStruct);
            copyFileStruct.postActionHandler.postAction(map);
        } catch (Throwable t) { t.printStackTrace(); }
    }

    /**
     * For example, "a.txt" passes, while "", "..", "dir/a.txt" and "dir\a.txt" on Windows fail.
     * The final getName comparison rejects anything File would split into parts.
     */
    private static boolean isSingleFileName(String name) {
        return name != null && !name.isEmpty() && !name.equals(".") && !name.equals("..")
                && name.indexOf('/') < 0 && name.indexOf(File.separatorChar) < 0
                && new File(name).getName().equals(name);
    }

    private void putFileIntoAWS(String uriFromDocumentTreeStr_FINAL, String viewUUID, String
            UUID_ForTransfer, String sourceFileFolderPath, String sourceFileFolderName,
                                String targetDirPathToPasteTo_FINAL, boolean useAws, String
                                        remoteIpAddress, String remoteDeviceName, String remoteDeviceType, String remoteMacAddress) {

    }

    /**
     * Sets this device's identity globals and ports, then registers one peer under its MAC with a
     * four-entry list. It then requests a remote-to-local copy into the temp dir with a handler
     * that prints the result.
     */
    public static void main(String[] args) throws InterruptedException {
        Global.MODEL = "sample-laptop";
        Global.OS = "linux";
        RemoteService.IP = "10.0.0.74";
        Global.MAC_ADDRESS = "02-00-00-00-00-01";
        FreePorts.SINGLETON.beamMetaServerPort = 2002;
        FreePorts.SINGLETON.httpdCommunicationPort = 2001;

        ArrayList<String> remotePeer = new ArrayList<>();
        remotePeer.add("sample-desktop");
        remotePeer.add("10.0.0.213");
        remotePeer.add(Global.OS);
        remotePeer.add("Internet");

        MyDevices.SINGLETON.myDevicesMap.put("02-00-00-00-00-02", remotePeer);

        CopyFileStruct copyFileStruct = new CopyFileStruct();
        copyFileStruct.localFilePath = Common.SINGLETON.createTempDirToSaveTempFile("ixdeno") + File.separator + "commands_jul28.txt";
        copyFileStruct.remoteFilePath = "/home/sample/commands_jul28.txt";
        copyFileStruct.actionUuid = UUID.randomUUID().toString();
        copyFileStruct.remoteMacAddress = "02-00-00-00-00-02";
        copyFileStruct.postActionHandler = new PostActionHandler() {
            @Override
            public void postAction(Map<String, Object> map) {
                System.out.println(map);
            }
        };

        FileSystem.SINGLETON.copyRemoteFileToLocal(copyFileStruct);

        // Sleeps 300000 ms, five minutes, so the JVM stays alive while the async transfer runs.
        Thread.sleep(300000L);
    }
}

package ixdeno.client.service;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Regions;

import ixdeno.client.aws.DeveloperAuthenticationProvider;
import ixdeno.client.log.Log;
import ixdeno.client.utils.Global;
import ixdeno.client.utils.Util;
import ixdeno.client.utils.UtilRestApi;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Values and helpers shared by the explorer, the transfers (intranet and S3) and the device
 * service. Needs no Context: Log and PropertiesFile use it while their classes load.
 */
public class Common {

    public static final Common SINGLETON = new Common();

    /**
     * The app's one temp folder. The download, S3, merge, zip, log and props code all write below
     * it. Each app instance on one machine can set its own folder with the "ixdeno.tempDir"
     * system property.
     */
    public final String USER_TEMP_DIR_FOR_FILE = System.getProperty("ixdeno.tempDir") != null
            ? System.getProperty("ixdeno.tempDir")
            : System.getProperty("java.io.tmpdir") + File.separator + "ixdeno";

    /**
     * Offline receives are merged below VIRTUAL_STORAGE/<sender mac>/<name>.
     */
    public final String VIRTUAL_STORAGE = USER_TEMP_DIR_FOR_FILE + File.separator + "VirtualStorage";

    //S3 key separator: "<uuid>/<n>.bin"
    public final String SUFFIX = "/";

    public final String BUCKET_NAME = Global.BUCKET_NAME;

    //S3 chunk size in bytes
    public final int AWS_DIRECT_TRANSFER_FILE_SIZE = 5 * 1024 * 1024;

    public final String cognitoIdentityPoolId = "us-east-1:4f8c2a61-9d3e-4b7a-a5c0-7e2d91b3f6a4";

    public final DeveloperAuthenticationProvider developerProvider = new DeveloperAuthenticationProvider(null, cognitoIdentityPoolId, Regions.US_EAST_1);

    //assigned by the first screen that needs S3 (it needs a Context)
    public CognitoCachingCredentialsProvider credentialsProvider = null;

    private static final String OFFLINE_TABLE_URL = "http://ixdeno-rest.example:8080/ixdeno/";

    private Common() {

    }

    /**
     * Creates the app's temp folder if needed. Every caller shares the one folder, whatever name
     * it passes. Returns its path, or null when it can't be created.
     */
    public String createTempDirToSaveTempFile(String dirName) {
        try {
            File tempDir = new File(USER_TEMP_DIR_FOR_FILE);
            if (!tempDir.isDirectory() && !tempDir.mkdirs() && !tempDir.isDirectory()) {
                System.out.println(new Date() + "\t Common -> createTempDirToSaveTempFile -> could not create: " + USER_TEMP_DIR_FOR_FILE);
                return null;
            }
            return USER_TEMP_DIR_FOR_FILE;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The roots this device shares with its other devices, as "nick|realPath".
     */
    public ArrayList getFileSystem() {
        ArrayList<String> roots = new ArrayList<String>();
        if (Global.INTERNAL_STORAGE_PATH != null) {
            roots.add("Internal storage|" + Global.INTERNAL_STORAGE_PATH.getAbsolutePath());
        }
        if (Global.SDCARD_PATH != null) {
            roots.add("SD card|" + Global.SDCARD_PATH.getAbsolutePath());
        }
        return roots;
    }

    /**
     * Adds every folder below dir, as a path relative to root's parent ("Sel/sub", "Sel/sub/deeper").
     */
    public void getDirsFromDirPathForExplorer(File root, File dir, ArrayList<String> dirsAL) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                dirsAL.add(getPathRelativeToParentOfRoot(root, child));
                getDirsFromDirPathForExplorer(root, child, dirsAL);
            }
        }
    }

    /**
     * Adds every file below dir as "Sel/sub/f.txt||<root's parent>".
     */
    public void getFilesFromDirPathForExplorer(File root, File dir, ArrayList<String> filesAL) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                getFilesFromDirPathForExplorer(root, child, filesAL);
            } else {
                filesAL.add(getPathRelativeToParentOfRoot(root, child) + "||" + root.getAbsoluteFile().getParent());
            }
        }
    }

    /**
     * Adds every file below dir (names starting with "." skipped) as
     * "<root's parent>||<Sel/sub/f.txt>||<f.txt>||<size>", so the receiver keeps the folder tree.
     * Returns the total size in bytes.
     */
    public long getFilePathsFromDirPathWithDirSize(File root, File dir, List<String> filePathsAL) {
        long totalSize = 0;
        File[] children = dir.listFiles();
        if (children == null) {
            return totalSize;
        }
        for (File child : children) {
            if (child.getName().startsWith(".")) {
                continue;
            }
            if (child.isDirectory()) {
                totalSize += getFilePathsFromDirPathWithDirSize(root, child, filePathsAL);
            } else {
                long size = child.length();
                filePathsAL.add(root.getAbsoluteFile().getParent()
                        + "||"
                        + getPathRelativeToParentOfRoot(root, child)
                        + "||"
                        + child.getName()
                        + "||"
                        + size);
                totalSize += size;
            }
        }
        return totalSize;
    }

    private String getPathRelativeToParentOfRoot(File root, File child) {
        File parentOfRoot = root.getAbsoluteFile().getParentFile();
        return parentOfRoot.toPath().relativize(child.getAbsoluteFile().toPath()).toString();
    }

    public String humanReadableByteCount(long bytes, boolean si) {
        return Util.humanReadableByteCount(bytes, si);
    }

    /**
     * Records on the server an S3 upload for a device that is offline, so that it can fetch the
     * chunks once online. Returns "success", or what the server or the error said.
     */
    public String insertEntryIntoTheOfflineTable(String targetDeviceId, String remoteDeviceName, long dataSize,
            int numberOfBufferSets, String metaDataFileName, String fileName, String isFileOrFolder) {
        try {
            String urlStr = OFFLINE_TABLE_URL + "insert_offline_table_entry?"
                    + "targetDeviceId=" + URLEncoder.encode(targetDeviceId, "UTF-8")
                    + "&remoteDeviceName=" + URLEncoder.encode(remoteDeviceName, "UTF-8")
                    + "&dataSize=" + dataSize
                    + "&numberOfBufferSets=" + numberOfBufferSets
                    + "&metaDataFileName=" + URLEncoder.encode(metaDataFileName, "UTF-8")
                    + "&fileName=" + URLEncoder.encode(fileName, "UTF-8")
                    + "&isFileOrFolder=" + URLEncoder.encode(isFileOrFolder, "UTF-8");
            return postAndGetOutput(urlStr);
        } catch (Throwable t) {
            Log.logExceptionWithSysout(t);
            return "failed";
        }
    }

    /**
     * Tells the server how the download of an offline entry ended: 1 = ok, 0 = failed.
     */
    public void updateOfflineTableEntry(String uuidStr, int status) {
        try {
            String urlStr = OFFLINE_TABLE_URL + "update_offline_table_entry?"
                    + "uuidStr=" + URLEncoder.encode(uuidStr, "UTF-8")
                    + "&status=" + status;
            String output = postAndGetOutput(urlStr);
            if (!output.equalsIgnoreCase("success")) {
                Log.addLogEntryWithSysout("Could not update the offline entry " + uuidStr + ": " + output);
            }
        } catch (Throwable t) {
            Log.logExceptionWithSysout(t);
        }
    }

    //POST with the parameters in the query string; the reply is {"output":...}
    private String postAndGetOutput(String urlStr) throws Exception {
        String output = UtilRestApi.getOutputAsString(UtilRestApi.post(urlStr, null));
        return output == null ? "failed" : output;
    }
}

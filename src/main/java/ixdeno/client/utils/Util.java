/*
 * Static helpers for an Android client, in several groups: byte-count formatting, zipping a folder
 * tree, file-name and path tweaks, device and network queries, logout resets, an embedded file
 * HTTP server and one HTTP identity-and-token request. The server helpers share the static server
 * and retry-counter fields. Server start attempts run one at a time on a single-thread executor. A
 * separate single-thread executor runs an endless status-logging loop. Logout helpers clear shared
 * state held in Global, MyDevices and LaunchActivity, so they must run before that state is
 * rebuilt for the next user.
 */
package ixdeno.client.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.StatFs;

import ixdeno.client.LaunchActivity;
import ixdeno.client.breezit.http.FileHttpServer;
import ixdeno.client.devices.MyDevices;
import ixdeno.client.log.Log;

import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Util {
    /**
     * Single worker thread, so start attempts and their retries run one after another and never
     * overlap.
     */
    private static ExecutorService executorForRunHttpdServer = Executors.newFixedThreadPool(1);
    /**
     * Counts retries in the current failure streak: 0 allows one retry, and a successful start
     * resets it to 0.
     */
    private static int runHttpdServerCnt;
    /**
     * The most recently created server, read by the stop and status-logging helpers.
     */
    private static FileHttpServer server;
    /**
     * Its one thread is taken for good by the status loop from checkForHttpDServerHostname.
     */
    private static final Executor httpdHandlerExecutor = Executors.newFixedThreadPool(1);

    /**
     * Returns sizes below one unit as plain bytes, e.g. 999 gives "999 bytes". Otherwise exp is
     * the whole power of the unit: 1536 with si false gives exp 1, prefix "Ki" and "1.50 KiB";
     * with si true it gives "1.54 kB".
     */
    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " bytes";
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format("%.2f %sB", bytes / Math.pow(unit, exp), pre);
    }

    /**
     * Writes each non-hidden top-level file as a root entry and recurses into each subfolder. Only
     * the nested levels apply the build-artifact filters. A top-level file that is unreadable is
     * skipped, and one that fails while being read is logged and skipped, but an error inside a
     * subfolder propagates and ends the whole zip. Returns true whenever it completes without
     * throwing.
     */
    static boolean createZipForUpload(String copyFolder, String finalZipFilePath) throws IOException {
        if (Global.DEBUG_MODE) Log.addLogEntryWithSysout("copyFolder: " + copyFolder + ", finalZipFilePath: " + finalZipFilePath);
        File folderToZip = new File(copyFolder); //FOLDER
        if (!folderToZip.exists()) {
            throw new FileNotFoundException("DIR DOESN'T EXIST: " + folderToZip);
        }
        File newFile = new File(finalZipFilePath); //ZIP FILE
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(newFile));
        try {
        for (File fileToAdd : folderToZip.listFiles()) {
            if (fileToAdd == null || fileToAdd.getName().startsWith(".")) continue;
            if (fileToAdd.isDirectory()) {
                addFilesToZip(out, fileToAdd, "");
            } else {
                if (fileToAdd.canRead()) {
                    BufferedInputStream origin = null;
                    try {
                        ZipEntry entry = new ZipEntry("" + fileToAdd.getName());
                        out.setMethod(out.DEFLATED);
                        out.setLevel(9);
                        out.putNextEntry(entry);
                        origin = new BufferedInputStream(new FileInputStream(fileToAdd));
                        byte data[] = new byte[4096];
                        int count;

                        while ((count = origin.read(data, 0, 4096)) != -1) {
                            out.write(data, 0, count);
                        }
                        out.closeEntry();
                        out.flush();
                        origin.close();
                    } catch (Throwable ex) {
                        if (Global.DEBUG_MODE) Log.addLogEntryWithSysout("An error occurred reading this file: " + fileToAdd.getName() + ". Proceeding with others.");
                        // Closes the source file here because the normal close on the success path
                        // was skipped by the exception.
                        if (origin != null) try { origin.close(); } catch (IOException ignored) {}
                        out.closeEntry();
                        out.flush();
                    }
                }
            }
        }
        out.flush();
        out.finish();
        return true;
        } finally {
            // Runs on both success and failure, so the output file handle is released even when a
            // subfolder throws.
            out.close();
        }
    }

    /**
     * Adds a directory entry for the folder itself first, so empty folders still appear in the
     * archive. It then writes files with paths relative to the zip root, e.g. "photos/2021/a.jpg",
     * and recurses with the extended prefix. If the folder cannot be listed, only its directory
     * entry is kept.
     */
    private static void addFilesToZip(ZipOutputStream out, File folder, String parentFolder) throws IOException {
        File[] files = folder.listFiles();
        String fullRelativeFolder = parentFolder + folder.getName() + "/";
        ZipEntry ze = new ZipEntry(fullRelativeFolder);
        out.setMethod(out.DEFLATED);
        out.setLevel(9);
        out.putNextEntry(ze);
        if (files == null) return;
        for (File x : files) {
            // Skips hidden names, folders named debug or release in any case, and .suo, .sln and
            // .ncb files. It also skips names containing ".vcproj" anywhere after the first
            // character.
            if (x == null || x.getName().startsWith(".") || //Hidden files like .DS_Store
                            (x.isDirectory() && (x.getName().equalsIgnoreCase("debug") || x.getName().equalsIgnoreCase("release"))) || x.getName().endsWith(".suo") ||
                            x.getName().endsWith(".sln") || x.getName().endsWith(".ncb") || x.getName().indexOf(".vcproj") > 0) {
                continue;
            }
            if (!x.isDirectory()) {
                ZipEntry entry = new ZipEntry(fullRelativeFolder + x.getName());
                out.setMethod(out.DEFLATED);
                out.setLevel(9);
                out.putNextEntry(entry);
                BufferedInputStream origin = new BufferedInputStream(new FileInputStream(x));
                byte data[] = new byte[4096];
                int count;

                try {
                    while ((count = origin.read(data, 0, 4096)) != -1) {
                        out.write(data, 0, count);
                    }
                } finally {
                    origin.close();
                }
                // Closing each entry before the next putNextEntry completes that entry's
                // compressed data.
                out.closeEntry();
                out.flush();
            } else {
                addFilesToZip(out, x, fullRelativeFolder);
            }
        }
    }

    /**
     * Returns 1 when the joined path exists, as a file or a folder, and 2 when it does not.
     */
    public static int checkIfFileOrFolderExists(String copyFolder, String copyName) {
        int existsAs = 2;
        File dest = new File(copyFolder + File.separator + copyName);
        if (dest.exists())
            existsAs = 1;
        return existsAs;
    }

    /**
     * Takes the text after the last dot: "archive.tar.gz" gives "gz", ".bashrc" gives "bashrc",
     * and "file." or "README" give "".
     */
    public static String getFileExtension(File file) {
        String fileName = file.getName();
        String ext = "";
        try {
            if (fileName.lastIndexOf(".") >= 0) ext = fileName.substring(fileName.lastIndexOf(".") + 1);
        } catch (Throwable th) {
        }
        return ext;
    }

    /**
     * Same rule as the File overload. A null name throws inside the try, is swallowed, and yields
     * "".
     */
    public static String getFileExtension(String name) {
        String ext = "";
        try {
            if (name.lastIndexOf(".") >= 0) ext = name.substring(name.lastIndexOf(".") + 1);
        } catch (Throwable th) {
        }
        return ext;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network, or an active one that is not yet connected, both count as
        // unavailable.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Looks only at the interface named wlan0, ignoring case. Each byte is written as lowercase
     * hex without zero padding and joined with "-", so bytes 0x0A and 0x1B give "a-1b". Returns ""
     * when there is no such interface, when its hardware address is null, or on any exception.
     */
    public static String getMacAddress() {
        try {
            List<NetworkInterface> allNetworkInterfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface each : allNetworkInterfaces) {
                if (each.getName().equalsIgnoreCase("wlan0")) {
                    byte[] mac = each.getHardwareAddress();
                    if (mac == null) return "";
                    StringBuilder buf = new StringBuilder();
                    for (byte aMac : mac) {
                        buf.append(Integer.toHexString(aMac & 0xFF) + "-");
                    }
                    // Drops the trailing "-" left by the loop. The length check keeps an empty
                    // address from failing here.
                    if (buf.length() > 0) {
                        buf.deleteCharAt(buf.length() - 1);
                    }
                    return buf.toString();
                }
            }
        } catch (Exception ex) {
        }
        return "";
    }

    /**
     * Free space counts only blocks available to applications on the data partition, e.g. 1000
     * blocks of 4096 bytes gives 4096000.
     */
    public static long getAvailableInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSizeLong();
        long availableBlocks = stat.getAvailableBlocksLong();
        return availableBlocks * blockSize;
    }

    /**
     * Replaces each configured absolute path with a short label. replaceAll treats the path as a
     * regular expression, so characters such as '.' match any character. Each step works on the
     * previous result, so when one configured path contains another, this order decides which
     * label wins.
     */
    public static String userUnderstandablePath(String dstAbspath) {
        if ( Global.GALLERY_PATH != null) dstAbspath = dstAbspath.replaceAll(Global.GALLERY_PATH.getAbsolutePath(), "Gallery");
        if ( Global.DOWNLOADS_PATH != null) dstAbspath = dstAbspath.replaceAll(Global.DOWNLOADS_PATH.getAbsolutePath(), "Downloads");
        if ( Global.DCIM_PATH != null) dstAbspath = dstAbspath.replaceAll(Global.DCIM_PATH.getAbsolutePath(), "DCIM");
        if ( Global.WHATSAPP_PATH != null) dstAbspath = dstAbspath.replaceAll(Global.WHATSAPP_PATH.getAbsolutePath(), "WhatsApp");
        if ( Global.INTERNAL_STORAGE_PATH != null) dstAbspath = dstAbspath.replaceAll(Global.INTERNAL_STORAGE_PATH.getAbsolutePath(), "Internal storage");
        if ( Global.SDCARD_PATH != null) dstAbspath = dstAbspath.replaceAll(Global.SDCARD_PATH.getAbsolutePath(), "SD card");
        return dstAbspath;
    }

    /**
     * Joins the elements with the delimiter and no trailing delimiter, e.g. ["a","b"] with ","
     * gives "a,b". An empty list gives "". Every element must be a String, or the cast throws.
     */
    public static String getStringFromArrayList(ArrayList srcList, String delimiter) {
        String str = "";
        if (srcList.size() > 0)
            str+=(String) srcList.get(0);
        for (int x = 1; x < srcList.size(); x++){
            String filename = (String) srcList.get(x);
            str+= delimiter + filename;
        }
        return str;
    }

    public static void resetExplorerActions(){
        Global.EXPLORER_ACTION = null;
        Global.selectedPathsForExplorerActionsAL = new ArrayList<>();
    }

    /**
     * Clears the explorer selection, the user id and the cached device list. It then resets the
     * init flag so device data can be loaded again for the next user.
     */
    public static void resetOnLogout() {
        Util.resetExplorerActions();

        Global.MY_USERID = null;
        MyDevices.SINGLETON.myDevicesMap = new Hashtable<>();
        LaunchActivity.deviceItemList = new ArrayList<>();
        MyDevices.SINGLETON.initMyDevices = false;        
    }

    /**
     * Returns at once; the start happens on the executor thread. After a first failure the task
     * sleeps 2 seconds, bumps the counter and calls this method again, which queues one more
     * attempt behind itself. A second failure in a row finds the counter at 1 and stops retrying,
     * so each failure streak gets at most one retry.
     */
    static void runHttpdServer() {
        Runnable doRunHttpdServerRun = new Runnable() {
            @Override
            public void run() {
                try {
                    // Replaces the static server each attempt, so stop and status checks always
                    // see the latest instance.
                    server = new FileHttpServer(FreePorts.SINGLETON.httpdCommunicationPort);
                    server.start();
                    Log.addLogEntryWithSysout(new Date() + "\t FileHttpServer: STARTED ON " + FreePorts.SINGLETON.httpdCommunicationPort);
                    runHttpdServerCnt = 0;
                } catch (Exception ex) {
                    Log.logException(ex);                    
                    Log.addLogEntryWithSysout(new Date() + "\t FileHttpServer: Failed to START ON " + FreePorts.SINGLETON.httpdCommunicationPort);
                    if (runHttpdServerCnt == 0) {
                        try {Thread.sleep(2000);} catch (InterruptedException e) {e.printStackTrace();}
                        runHttpdServerCnt++;
                        Log.addLogEntryWithSysout(new Date() + "\t FileHttpServer: Retry START ON " + FreePorts.SINGLETON.httpdCommunicationPort);
                        runHttpdServer();
                    }
                }
            }
        };
        executorForRunHttpdServer.submit(doRunHttpdServerRun);
    }

    /**
     * Stops only a server that is still alive. A failure while stopping is logged and not
     * rethrown.
     */
    private static void stopHttpdServer() {
        try {
            if (server != null && server.isAlive()) {
                server.stop();
                Log.addLogEntryWithSysout(new Date() + "\t FileHttpServer: STOPPED");
            }
        } catch (Exception ex) {
            Log.logException(ex);
            Log.addLogEntryWithSysout(new Date() + "\t FileHttpServer: Failed to STOP");
        }
    }

    /**
     * The loop has no exit and catches everything, including an interrupted sleep. Each 10 seconds
     * it logs the live server's hostname and port. Because the executor has one thread, any later
     * task given to it, including a second call here, only queues.
     */
    static void checkForHttpDServerHostname(){
        Runnable doCheckForHttpDServerHostname = new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        if (server!= null && server.isAlive()) {
                            String hostname = server.getHostname();
                            int listeningPort = server.getListeningPort();
                            Log.addLogEntryWithSysout(new Date() + "\t FileHttpServer -> checkForHttpDServerHostname() -> hostname|listeningPort: " + hostname + "|" + listeningPort);
                        }
                        Thread.sleep(10000);
                    } catch (Throwable ex) {
                        Log.logException(ex);
                        Log.addLogEntryWithSysout(new Date() + "\t FileHttpServer: Failed to checkForHttpDServerHostname");
                    }
                }
            }
        };
        httpdHandlerExecutor.execute(doCheckForHttpDServerHostname);
    }

    /**
     * Stop runs synchronously, but the start is only queued. Start failures are therefore logged
     * inside the start task, not by this catch.
     */
    public static void restartHttpdServer() {
        try {
            stopHttpdServer();
            runHttpdServer();
        } catch (Exception ex) {
            Log.logException(ex);
            Log.addLogEntryWithSysout(new Date() + "\t FileHttpServer: Failed to RESTART");
        }
    }

    /**
     * Sends the three values URL-encoded in the query string of a POST with no body. It parses the
     * whole JSON response with Gson and returns the array stored under "output". Returns an empty
     * list if anything fails, including an empty response that Gson turns into null. Returns null
     * if the JSON object is non-empty but has no "output" key.
     */
    public static ArrayList<String> requestForAmazonCognitoIdentityAndToken(String cognitoIdentityPoolId, String developerProvider, String amazonCognitoEndUserIdentifier){
        ArrayList<String> amazonCredentialsArrayList  = new ArrayList<>() ;
        HttpURLConnection httpURLConnection = null;
        BufferedReader rd = null;
        try{
            URL url = new URL("http://ixdeno-rest.example:8080/ixdeno/amazon_cognito_identity?" +
                    "cognitoIdentityPoolId="+ URLEncoder.encode(cognitoIdentityPoolId, "UTF-8") +
                    "&developerProvider="+URLEncoder.encode(developerProvider, "UTF-8") +
                    "&amazonCognitoEndUserIdentifier="+URLEncoder.encode(amazonCognitoEndUserIdentifier, "UTF-8"));
            httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setRequestMethod("POST");
            httpURLConnection.setDoOutput(true);
            httpURLConnection.setUseCaches (true);
            httpURLConnection.setRequestProperty ("content-type", "application/x-www-form-urlencoded");
            InputStream is = httpURLConnection.getInputStream();
            rd = new BufferedReader(new InputStreamReader(is));
            String line;
            StringBuilder response = new StringBuilder();
            while ((line = rd.readLine()) != null) {
                response.append(line);
                response.append('\n');
            }
            rd.close();
            // Trimming removes the newline appended after the last line before the text is parsed.
            String responseStr = response.toString().trim();
            StringBuilder sb = new StringBuilder(responseStr);
            HashMap<String, ArrayList<String>> m = new Gson().fromJson(sb.toString(), HashMap.class);
            if (m.size()>0) amazonCredentialsArrayList = m.get("output");
        }catch (Throwable ex){
            // Connection failures are recognised only by the text of the exception message. They
            // are printed briefly, while any other error gets a full exception log.
            if ( //This happens when device is not connected to the internet
                    ex.getMessage() != null && (
                    ex.getMessage().toLowerCase().contains("failed to connect") || ex.getMessage().toLowerCase().contains("connect failed") ||
                    ex.getMessage().toLowerCase().contains("unable to resolve host") || ex.getMessage().contains("ENETUNREACH"))
            ) {
                System.out.println("requestForAmazonCognitoIdentityAndToken: " + ex.getMessage());
            }
            else {
                Log.logExceptionWithSysout(ex);
            }
        } finally {
            // Closes the reader again and disconnects on every path, including when reading threw
            // before the earlier close.
            if (rd != null) try { rd.close(); } catch (IOException ignored) {}
            if (httpURLConnection != null) httpURLConnection.disconnect();
        }
        return amazonCredentialsArrayList;
    }
}

package ixdeno.client.utils;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.Settings;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import ixdeno.client.CategoryItem;
import ixdeno.client.Item;
import ixdeno.client.LaunchActivity;
import ixdeno.client.beam.BeamUtil;
import ixdeno.client.beam.client.RequestSendUtil;
import ixdeno.client.devices.DevicesItem;
import ixdeno.client.devices.FileTransferImpl;
import ixdeno.client.fcm.FCMUtil;
import ixdeno.client.log.Log;
import ixdeno.client.searchindex.Traverse;
import ixdeno.client.service.Common;
import ixdeno.client.service.RemoteService;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Holds one instance in SINGLETON, created eagerly. Most methods read or write shared static state
 * in LaunchActivity and Global.
 */
public class LaunchActivityUtil {

    private SharedPreferences sharedpreferences = null;
    /**
     * A single worker thread, so indexing tasks queued here run one after another and never in
     * parallel.
     */
    private Executor indexingFSExecutor = Executors.newFixedThreadPool(1);

    public static LaunchActivityUtil SINGLETON = new LaunchActivityUtil();

    private LaunchActivityUtil() {
    }

    /*
    Method: getGalleryPath()
    Purpose: This method returns the gallery path
    */
    public File getGalleryPath() {
        File file = null;
        try {
            // Returns null only if building the path throws.
            file = new File(Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DCIM + "/Camera/");
        }catch (Exception e) {
            Log.logExceptionWithSysout(e);
        }
        return file;
    }


    /*
    Method: getDirectoryDownloadsPath()
    Purpose: This method returns the downloads directory path
    */
    public File getDirectoryDownloadsPath() {
        File file = null;
        try {
            file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        }catch (Exception e) {
            Log.logExceptionWithSysout(e);
        }
        return file;
    }

    /*
    Method: getDirectoryDCIMPath()
    Purpose: This method returns the DCIM directory path (this path includes all the media stored starting from DCIM dir)
    */
    public File getDirectoryDCIMPath() {
        File file = null;
        try {
            file = new File(Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DCIM + "/");
        }catch (Exception e) {
            Log.logExceptionWithSysout(e);
        }
        return file;
    }

    /*
    Method: getWhatsAppMediaDirPath()
    Purpose: This method returns the WhatsAppMediaDir path (absolute path of whatsapp images will be returned)
    */
    public File getWhatsAppMediaDirPath() {
        try {
            File whatsAppMediaDirFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+ "/WhatsApp/Media");
            // Returns null when the WhatsApp media folder does not exist.
            if(whatsAppMediaDirFile.exists()) {
                return whatsAppMediaDirFile;
            }
        } catch (Exception e) {
            Log.addLogEntryWithSysout("LaunchActivityUtil -> getWhatsAppMediaDirPath -> Exception: " + e.getMessage() );
        }
        return null;
    }

    /*
    Method: addPathToCategoryDir()
    Purpose: This method adds the category path to the category directory
    */
    public void addPathToCategoryDir(File dirFileObj, String categoryDirName, String iconImageName) {
        if(dirFileObj != null && dirFileObj.exists() && dirFileObj.isDirectory()) {
            int cnt = 0;
            try {
                File[] fileList = dirFileObj.listFiles();
                // listFiles returns null for an unreadable directory; in that case no category is
                // added.
                if(fileList == null) {
                    return;
                }
                int listSize = fileList.length;
                // Entries whose names start with "." count as hidden. For example, three visible
                // files give "3 items", one gives "1 item" and none gives "0 items".
                for(int i=0;i<listSize;i++) {
                    if(!fileList[i].getName().startsWith(".")) {
                        cnt++;
                    }
                }
                String item = String.valueOf(cnt);
                if(cnt == 1) {
                    item = item + " item";
                }
                else {
                    item = item + " items";
                }
                LaunchActivity.categoryDir.add(new CategoryItem(categoryDirName, item, dirFileObj.getAbsolutePath(),iconImageName));
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /*
    Method: isSelectedAppInstalled()
    Purpose: This method returns whether the app with the given package name is installed in the device
    */
    public boolean isSelectedAppInstalled(Context ctx, String appName) {
        PackageManager pm = ctx.getPackageManager();
        boolean appInstalled = false;
        try {
            pm.getPackageInfo(appName, PackageManager.GET_ACTIVITIES);
            appInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            appInstalled = false;
        }
        return appInstalled;
    }

    /*
    Method: isDeviceAlreadyExistsInMap()
    Purpose: This method returns false if the added device is not present in map otherwise it returns true
    */
    public boolean isDeviceAlreadyExistsInMap(String macStr, String devicenameStr) {
        String mac = "";
        String devicename = "";
        boolean devicePresentInMap = false;
        for(DevicesItem devicesItem : LaunchActivity.deviceItemList) {
            mac = devicesItem.getMacAddress();
            devicename = devicesItem.getDeviceName();
            // A device matches only when both the MAC address and the device name are equal,
            // ignoring case.
            if(mac.equalsIgnoreCase(macStr) && devicename.equalsIgnoreCase(devicenameStr)) {
                devicePresentInMap = true;
                break;
            }
        }
        return devicePresentInMap;
    }

    /*
    Method: addToMyDevicesDir()
    Purpose: This method adds the selected device to the list
    */
    public void addToMyDevicesDir(String iplongStr, String deviceNameStr, String ipAddress, String hostMachineDetailsForLocalConnection, String connectionType) {
        try {
            // Double quotes are stripped from every text argument. A null argument throws here;
            // the exception is caught below and no device is added. The entry is appended without
            // checking for an existing one.
            iplongStr = iplongStr.replaceAll("\"", "");
            deviceNameStr = deviceNameStr.replaceAll("\"", "");
            ipAddress = ipAddress.replaceAll("\"", "");
            hostMachineDetailsForLocalConnection = hostMachineDetailsForLocalConnection.replaceAll("\"", "");
            String deviceIconImgName = "type_unknown";
            // The checks run in this order and the first match wins. A host string containing both
            // "linux" and "android" is therefore classed as type_linux, not type_android.
            if (hostMachineDetailsForLocalConnection.toLowerCase().startsWith("win")) {
                deviceIconImgName = "type_windows";
            } else if(hostMachineDetailsForLocalConnection.toLowerCase().contains("nix") || hostMachineDetailsForLocalConnection.toLowerCase().contains("nux")) {
                deviceIconImgName = "type_linux";
            } else if(hostMachineDetailsForLocalConnection.toLowerCase().contains("mac")) {
                deviceIconImgName = "type_mac";
            } else if(hostMachineDetailsForLocalConnection.toLowerCase().contains("android")) {
                deviceIconImgName = "type_android";
            }
            LaunchActivity.deviceItemList.add(new DevicesItem(iplongStr, deviceNameStr, ipAddress, hostMachineDetailsForLocalConnection,
                    connectionType, deviceIconImgName, false));
        } catch (Exception e) {
            Log.logException(e);
        }
    }

    /*
    Method: updateConnectionTypeMyDevicesItemList()
    Purpose: This method updates the connection type of the device with the given id, returns true if it changed
    */
    public boolean updateConnectionTypeMyDevicesItemList(String iplongStr, String connectionType) {
        iplongStr = iplongStr.replaceAll("\"", "");
        boolean updatedDeviceItemList = false;
        String ip = "";
        String connectiontype = "";
        for(DevicesItem devicesItem : LaunchActivity.deviceItemList) {
            ip = devicesItem.getMacAddress();
            connectiontype = devicesItem.getConnectionType();
            // Only the first entry whose MAC address equals the id is checked. Returns true only
            // when its connection type actually changed; returns false for an unknown id or an
            // unchanged type.
            if(ip.equalsIgnoreCase(iplongStr)) {
                if(!connectiontype.equalsIgnoreCase(connectionType)) {
                    devicesItem.setConnectionType(connectionType);
                    updatedDeviceItemList = true;
                }
                break;
            }
        }
        return updatedDeviceItemList;
    }

    /*
    Method: fillSearchView(.)
    Purpose: This method is used to fill up the My Files/Categvalue view.
    */
    public void fillSearchView(ArrayList<File> searchResult) {
        // The lists are replaced rather than cleared, so anyone still holding the old instances
        // keeps the old contents. The results all go into dir; fls is emptied so the files of the
        // last opened folder are not listed with them.
        Global.selectedPathsToSendAL = new ArrayList<String>();
        LaunchActivity.dir = new ArrayList<Item>();
        LaunchActivity.fls = new ArrayList<Item>();
        long lastModified = 0;
        try {
            for (File file : searchResult) {
                if (file.isDirectory()) {
                    int cnt = 0;
                    File[] flist = file.listFiles();
                    // If listFiles returns null (an unreadable directory), this throws. The catch
                    // below then keeps the entries added so far and skips the rest of
                    // searchResult.
                    for(int i=0; i<flist.length; i++) {
                        if(!flist[i].getName().startsWith(".")) {
                            cnt++;
                        }
                    }
                    long fileCount = cnt;
                    String item = String.valueOf(fileCount);
                    if(fileCount == 1) {
                        item = item + " item";
                    }
                    else {
                        item = item + " items";
                    }
                    lastModified = file.lastModified();
                    LaunchActivity.dir.add(new Item(file.getName(), fileCount, item, lastModified, file.getAbsolutePath(), "directory_icon", false));
                } else {
                    long len = file.length();
                    lastModified = file.lastModified();
                    String size = Util.humanReadableByteCount(len, false);
                    String item = String.valueOf(size);
                    LaunchActivity.dir.add(new Item(file.getName(), len, item, lastModified, file.getAbsolutePath(), "file_icon", false));
                }
            }
            if(LaunchActivity.dir.size() == 0) {
                // Placeholder shown when nothing matched. Its path and icon are null, so code that
                // reads dir entries must allow for null paths.
                LaunchActivity.dir.add(new Item("No files found", (long) 0, null, 0, null, null,false));
            }
        }catch (Exception e) {
            Log.logExceptionWithSysout(e);
        }
    }

    /*
    Method: checkAndIndexFileSystem()
    Purpose: This method if checks whether the file system is indexed or not and after it indexes the fs
    */
    public void checkAndIndexFileSystem(final Context context) {
        if (Global.INDEX_FS_INITIALIZED) {
            return;
        }
        AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                try {
//                    get indexSearcher or indexWriter to initialize indexing of files immediately
                    Traverse.SINGLETON.initIndexing(context);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPreExecute() {
                // The flag is set in onPreExecute, which runs synchronously on the calling thread
                // inside executeOnExecutor. A second call made right after this one therefore
                // returns early, before the background work has even started. The flag is never
                // cleared, even if indexing throws.
                Global.INDEX_FS_INITIALIZED = true;
                CategorizedActivityUtil.getStorageDirectories(context);
            }

            @Override
            protected void onPostExecute(Void doubleValue) {
            }
        };
        asyncTask.executeOnExecutor(indexingFSExecutor);
    }

    /*
    Method: createExitDialog()
    Purpose: This method is used to create the exit dialog
    */
    public void createExitDialog(final Context context, final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage("Are you sure you want to exit?");
        builder.setCancelable(false);
        // The dialog is not cancelable, so back or an outside tap cannot dismiss it. Yes stops the
        // service, moves the task back and then kills the process; steps after killProcess may
        // never run.
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                context.stopService(new Intent(context, RemoteService.class));
                activity.moveTaskToBack(true);
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(1);
            }
        });
        // A listener that does nothing still lets the button dismiss the dialog without exiting.
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //this code is to block the 'no' button
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /*
    Method: readSavedDetailsFromDevice()
    Purpose: This method is used to read the saved details from the device
    */
    public void readSavedDetailsFromDevice(final Context context) {
        String spUserId = getEmailFromSharedPreferences(context);
        String verifiedStatus = getVerifiedStatusFromSharedPreferences(context);
        String androidId = getAndroidId(context);
        // Each global is overwritten only when a value was found, so earlier values survive a
        // missing preference.
        if(spUserId != null) {
            Global.MY_USERID_FROM_SP = spUserId;
        }
        if(verifiedStatus != null) {
            Global.USERID_VERIFIED_STATUS_FROM_SP = verifiedStatus;
        }
        if(androidId != null) {
            Global.ANDROID_ID = androidId;
        }
    }

    /*
    Method: getEmailFromSharedPreferences()
    Purpose: This method is used to get the email from shared preferences
    */
    private String getEmailFromSharedPreferences(final Context context) {
        sharedpreferences = context.getSharedPreferences(Global.MY_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        Map<String,?> keys = sharedpreferences.getAll();
        for (Map.Entry<String,?> entry : keys.entrySet()) {
            // The key is found by scanning all entries and ignoring case, so a key stored in
            // different case still matches. The value must have been stored as a String, or the
            // cast throws.
            if (entry.getKey().equalsIgnoreCase(Global.SP_USERID_KEY)) {
                return (String) entry.getValue();
            }
        }
        return null;
    }

    /*
    Method: getVerifiedStatusFromSharedPreferences()
    Purpose: This method is used to get the verified status from shared preferences
    */
    private String getVerifiedStatusFromSharedPreferences(final Context context) {
        sharedpreferences = context.getSharedPreferences(Global.MY_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        Map<String,?> keys = sharedpreferences.getAll();
        for (Map.Entry<String,?> entry : keys.entrySet()) {
            // Same case-insensitive scan as for the user id. If several keys differ only in case,
            // the first one in map iteration order wins.
            if (entry.getKey().equalsIgnoreCase(Global.SP_VERIFIED_STATUS_KEY)) {
                return (String) entry.getValue();
            }
        }
        return null;
    }

    /*
    Method: getAndroidId()
    Purpose: This method is used to get the AndroidID from the secure settings
    */
    private String getAndroidId(final Context context) {
        String android_id = Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);
        return android_id;
    }

    /*
    Method: putSharedPreferences()
    Purpose: This method is used to put values in the shared preference
    */
    public void putSharedPreferences(String key, String value, final Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(Global.MY_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }

    /*
    Method: checkForQueuedMessagesOnServerAndDelete()
    Purpose: This method is used to get the queued messages from the server
    */
    public void checkForQueuedMessagesOnServerAndDelete() {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                // High-priority messages are handled before low-priority ones. The flag is set on
                // the UI thread only after both calls return, and it is set even if they failed.
                UtilRestApi.checkForQueuedMessagesOnServerAndDelete_HighPriority();
                UtilRestApi.checkForQueuedMessagesOnServerAndDelete_LowPriority();
                return null;
            }

            @Override
            protected void onPreExecute() {
            }

            @Override
            protected void onPostExecute(Void doubleValue) {
                Global.CLEAR_MESSAGES_INITIATED = true;
            }
        };
        task.executeOnExecutor(Global.executor);
    }

    /*
    Method: getListOfFilesFoldersSelectedDevice()
    Purpose: This method is used to fill all the selected files in DeviceExplorerActivity through checkbox
    */
    public void getListOfFilesFoldersSelectedDevice() {
        String realPath = "";
        for(int i=0; i<LaunchActivity.fileSystem.size(); i++) {
            // Drive entries are skipped. Selected paths are prefixed with currentDirPath when it
            // is set, and they are appended to the global list without clearing it first.
            if(!LaunchActivity.fileSystem.get(i).isDrive()) {
                if(LaunchActivity.fileSystem.get(i).getCheckedStatus()) {
                    realPath = LaunchActivity.fileSystem.get(i).getRealPath();
                    if(LaunchActivity.currentDirPath != null) {
                        realPath = LaunchActivity.currentDirPath + "/" + realPath;
                    }
                    Global.selectedPathsForExplorerActionsAL.add(realPath);
                }
            }
        }
    }

    /*
    Method: collectFilesFoldersFromSelected()
    Purpose: This method is used collect the files/folders from the selected screens
    */
    public void collectFilesFoldersFromSelected(ArrayList<String> srcDirsAL, ArrayList<String> srcFilesAL) {
        for(int i=0; i<Global.selectedPathsForExplorerActionsAL.size(); i++) {
            File inputFile = new File(Global.selectedPathsForExplorerActionsAL.get(i));
            String inputFileName = inputFile.getName();
            String inputFilePath = inputFile.getParent();
            if(inputFile.isDirectory()) {
                srcDirsAL.add(inputFile.getName());
                Common.SINGLETON.getDirsFromDirPathForExplorer(inputFile, inputFile, srcDirsAL);
                Common.SINGLETON.getFilesFromDirPathForExplorer(inputFile, inputFile, srcFilesAL);
            }
            else {
                // Files are encoded as "name||parentPath", for example "a.txt||/sdcard/Download".
                // Directories contribute only their bare name plus whatever the Common helpers
                // add.
                srcFilesAL.add(inputFileName + "||" + inputFilePath);
            }
        }
    }

    /*
    Method: createTargetDirectories()
    Purpose: This method is used create the required target directories
    */
    public void createTargetDirectories(File targetDirFilePath, ArrayList<String> copyOfSrcDirs) {
        for(int i=0; i<copyOfSrcDirs.size(); i++) {
            try {
                String dirPathToCreate = copyOfSrcDirs.get(i);
                // Each entry is a path relative to the target directory. mkdirs also creates
                // missing parents, and a false result from it is ignored.
                String targetDirPath = targetDirFilePath.getPath() + File.separator + dirPathToCreate;
                File targetDirFile = new File(targetDirPath);
                if (!targetDirFile.exists()) {
                    targetDirFile.mkdirs();
                }
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /*
    Method: deleteRecursive()
    Purpose: This method deletes the given file, or the given directory along with all its contents
    */
    public void deleteRecursive(File fileOrDirectory) {
        if(fileOrDirectory.isDirectory()) {
            // Children are deleted first because File.delete fails on a directory that is not
            // empty. A failure on one child does not stop the others.
            File[] children = fileOrDirectory.listFiles();
            for(File child : children != null ? children : new File[0]) {
                try {
                    deleteRecursive(child);
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        try {
            fileOrDirectory.delete();
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
    Method: deleteRecursive_NEW_NOT_USED()
    Purpose: This method deletes the given file or directory and returns whether the deletion succeeded
    */
    public boolean deleteRecursive_NEW_NOT_USED(File fileOrDirectory) {
        boolean deleteStatus = true;
        boolean result = false;
        if(fileOrDirectory.isDirectory()) {
            for(File child : fileOrDirectory.listFiles()) {
                try {
                    deleteRecursive(child);
                }catch (Exception e) {
                    e.printStackTrace();
                    deleteStatus = false;
                }
            }
        }
        try {
            // Returns false if this entry itself could not be deleted or if a child deletion
            // threw.
            if(!fileOrDirectory.delete()) {
                deleteStatus = false;
            }
            System.out.println("*====== deleteStatus(" + fileOrDirectory + "): " + deleteStatus);
            result = deleteStatus;
        }catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /*
    Method: pasteToRemote()
    Purpose: This method pastes the given file into the target directory of the remote device in the background
    */
    public void pasteToRemote(final String targetDeviceMacAddress, final File srcFileToCopyFrom, final String targetDirPathToPaste) {
        AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Exceptions are printed and swallowed, so the caller gets no failure signal.
                    FileTransferImpl.SINGLETON.pasteToRemote(targetDeviceMacAddress, srcFileToCopyFrom, targetDirPathToPaste, Global.MODEL);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPreExecute() {
            }

            @Override
            protected void onPostExecute(Void doubleValue) {
            }
        };
        asyncTask.executeOnExecutor(Global.executor);
    }

    /*
    Method: getUserCountryCode()
    Purpose: This method is used to get the country code of the device
    */
    public void getUserCountryCode(Context context) {
        String userCountryISO = CountryCodeUtil.getUserCountryISO(context);
        // USER_COUNTRY_CODE keeps its previous value when no ISO code is found.
        if(userCountryISO != null) {
            Global.USER_COUNTRY_CODE = CountryCodeUtil.getCountryCode(userCountryISO);
        }
    }

    /*
    Method: logDeviceDetailsWithStoragePathsOnServer()
    Purpose: This method is used to check for the paths of the device and sending the DeviceDetails and Storage Paths
             to the server (log)
    */
    public void logDeviceDetailsWithStoragePathsOnServer() {
        //Log Device details along with storage paths
        String deviceDetails = "";
        String brand = Global.BRAND != null ? Global.BRAND.toLowerCase() : "";
        String model = Global.MODEL != null ? "_" + Global.MODEL.toLowerCase() : "";
        String devicePlatform = "_android";
        String platformVersion = Global.VERSIONRELEASE != null ? "_" + Global.VERSIONRELEASE.toLowerCase() : "";
        String serialNumber = Global.DEVICEID_OR_SERIAL != null ? "_" + Global.DEVICEID_OR_SERIAL.toLowerCase() : "";
        // Missing parts are dropped together with their underscore. For example, brand "brandx",
        // model "M1", release "11" and serial "ABC" give "brandx_m1_android_11_abc".
        deviceDetails = brand + model + devicePlatform + platformVersion + serialNumber;
        String storagePaths = "GALLERY_PATH: " + Global.GALLERY_PATH + ", DOWNLOADS_PATH: " + Global.DOWNLOADS_PATH + ", " +
                "DCIM_PATH: " + Global.DCIM_PATH + ", INTERNAL_STORAGE_PATH: " + Global.INTERNAL_STORAGE_PATH + ", " +
                "SDCARD_PATH: " + Global.SDCARD_PATH;
        // Written only through Log. The flag below is set whether or not that entry reaches a
        // server.
        Log.addLogEntryWithSysout("**** deviceDetails: " + deviceDetails + ", storagePaths: " + storagePaths);
        Global.LOG_DEVICE_DETAILS_ON_SERVER = true;
    }

    /*
    Method: checkAndGenerateDeviceSecureCode()
    Purpose: This method is used to check whether the secure code is generated and save it to a prop file with
             the same secure code
    */
    public void checkAndGenerateDeviceSecureCode(TextView txtViewCode) {
        //DeviceSecureCode is generated with the length Global.MY_DEVICE_SECURE_CODE_LEN
        if(Global.MY_DEVICE_SECURE_CODE == null) {
            try {
                Global.MY_DEVICE_SECURE_CODE = BeamUtil.SINGLETON.generateDeviceSecureCode(Global.MY_DEVICE_SECURE_CODE_LEN);
                PropertiesFile.SINGLETON.saveSecureCodeToDevicePropsFile(Global.MY_DEVICE_SECURE_CODE);
            } catch (Exception e) {
                Log.addLogEntryWithSysout("checkAndGenerateDeviceSecureCode -> Exception: " + e.getMessage());
            }
        }
        if(Global.MY_DEVICE_SECURE_CODE != null) {
            try {
                // The identifier has the form "<secure code>-<DEVICEID_OR_SERIAL>". If the serial
                // is null, the suffix is the text "null".
                String amazonCognitoDeviceId = Global.MY_DEVICE_SECURE_CODE + "-" + Global.DEVICEID_OR_SERIAL;
                Global.AMAZON_COGNITO_END_USER_IDENTIFIER = amazonCognitoDeviceId;
                if(txtViewCode != null) {
                    txtViewCode.setText("Device Code: " + Global.MY_DEVICE_SECURE_CODE);
                }
            } catch (Exception e) {
                Log.addLogEntryWithSysout("checkAndGenerateDeviceSecureCode -> Exception: " + e.getMessage());
            }
        }
    }

    /*
    Method: checkAndStartRemoteService()
    Purpose: This method is used to check whether the remoteService is started, if not starts it
    */
    public void checkAndStartRemoteService(Context ctx) {
        try {
            ctx.startService(new Intent(ctx, RemoteService.class));
        } catch (Exception e) {
            Log.addLogEntryWithSysout("checkAndStartRemoteService -> Exception: " + e.getMessage());
        }
    }

    /*
    Method: startRemoteService()
    Purpose: This method is used to schedule a repeating alarm that starts the RemoteService
    */
    public void startRemoteService(Context ctx) {
        Intent remoteServiceIntent = new Intent(ctx, RemoteService.class);
        PendingIntent remoteServicePendingIntent = PendingIntent.getService(ctx, Global.SERVICE_REQUEST_CODE, remoteServiceIntent, 0);
        AlarmManager alarm = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // First fires at now + SERVICE_TRIGGER_AT, then repeats every SERVICE_CHECK_INTERVAL and
        // wakes the device. Calling this again with the same request code and intent replaces the
        // earlier alarm instead of adding a second one.
        alarm.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + Global.SERVICE_TRIGGER_AT, Global.SERVICE_CHECK_INTERVAL, remoteServicePendingIntent);
    }

    /*
    Method: getHotspotIPAddress()
    Purpose: This method is used get the IP of the system that enabled hotspot
    */
    public InetAddress getHotspotIPAddress(Context ctx) {
        WifiManager wifiMgr = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp_info = wifiMgr.getDhcpInfo();
        // serverAddress is the DHCP server of the current Wi-Fi link, which is the hotspot host
        // when connected to one. A value of 0 becomes 0.0.0.0.
        InetAddress inetAddress = intToInetAddress(dhcp_info.serverAddress);
        return inetAddress;
    }

    /**
     * Converts the given 32-bit int value to a corresponding InetAddress.
     * The byte order of the address is assumed to be least-significant
     * first.
     * For example, i=0x12345678 will be converted to 0x78.0x56.0x34.0x12.
     *
     * @param  i  the int address to convert.
     * @return the equivalent InetAddress.
     */
    private InetAddress intToInetAddress(int i) {
        // Unpacks the int least-significant byte first, as DhcpInfo stores it. For example,
        // 0x0101A8C0 gives bytes C0, A8, 01, 01, which is 192.168.1.1.
        byte b[] = new byte[] {
            (byte)(0x00FF & i),
            (byte)(0x00FF & (i >>  8)),
            (byte)(0x00FF & (i >> 16)),
            (byte)(0x00FF & (i >> 24)) };

        try {
            return InetAddress.getByAddress(b);
        } catch (UnknownHostException e) {
            // getByAddress only rejects arrays of illegal length, and this array always has four
            // bytes, so this branch cannot be reached.
            throw new AssertionError();
        }
    }

    /*
    Method: showToastMessageOnUIThread()
    Purpose: This method is to show messages on UI thread
    Note: This won't block the UI thread
    */
    public void showToastMessageOnUIThread(final Activity activity, final String message) {
        // runOnUiThread runs at once when already on the UI thread; otherwise it posts the toast
        // there.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showToastMessage(activity, message);
            }
        });
    }

    /*
    Method: showToastMessage()
    Purpose: This method is to show a long toast message with centered text
    */
    public void showToastMessage(final Activity activity, String message) {
        Toast toastMsg = Toast.makeText(activity, message, Toast.LENGTH_LONG);
        TextView txtViewMsg = (TextView) toastMsg.getView().findViewById(android.R.id.message);
        // The text is centred only when the toast view contains the standard message TextView.
        if( txtViewMsg != null)
            txtViewMsg.setGravity(Gravity.CENTER);
        toastMsg.show();
    }

    /*
    Method: connectToDeviceFromConnector()
    Purpose: This method is used connect to the target device with the given device code
    */
    public void connectToDeviceFromConnector(final String secureCodeToConnectDevice) {
        AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // wait until the service has its own IP
                    while(RemoteService.IP.equalsIgnoreCase("10.0.2.11")) {
                        Thread.sleep(100);
                    }
                    UtilRestApi.uploadAndGetGeneratorDetailsFromServer(RequestSendUtil.generateConnectToDeviceRequestJson(secureCodeToConnectDevice));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPreExecute() {
            }

            @Override
            protected void onPostExecute(Void doubleValue) {
            }
        };
        asyncTask.executeOnExecutor(Global.executor);
    }

    /*
    Method: sendFCMRegistrationTokenToServer()
    Purpose: This method is used send the FCM registration token to the server
    */
    public void sendFCMRegistrationTokenToServer(final String fcmRegistrationToken) {
        AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                FCMUtil.sendFCMRegistrationTokenToServer(fcmRegistrationToken);
                return null;
            }

            @Override
            protected void onPreExecute() {
            }

            @Override
            protected void onPostExecute(Void doubleValue) {
                Global.FCM_REG_TOKEN_SENT_TO_SERVER = true;
            }
        };
        asyncTask.executeOnExecutor(Global.executor);
    }


    /*
    Method: getListOfFilesSelectedToShare()
    Purpose: This method is used get the selected files for sharing and to check if files and folders are
             considered for sharing
    */
    public int getListOfFilesSelectedToShare() {
        String fileName = "";
        String filePath = "";
        int dirCount = 0;
        // Works on a copy of the folders (dir) and files (fls), so changes to them during the loop
        // do not affect this pass. Checked directories are only counted and not added; the return
        // value is that count.
        List<Item> items = new ArrayList<Item>(LaunchActivity.dir);
        items.addAll(LaunchActivity.fls);
        for(int i=0; i<items.size(); i++) {
            fileName = items.get(i).getName();
            filePath = items.get(i).getPath();
            if(items.get(i).isChecked()) {
                File file = new File(filePath);
                if (file.isDirectory()) {
                    dirCount = dirCount + 1;
                }
                else {
                    Global.selectedPathsForExplorerActionsAL.add(filePath);
                }
            }
        }
        return dirCount;
    }

    /*
    Method: getListOfFilesFoldersSelected()
    Purpose: This method is used get the selected files and folders
    */
    public void getListOfFilesFoldersSelected() {
        String fileName = "";
        String filePath = "";
        // Checked entries from dir and from fls are both appended, so a path present in both lists
        // is added twice.
        List<Item> items1 = new ArrayList<Item>(LaunchActivity.dir);
        for(int i=0; i<items1.size(); i++) {
            fileName = items1.get(i).getName();
            filePath = items1.get(i).getPath();
            if(items1.get(i).isChecked()) {
                Global.selectedPathsForExplorerActionsAL.add(filePath);
            }
        }
        List<Item> items2 = new ArrayList<Item>(LaunchActivity.fls);
        for(int i=0; i<items2.size(); i++) {
            fileName = items2.get(i).getName();
            filePath = items2.get(i).getPath();
            if (items2.get(i).isChecked()) {
                Global.selectedPathsForExplorerActionsAL.add(filePath);
            }
        }
    }

    /*
    Method: getListOfDevicesSelected()
    Purpose: This method is used for getting the list of selected devices
    */
    public void getListOfDevicesSelected() {
        String targetDeviceMacAddress = "";
        // Appends the MAC address of each checked device to the existing global list.
        List<DevicesItem> items = new ArrayList<DevicesItem>(LaunchActivity.deviceItemList);
        for(int i=0; i<items.size(); i++) {
            targetDeviceMacAddress = items.get(i).getMacAddress();
            if(items.get(i).getCheckedStatus()) {
                Global.selectedDevicesAL.add(targetDeviceMacAddress);
            }
        }
    }

}

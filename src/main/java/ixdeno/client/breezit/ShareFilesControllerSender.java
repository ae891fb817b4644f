/*
 * Builds the browsing data for the sender screen and brings up the Wi-Fi hotspot that a receiver
 * joins. getCategorizedDirs and getExplorerDirsAndFiles fill package-visible lists that the
 * activity reads after each call, and every call replaces those lists with new ones. There are two
 * hotspot entry points. The Android 7-and-earlier path creates an open named hotspot through
 * WifiHotSpotsSet in an AsyncTask, then shows a QR code and moves network transport to Wi-Fi. The
 * Android 8+ path checks location permission and requests a local-only hotspot, whose reservation
 * is kept on the activity and later handed to turnOffHotspot. Shared state lives in Global statics
 * and in fields of the activity.
 */
package ixdeno.client.breezit;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;

import ixdeno.client.CategoryItem;
import ixdeno.client.Item;
import ixdeno.client.breezit.listeners.SenderProgressListener;
import ixdeno.client.breezit.transfer.SessionManager;
import ixdeno.client.fragments.ShareFiles_AppsFragment;
import ixdeno.client.fragments.ShareFiles_DocumentsFragment;
import ixdeno.client.fragments.ShareFiles_MusicFragment;
import ixdeno.client.fragments.ShareFiles_PhotosFragment;
import ixdeno.client.fragments.ShareFiles_VideosFragment;
import ixdeno.client.log.Log;
import ixdeno.client.utils.CategorizedActivityUtil;
import ixdeno.client.utils.FreePorts;
import ixdeno.client.utils.Global;
import ixdeno.client.utils.QRCodeGenerator;
import ixdeno.client.utils.Util;
import ixdeno.client.wifidirect.api.WifiHotSpotsGet;
import ixdeno.client.wifidirect.api.WifiHotSpotsSet;
import ixdeno.client.wifidirect.api.WifiStatus;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Holds the activity, its context and the hotspot helpers, and reads and writes Global statics
 * such as paths, network name, password and selection state. Because of that, its methods act on
 * process-wide state rather than on this instance alone.
 */
public class ShareFilesControllerSender {

    /*
    * Represents the Share Files Controller
    * Responsible for listing files/folders to users and for managing the sender's hotspot
    * */

    private ShareFilesActivitySender shareFilesActivitySender;
    /**
     * Used for storage lookup, WifiStatus and WifiManager; the no-argument constructor leaves it
     * null, so those methods need the other constructor.
     */
    private Context context;
    private WifiStatus wifiStatus;
    /**
     * Used only to stop the legacy hotspot in turnOffHotspot; it is checked for null there.
     */
    private WifiHotSpotsGet wifiHotSpotsGet;
    private WifiHotSpotsSet wifiHotSpotsSet;

    /**
     * Only indices 0 to 2 are read, as labels for Gallery, Downloads and DCIM; the internal and SD
     * card labels are written out in getCategorizedDirs.
     */
    private String[] categoryList = {"Gallery", "Downloads", "DCIM", "SD Card"};
    /**
     * Package-visible so the activity can read it directly, and reassigned on each scan. A
     * reference taken before a scan keeps the old entries.
     */
    List<CategoryItem> categoryDirs = new ArrayList<CategoryItem>();
    /**
     * After getExplorerDirsAndFiles this holds directories first and then files, so the activity
     * reads one combined list.
     */
    List<Item> fileExplorerDirs = new ArrayList<Item>();
    private List<Item> fileExplorerFiles = new ArrayList<Item>();

    /* public no-args constructor*/
    public ShareFilesControllerSender() {

    }

    /**
     * Creates its own WifiStatus from the given context. It also publishes the progress listener
     * through the SessionManager singleton, so the most recently built controller's listener is
     * the one transfers report to.
     */
    ShareFilesControllerSender(final ShareFilesActivitySender shareFilesActivitySender, final Context context,
                               WifiHotSpotsSet wifiHotSpotsSet, WifiHotSpotsGet wifiHotSpotsGet,
                               SenderProgressListener senderProgressListener) {
        this.shareFilesActivitySender = shareFilesActivitySender;
        this.context = context;
        this.wifiHotSpotsSet = wifiHotSpotsSet;
        this.wifiHotSpotsGet = wifiHotSpotsGet;
        this.wifiStatus = new WifiStatus(context);
        SessionManager.SINGLETON.senderProgressListener = senderProgressListener;
    }

    void getCategorizedDirs() {

        try {
            // A fresh list each call, so repeated scans don't duplicate categories.
            categoryDirs = new ArrayList<CategoryItem>();

            // retrieve gallery path
            Global.GALLERY_PATH = CategorizedActivityUtil.getGalleryPath();

            // check if gallery path is present
            if (Global.GALLERY_PATH != null) {
                // Categories are added in a fixed order: Gallery, Downloads, DCIM, internal
                // storage, SD card. Only directories that resolve and exist are listed.
                addPathToCategoryDir(Global.GALLERY_PATH, categoryList[0], "directory_gallery");
            }

            // retrieve downloads path
            Global.DOWNLOADS_PATH = CategorizedActivityUtil.getDirectoryDownloadsPath();

            // check if downloads path is present
            if (Global.DOWNLOADS_PATH != null) {
                addPathToCategoryDir(Global.DOWNLOADS_PATH, categoryList[1], "directory_downloads");
            }

            // retrieve dcim path
            Global.DCIM_PATH = CategorizedActivityUtil.getDirectoryDCIMPath();

            // check if dcim path is present
            if (Global.DCIM_PATH != null) {
                addPathToCategoryDir(Global.DCIM_PATH, categoryList[2], "directory_dcim");
            }

            // Set internal and external storage path in Global
            CategorizedActivityUtil.getStorageDirectories(context);


            // These two Globals are filled as a side effect of getStorageDirectories, so that call
            // must come first.
            if(Global.INTERNAL_STORAGE_PATH != null) {
                addPathToCategoryDir(Global.INTERNAL_STORAGE_PATH, "Internal storage",
                        "directory_internal_storage");
            }

            if(Global.SDCARD_PATH != null) {
                addPathToCategoryDir(Global.SDCARD_PATH, "SD Card", "directory_sdcard");
            }

        } catch (Exception e) { e.printStackTrace();}

    }

    /**
     * Appends one category card whose label counts visible entries. Missing paths, non-directories
     * and unreadable listings (null) add nothing.
     */
    private void addPathToCategoryDir(File pathFile, String category, String icon) {
        if (pathFile != null && pathFile.exists() && pathFile.isDirectory()) {
            try {
                File[] files = pathFile.listFiles();

                if(files == null)
                    return;

                // 1. get the number of files (exclude hidden files)
                int totalFiles = 0;
                // Entries whose names start with a dot count as hidden. For example, ".nomedia",
                // "a.jpg" and "b.jpg" give 2, and the label is "2 items".
                for (File file : files) {
                    if (!file.getName().startsWith(".")) {
                        totalFiles++;
                    }
                }

                // 2. create a label for the no of files
                String totalFilesStr = totalFiles + "";
                // Singular only for exactly one; 0 gives "0 items".
                if (totalFiles == 1) {
                    totalFilesStr += " item";
                } else {
                    totalFilesStr += " items";
                }

                // 3. Add directory info to categoryList
                categoryDirs.add(new CategoryItem(category, totalFilesStr,
                        pathFile.getAbsolutePath(), icon));

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // sorts items by last modified date, newest first
    private Comparator<Item> fileDateComparator = new Comparator<Item>() {
        // Compares the second item's date against the first's, so newer items sort earlier. With
        // file1 at 1000 ms and file2 at 2000 ms the result is positive, and file2 comes first.
        @Override
        public int compare(Item file1, Item file2) {
            try {
                Date file1Date = new Date(file1.getLastModified());
                Date file2Date = new Date(file2.getLastModified());
                return file2Date.compareTo(file1Date);
            } catch (Throwable throwable) {throwable.printStackTrace();}
            // Reached only if reading either date throws; the pair is then reported as "first
            // before second".
            return -1;
        }
    };

    /**
     * Rebuilds both lists from one directory level, skipping dot-named entries. Directories carry
     * their visible child count as size, files carry their byte length, and the two groups are
     * sorted separately, newest first.
     */
    void getExplorerDirsAndFiles(File directory) {
        fileExplorerDirs = new ArrayList<Item>();
        fileExplorerFiles = new ArrayList<Item>();

        // listFiles returns null for unreadable or non-directory paths. The loop then throws
        // inside the try, the exception is logged, and both lists stay empty, without the
        // placeholder entry.
        File[] files = directory.listFiles();

        try {
            for (File file : files) {

                // exclude hidden files and folders
                if (!file.getName().startsWith(".")) {

                    // lastModified Long
                    long lastModifiedLong = file.lastModified();

                    // directory: if file is dir, calculate size and add dirs to ArrayList<Item>
                    // files: if file is not dir, add files to ArrayList<Item>
                    if (file.isDirectory()) {

                        //data
                        String dataStr = "";

                        // get the number of files (exclude hidden files)
                        int data = 0;
                        // A null listing of a subfolder counts as zero items, and the scan
                        // goes on.
                        File[] files1 = file.listFiles();
                        // Only the direct children are counted, not the whole subtree, so a
                        // folder's "size" is an entry count rather than bytes.
                        for (File file1 : files1 != null ? files1 : new File[0]) {
                            if (!file1.getName().startsWith(".")) {
                                data++;
                            }
                        }

                        dataStr = data + "";
                        if (data == 1) {
                            dataStr += " item";
                        } else {
                            dataStr += " items";
                        }

                        Item dir = new Item(file.getName(), data, dataStr,
                                lastModifiedLong, file.getAbsolutePath(), "directory_icon", false);

                        fileExplorerDirs.add(dir);

                    } else {

                        // File data string
                        String dataStr = "";

                        long dataLong = file.length();
                        // Passing false selects the helper's other unit base; the exact label
                        // format comes from Util.
                        dataStr = Util.humanReadableByteCount(dataLong, false);

                        Item curFile = new Item(file.getName(), dataLong, dataStr ,
                                lastModifiedLong, file.getAbsolutePath(), "file_icon", false);

                        fileExplorerFiles.add(curFile);

                    }
                }
            }

            // An empty or all-hidden folder still yields one row. This placeholder has null path
            // and icon, so readers of the list must expect those nulls.
            if (fileExplorerDirs.size() == 0 && fileExplorerFiles.size() == 0) {
                Item curFile = new Item("No files found", 0, null, 0,
                        null, null, false);
                fileExplorerDirs.add(curFile);
            }

        } catch (Exception e) {
            // Entries added before the failure are kept and still sorted and merged below.
            Log.logExceptionWithSysout(e);
        }

        // sort dirs
        Collections.sort(fileExplorerDirs, fileDateComparator);

        // sort files
        Collections.sort(fileExplorerFiles, fileDateComparator);

        // Add all files to the 'fileExplorerDirs' List
        fileExplorerDirs.addAll(fileExplorerFiles);

    }

    /**
     * Queries mobile data through a new WifiStatus. If it is on, requests Wi-Fi as the network
     * transport and then holds this worker thread for 3000 ms before returning. Any failure is
     * logged and swallowed.
     */
    private void checkAndSetNetworkTransportWIFI() {
        try {
            // Reused twice to log how many milliseconds each WifiStatus call took.
            long time = System.currentTimeMillis();

            boolean isMobileDataEnabled = new WifiStatus(context).isMobileDataEnabled();
            Log.addLogEntryWithSysout("ShareFilesControllerSender -> checkAndSetNetworkTransportWIFI() -> isMobileDataEnabled: "
                    + isMobileDataEnabled + " " + (System.currentTimeMillis() - time) + " ms");

            if(isMobileDataEnabled) {

                time = System.currentTimeMillis();
                // set network transport as WIFI
                new WifiStatus(context).setNetworkTransportWIFI();

                Log.addLogEntryWithSysout("ShareFilesControllerSender -> checkAndSetNetworkTransportWIFI() -> setNetworkTransportWIFI: " +
                        (System.currentTimeMillis() - time) + " ms");

                // Blocking sleep, so this must never run on the UI thread; callers submit it to
                // Global.executor.
                Thread.sleep(3000);
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.logException("ShareFilesControllerSender -> checkAndSetNetworkTransportWIFI(): " + e.getMessage(), e);
        }
    }

    // turnOffHotspot() - stops the legacy hotspot, or releases the local-only hotspot reservation
    void turnOffHotspot(WifiManager.LocalOnlyHotspotReservation hotspotReservation) {
        System.out.println("ShareFilesControllerSender -> turnOffHotspot()");
        try {
            // N_MR1 is API 25, so Android 7.1 and earlier stop the hotspot through the legacy
            // helper. Later versions can only close the local-only reservation they were given.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
                if(wifiHotSpotsGet != null) {
                    wifiHotSpotsGet.startHotSpot(false);
                }
            } else {
                if(hotspotReservation != null) {
                    // Closing the reservation gives the local-only hotspot back to WifiManager; a
                    // null reservation means nothing was started on this path.
                    hotspotReservation.close();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.logException("ShareFilesControllerSender -> turnOffHotspot(): " + e.getMessage(), e);
        }
    }

    /**
     * Takes the DHCP server address reported for the current Wi-Fi link and converts it from
     * DhcpInfo's int form.
     */
    private InetAddress getHotspotIPAddress(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo d = wifiManager.getDhcpInfo();
        return intToInetAddress(d.serverAddress);
    }

    /**
     * The int holds the first octet in its lowest byte, so the bytes are taken low to high. For
     * example, 0x0101A8C0 yields C0, A8, 01, 01, which is 192.168.1.1.
     */
    private InetAddress intToInetAddress(int hostAddress) {
        byte[] addressBytes = { (byte)(0xff & hostAddress),
                (byte)(0xff & (hostAddress >> 8)),
                (byte)(0xff & (hostAddress >> 16)),
                (byte)(0xff & (hostAddress >> 24)) };

        try {
            // A four-byte array is a legal IPv4 length, so getByAddress is not expected to throw
            // here, and no name lookup is done.
            return InetAddress.getByAddress(addressBytes);
        } catch (UnknownHostException e) {
            throw new AssertionError();
        }
    }

    // notifyFragmentsDataSetReset()
    // Clears the current selection and refreshes all Send tabs
    void notifyFragmentsDataSetReset() {

        // The reset is started from the activity's executor and runs on the UI thread, which owns
        // the tabs' views. The counter is zeroed and the UI told before the selection list is cleared.
        new AsyncTask<Void, Void, Void>() {
            // onPreExecute runs on the thread that calls notifyFragmentsDataSetReset, before the
            // task is queued.
            @Override
            protected void onPreExecute() {
                Log.addLogEntryWithSysout("ShareFilesControllerSender -> notifyFragmentsDataSetReset()");
            }

            @Override
            protected Void doInBackground(Void... voids) {
                // All reset work is posted to the UI thread because it touches views and adapters.
                // doInBackground returns as soon as the post is queued, so onPostExecute may run
                // before the reset itself.
                shareFilesActivitySender.runOnUiThread(() -> {
                try {
                    // Init checked counter to 0 (refreshing selected items)
                    Global.SELECTED_ITEM_CNT = 0;
                    // Update selected info with 0 checked items
                    shareFilesActivitySender.updateShareFilesSelectedInfo(Global.SELECTED_ITEM_CNT);

                    // Clear the ArrayList, since its a reset
                    Global.selectedPathsToSendShareFilesAL.clear();

                    // File tab
                    // Refresh/Reset tab view
                    shareFilesActivitySender.notifyFileTabDataSetChanged();

                    // Photo tab
                    // Refresh/Reset tab view
                    ShareFiles_PhotosFragment shareFiles_photosFragment = (ShareFiles_PhotosFragment)
                            shareFilesActivitySender.viewPagerAdapter.getItem(1);
                    // Only the photos tab keeps its own checked state that needs explicit
                    // clearing; the other tabs are just told to redraw.
                    shareFiles_photosFragment.clearChecked();
                    shareFiles_photosFragment.notifyDataSetChanged();

                    // Music tab
                    // Refresh/Reset tab view
                    ShareFiles_MusicFragment shareFiles_musicFragment = (ShareFiles_MusicFragment)
                            shareFilesActivitySender.viewPagerAdapter.getItem(2);
                    // The getItem indices 1 to 5 must match the pager's tab order. A different
                    // order makes a cast throw, the catch below logs it, and the remaining tabs
                    // are not refreshed.
                    shareFiles_musicFragment.notifyDataSetChanged();

                    // Videos tab
                    // Refresh/Reset tab view
                    ShareFiles_VideosFragment shareFiles_videosFragment = (ShareFiles_VideosFragment)
                            shareFilesActivitySender.viewPagerAdapter.getItem(3);
                    shareFiles_videosFragment.notifyDataSetChanged();

                    // Documents tab
                    // Refresh/Reset tab view
                    ShareFiles_DocumentsFragment shareFiles_documentsFragment = (ShareFiles_DocumentsFragment)
                            shareFilesActivitySender.viewPagerAdapter.getItem(4);
                    shareFiles_documentsFragment.notifyDataSetChanged();

                    // Apps tab
                    // Refresh/Reset tab view
                    ShareFiles_AppsFragment shareFiles_appsFragment = (ShareFiles_AppsFragment)
                            shareFilesActivitySender.viewPagerAdapter.getItem(5);
                    shareFiles_appsFragment.notifyDataSetChanged();

                } catch (Exception e) {e.printStackTrace();}
                });
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {

            }
        }.executeOnExecutor(shareFilesActivitySender.activityExecutor);

    }

    // createAndStartHotSpot_Till_Android7()
    // create and start the wifi hotspot
    // then set network transport type to WIFI, instead of MOBILE
    void createAndStartHotSpot_Till_Android7() {

        // Result flows from doInBackground to onPostExecute: true only if both creating and
        // starting the hotspot succeeded.
        new AsyncTask<Void, Void, Boolean>() {

            // Runs on the calling thread before the background work, so the SSID is set before
            // setHotSpot reads it and the status text appears right away.
            @Override
            protected void onPreExecute() {

                // set ssid to network prefix + device id or serial
                Global.currentNetwork = Global.BREEZIT_NETWORK_PREFIX + Global.DEVICEID_OR_SERIAL;

                // Show hotspot progress in the UI
                shareFilesActivitySender.setHotspotStatus("Generating hotspot. Please wait...");

                Log.addLogEntryWithSysout("ShareFilesControllerSender -> createAndStartHotSpot_Till_Android7() -> Preparing hotspot...");
            }

            // The empty string is passed as the password, both here and in the QR code below, so
            // this hotspot is set up without a key.
            @Override
            protected Boolean doInBackground(Void... voids) {
                try {
                    // create hotspot
                    if(wifiHotSpotsSet.setHotSpot(Global.currentNetwork, "")) {

                        // start hotspot
                        return wifiHotSpotsSet.startHotSpot(true);

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    Log.logException("ShareFilesControllerSender -> createAndStartHotSpot_Till_Android7(): " + e.getMessage(), e);
                }
                // Reached when setHotSpot returns false or either call throws; onPostExecute then
                // does nothing, and the status text stays at the "Generating" message.
                return false;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // once hotspot is started successfully,
                if(result) {
                    try {

                        // Marks the hotspot as up for other code that reads Global.HOTSPOT_STATUS.
                        Global.HOTSPOT_STATUS = 1;

                        // Generate qrcode bitmap
                        Bitmap qrCodeBmp = new QRCodeGenerator()
                                .generateQRCodeForWiFi(Global.currentNetwork, "", "None",
                                        "" + FreePorts.SINGLETON.httpdCommunicationPort);

                        // displays the qrcode bitmap in the UI
                        shareFilesActivitySender.displayQRCodeBitmapInUI(qrCodeBmp);

                        // Display the network name in UI
                        shareFilesActivitySender.setHotspotStatus("Your network: " + Global.currentNetwork);
                        // The transport switch is sent to the executor rather than run here
                        // because it may sleep for three seconds, and onPostExecute runs on the UI
                        // thread.
                        Log.addLogEntryWithSysout("ShareFilesControllerSender -> createAndStartHotSpot_Till_Android7() " +
                                "-> Your network: " + Global.currentNetwork);

                        // If mobile data is enabled,
                        // set network transport type to WIFI
                        Global.executor.execute(() -> checkAndSetNetworkTransportWIFI());

                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.logException("ShareFilesControllerSender -> createAndStartHotSpot_Till_Android7(): " + e.getMessage(), e);
                    }
                }

            }
        }.executeOnExecutor(Global.executor);

    }

    /**
     * The status text and logs are shown before the permission check, which may leave this call
     * waiting on the user's answer in the activity.
     */
    void createAndStartHotSpot_Android8_And_Later() {

        // Show hotspot progress in the UI
        shareFilesActivitySender.setHotspotStatus("Generating hotspot. Please wait...");

        Log.addLogEntryWithSysout("ShareFilesControllerSender -> createAndStartHotSpot_Android8_And_Later() -> Preparing hotspot...");
        Log.addLogEntryWithSysout("ShareFilesControllerSender -> createAndStartHotSpot_Android8_And_Later() -> Global.MY_IP: " + Global.MY_IP);

        checkForPermissionsAndTurnOnHotspot();

    }

    // check for permissions and request for the required permission
    // once permission is acquired attempt turning on hotspot
    private void checkForPermissionsAndTurnOnHotspot() {

        // Runtime location permission exists only from Android 6. Without it, nothing is started
        // here. The activity's permission result callback receives this request code and can call
        // turnOnHotspot, which is package-visible for that reason.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Runtime permissions exist only from API 23. When the permission is missing, the
            // hotspot is not started here; the activity's permission result for this request code
            // is expected to call turnOnHotspot.
            if (shareFilesActivitySender.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                Log.addLogEntryWithSysout("ShareFilesControllerSender -> checkForPermissionsAndGetHotspotList() -> PROMPT FOR ACCESS_FINE_LOCATION PERMISSION");
                shareFilesActivitySender.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        shareFilesActivitySender.PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION_TO_TURN_ON_HOTSPOT);

            } else {
                Log.addLogEntryWithSysout("ShareFilesControllerSender -> checkForPermissionsAndGetHotspotList() -> ACCESS_FINE_LOCATION PERMISSION_GRANTED");
                turnOnHotspot();
            }
        } else {
            Log.addLogEntryWithSysout("ShareFilesControllerSender -> checkForPermissionsAndGetHotspotList() -> ACCESS_FINE_LOCATION PERMISSION_GRANTED");
            // Below API 23 the install-time grant is taken as enough. The log line reuses the
            // granted message.
            turnOnHotspot();
        }
    }

    // Attempting turning on hotspot
    void turnOnHotspot() {
        // startLocalOnlyHotspot needs API 26 or later, so this is reached only through the Android
        // 8+ entry point or the permission callback.
        try {

            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(context.WIFI_SERVICE);
            // Results arrive asynchronously. new Handler() binds the callbacks to the calling
            // thread's Looper, so this must be called on a thread that has one, such as the UI
            // thread.
            wifiManager.startLocalOnlyHotspot(new WifiManager.LocalOnlyHotspotCallback() {
                @Override
                public void onStarted(WifiManager.LocalOnlyHotspotReservation reservation) {
                    // The SSID is trimmed and the pre-shared key copied into Global before
                    // showHotspotDetailsInUI runs, because that UI step reads them from there.
                    super.onStarted(reservation);

                    // Initialize reservation
                    shareFilesActivitySender.hotspotReservation = reservation;
                    // Set hotspot name of node
                    Global.currentNetwork = shareFilesActivitySender.hotspotReservation.getWifiConfiguration().SSID.trim();
                    // Set hotspot password of node
                    Global.currentNetworkPwd = shareFilesActivitySender.hotspotReservation.getWifiConfiguration().preSharedKey;
                    shareFilesActivitySender.hotspotReservation.getWifiConfiguration();

                    Log.addLogEntryWithSysout("ShareFilesControllerSender -> turnOnHotspot() -> " +
                            "onStarted: " + shareFilesActivitySender.hotspotReservation.getWifiConfiguration().SSID);

                    // Logs only whether a password exists, never its value.
                    Log.addLogEntryWithSysout("ShareFilesControllerSender -> turnOnHotspot() -> " +
                            "onStarted: password set: " + (Global.currentNetworkPwd != null));

                    // Display qr of network, once hotspot is started successfully
                    shareFilesActivitySender.showHotspotDetailsInUI();
                }

                @Override
                public void onStopped() {
                    super.onStopped();
                    Log.addLogEntryWithSysout("ShareFilesControllerSender -> turnOnHotspot() -> onStopped()");
                }

                @Override
                public void onFailed(int reason) {
                    // The reason code is only logged; every failure reason shows the same
                    // permission hint.
                    super.onFailed(reason);
                    shareFilesActivitySender.setHotspotStatus("Failed to generate hotspot \nPlease check if required permissions are granted");
                    Log.addLogEntryWithSysout("ShareFilesControllerSender -> turnOnHotspot() -> onFailed() -> reasoncode: " + reason);
                }
            }, new Handler());
        } catch (SecurityException e) {
            Log.logException("ShareFilesControllerSender -> turnOnHotspot() -> " + e.getMessage(), e);
            // Location services being switched off is recognised only by text in the exception
            // message, matched case-insensitively on both phrases.
            if(e.getMessage() != null && e.getMessage().toLowerCase().contains("location")
                    && e.getMessage().toLowerCase().contains("not enabled")) {
                shareFilesActivitySender.setHotspotStatus("Could not generate hotspot \nPlease enable device location and try again");
                System.out.println("ShareFilesControllerSender -> turnOnHotspot() -> " + "locationSettingsAttempted: " + shareFilesActivitySender.locationSettingsManuallyAttempted);
                // The activity's flag limits the automatic location prompt to cases where the user
                // hasn't already tried enabling it manually, so a repeated failure shows only the
                // message.
                if(!shareFilesActivitySender.locationSettingsManuallyAttempted) {
                    shareFilesActivitySender.enableGPSAndGenerateHotspot();
                }
            }

        } catch (Exception e) {
            Log.logException("ShareFilesControllerSender -> turnOnHotspot() -> Exception: " + e.getMessage(), e);
            // This message means a local-only hotspot request is already active. The details
            // already held in Global and on the activity are shown instead of starting another
            // one.
            if(e.getMessage() != null && e.getMessage().toLowerCase().contains("active localonlyhotspot request")) {
                shareFilesActivitySender.showHotspotDetailsInUI();
            } else {
                // Any other failure only updates the status text; no retry is started here.
                shareFilesActivitySender.setHotspotStatus("Could not generate hotspot \nPlease check if device location is enabled");
            }
        }

    }
}

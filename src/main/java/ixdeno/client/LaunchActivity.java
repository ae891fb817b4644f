package ixdeno.client;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.RemoteException;
import android.view.View;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import ixdeno.client.beam.testhotspot.SendStateListener;
import ixdeno.client.devices.DeviceArrayAdapter;
import ixdeno.client.devices.DeviceExplorerArrayAdapter;
import ixdeno.client.devices.DeviceExplorerItem;
import ixdeno.client.devices.DevicesItem;
import ixdeno.client.devices.DevicesListener;
import ixdeno.client.devices.FileTransferImpl;
import ixdeno.client.devices.FileTransferListener;
import ixdeno.client.handler.MessageHandler;
import ixdeno.client.handler.MyDevicesStatusHandler;
import ixdeno.client.log.Log;
import ixdeno.client.service.Common;
import ixdeno.client.service.LaunchReceiver;
import ixdeno.client.service.listeners.RemoteServiceImpl;
import ixdeno.client.service.listeners.RemoteServiceListener;
import ixdeno.client.utils.DeviceDetails;
import ixdeno.client.utils.FreePorts;
import ixdeno.client.utils.Global;
import ixdeno.client.utils.LaunchActivityUtil;
import ixdeno.client.utils.PropertiesFile;
import ixdeno.client.utils.Util;
import ixdeno.client.wakelock.WakeLockImpl;
import ixdeno.client.wakelock.WakeLockListener;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Regions;
import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class LaunchActivity extends BaseMenuActivity implements SearchView.OnQueryTextListener, SendStateListener, DevicesListener, FileTransferListener, WakeLockListener, RecyclerViewAdapter.ItemListener, PopupMenu.OnMenuItemClickListener, RemoteServiceListener {

    private static Activity activity;
    private static Context mContext;

    String action = "";
    private final Executor backgroundExecutor = Executors.newSingleThreadExecutor();
    private final String prefKey = "checkedIxdenoInstallReferrer";
    Executor launchActivityExecutor = Executors.newFixedThreadPool(3);

    private PowerManager.WakeLock mWakeLock;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        checkInstallReferrer();

        RemoteServiceImpl.SINGLETON.addRemoteServiceListener(this);

        init();

        registerSendStateListener(this);

        FileTransferImpl.SINGLETON.addFileTransferListener(this);

        WakeLockImpl.SINGLETON.addWakeLockListener(this);


    }

    void checkInstallReferrer() {
        System.out.println(new Date() + "\t checkInstallReferrer() -> start");
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // The flag is stored only after an OK response, so an unsupported service, an unavailable
        // service or a RemoteException leaves it false and the check runs again on the next
        // onCreate. getPreferences() is private to this activity, so other activities never see
        // this key.
        if (prefs.getBoolean(prefKey, false)) {
            System.out.println(new Date() + "\t checkInstallReferrer() -> already called");
            return;
        }

        System.out.println(new Date() + "\t checkInstallReferrer() -> calling first time");

        final InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(this).build();
        // The referrer connection is started from the single-thread background executor so
        // onCreate does not wait for it.
        backgroundExecutor.execute(() -> getInstallReferrerFromClient(referrerClient));
    }

    void getInstallReferrerFromClient(final InstallReferrerClient referrerClient) {
        referrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                switch (responseCode) {
                    case InstallReferrerClient.InstallReferrerResponse.OK:
                        System.out.println(new Date() + "\t getInstallReferrerFromClient() -> InstallReferrerResponse.OK");
                        // Connection established
                        ReferrerDetails response = null;
                        try {
                            response = referrerClient.getInstallReferrer();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                            // Returns before the flag is written, so the referrer is requested
                            // again on the next launch.
                            return;
                        }
                        String referrerUrl = response.getInstallReferrer();

                        System.out.println(new Date() + "\t getInstallReferrerFromClient() -> referrerUrl: " + referrerUrl);

                        trackInstallReferrer(referrerUrl);

                        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
                        // trackInstallReferrer only posts its work, so the flag is committed
                        // before the receiver has run. commit() writes synchronously on this
                        // callback thread.
                        prefs.edit().putBoolean(prefKey, true).commit();

                        // End connection
                        referrerClient.endConnection();
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                        System.out.println(new Date() + "\t getInstallReferrerFromClient() -> InstallReferrerResponse.FEATURE_NOT_SUPPORTED");
                        // API not available on the current Play Store app
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                        System.out.println(new Date() + "\t getInstallReferrerFromClient() -> InstallReferrerResponse.SERVICE_UNAVAILABLE");
                        // Connection could not be established
                        break;
                }
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
                System.out.println(new Date() + "\t getInstallReferrerFromClient() -> onInstallReferrerServiceDisconnected");
            }
        });
    }

    private void trackInstallReferrer(final String referrerUrl) {
        // The referrer is handed to LaunchReceiver on the main looper, the thread a broadcast
        // receiver normally runs on. The intent carries the Play Store INSTALL_REFERRER action and
        // a "referrer" extra, so the receiver sees it in the form it gets as a broadcast.
        new Handler(getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                final LaunchReceiver ixdenoLaunchReceiver = new LaunchReceiver();

                Intent intent = new Intent("com.android.vending.INSTALL_REFERRER");
                intent.putExtra("referrer", referrerUrl);
                ixdenoLaunchReceiver.onReceive(getApplicationContext(), intent);
            }
        });
    }

    /**
     * True acquires the lock, creating it on first use. False releases it if held and then drops
     * the instance, so the next true call builds a new lock.
     */
    public void acquireWakeLock(boolean isLeechingWorkManager) {

        boolean leeching = isLeechingWorkManager;

        if (mWakeLock == null) {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

            // SCREEN_DIM_WAKE_LOCK keeps the screen on, though dimmed. ON_AFTER_RELEASE resets the
            // user-activity timer on release, so the screen stays on a little after the lock is
            // let go.
            mWakeLock =
                    powerManager.newWakeLock(
                            PowerManager.SCREEN_DIM_WAKE_LOCK |
                                    PowerManager.ON_AFTER_RELEASE,
                            "ixdeno:transfers");
        }

        if(leeching){
            mWakeLock.acquire();

            Log.addLogEntryWithSysout("Acquired the wake lock");
        } else {
            if(mWakeLock.isHeld()){
                mWakeLock.release();

                Log.addLogEntryWithSysout("Released the wake lock");
            }

            // Cleared even when the lock was not held, so a false call always leaves no lock
            // object behind.
            mWakeLock = null;
        }
    }

    public static Activity getActivity(){
        return activity;
    }

    public static Context getContext(){
        return mContext;
    }

    /**
     * activity and mContext are set first so the static getters return this instance before any
     * step below runs.
     */
    private void init() {
        activity = this;
        mContext = getApplicationContext();

        setActionBarIcon();

        DeviceDetails.getDeviceDetails(this);

        // The fragment-initiated flags must be reset before the tabs and fragments are created
        // below, so each new fragment sees them as false.
        resetGlobalVariablesOnCreate();

        setupTabLayoutWithRequiredFragments();

        setSelectedTab();

        LaunchActivityUtil.SINGLETON.readSavedDetailsFromDevice(this);

        // Must run before the queued-message check below, which is skipped while this code is
        // null.
        Global.MY_DEVICE_SECURE_CODE = PropertiesFile.SINGLETON.fetchSecureCodeFromDevicePropsFile();

        if (Util.isNetworkAvailable(this)) {
            checkAndSendFCMRegistrationTokenToServer();
        }

        checkAndInitExplorerView();

        checkAndInitMyDevicesView();

        // Each of these one-time steps runs only while its Global flag is false, so recreating the
        // activity does not repeat them.
        if (!Global.CLEAR_MESSAGES_INITIATED && Global.MY_DEVICE_SECURE_CODE != null) {
            LaunchActivityUtil.SINGLETON.checkForQueuedMessagesOnServerAndDelete();
        }

        if (!Global.FREE_PORTS_INITIALIZED) {
            FreePorts.SINGLETON.getFreePortsAndStartNanoHTTPDServer();
        }

        if (!Global.MSG_HANDLER_INITIATED) {
            try {
                // Waits 2000 ms after the port and server start above before the handlers are
                // initialised. Any exception, including an interrupt, is only printed, and
                // onCreate carries on.
                Thread.sleep(2000);

                MessageHandler.SINGLETON.init();

                MyDevicesStatusHandler.SINGLETON.init();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The transfer type always returns to ONLINE and the hotspot IP and SSID are cleared on every
     * create. The executor and the Cognito provider are built only once and then kept across
     * recreations.
     */
    private void resetGlobalVariablesOnCreate() {
        Global.TRANSFER_TYPE = Global.ONLINE;
        Global.TRANSFER_FRAGMENT_INITIATED = false;
        Global.EXPLORER_FRAGMENT_INITIATED = false;
        Global.MYDEVICES_FRAGMENT_INITIATED = false;
        Global.HOTSPOT_IP = null;
        Global.CONNECTED_TO_HOTSPOT_SSID = null;

        if (Global.executor == null) {
            Global.executor = Executors.newFixedThreadPool(Global.nThreads);
        }

        if (Common.SINGLETON.credentialsProvider == null) {
            // The credentials provider is fixed to the US_EAST_1 region.
            Common.SINGLETON.credentialsProvider = new CognitoCachingCredentialsProvider(getApplicationContext(), Common.SINGLETON.developerProvider, Regions.US_EAST_1);
        }
    }

    private void setupTabLayoutWithRequiredFragments() {
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        setupViewPager(viewPager);

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        tabsView = (CoordinatorLayout) findViewById(R.id.launch_tabs_view);

        initOnTabSelectedListener();
    }

    private void initOnTabSelectedListener() {
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Rebuilds the options menu so it matches the newly selected tab.
                invalidateOptionsMenu();
                int position = tab.getPosition();

                // Tab positions are mapped to 0 for the explorer and 1 for devices. Any other tab
                // leaves the panels as they are.
                if (position == Global.TAB_SELECTED_EXPLORER) {
                    showOrHideShareFilesSendReceiveLayout(0);
                } else if (position == Global.TAB_SELECTED_DEVICES) {
                    showOrHideShareFilesSendReceiveLayout(1);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    /**
     * On the explorer tab, the share and storage panels show only while the category grid is
     * visible. On the devices tab they are always hidden. Other values do nothing.
     */
    private void showOrHideShareFilesSendReceiveLayout(int position) {
        switch (position) {
            case 0:
                if (localExplorerCategoryRecycleView.getVisibility() == View.VISIBLE) {
                    showOrHideStorageAndShareFilesLayout(true);
                } else {
                    showOrHideStorageAndShareFilesLayout(false);
                }
                break;
            case 1:
                showOrHideStorageAndShareFilesLayout(false);
                break;
        }
    }

    /**
     * Directories come first in the search list, then files. The adapter gets its own list, so
     * later changes to dir or fls do not reach it. On any exception, including a null dir, the old
     * adapter stays.
     */
    private void initSearchAdapter() {
        try {
            List<Item> values = new ArrayList<>(dir);

            if (fls != null) {
                values.addAll(new ArrayList<>(fls));
            }

            searchAdapter = new FileArrayAdapter(this, R.layout.explorer_view, values, Global.VIEW_TYPE_SEARCH, "");

            localExplorerSearchList.setAdapter(searchAdapter);

            localExplorerSearchList.setOnScrollListener(searchAdapter);
        } catch (Exception e) {
            System.out.println("initSearchAdapter -> Exception: " + e.getMessage());
        }
    }

    /**
     * With no pending action, the category grid hides the footer and the file list shows the copy
     * icons with empty status text. With a pending action the footer always shows. COPY,
     * COPY_FROM_DEVICE and MOVE get paste icons in any letter case; any other action gets copy
     * icons. If neither view is visible, the icons are left unchanged.
     */
    private void checkAndShowFooterLocalExplorer() {
        if (Global.EXPLORER_ACTION == null) {
            if (localExplorerCategoryRecycleView.getVisibility() == View.VISIBLE) {
                doNotShowFooterLocal();
            } else if (localExplorerListView.getVisibility() == View.VISIBLE) {
                showFooterLocal();
                localExplorerStatusBarText.setText("");
                localExplorerStatusBarLL.setVisibility(View.VISIBLE);
                showCopyFooterIconsAndHidePasteFooterIcons();
            }
        } else {
            showFooterLocal();
            localExplorerStatusBarLL.setVisibility(View.VISIBLE);
            if (localExplorerCategoryRecycleView.getVisibility() == View.VISIBLE) {
                showPasteFooterIconsAndHideCopyFooterIcons();
            } else if (localExplorerListView.getVisibility() == View.VISIBLE) {
                if (Global.EXPLORER_ACTION.equalsIgnoreCase("COPY") || Global.EXPLORER_ACTION.equalsIgnoreCase("COPY_FROM_DEVICE")) {
                    showPasteFooterIconsAndHideCopyFooterIcons();
                } else if (Global.EXPLORER_ACTION.equalsIgnoreCase("MOVE")) {
                    showPasteFooterIconsAndHideCopyFooterIcons();
                } else {
                    showCopyFooterIconsAndHidePasteFooterIcons();
                }
            }
        }
    }

    private void showOrHideStorageAndShareFilesLayout(boolean show) {
        if (show) {
            shareFilesLL.setVisibility(View.VISIBLE);
            storageHorizontalScrollView.setVisibility(View.VISIBLE);
        } else {
            shareFilesLL.setVisibility(View.GONE);
            storageHorizontalScrollView.setVisibility(View.GONE);
        }
    }

    private void showOrHideAddConnectDevicePanel(boolean show) {
        if (show) {
            deviceAddDeviceBtnLL.setVisibility(View.VISIBLE);
        } else {
            deviceAddDeviceBtnLL.setVisibility(View.GONE);
        }
    }

    private void showFooterLocal() {
        localExplorerFooter.setVisibility(View.VISIBLE);
    }

    private void doNotShowFooterLocal() {
        localExplorerFooter.setVisibility(View.GONE);
    }

    private void showFooterDevice() {
        deviceExplorerFooter.setVisibility(View.VISIBLE);
    }

    private void doNotShowFooterDevice() {
        deviceExplorerFooter.setVisibility(View.GONE);
    }

    /**
     * With no pending action, the device list and the drive list hide the footer, and the explorer
     * list shows the copy icons. The remote file editor shows only Save and hides the status bar.
     * With a pending action, COPY_FROM_SEARCH_VIEW also gets paste icons here, unlike the local
     * footer.
     */
    private void checkAndShowFooterDevice() {
        if (Global.EXPLORER_ACTION == null) {
            if (devicesListView.getVisibility() == View.VISIBLE) {
                doNotShowFooterDevice();
            } else if (deviceDriveListView.getVisibility() == View.VISIBLE) {
                doNotShowFooterDevice();
            } else if (deviceExplorerListView.getVisibility() == View.VISIBLE) {
                showFooterDevice();
                deviceStatusBarLL.setVisibility(View.VISIBLE);
                showCopyFooterIconsAndHidePasteFooterIcons_ForDevice();
            } else if (deviceRemoteFileScrollView.getVisibility() == View.VISIBLE) {
                showFooterDevice();
                deviceStatusBarLL.setVisibility(View.GONE);
                showSaveFooterIconsAndHideCopyPasteFooterIcons_ForDevice();
            }
        } else {
            showFooterDevice();
            deviceStatusBarLL.setVisibility(View.VISIBLE);
            if (devicesListView.getVisibility() == View.VISIBLE) {
                showPasteFooterIconsAndHideCopyFooterIcons_ForDevice();
            } else if (deviceDriveListView.getVisibility() == View.VISIBLE) {
                showPasteFooterIconsAndHideCopyFooterIcons_ForDevice();
            } else if (deviceExplorerListView.getVisibility() == View.VISIBLE) {
                if (Global.EXPLORER_ACTION.equalsIgnoreCase("COPY") || Global.EXPLORER_ACTION.equalsIgnoreCase("COPY_FROM_DEVICE") || Global.EXPLORER_ACTION.equalsIgnoreCase("COPY_FROM_SEARCH_VIEW")) {
                    showPasteFooterIconsAndHideCopyFooterIcons_ForDevice();
                } else if (Global.EXPLORER_ACTION.equalsIgnoreCase("MOVE")) {
                    showPasteFooterIconsAndHideCopyFooterIcons_ForDevice();
                } else {
                    showCopyFooterIconsAndHidePasteFooterIcons_ForDevice();
                }
            }
        }
    }

    /**
     * Each of these helpers hides the other icons first, so only one icon set is visible at a
     * time.
     */
    private void showPasteFooterIconsAndHideCopyFooterIcons_ForDevice() {
        deviceExplorerFooterCopy.setVisibility(View.GONE);
        deviceExplorerFooterSave.setVisibility(View.GONE);
        deviceExplorerFooterPaste.setVisibility(View.VISIBLE);
        deviceExplorerFooterCancel.setVisibility(View.VISIBLE);
    }

    private void showCopyFooterIconsAndHidePasteFooterIcons_ForDevice() {
        deviceExplorerFooterPaste.setVisibility(View.GONE);
        deviceExplorerFooterCancel.setVisibility(View.GONE);
        deviceExplorerFooterSave.setVisibility(View.GONE);
        deviceExplorerFooterCopy.setVisibility(View.VISIBLE);
    }

    private void showSaveFooterIconsAndHideCopyPasteFooterIcons_ForDevice() {
        deviceExplorerFooterCopy.setVisibility(View.GONE);
        deviceExplorerFooterPaste.setVisibility(View.GONE);
        deviceExplorerFooterCancel.setVisibility(View.GONE);
        deviceExplorerFooterSave.setVisibility(View.VISIBLE);
    }

    LinearLayout deviceHeaderLL, localExplorerHeaderLL, deviceStatusBarLL, localExplorerStatusBarLL, shareFilesLL, deviceAddDeviceBtnLL, localExplorerSortFilterLL;
    HorizontalScrollView storageHorizontalScrollView;
    ImageView deviceHeaderHomeImage, localExplorerHeaderHomeImage;
    TextView deviceHeaderSelectedDevice, deviceHeaderNavigationPath, localExplorerHeaderText, internalStorageDetails, externalStorageDetails, deviceStatusBarText, localExplorerStatusBarText, deviceProcessingInfoText, localExplorerFilterText, localExplorerFilterBtn, localExplorerSortText, localExplorerSortBtn
            , internalStorageProgressBarPerc, externalStorageProgressBarPerc;
    ProgressBar internalStorageProgressBar, externalStorageProgressBar;

    CardView internalStorageCardView, externalStorageCardView;

    ProgressDialog progressDialog;
    Runnable workRunnable;

    private RelativeLayout indexingStatus;


    int copyToMedia;

    RelativeLayout localExplorerFooter, localExplorerFooterCopy, localExplorerFooterPaste, localExplorerFooterCut, localExplorerFooterSendTo, localExplorerFooterDelete, localExplorerFooterRename,
            localExplorerFooterShareToOtherApps, localExplorerFooterNewFolder, localExplorerFooterCancel;
    RelativeLayout deviceExplorerFooter, deviceExplorerFooterCopy, deviceExplorerFooterPaste, deviceExplorerFooterCancel, deviceExplorerFooterSave;

    int deleteFrom = 0;

    /**
     * These lists are static, so every instance of this activity and any other class reads and
     * writes the same contents.
     */
    public static List<CategoryItem> categoryDir = new ArrayList<>();
    public static List<DevicesItem> deviceItemList = new ArrayList<>();
    public static List<DeviceExplorerItem> fileSystem = new ArrayList<>();
    public static List<Item> dir = new ArrayList<>();
    public static List<Item> fls = new ArrayList<>();

    private RecyclerView localExplorerCategoryRecycleView;
    private RecyclerViewAdapter categoryAdapter;

    private ListView devicesListView, deviceExplorerListView, localExplorerListView, deviceDriveListView;

    private DeviceArrayAdapter devicesAdapter;
    private DeviceExplorerArrayAdapter devicesExplorerAdapter;

    private FileArrayAdapter fileArrayAdapter;

    private final int PERMISSIONS_REQUEST_WRITE_STORAGE = 131;
    private final int PERMISSIONS_REQUEST_WRITE_STORAGE_FROM_REMOTE = 321;

    //reqCode can be any.
    private final int RQS_OPEN_DIRECTORY = 402;
    Uri uriFromDocumentTree = null;

    private String CATEGORY_NAME = "CATEGORY";
    private String GALLERY_NAME = "Gallery";
    private String VIDEOS_NAME = "Videos";
    private String MUSIC_NAME = "Music";
    private String DOCUMENT_NAME = "Documents";
    private String DOWNLOADS_NAME = "Downloads";
    private String APPS_NAME = "Apps";
    private String WHATSAPP_NAME = "WhatsApp";
    private String INTERNAL_STORAGE_NAME = "Internal storage";
    private String EXTERNAL_STORAGE_NAME = "SD card";
    private String SELECTED_CATEGORY_ITEM = null;

    private TextView connectDeviceBtn, deleteDeviceBtn;

    CardView shareFilesSendCV, shareFilesReceiveCV;

    CoordinatorLayout tabsView;

    private TabLayout tabLayout;
    private ViewPager viewPager;

    private SearchView searchView;
    private FileArrayAdapter searchAdapter;
    private ListView localExplorerSearchList;

    public EditText deviceRemoteFileEditText;
    private ScrollView deviceRemoteFileScrollView;
    ScrollView deviceProcessingInfoSV;

    private File currentlyLoadedDirPathLocal;
    public static String currentDirPath = null;
    public static String currentFilePath = null;


    private final int REQUEST_WRITE_STORAGE_REQUEST_CODE = 101;

    private TextView thisDeviceCode;
    private String selectedDeviceMacAddress;
    private String selectedDeviceIPAddress;
    private String selectedDeviceName;
    private String selectedDeviceConnectionType;
    private String selectedDeviceOS;

    /**
     * Runnables posted here always run on the UI thread, whichever thread posts them.
     */
    android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());

    CardView deviceInstructionsCV;

    private int connectToHotSpotAttempt = 0;

    SendStateListener sendStateListener = null;


}

/*
 * Runs the app's main screen as a two-tab pager: the first tab is a local file manager with a
 * category grid, a directory list, search results, sort and filter popups and an action footer,
 * and the second tab browses remote devices' drives, folders and text files. onCreate calls init,
 * which resets shared Global flags, builds the tabs and starts two background waits that fill each
 * tab's views once Global reports that tab's fragment as initiated. Local explorer adapters are
 * rebuilt from the static lists dir and fls, device adapters from fileSystem and deviceItemList,
 * and pending actions travel through Global.EXPLORER_ACTION and
 * Global.selectedPathsForExplorerActionsAL. Transfer, device, wake lock and remote service
 * singletons call back into this activity, which moves every view change onto the main thread.
 */
package ixdeno.client;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.RemoteException;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import ixdeno.client.beam.HotspotUtil;
import ixdeno.client.beam.server.FileServer;
import ixdeno.client.beam.testhotspot.SendStateListener;
import ixdeno.client.breezit.ShareFilesActivityReceiver;
import ixdeno.client.breezit.ShareFilesActivitySender;
import ixdeno.client.devices.DeviceArrayAdapter;
import ixdeno.client.devices.DeviceExplorerActivityUtil;
import ixdeno.client.devices.DeviceExplorerArrayAdapter;
import ixdeno.client.devices.DeviceExplorerItem;
import ixdeno.client.devices.DevicesItem;
import ixdeno.client.devices.DevicesListener;
import ixdeno.client.devices.EditorImpl;
import ixdeno.client.devices.FileTransferImpl;
import ixdeno.client.devices.FileTransferListener;
import ixdeno.client.devices.MyDevices;
import ixdeno.client.devices.MyDevicesImpl;
import ixdeno.client.fragments.ExplorerFragment;
import ixdeno.client.fragments.MyDevicesFragment;
import ixdeno.client.handler.MessageHandler;
import ixdeno.client.handler.MyDevicesStatusHandler;
import ixdeno.client.log.Log;
import ixdeno.client.searchindex.SearchHandler;
import ixdeno.client.searchindex.Traverse;
import ixdeno.client.service.Common;
import ixdeno.client.service.LaunchReceiver;
import ixdeno.client.service.listeners.RemoteServiceImpl;
import ixdeno.client.service.listeners.RemoteServiceListener;
import ixdeno.client.utils.CategorizedActivityUtil;
import ixdeno.client.utils.CommonActivityUtil;
import ixdeno.client.utils.DeviceDetails;
import ixdeno.client.utils.FileExplorerActivityUtil;
import ixdeno.client.utils.FreePorts;
import ixdeno.client.utils.Global;
import ixdeno.client.utils.LaunchActivityUtil;
import ixdeno.client.utils.PropertiesFile;
import ixdeno.client.utils.ReferUtil;
import ixdeno.client.utils.RemoteFileEdit_FileTypeValidator;
import ixdeno.client.utils.SimpleUtils;
import ixdeno.client.utils.StorageUtil;
import ixdeno.client.utils.Util;
import ixdeno.client.wakelock.WakeLockImpl;
import ixdeno.client.wakelock.WakeLockListener;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Regions;
import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;

/**
 * Main screen hosting the local file explorer: a category grid, a directory list, a search list,
 * sort and filter popups, and a footer whose buttons switch between copy mode and paste mode. It
 * also receives the transfer, device, wake lock and remote service callbacks it implements.
 *
 * Single activity that drives both the local file explorer and the browser for remote devices. The
 * two share the static fields currentDirPath and currentFilePath, so opening a remote drive or
 * folder overwrites the path the local explorer last used.
 *
 * Main screen that hosts the local file explorer, the share send/receive cards and the device
 * list. Explorer actions (copy, cut, rename, delete, paste) pass state through
 * Global.selectedPathsForExplorerActionsAL and Global.EXPLORER_ACTION, so each footer handler
 * resets or reads those before acting.
 *
 * Class to run the Launch activity
 *
 * Main screen with two tabs, the local file manager and the remote device explorer. It is also the
 * callback target for search, transfer state, device, wake lock, category grid and popup menu
 * events.
 */
public class LaunchActivity extends BaseMenuActivity implements SearchView.OnQueryTextListener, SendStateListener, DevicesListener, FileTransferListener, WakeLockListener, RecyclerViewAdapter.ItemListener, PopupMenu.OnMenuItemClickListener, RemoteServiceListener {

    /**
     * Set by init to the running instance so the static getActivity can hand it to other classes;
     * connectDeviceAction also passes it to the toast helpers.
     */
    private static Activity activity;
    /**
     * Application context captured in init and returned by getContext, for callers that hold no
     * activity reference.
     */
    private static Context mContext;

    /**
     * Holds the launching intent's "action" extra, read only after the explorer views exist; the
     * value openDownloads makes the explorer open the downloads folder at start.
     */
    String action = "";
    /**
     * Single background thread used only by the install referrer lookup, so the client connection
     * is started off the main thread; onDestroy shuts it down.
     */
    private final Executor backgroundExecutor = Executors.newSingleThreadExecutor();
    /**
     * Activity-private preference key; once stored as true after a successful referrer read,
     * checkInstallReferrer returns at once on every later launch.
     */
    private final String prefKey = "checkedIxdenoInstallReferrer";
    /**
     * Pool of three threads for the two fragment-ready polling tasks and the two storage usage
     * tasks, so the two polling loops can wait side by side without blocking each other; onDestroy
     * shuts it down.
     */
    Executor launchActivityExecutor = Executors.newFixedThreadPool(3);

    /**
     * Created lazily by acquireWakeLock and set back to null on every release request, so the next
     * acquire builds a fresh lock object.
     */
    private PowerManager.WakeLock mWakeLock;

    /**
     * Sets the screen up in a fixed order: portrait lock, one-time referrer check, remote service
     * listener, then init, which builds all views and global state, and finally the send state,
     * transfer and wake lock registrations.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        checkInstallReferrer();

        // Registers for startRemoteServiceStatus, which loads saved devices from the properties
        // file once the remote service reports that it started.
        RemoteServiceImpl.SINGLETON.addRemoteServiceListener(this);

        init();

        // Points sendStateListener at this activity itself; the SendStateListener callbacks
        // implemented near the end of the class are left empty.
        registerSendStateListener(this);

        // Lets the transfer singleton deliver progress and status callbacks, such as
        // updatePercentageTransferredDevice and the two updateTransferStatus methods, to this
        // activity.
        FileTransferImpl.SINGLETON.addFileTransferListener(this);

        // Lets transfer code call setWakeLock, which logs the request and routes it to
        // acquireWakeLock.
        WakeLockImpl.SINGLETON.addWakeLockListener(this);


    }

    /**
     * Stops only the two executors this activity owns; Global.executor is shared state created in
     * resetGlobalVariablesOnCreate and is left running for later instances.
     */
    @Override
    protected void onDestroy() {
        ((ExecutorService) backgroundExecutor).shutdown();
        ((ExecutorService) launchActivityExecutor).shutdown();
        super.onDestroy();
    }

    /**
     * Performs the lookup only until one read succeeds: the preference flag is checked on the
     * calling thread, and the client connection is then started from backgroundExecutor.
     */
    void checkInstallReferrer() {
        System.out.println(new Date() + "\t checkInstallReferrer() -> start");
        // getPreferences is scoped to this activity class, so the flag lives in a preference file
        // of its own and no other activity reads it.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs.getBoolean(prefKey, false)) {
            System.out.println(new Date() + "\t checkInstallReferrer() -> already called");
            return;
        }

        System.out.println(new Date() + "\t checkInstallReferrer() -> calling first time");

        // The client is built here and handed to the background thread, which starts its
        // connection; the listener below then owns it and ends the connection.
        final InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(this).build();
        backgroundExecutor.execute(() -> getInstallReferrerFromClient(referrerClient));
    }

    /**
     * Connects asynchronously; the listener gets the setup result, reads the referrer string on
     * OK, forwards it to trackInstallReferrer, stores the flag and ends the connection.
     */
    void getInstallReferrerFromClient(final InstallReferrerClient referrerClient) {
        referrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                // Only the three listed response codes are handled; any other code does nothing,
                // so the flag stays unset and the next launch looks the referrer up again.
                switch (responseCode) {
                    case InstallReferrerClient.InstallReferrerResponse.OK:
                        System.out.println(new Date() + "\t getInstallReferrerFromClient() -> InstallReferrerResponse.OK");
                        // Connection established
                        ReferrerDetails response = null;
                        // If the read throws RemoteException the connection is closed and the
                        // method returns before the flag is written, so a later launch retries.
                        try {
                            response = referrerClient.getInstallReferrer();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                            referrerClient.endConnection();
                            return;
                        }
                        String referrerUrl = response.getInstallReferrer();

                        System.out.println(new Date() + "\t getInstallReferrerFromClient() -> referrerUrl: " + referrerUrl);

                        // Tracking is posted to the main looper inside trackInstallReferrer, so
                        // the flag below is written without waiting for LaunchReceiver to run.
                        trackInstallReferrer(referrerUrl);

                        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
                        // commit writes the flag synchronously, so it is stored before the
                        // connection ends and before any later launch can read it.
                        prefs.edit().putBoolean(prefKey, true).commit();

                        // End connection
                        referrerClient.endConnection();
                        break;
                    // Both unavailable cases only close the connection; the flag stays unset, so
                    // the lookup repeats on the next launch.
                    case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                        System.out.println(new Date() + "\t getInstallReferrerFromClient() -> InstallReferrerResponse.FEATURE_NOT_SUPPORTED");
                        // API not available on the current Play Store app
                        referrerClient.endConnection();
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                        System.out.println(new Date() + "\t getInstallReferrerFromClient() -> InstallReferrerResponse.SERVICE_UNAVAILABLE");
                        // Connection could not be established
                        referrerClient.endConnection();
                        break;
                }
            }

            // Only logs; no reconnect is attempted here, and the flag is set only if the OK branch
            // already ran.
            @Override
            public void onInstallReferrerServiceDisconnected() {
                System.out.println(new Date() + "\t getInstallReferrerFromClient() -> onInstallReferrerServiceDisconnected");
            }
        });
    }

    /**
     * Feeds the referrer string to LaunchReceiver as if it had arrived as a broadcast: an
     * INSTALL_REFERRER intent carrying the string in the referrer extra is passed straight to
     * onReceive on the main looper.
     */
    private void trackInstallReferrer(final String referrerUrl) {
        new Handler(getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                final LaunchReceiver ixdenoLaunchReceiver = new LaunchReceiver();

                // The action name and the "referrer" extra follow the install referrer broadcast
                // format, so the receiver handles this direct call like a delivered broadcast.
                Intent intent = new Intent("com.android.vending.INSTALL_REFERRER");
                intent.putExtra("referrer", referrerUrl);
                ixdenoLaunchReceiver.onReceive(getApplicationContext(), intent);
            }
        });
    }

    /**
     * Synchronized so concurrent setWakeLock calls cannot both create the lock or race between
     * acquire and release; acquire true holds a screen-dim lock, false drops it.
     */
    public synchronized void acquireWakeLock(boolean acquire) {

        if (mWakeLock == null) {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

            // SCREEN_DIM_WAKE_LOCK keeps the CPU on with a dimmed screen, and ON_AFTER_RELEASE
            // restarts the screen timeout on release, so the screen stays lit a little longer
            // after a transfer.
            mWakeLock =
                    powerManager.newWakeLock(
                            PowerManager.SCREEN_DIM_WAKE_LOCK |
                                    PowerManager.ON_AFTER_RELEASE,
                            "ixdeno:transfers");
            // Not reference counted: any number of acquire calls are undone by one release, so all
            // transfers share one hold.
            mWakeLock.setReferenceCounted(false);
        }

        // Example: acquireWakeLock(true) twice, then acquireWakeLock(false) once, leaves no hold,
        // because the lock does not count acquires.
        if(acquire){
            mWakeLock.acquire();

            Log.addLogEntryWithSysout("Acquired the wake lock");
        } else {
            // Releases only a lock that is held; a release request without a prior acquire simply
            // clears the field.
            if(mWakeLock.isHeld()){
                mWakeLock.release();

                Log.addLogEntryWithSysout("Released the wake lock");
            }

            // Cleared whether or not anything was held, so after acquireWakeLock(false) the field
            // is always null and the next acquire creates a new lock.
            mWakeLock = null;
        }
    }

    /**
     * Returns the activity stored by the most recent init, or null if init has not run in this
     * process.
     */
    public static Activity getActivity(){
        return activity;
    }

    /**
     * Returns the application context stored by the most recent init, or null before that.
     */
    public static Context getContext(){
        return mContext;
    }

    /**
     * Builds state in order: static handles, action bar, device details, global resets, tabs,
     * saved details and secure code, network and server tasks, the two fragment-ready waits, then
     * message handlers. The waits return at once; their views are filled later on the main thread.
     */
    private void init() {
        // Set before the calls below so that getActivity and getContext already return this
        // instance to any code those calls reach.
        activity = this;
        mContext = getApplicationContext();

        setActionBarIcon();

        DeviceDetails.getDeviceDetails(this);

        // Runs before the tabs are built; the fragment-ready waits started below rely on the
        // INITIATED flags starting out false for this instance.
        resetGlobalVariablesOnCreate();

        setupTabLayoutWithRequiredFragments();

        // Reselects the tab stored in the static Global.TAB_SELECTED_POSITION, which keeps its
        // value between activity instances in the same process.
        setSelectedTab();

        LaunchActivityUtil.SINGLETON.readSavedDetailsFromDevice(this);

        // The stored secure code gates the queued message cleanup further down: with no code, that
        // server call is skipped.
        Global.MY_DEVICE_SECURE_CODE = PropertiesFile.SINGLETON.fetchSecureCodeFromDevicePropsFile();

        // The FCM token is offered to the server only when a network is available; without one
        // nothing is sent during this init.
        if (Util.isNetworkAvailable(this)) {
            checkAndSendFCMRegistrationTokenToServer();
        }

        // Both calls return immediately; each starts a background wait and fills its tab's views
        // on the main thread once the fragment reports ready.
        checkAndInitExplorerView();

        checkAndInitMyDevicesView();

        // Skipped when Global.CLEAR_MESSAGES_INITIATED is already true or when this device has no
        // secure code yet.
        if (!Global.CLEAR_MESSAGES_INITIATED && Global.MY_DEVICE_SECURE_CODE != null) {
            LaunchActivityUtil.SINGLETON.checkForQueuedMessagesOnServerAndDelete();
        }

        // Skipped when Global.FREE_PORTS_INITIALIZED is already true, so a recreated activity does
        // not repeat the port search and server start.
        if (!Global.FREE_PORTS_INITIALIZED) {
            FreePorts.SINGLETON.getFreePortsAndStartNanoHTTPDServer();
        }

        // Waits two seconds before starting the message and device status handlers; the wait runs
        // inside onCreate on the calling thread, and any exception, including an interrupt, is
        // only printed.
        if (!Global.MSG_HANDLER_INITIATED) {
            try {
                Thread.sleep(2000);

                MessageHandler.SINGLETON.init();

                MyDevicesStatusHandler.SINGLETON.init();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Puts tab, transfer and hotspot state back to defaults for a new activity instance, and
     * creates the shared executor and Cognito credentials provider only when they do not exist
     * yet.
     */
    private void resetGlobalVariablesOnCreate() {
        Global.TRANSFER_TYPE = Global.ONLINE;
        Global.TRANSFER_FRAGMENT_INITIATED = false;
        Global.EXPLORER_FRAGMENT_INITIATED = false;
        Global.MYDEVICES_FRAGMENT_INITIATED = false;
        Global.HOTSPOT_IP = null;
        Global.CONNECTED_TO_HOTSPOT_SSID = null;

        // Created once per process; later activity instances reuse the same pool of
        // Global.nThreads threads for copies, deletes, renames and searches.
        if (Global.executor == null) {
            Global.executor = Executors.newFixedThreadPool(Global.nThreads);
        }

        if (Common.SINGLETON.credentialsProvider == null) {
            // Built once with the application context, Common.SINGLETON.developerProvider and the
            // fixed US_EAST_1 region, then kept on the Common singleton.
            Common.SINGLETON.credentialsProvider = new CognitoCachingCredentialsProvider(getApplicationContext(), Common.SINGLETON.developerProvider, Regions.US_EAST_1);
        }
    }

    /**
     * The pager adapter is attached before setupWithViewPager so the tab layout can create one tab
     * per page title; the selection listener is added afterwards.
     */
    private void setupTabLayoutWithRequiredFragments() {
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        setupViewPager(viewPager);

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        tabsView = (CoordinatorLayout) findViewById(R.id.launch_tabs_view);

        initOnTabSelectedListener();
    }

    /**
     * Each tab switch rebuilds the options menu, since checkAndShowSendToOption reads the selected
     * tab, and decides whether the storage and share cards are shown.
     */
    private void initOnTabSelectedListener() {
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                invalidateOptionsMenu();
                int position = tab.getPosition();

                // The explorer tab shows the storage and share cards only while the category grid
                // is visible; the devices tab always hides them.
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
     * Position 0 means the explorer tab and 1 the devices tab; any other value changes nothing.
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
     * Called after LaunchActivityUtil.SINGLETON.fillSearchView; builds the search adapter from
     * copies of dir followed by fls, so folders come before files. Any exception is printed and
     * the previous adapter stays.
     */
    private void initSearchAdapter() {
        try {
            // The adapter gets a new list, so later clears or refills of the static dir and fls do
            // not change which rows it holds.
            List<Item> values = new ArrayList<>(dir);

            if (fls != null) {
                values.addAll(new ArrayList<>(fls));
            }

            // Search rows get Global.VIEW_TYPE_SEARCH and an empty path, whereas explorer lists
            // pass Global.VIEW_TYPE_EXPLORER with the folder path or category label.
            searchAdapter = new FileArrayAdapter(this, R.layout.explorer_view, values, Global.VIEW_TYPE_SEARCH, "");

            localExplorerSearchList.setAdapter(searchAdapter);

            // The adapter also serves as the list's scroll listener, the same arrangement the
            // explorer list uses.
            localExplorerSearchList.setOnScrollListener(searchAdapter);
        } catch (Exception e) {
            System.out.println("initSearchAdapter -> Exception: " + e.getMessage());
        }
    }

    /**
     * Decides the local footer from two inputs: whether an explorer action is pending and which
     * view is visible. With nothing pending the grid has no footer and the list gets copy-mode
     * icons; with an action pending the footer is always shown, and COPY, COPY_FROM_DEVICE and
     * MOVE switch the list to paste mode.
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
            // On the grid any pending action shows paste mode;
            // showPasteFooterIconsAndHideCopyFooterIcons then hides New folder because the
            // category label is CATEGORY.
            if (localExplorerCategoryRecycleView.getVisibility() == View.VISIBLE) {
                showPasteFooterIconsAndHideCopyFooterIcons();
            } else if (localExplorerListView.getVisibility() == View.VISIBLE) {
                if (Global.EXPLORER_ACTION.equalsIgnoreCase("COPY") || Global.EXPLORER_ACTION.equalsIgnoreCase("COPY_FROM_DEVICE")) {
                    showPasteFooterIconsAndHideCopyFooterIcons();
                } else if (Global.EXPLORER_ACTION.equalsIgnoreCase("MOVE")) {
                    showPasteFooterIconsAndHideCopyFooterIcons();
                } else {
                    // Any other action, such as RENAME or DELETE, leaves the list in copy mode.
                    showCopyFooterIconsAndHidePasteFooterIcons();
                }
            }
        }
    }

    /**
     * Storage cards and share cards always change together; they are shown only on the category
     * grid.
     */
    private void showOrHideStorageAndShareFilesLayout(boolean show) {
        if (show) {
            shareFilesLL.setVisibility(View.VISIBLE);
            storageHorizontalScrollView.setVisibility(View.VISIBLE);
        } else {
            shareFilesLL.setVisibility(View.GONE);
            storageHorizontalScrollView.setVisibility(View.GONE);
        }
    }

    /**
     * Shown when the device tab returns to its home list and hidden whenever drives, folder
     * contents or a remote file are displayed.
     */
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
     * Same idea for the device footer across four views: the device and drive lists get no footer
     * unless an action is pending, the folder list gets copy or paste icons, and an open remote
     * file gets only Save. COPY_FROM_SEARCH_VIEW counts as a paste action here, unlike in the
     * local footer.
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
                // Editing a remote file hides the status bar and offers only Save, which writes
                // the edited text back through EditorImpl.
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
     * Each of the three device footer helpers leaves exactly one mode visible; paste mode pairs
     * Paste with Cancel so the pending action can be dropped.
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

    /**
     * View references for both tabs; they are looked up in initExplorerView and initMyDevicesView,
     * so they stay null until the matching fragment reports ready.
     */
    LinearLayout deviceHeaderLL, localExplorerHeaderLL, deviceStatusBarLL, localExplorerStatusBarLL, shareFilesLL, deviceAddDeviceBtnLL, localExplorerSortFilterLL;
    HorizontalScrollView storageHorizontalScrollView;
    ImageView deviceHeaderHomeImage, localExplorerHeaderHomeImage;
    TextView deviceHeaderSelectedDevice, deviceHeaderNavigationPath, localExplorerHeaderText, internalStorageDetails, externalStorageDetails, deviceStatusBarText, localExplorerStatusBarText, deviceProcessingInfoText, localExplorerFilterText, localExplorerFilterBtn, localExplorerSortText, localExplorerSortBtn
            , internalStorageProgressBarPerc, externalStorageProgressBarPerc;
    ProgressBar internalStorageProgressBar, externalStorageProgressBar;

    CardView internalStorageCardView, externalStorageCardView;

    /**
     * Created by initCopyProgressbar for each local copy; background code updates it only through
     * runOnUiThread.
     */
    ProgressDialog progressDialog;
    /**
     * The pending debounced search; each query event removes the previous runnable from handler
     * before posting its own.
     */
    Runnable workRunnable;

    private RelativeLayout indexingStatus;


    /**
     * Target medium of the current remote-to-local copy, Global.INTERNAL_STORAGE or
     * Global.SDCARD_STORAGE; it is a field because the background copy loop and the overwrite
     * dialog read it after copySelectedFileFoldersFromRemote returns. copySelectedFileFoldersTo
     * declares its own local of the same name.
     */
    int copyToMedia;

    RelativeLayout localExplorerFooter, localExplorerFooterCopy, localExplorerFooterPaste, localExplorerFooterCut, localExplorerFooterSendTo, localExplorerFooterDelete, localExplorerFooterRename,
            localExplorerFooterShareToOtherApps, localExplorerFooterNewFolder, localExplorerFooterCancel;
    RelativeLayout deviceExplorerFooter, deviceExplorerFooterCopy, deviceExplorerFooterPaste, deviceExplorerFooterCancel, deviceExplorerFooterSave;

    /**
     * Medium chosen by deleteSelectedFilesAndFolders and read later on the background thread by
     * iterateAndDeleteSelectedFileAndFolders to choose recursive file deletion or document-tree
     * deletion.
     */
    int deleteFrom = 0;

    /**
     * Tiles of the category grid; initializeCategories replaces it with a new list each time the
     * grid is shown.
     */
    public static List<CategoryItem> categoryDir = new ArrayList<>();
    /**
     * Saved devices shown on the devices tab; device adapters are built over this list itself, and
     * deleteSelectedDevices removes entries from it by MAC address.
     */
    public static List<DevicesItem> deviceItemList = new ArrayList<>();
    /**
     * Entries of the remote drive list or folder most recently received; this class only reads it,
     * building the drive or folder adapter over it when notifyDriveDataSetChanged or
     * notifyChildDataSetChanged arrives.
     */
    public static List<DeviceExplorerItem> fileSystem = new ArrayList<>();
    /**
     * Folders of the current local listing; every explorer adapter is built from a copy of dir
     * followed by fls, so folders always list first.
     */
    public static List<Item> dir = new ArrayList<>();
    /**
     * Files of the current listing; the media category loaders replace it outright and clear dir,
     * so those views list files only. It may be null, which the adapter builders check.
     */
    public static List<Item> fls = new ArrayList<>();

    private RecyclerView localExplorerCategoryRecycleView;
    private RecyclerViewAdapter categoryAdapter;

    private ListView devicesListView, deviceExplorerListView, localExplorerListView, deviceDriveListView;

    private DeviceArrayAdapter devicesAdapter;
    private DeviceExplorerArrayAdapter devicesExplorerAdapter;

    private FileArrayAdapter fileArrayAdapter;

    /**
     * Request codes matched in onRequestPermissionsResult: a grant resumes the local copy (131) or
     * the remote-to-local copy (321) that asked for the permission.
     */
    private final int PERMISSIONS_REQUEST_WRITE_STORAGE = 131;
    private final int PERMISSIONS_REQUEST_WRITE_STORAGE_FROM_REMOTE = 321;

    //reqCode can be any.
    private final int RQS_OPEN_DIRECTORY = 402;
    /**
     * Tree URI granted by the document picker for SD card writes; reset to null before each SD
     * card task, set in onActivityResult, and paired with Global.SDCARD_ACCESS_STATE, which tells
     * the waiting thread when it is ready.
     */
    Uri uriFromDocumentTree = null;

    /**
     * Fixed labels compared without case against SELECTED_CATEGORY_ITEM to choose footer icons,
     * reload sources, rename method and back navigation; CATEGORY means the grid itself is
     * showing.
     */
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
    /**
     * Null until the grid, a tile or a storage card sets it; many methods call equalsIgnoreCase on
     * it directly, so they need one of the labels above to be set.
     */
    private String SELECTED_CATEGORY_ITEM = null;

    private TextView connectDeviceBtn, deleteDeviceBtn;

    CardView shareFilesSendCV, shareFilesReceiveCV;

    CoordinatorLayout tabsView;

    private TabLayout tabLayout;
    private ViewPager viewPager;

    private SearchView searchView;
    private FileArrayAdapter searchAdapter;
    private ListView localExplorerSearchList;

    /**
     * Holds the remote file text written by fillDeviceRemoteFileContentView; cleared when the
     * device tab returns to its home list.
     */
    public EditText deviceRemoteFileEditText;
    private ScrollView deviceRemoteFileScrollView;
    ScrollView deviceProcessingInfoSV;

    /**
     * Folder shown in the local list; null on the grid and, when opened from the grid, in media
     * categories, which have no single folder. Paste, new folder, rename and delete refreshes,
     * search scope and back navigation all work relative to it.
     */
    private File currentlyLoadedDirPathLocal;
    /**
     * Remote folder being browsed; folder clicks append to it with the device's separator and back
     * navigation restores it from Global.deviceNavigationStack. The local sort and filter reloads
     * also pass it to their adapters.
     */
    public static String currentDirPath = null;
    /**
     * Remote file opened for editing, built as currentDirPath, the remote separator and the file
     * name.
     */
    public static String currentFilePath = null;


    /**
     * Request code for the first read and write permission request; a grant builds the category
     * grid.
     */
    private final int REQUEST_WRITE_STORAGE_REQUEST_CODE = 101;

    private TextView thisDeviceCode;
    /**
     * Details of the device last tapped in the device list; folder requests, transfers, status
     * refreshes and back navigation all use them.
     */
    private String selectedDeviceMacAddress;
    private String selectedDeviceIPAddress;
    private String selectedDeviceName;
    private String selectedDeviceConnectionType;
    private String selectedDeviceOS;

    /**
     * Main-looper handler used only to delay and cancel pending search runnables.
     */
    android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());

    CardView deviceInstructionsCV;

    private int connectToHotSpotAttempt = 0;

    /**
     * Set to this activity by registerSendStateListener during onCreate.
     */
    SendStateListener sendStateListener = null;

    /**
     * Paste mode for the local footer: all selection actions are hidden and Cancel shown, and
     * Paste appears only where a folder can take it, meaning not a media category, not search
     * results and not under the SD card path. Example: with Global.SDCARD_PATH /storage/sd and the
     * list at /storage/sd/Music, extSDCardPath becomes 1 and Paste is hidden.
     */
    private void showPasteFooterIconsAndHideCopyFooterIcons() {
        int extSDCardPath = 0;
        if(Global.SDCARD_PATH != null){
            // A prefix test on path strings: any folder whose path starts with the SD card root
            // counts as being on the SD card.
            if(currentlyLoadedDirPathLocal != null && currentlyLoadedDirPathLocal.getPath().startsWith(Global.SDCARD_PATH.getPath())){
                extSDCardPath = 1;
            }
        }
        if(!SELECTED_CATEGORY_ITEM.equalsIgnoreCase(GALLERY_NAME) &&
                !SELECTED_CATEGORY_ITEM.equalsIgnoreCase(VIDEOS_NAME)  &&
                !SELECTED_CATEGORY_ITEM.equalsIgnoreCase(MUSIC_NAME) &&
                !SELECTED_CATEGORY_ITEM.equalsIgnoreCase(DOCUMENT_NAME) &&
                !SELECTED_CATEGORY_ITEM.equalsIgnoreCase(APPS_NAME) &&
                localExplorerSearchList.getVisibility() != View.VISIBLE && extSDCardPath == 0) {

            // New folder needs a real folder, so it stays hidden while the label is CATEGORY, that
            // is while the grid is showing.
            if(SELECTED_CATEGORY_ITEM.equalsIgnoreCase(CATEGORY_NAME)){
                localExplorerFooterNewFolder.setVisibility(View.GONE);
            }else{
                localExplorerFooterNewFolder.setVisibility(View.VISIBLE);
            }
            localExplorerFooterPaste.setVisibility(View.VISIBLE);
        } else {
            localExplorerFooterNewFolder.setVisibility(View.GONE);
            localExplorerFooterPaste.setVisibility(View.GONE);
        }
        localExplorerFooterSendTo.setVisibility(View.GONE);
        localExplorerFooterShareToOtherApps.setVisibility(View.GONE);
        localExplorerFooterCopy.setVisibility(View.GONE);
        localExplorerFooterCut.setVisibility(View.GONE);
        localExplorerFooterRename.setVisibility(View.GONE);
        localExplorerFooterDelete.setVisibility(View.GONE);
        localExplorerFooterCancel.setVisibility(View.VISIBLE);
    }

    /**
     * Copy mode: the selection actions are shown and Paste and Cancel hidden. New folder needs a
     * real folder outside the SD card and outside search; Cut is hidden under the SD card path
     * while Copy, Rename and Delete stay. Any exception, such as a label that is still null, is
     * printed and the icons keep their previous state.
     */
    private void showCopyFooterIconsAndHidePasteFooterIcons() {

        try{
            int extSDCardPath = 0;
            if(Global.SDCARD_PATH != null){
                if(currentlyLoadedDirPathLocal != null && currentlyLoadedDirPathLocal.getPath().startsWith(Global.SDCARD_PATH.getPath())){
                    extSDCardPath = 1;
                }
            }
            if(!SELECTED_CATEGORY_ITEM.equalsIgnoreCase(CATEGORY_NAME) &&
                    !SELECTED_CATEGORY_ITEM.equalsIgnoreCase(GALLERY_NAME)  &&
                    !SELECTED_CATEGORY_ITEM.equalsIgnoreCase(VIDEOS_NAME) &&
                    !SELECTED_CATEGORY_ITEM.equalsIgnoreCase(MUSIC_NAME) &&
                    !SELECTED_CATEGORY_ITEM.equalsIgnoreCase(DOCUMENT_NAME) &&
                    !SELECTED_CATEGORY_ITEM.equalsIgnoreCase(APPS_NAME) &&
                    localExplorerSearchList.getVisibility() != View.VISIBLE && extSDCardPath == 0) {
                localExplorerFooterNewFolder.setVisibility(View.VISIBLE);
            } else {
                localExplorerFooterNewFolder.setVisibility(View.GONE);
            }
            localExplorerFooterPaste.setVisibility(View.GONE);
            localExplorerFooterCancel.setVisibility(View.GONE);
            localExplorerFooterShareToOtherApps.setVisibility(View.VISIBLE);
            localExplorerFooterSendTo.setVisibility(View.VISIBLE);
            localExplorerFooterCopy.setVisibility(View.VISIBLE);
            localExplorerFooterRename.setVisibility(View.VISIBLE);
            if(extSDCardPath != 0){
                localExplorerFooterCut.setVisibility(View.GONE);
            }else{
                localExplorerFooterCut.setVisibility(View.VISIBLE);
            }
            localExplorerFooterDelete.setVisibility(View.VISIBLE);
        }catch (Exception e){
            System.out.println("showCopyFooterIconsAndHidePasteFooterIcons -> Exception: "+e.getMessage());
        }

    }

    /**
     * getTabAt returns null for a position with no tab, in which case the pager keeps its default
     * first tab.
     */
    private void setSelectedTab(){
        TabLayout.Tab tab = tabLayout.getTabAt(Global.TAB_SELECTED_POSITION);
        if(tab!=null){
            tab.select();
        }
    }

    /*Waits until Global.EXPLORER_FRAGMENT_INITIATED is true, then initializes the local explorer view
    and opens the downloads folder if the launching intent asks for it.*/
    private void checkAndInitExplorerView(){
        // The wait runs on launchActivityExecutor so the main thread stays free while the fragment
        // builds its views; onPostExecute then runs on the main thread, where view lookups are
        // allowed.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
            }
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Polls every 200 ms; an interrupt ends the wait early and onPostExecute still
                    // runs.
                    while(!Global.EXPLORER_FRAGMENT_INITIATED){
                        Thread.sleep(200);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return null;
            }
            @Override
            protected void onPostExecute(Void result) {
                initExplorerView();
                Intent intent = getIntent();
                // The intent extra is read only after initExplorerView, because openDownloadsPath
                // changes the views that call looks up.
                action = intent.getStringExtra("action");
                if(action != null){
                    if(action.equalsIgnoreCase("openDownloads")){
                       openDownloadsPath();
                    }
                }
            }
        }.executeOnExecutor(launchActivityExecutor);
    }

    /*Waits until Global.MYDEVICES_FRAGMENT_INITIATED is true, then initializes the my devices view.*/
    private void checkAndInitMyDevicesView(){
        // Runs on the same three-thread pool as the explorer wait, so both waits poll side by
        // side; an interrupt ends the wait early and the devices view is still initialized.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
            }
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    while(!Global.MYDEVICES_FRAGMENT_INITIATED){
                        Thread.sleep(200);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return null;
            }
            @Override
            protected void onPostExecute(Void result) {
                initMyDevicesView();
            }
        }.executeOnExecutor(launchActivityExecutor);
    }

    //Sends the FCM registration token to the server if it has not been sent yet
    private void checkAndSendFCMRegistrationTokenToServer(){
        try{
            // getToken can return null before a token exists; then nothing is sent during this
            // init, and the next init tries again.
            String token = FirebaseInstanceId.getInstance().getToken();
            if(!Global.FCM_REG_TOKEN_SENT_TO_SERVER && token != null){
                LaunchActivityUtil.SINGLETON.sendFCMRegistrationTokenToServer(token);
            }
        }catch (java.lang.Exception ex){
            System.out.println("*====== sendFCMRegistrationTokenToServer: "+ex.getMessage());
            Log.logException(ex);
        }
    }

    /*================================================Local explorer related functions start================================================*/
    private void setOnClickListenersLocalExplorer(){
        // Wires header, sort, filter and list clicks; it runs from initExplorerView after the
        // views are looked up, since every field it uses is null before that. Any exception is
        // printed.
        try{
            localExplorerHeaderHomeImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The home icon returns to the category grid, which also clears the current
                    // folder and sets the CATEGORY label.
                    initializeCategories();
                }
            });

            localExplorerSortBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openSortByPopup_FileExplorer(v);
                }
            });

            localExplorerFilterBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openFilterByPopup_FileExplorer(v);
                }
            });

            localExplorerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    localExplorerListViewOnClick(position);
                }
            });

            localExplorerSearchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    localExplorerSearchListOnClick(position);
                }
            });

        }catch (Exception e){
            System.out.println("setOnClickListenersLocalExplorer -> Exception: "+e.getMessage());
        }
    }

    /**
     * Opens a grid tile by its image tag: the media tags type_image, type_video, type_music,
     * type_documents and type_apps load lists through CommonActivityUtil, while the downloads and
     * WHATSAPP_NAME tiles open their stored folder path. A null tile only shows a toast.
     */
    private void localExplorerCategoryListOnClick(CategoryItem categoryItem){
        try{
            SELECTED_CATEGORY_ITEM = null;

            if(categoryItem ==null){
                LaunchActivityUtil.SINGLETON.showToastMessage(this, "Could not open selected item");
                return;
            }

            // The view switch happens before any loading, so the list is visible and the send
            // selection emptied before rows arrive.
            switchCategoryViewToExplorerView();
            if(categoryItem.getImage().equalsIgnoreCase("type_image")){
                getFilesystemAndFillLocalExplorerViewForCameraImages();
                return;
            }else if(categoryItem.getImage().equalsIgnoreCase("type_video")){
                getFilesystemAndFillLocalExplorerViewForVideos();
                return;
            }else if(categoryItem.getImage().equalsIgnoreCase("type_music")){
                getFilesystemAndFillLocalExplorerViewForMusic();
                return;
            }else if(categoryItem.getImage().equalsIgnoreCase("type_documents")){
                getFilesystemAndFillLocalExplorerViewForDocuments();
                return;
            }else if(categoryItem.getImage().equalsIgnoreCase("type_apps")){
                getFilesystemAndFillLocalExplorerViewForApps();
                return;
            }else if(categoryItem.getImage().toLowerCase().startsWith("directory_downloads")){
                SELECTED_CATEGORY_ITEM = DOWNLOADS_NAME;
                // The assignment inside the argument records the folder as current before it is
                // listed, which later refreshes and back navigation use.
                getFilesystemAndFillLocalExplorerView(currentlyLoadedDirPathLocal = new File(categoryItem.getPath()));
                return;
            }else if(categoryItem.getImage().toLowerCase().startsWith("type_whatsapp")){
                SELECTED_CATEGORY_ITEM = WHATSAPP_NAME;
                getFilesystemAndFillLocalExplorerView(currentlyLoadedDirPathLocal = new File(categoryItem.getPath()));
            }

            // Media tiles and downloads return before this line, so the menu is rebuilt here only
            // for the WHATSAPP_NAME tile or an unrecognized tag.
            invalidateOptionsMenu();
        }catch (Exception e){
            Log.addLogEntryWithSysout("localExplorerCategoryListOnClick -> Exception: "+e.getMessage());
        }
    }

    /**
     * Same route as the downloads tile but with Global.DOWNLOADS_PATH; reached when the launching
     * intent carries the openDownloads action.
     */
    private void openDownloadsPath(){
        try{
            switchCategoryViewToExplorerView();
            SELECTED_CATEGORY_ITEM = DOWNLOADS_NAME;
            getFilesystemAndFillLocalExplorerView(currentlyLoadedDirPathLocal = Global.DOWNLOADS_PATH);
            invalidateOptionsMenu();
        }catch (Exception e){
            Log.addLogEntryWithSysout("openDownloadsPath -> Exception: "+e.getMessage());
        }
    }

    /**
     * Leaves the grid for the list: forces the explorer tab and ONLINE transfer type, shows
     * header, sort and filter, and empties Global.selectedPathsToSendAL so items checked in an
     * earlier view are not sent later.
     */
    private void switchCategoryViewToExplorerView(){
        Global.TAB_SELECTED_POSITION = Global.TAB_SELECTED_EXPLORER;
        Global.TRANSFER_TYPE = Global.ONLINE;
        localExplorerCategoryRecycleView.setVisibility(View.GONE);
        localExplorerHeaderLL.setVisibility(View.VISIBLE);
        localExplorerSortFilterLL.setVisibility(View.VISIBLE);
        localExplorerListView.setVisibility(View.VISIBLE);
        // Created on first use and cleared afterwards, so code holding the same list object sees
        // it empty too.
        if(Global.selectedPathsToSendAL == null){
            Global.selectedPathsToSendAL = new ArrayList<String>();
        }else{
            Global.selectedPathsToSendAL.clear();
        }
        checkAndShowSortFilterText();
    }

    /**
     * Restores the sort and filter labels from Global.SELECTED_SORT and Global.SELECTED_FILTER,
     * which outlive the list views; -1 means none, and the strings match those set in
     * onMenuItemClick. Any other value leaves the text as it was.
     */
    private void checkAndShowSortFilterText(){
        switch (Global.SELECTED_SORT){
            case -1:
                localExplorerSortText.setText("");
                break;
            case 0:
                localExplorerSortText.setText("Large files first; ");
                break;
            case 1:
                localExplorerSortText.setText("Small files first; ");
                break;
            case 2:
                localExplorerSortText.setText("Latest files first; ");
                break;
            case 3:
                localExplorerSortText.setText("Old files first; ");
                break;
            default:
        }

        switch (Global.SELECTED_FILTER){
            case -1:
                localExplorerFilterText.setText("");
                break;
            case 0:
                localExplorerFilterText.setText("> 10 MB");
                break;
            case 1:
                localExplorerFilterText.setText("> 100 MB");
                break;
            case 2:
                localExplorerFilterText.setText("> 1 GB");
                break;
            default:

        }
    }

    /**
     * The activity is the popup's click listener, so every sort choice lands in onMenuItemClick.
     */
    private void openSortByPopup_FileExplorer(View view){
        try{
            PopupMenu popup = new PopupMenu(this, view);
            popup.setOnMenuItemClickListener(this);
            popup.inflate(R.menu.fileexplorer_sort_menu);
            popup.show();
        }catch (Exception e){
            Log.addLogEntryWithSysout("openSortByPopup_FileExplorer -> Exception: "+e.getMessage());
        }
    }

    /**
     * Shares the same onMenuItemClick handler as the sort popup; the item ids tell the two menus
     * apart.
     */
    private void openFilterByPopup_FileExplorer(View view){
        try{
            PopupMenu popup = new PopupMenu(this, view);
            popup.setOnMenuItemClickListener(this);
            popup.inflate(R.menu.fileexplorer_filter_menu);
            popup.show();
        }catch (Exception e){
            Log.addLogEntryWithSysout("openFilterByPopup_FileExplorer -> Exception: "+e.getMessage());
        }
    }

    /**
     * Sort items set Global.SELECTED_SORT (0 large first, 1 small first, 2 latest, 3 oldest, -1
     * none) and re-sort the loaded lists; filter items set Global.SELECTED_FILTER (0 above 10 MB,
     * 1 above 100 MB, 2 above 1 GB, -1 none) and reload the current source before the list is
     * rebuilt.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.sort_largefilesfirst:
                Global.SELECTED_SORT = 0;
                localExplorerSortText.setText("Large files first; ");
                reloadFSBySort();
                return true;
            case R.id.sort_smallfilesfirst:
                Global.SELECTED_SORT = 1;
                localExplorerSortText.setText("Small files first; ");
                reloadFSBySort();
                return true;
            case R.id.sort_latestfilesfirst:
                Global.SELECTED_SORT = 2;
                localExplorerSortText.setText("Latest files first; ");
                reloadFSBySort();
                return true;
            case R.id.sort_oldfilesfirst:
                Global.SELECTED_SORT = 3;
                localExplorerSortText.setText("Old files first; ");
                reloadFSBySort();
                return true;
            case R.id.clear_sort:
                Global.SELECTED_SORT = -1;
                localExplorerSortText.setText("");
                reloadFSBySort();
                return true;
            case R.id.filter_above10mb:
                Global.SELECTED_FILTER = 0;
                localExplorerFilterText.setText("> 10 MB");
                reloadFSBySortAndFilters();
                return true;
            case R.id.filter_above100mb:
                Global.SELECTED_FILTER = 1;
                localExplorerFilterText.setText("> 100 MB");
                reloadFSBySortAndFilters();
                return true;
            case R.id.filter_above1gb:
                Global.SELECTED_FILTER = 2;
                localExplorerFilterText.setText("> 1 GB");
                reloadFSBySortAndFilters();
                return true;
            case R.id.clear_filters:
                Global.SELECTED_FILTER = -1;
                localExplorerFilterText.setText("");
                reloadFSBySortAndFilters();
                return true;
            default:
                // False tells the popup the item was not handled here.
                return false;
        }
    }

    /**
     * Directory rows descend into that folder and make it current, file rows open with
     * SimpleUtils.openFile, and the "No files found" placeholder row does nothing.
     */
    private void localExplorerListViewOnClick(int position) {
        try{
            Item item = fileArrayAdapter.getItem(position);
            if(item == null){return;}
            String name = item.getName();
            if(name.equalsIgnoreCase("No files found")) {return;}

            File file = new File(item.getPath());

            // The row's image type string, not File.isDirectory, decides whether the row is
            // treated as a folder or a file; other types do nothing.
            if(item.getImageType().equalsIgnoreCase("directory_icon")){
                getFilesystemAndFillLocalExplorerView(file);
                currentlyLoadedDirPathLocal = file;
            }else if(item.getImageType().equalsIgnoreCase("file_icon")){
                SimpleUtils.openFile(this, file);
            }
        }catch (Exception e){
            Log.addLogEntryWithSysout("localExplorerListViewOnClick -> Exception: "+e.getMessage());
        }
    }

    /**
     * Directory results leave search and show that folder in the explorer list, with header and
     * status bar restored; file results open directly.
     */
    private void localExplorerSearchListOnClick(int position) {
        try{
            Item item = searchAdapter.getItem(position);
            if(item == null){return;}
            String name = item.getName();
            if(name.equalsIgnoreCase("No files found")) {return;}

            if(item.getImageType().equalsIgnoreCase("directory_icon")){
                String path = item.getPath();
                localExplorerSearchList.setVisibility(View.GONE);
                localExplorerHeaderText.setText(path);
                localExplorerHeaderLL.setVisibility(View.VISIBLE);
                localExplorerSortFilterLL.setVisibility(View.VISIBLE);
                localExplorerListView.setVisibility(View.VISIBLE);
                localExplorerStatusBarLL.setVisibility(View.VISIBLE);
                currentlyLoadedDirPathLocal = new File(path);
                getFilesystemAndFillLocalExplorerView(new File(path));
            }else if(item.getImageType().equalsIgnoreCase("file_icon")){
                SimpleUtils.openFile(this, new File(item.getPath()));
            }
        }catch (Exception e){
            Log.addLogEntryWithSysout("localExplorerSearchListOnClick -> Exception: "+e.getMessage());
        }
    }

    /**
     * Lets background copy and move loops refresh the current folder after each success; the field
     * is read when the runnable runs on the main thread, not when it is posted.
     */
    private void fillExplorerViewOnUIThread(){
        runOnUiThread(new Runnable() {
            public void run() {
                getFilesystemAndFillLocalExplorerView(currentlyLoadedDirPathLocal);
            }
        });
    }

    /**
     * Refills dir and fls for one folder through FileExplorerActivityUtil and rebuilds the list.
     * Under the WHATSAPP_NAME label the media root gets fillWhatsAPPCategories and deeper folders
     * fillExplorerView_ForWhatsApp; every other label uses fillExplorerView. Exceptions, including
     * a label that is still null, are only printed.
     */
    private void getFilesystemAndFillLocalExplorerView(File path){
        try{
            if(SELECTED_CATEGORY_ITEM.equalsIgnoreCase(WHATSAPP_NAME)){
                if(Global.WHATSAPP_PATH != null && path.getAbsolutePath().equalsIgnoreCase(Global.WHATSAPP_PATH.getAbsolutePath())){
                    FileExplorerActivityUtil.fillWhatsAPPCategories(path);
                }else{
                    FileExplorerActivityUtil.fillExplorerView_ForWhatsApp(path);
                }
            }else{
                FileExplorerActivityUtil.fillExplorerView(path);
            }
            // The header shows the path as converted by Util.userUnderstandablePath, while the
            // adapter receives the absolute path.
            String text = Util.userUnderstandablePath(path.getPath());
            localExplorerHeaderText.setText(text);
            fillLocalExplorerViewInUI(path.getAbsolutePath());
        }catch (Exception e){
            System.out.println("LaunchActivity -> getFilesystemAndFillLocalExplorerView -> Exception: "+e.getMessage());
        }
    }

    /**
     * Media loaders share one pattern: set the category label, empty dir, replace fls with the
     * query result, then use the label as header and adapter path. A null result leaves only dir,
     * which is empty.
     */
    private void getFilesystemAndFillLocalExplorerViewForCameraImages(){
       try{
           SELECTED_CATEGORY_ITEM = GALLERY_NAME;
           dir.clear();
           fls = CommonActivityUtil.SINGLETON.getCameraImagesFromDeviceForFileManager(this);
           localExplorerHeaderText.setText(GALLERY_NAME);
           fillLocalExplorerViewInUI(GALLERY_NAME);
       }catch (Exception e){
           System.out.println("fillLocalExplorerViewForMusic -> Exception: "+e.getMessage());
       }
    }

    /**
     * Same pattern as the camera image loader, with the device's audio files.
     */
    private void getFilesystemAndFillLocalExplorerViewForMusic(){
        try{
            SELECTED_CATEGORY_ITEM = MUSIC_NAME;
            dir.clear();
            fls = CommonActivityUtil.SINGLETON.getAllAudioFromDeviceForFileManager(this);
            localExplorerHeaderText.setText(MUSIC_NAME);
            fillLocalExplorerViewInUI(MUSIC_NAME);
        }catch (Exception e){
            System.out.println("fillLocalExplorerViewForMusic -> Exception: "+e.getMessage());
        }
    }

    /**
     * Same pattern, with the device's video files.
     */
    private void getFilesystemAndFillLocalExplorerViewForVideos(){
        try{
            SELECTED_CATEGORY_ITEM = VIDEOS_NAME;
            dir.clear();
            fls = CommonActivityUtil.SINGLETON.getAllVideosFromDeviceForFileManager(this);
            localExplorerHeaderText.setText(VIDEOS_NAME);
            fillLocalExplorerViewInUI(VIDEOS_NAME);
        }catch (Exception e){
            System.out.println("getFilesystemAndFillLocalExplorerViewForVideos -> Exception: "+e.getMessage());
        }
    }

    /**
     * Same pattern, with the device's document files.
     */
    private void getFilesystemAndFillLocalExplorerViewForDocuments(){
        try{
            SELECTED_CATEGORY_ITEM = DOCUMENT_NAME;
            dir.clear();
            fls = CommonActivityUtil.SINGLETON.getAllDocumentsFromDeviceForFileManager(this);
            localExplorerHeaderText.setText(DOCUMENT_NAME);
            fillLocalExplorerViewInUI(DOCUMENT_NAME);
        }catch (Exception e){
            System.out.println("getFilesystemAndFillLocalExplorerViewForDocuments -> Exception: "+e.getMessage());
        }
    }

    /**
     * Same pattern, with the APK files found on the device.
     */
    private void getFilesystemAndFillLocalExplorerViewForApps(){
        try{
            SELECTED_CATEGORY_ITEM = APPS_NAME;
            dir.clear();
            fls = CommonActivityUtil.SINGLETON.getAllApksFromDeviceForFileManager(this);
            localExplorerHeaderText.setText(APPS_NAME);
            fillLocalExplorerViewInUI(APPS_NAME);
        }catch (Exception e){
            System.out.println("getFilesystemAndFillLocalExplorerViewForApps -> Exception: "+e.getMessage());
        }
    }

    /*================================================Local explorer related functions end================================================*/

    private void fillLocalExplorerViewInUI(String path_){
        if (localExplorerSearchList.getVisibility() == View.VISIBLE) {   //switch from the search results back to the local explorer
            localExplorerSearchList.setVisibility(View.GONE);
            localExplorerListView.setVisibility(View.VISIBLE);
            // New folder is shown here whatever the category; checkAndShowFooterLocalExplorer
            // below may hide it again.
            localExplorerFooterNewFolder.setVisibility(View.VISIBLE);
        }
        // A new adapter is built every time from a copy of dir followed by fls; path_ is a folder
        // path or, for media categories, the category label.
        List<Item> data1 = new ArrayList<>(dir);
        if(fls!=null)
            data1.addAll(new ArrayList<>(fls));
        fileArrayAdapter = new FileArrayAdapter(LaunchActivity.this, R.layout.explorer_view, data1, Global.VIEW_TYPE_EXPLORER, path_);
        localExplorerListView.setAdapter(fileArrayAdapter);
        localExplorerListView.setOnScrollListener(fileArrayAdapter);
        // Footer and cards are decided after the adapter swap, so the footer logic sees the list
        // as visible and the grid as gone.
        checkAndShowFooterLocalExplorer();
        showOrHideStorageAndShareFilesLayout(false);
    }

    /**
     * Reloads the current source after a filter change: media categories query again, downloads
     * and storage roots refill from the current folder, and the WHATSAPP_NAME label repeats the
     * root or deeper split of getFilesystemAndFillLocalExplorerView. Unknown labels reuse the
     * loaded lists.
     */
    private void reloadFSBySortAndFilters() {
        if(SELECTED_CATEGORY_ITEM.equalsIgnoreCase(GALLERY_NAME)) {
            dir.clear();
            fls = CommonActivityUtil.SINGLETON.getCameraImagesFromDeviceForFileManager(LaunchActivity.this);
        }
        else if(SELECTED_CATEGORY_ITEM.equalsIgnoreCase(VIDEOS_NAME)) {
            dir.clear();
            fls = CommonActivityUtil.SINGLETON.getAllVideosFromDeviceForFileManager(LaunchActivity.this);
        }
        else if(SELECTED_CATEGORY_ITEM.equalsIgnoreCase(MUSIC_NAME)) {
            dir.clear();
            fls = CommonActivityUtil.SINGLETON.getAllAudioFromDeviceForFileManager(LaunchActivity.this);
        }
        else if(SELECTED_CATEGORY_ITEM.equalsIgnoreCase(DOCUMENT_NAME)) {
            dir.clear();
            fls = CommonActivityUtil.SINGLETON.getAllDocumentsFromDeviceForFileManager(LaunchActivity.this);
        }
        else if(SELECTED_CATEGORY_ITEM.equalsIgnoreCase(APPS_NAME)) {
            dir.clear();
            fls = CommonActivityUtil.SINGLETON.getAllApksFromDeviceForFileManager(LaunchActivity.this);
        }
        else if(SELECTED_CATEGORY_ITEM.equalsIgnoreCase(DOWNLOADS_NAME) || SELECTED_CATEGORY_ITEM.equalsIgnoreCase(INTERNAL_STORAGE_NAME) || SELECTED_CATEGORY_ITEM.equalsIgnoreCase(EXTERNAL_STORAGE_NAME)) {
            FileExplorerActivityUtil.fillExplorerView(currentlyLoadedDirPathLocal);
        }
        else if(SELECTED_CATEGORY_ITEM.equalsIgnoreCase(WHATSAPP_NAME)) {
            if(Global.WHATSAPP_PATH!=null && currentlyLoadedDirPathLocal.getAbsolutePath().equalsIgnoreCase(Global.WHATSAPP_PATH.getAbsolutePath())){
                FileExplorerActivityUtil.fillWhatsAPPCategories(currentlyLoadedDirPathLocal);
            }else {
                FileExplorerActivityUtil.fillExplorerView_ForWhatsApp(currentlyLoadedDirPathLocal);
            }
        }
        List<Item> data1 = new ArrayList<>(dir);
        if(fls!=null)
            data1.addAll(new ArrayList<>(fls));
        fileArrayAdapter = new FileArrayAdapter(LaunchActivity.this, R.layout.explorer_view, data1, Global.VIEW_TYPE_EXPLORER, LaunchActivity.currentDirPath);
        localExplorerListView.setAdapter(fileArrayAdapter);
        localExplorerListView.setOnScrollListener(fileArrayAdapter);
        fileArrayAdapter.notifyDataSetChanged();
    }

    /**
     * Sorts through FileExplorerActivityUtil.sortExplorerView and rebuilds the adapter from dir
     * and fls; unlike the filter reload, no loader is called first.
     */
    private void reloadFSBySort() {
        FileExplorerActivityUtil.sortExplorerView();
        List<Item> data1 = new ArrayList<>(dir);
        if(fls!=null)
            data1.addAll(new ArrayList<>(fls));
        fileArrayAdapter = new FileArrayAdapter(LaunchActivity.this, R.layout.explorer_view, data1, Global.VIEW_TYPE_EXPLORER, LaunchActivity.currentDirPath);
        localExplorerListView.setAdapter(fileArrayAdapter);
        localExplorerListView.setOnScrollListener(fileArrayAdapter);
        fileArrayAdapter.notifyDataSetChanged();
    }

    /**
     * Rebuilds only the list adapter from dir and fls, without touching footer, cards or search
     * visibility.
     */
    private void updateLocalExplorerViewInUI(String path_) {
        List<Item> data1 = new ArrayList<>(dir);
        if(fls!=null)
            data1.addAll(new ArrayList<>(fls));
        fileArrayAdapter = new FileArrayAdapter(LaunchActivity.this, R.layout.explorer_view, data1, Global.VIEW_TYPE_EXPLORER, path_);
        localExplorerListView.setAdapter(fileArrayAdapter);
        localExplorerListView.setOnScrollListener(fileArrayAdapter);
        fileArrayAdapter.notifyDataSetChanged();
    }

    /**
     * Wires the device tab: the home icon resets to the device list, and each of the three lists
     * sends taps by position to its own handler. Any exception is printed.
     */
    private void initSetOnClickListenersForDevice() {
        try {
            deviceHeaderHomeImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Status text and info text are reset before initMyDevicesAdapter replaces the
                    // navigation stack and shows the device list.
                    deviceStatusBarText.setText("");
                    deviceStatusBarLL.setVisibility(View.GONE);
                    deviceProcessingInfoText.setText(getString(R.string.my_devices_default_txt));
                    initMyDevicesAdapter();
                }
            });

            devicesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    devicesListViewOnClick(i);
                }
            });

            deviceDriveListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    deviceDriveListViewOnClick(i);
                }
            });

            deviceExplorerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    deviceExplorerListViewOnClick(i);
                }
            });
        }catch (Exception e){
            System.out.println("initSetOnClickListenersForDevice -> Exception: "+e.getMessage());
        }
    }

    /**
     * Opens a device: stores its MAC, name, IP, OS and connection type, refuses devices marked
     * Offline, then hides every list, shows a request message and asks for the device's file
     * system. The views stay hidden until a notify callback fills one of them.
     */
    private void devicesListViewOnClick(int i) {
        try {
            DevicesItem devicesItem = devicesAdapter.getItem(i);
            if (devicesItem == null) {
                LaunchActivityUtil.SINGLETON.showToastMessageOnUIThread(LaunchActivity.this, "Could not open selected device");
                return;
            }
            selectedDeviceMacAddress = devicesItem.getMacAddress();
            selectedDeviceName = devicesItem.getDeviceName();
            selectedDeviceIPAddress = devicesItem.getIP();
            selectedDeviceOS = devicesItem.getOS();
            selectedDeviceConnectionType = devicesItem.getConnectionType();
            // Connection type is compared as text; an Offline device is neither pushed on the
            // stack nor queried.
            if(selectedDeviceConnectionType.equalsIgnoreCase("Offline")){
                LaunchActivityUtil.SINGLETON.showToastMessage(LaunchActivity.this,"Device is not online: "+selectedDeviceName);
                return;
            }
            deviceHeaderLL.setVisibility(View.VISIBLE);
            deviceHeaderNavigationPath.setVisibility(View.GONE);
            deviceHeaderSelectedDevice.setText(selectedDeviceName);
            deviceInstructionsCV.setVisibility(View.GONE);
            deviceProcessingInfoText.setText("Requesting for file system of: \n"+selectedDeviceName);
            deviceProcessingInfoSV.setVisibility(View.VISIBLE);
            devicesListView.setVisibility(View.GONE);
            deviceDriveListView.setVisibility(View.GONE);
            deviceExplorerListView.setVisibility(View.GONE);
            deviceRemoteFileScrollView.setVisibility(View.GONE);
            deviceExplorerFooter.setVisibility(View.GONE);
            deviceStatusBarText.setText("");
            deviceStatusBarLL.setVisibility(View.GONE);
            // home is pushed so that back from the drive list returns to the device list;
            // handleBackPressedAtDeviceTab pops it.
            Global.deviceNavigationStack.push("home");
            DeviceExplorerActivityUtil.SINGLETON.sendRequestForGetFileSystemOfSelectedDevice(selectedDeviceMacAddress,selectedDeviceOS);
        }catch (Exception e){
            Log.addLogEntryWithSysout("devicesListViewOnClick -> Exception: "+e.getMessage());
        }
    }

    /**
     * Only entries flagged as drives react; the drive's real path becomes the new currentDirPath,
     * and root is pushed so back returns to the drive list.
     */
    private void deviceDriveListViewOnClick(int i) {
        try {
            DeviceExplorerItem devicesExplorerItem = devicesExplorerAdapter.getItem(i);
            if (devicesExplorerItem != null) {
                if (devicesExplorerItem.isDrive()) {
                    currentDirPath = devicesExplorerItem.getRealPath();
                    deviceHeaderNavigationPath.setVisibility(View.VISIBLE);
                    String userUnderstandablePath = Util.userUnderstandablePath(currentDirPath);
                    deviceHeaderNavigationPath.setText(userUnderstandablePath);
                    deviceProcessingInfoText.setText("Requesting for file system of: \n"+userUnderstandablePath);
                    deviceProcessingInfoSV.setVisibility(View.VISIBLE);
                    deviceDriveListView.setVisibility(View.GONE);
                    deviceExplorerListView.setVisibility(View.GONE);
                    deviceRemoteFileScrollView.setVisibility(View.GONE);
                    deviceExplorerFooter.setVisibility(View.GONE);
                    deviceStatusBarText.setText("");
                    deviceStatusBarLL.setVisibility(View.GONE);
                    Global.deviceNavigationStack.push("root");
                    DeviceExplorerActivityUtil.SINGLETON.sendRequestForGetFileSystemOfSelectedFolder(currentDirPath,
                            selectedDeviceMacAddress, selectedDeviceOS);
                }
            }
        }catch (Exception e){
            Log.addLogEntryWithSysout("deviceDriveListViewOnClick -> Exception: "+e.getMessage());
        }
    }

    /**
     * Files open in the remote editor only when RemoteFileEdit_FileTypeValidator accepts their
     * path; folders descend. A null entry shows a toast.
     */
    private void deviceExplorerListViewOnClick(int i) {
        try {
            DeviceExplorerItem devicesExplorerItem = devicesExplorerAdapter.getItem(i);
            if (devicesExplorerItem == null) {
                Toast.makeText(this, "Couldn't open remote file", Toast.LENGTH_SHORT).show();
                return;
            }
            if (devicesExplorerItem.isFile()) {
                //We can currently edit only text files
                if(RemoteFileEdit_FileTypeValidator.isFileTypeNotSupported(devicesExplorerItem.getRealPath())){
                    deviceStatusBarLL.setVisibility(View.VISIBLE);
                    deviceStatusBarText.setText("Only text files can be opened currently. Support for other file types is coming soon.");
                    return;
                }
                deviceExplorerListView_FileOnClick(devicesExplorerItem);
            } else {
                deviceExplorerListView_FolderOnClick(devicesExplorerItem);
            }
        }catch (Exception e){
            Log.addLogEntryWithSysout("deviceExplorerListViewOnClick -> Exception: "+e.getMessage());
        }
    }

    /**
     * Pushes the folder being left, so back reloads it, then builds the file path with the remote
     * separator: backslash when the OS string contains windows, otherwise slash. Example:
     * currentDirPath C:\Users and file a.txt on Windows give C:\Users\a.txt; currentDirPath itself
     * is unchanged.
     */
    private void deviceExplorerListView_FileOnClick(DeviceExplorerItem devicesExplorerItem) {
        try {
            Global.deviceNavigationStack.push(currentDirPath);
            String selectedFilePath = devicesExplorerItem.getRealPath();
            String currentFileSeparator = "/";
            if (selectedDeviceOS.toLowerCase().contains("windows")) {
                currentFileSeparator = "\\";
            }
            currentFilePath = currentDirPath + currentFileSeparator + selectedFilePath;
            String userUnderstandablePath = Util.userUnderstandablePath(currentFilePath);
            deviceHeaderNavigationPath.setText(userUnderstandablePath);
            deviceProcessingInfoText.setText("Requesting for file contents of: \n" + userUnderstandablePath);
            deviceProcessingInfoSV.setVisibility(View.VISIBLE);
            deviceDriveListView.setVisibility(View.GONE);
            deviceExplorerListView.setVisibility(View.GONE);
            deviceExplorerFooter.setVisibility(View.GONE);
            deviceRemoteFileScrollView.setVisibility(View.GONE);
            deviceStatusBarText.setText("");
            deviceStatusBarLL.setVisibility(View.GONE);
            EditorImpl.SINGLETON.openRemoteFileForEdit(LaunchActivity.this, currentFilePath, devicesExplorerItem);
        }catch (Exception e){
            Log.addLogEntryWithSysout("deviceExplorerListView_FileOnClick -> Exception: "+e.getMessage());
        }
    }

    /**
     * Pushes the current folder, then appends the child name with the remote separator. Example:
     * /home plus docs on a non-Windows device gives /home/docs; back pops /home and requests its
     * listing again.
     */
    private void deviceExplorerListView_FolderOnClick(DeviceExplorerItem devicesExplorerItem) {
        try {
            Global.deviceNavigationStack.push(currentDirPath);
            String selectedFolderPath = devicesExplorerItem.getRealPath();
            String currentFileSeparator = "/";
            if (selectedDeviceOS.toLowerCase().contains("windows")) {
                currentFileSeparator = "\\";
            }
            currentDirPath = currentDirPath + currentFileSeparator + selectedFolderPath;
            String userUnderstandablePath = Util.userUnderstandablePath(currentDirPath);
            deviceHeaderNavigationPath.setText(userUnderstandablePath);
            deviceProcessingInfoText.setText("Requesting for file system of: \n" + userUnderstandablePath);
            deviceProcessingInfoSV.setVisibility(View.VISIBLE);
            deviceDriveListView.setVisibility(View.GONE);
            deviceExplorerListView.setVisibility(View.GONE);
            deviceExplorerFooter.setVisibility(View.GONE);
            deviceRemoteFileScrollView.setVisibility(View.GONE);
            deviceStatusBarText.setText("");
            deviceStatusBarLL.setVisibility(View.GONE);
            DeviceExplorerActivityUtil.SINGLETON.sendRequestForGetFileSystemOfSelectedFolder(currentDirPath,selectedDeviceMacAddress, selectedDeviceOS);
        }catch (Exception e){
            Log.addLogEntryWithSysout("deviceExplorerListView_FolderOnClick -> Exception: "+e.getMessage());
        }
    }

    /**
     * Each device footer button forwards to its own handler; which buttons are visible is decided
     * by the footer mode helpers above.
     */
    private void initFooterOnClickListenersForDevice() {
        deviceExplorerFooterCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deviceExplorerFooterCopyOnClick();
            }
        });

        deviceExplorerFooterPaste.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deviceExplorerFooterPasteOnClick();
            }
        });

        deviceExplorerFooterCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deviceExplorerFooterCancelOnClick();
            }
        });

        deviceExplorerFooterSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deviceExplorerFooterSaveOnClick();
            }
        });
    }

    /**
     * Starts a remote-to-local copy: records the source device in Global.REMOTE_MAC_ADDRESS and
     * Global.REMOTE_DEVICE_NAME, gathers the checked remote paths and, if any, sets
     * COPY_FROM_DEVICE and puts both footers into paste mode. The paste itself happens later on
     * the local tab.
     */
    private void deviceExplorerFooterCopyOnClick() {
        try {
            Global.REMOTE_MAC_ADDRESS = selectedDeviceMacAddress;
            Global.REMOTE_DEVICE_NAME = selectedDeviceName;
            Global.selectedPathsForExplorerActionsAL = new ArrayList<>();
            // Fills Global.selectedPathsForExplorerActionsAL from the checked remote rows; the new
            // list created just above keeps any earlier selection out.
            LaunchActivityUtil.SINGLETON.getListOfFilesFoldersSelectedDevice();
            if(Global.selectedPathsForExplorerActionsAL!=null && Global.selectedPathsForExplorerActionsAL.size()>0) {
                Global.EXPLORER_ACTION = "COPY_FROM_DEVICE";
                showPasteFooterIconsAndHideCopyFooterIcons_ForDevice();
                showPasteFooterIconsAndHideCopyFooterIcons();
            }
            else{
                Toast.makeText(getApplicationContext(),"Please select any file/folder to copy",Toast.LENGTH_LONG).show();
            }
        }catch (Exception e){
            Log.addLogEntryWithSysout("deviceExplorerFooterCopyOnClick -> Exception: "+e.getMessage());
        }
    }

    /**
     * Pastes local selections into the open remote folder. The device and drive lists are refused
     * because no folder is open, and an empty folder still counts through its info text. Only COPY
     * and COPY_FROM_SEARCH_VIEW are carried out; device-to-device copy and move end with a dialog.
     */
    private void deviceExplorerFooterPasteOnClick() {
        try {
            if (devicesListView.getVisibility() == View.VISIBLE) {
                createInfoDialog("Invalid Operation", "Traverse inside to paste and redo the operation");
                return;
            }

            if (deviceDriveListView.getVisibility() == View.VISIBLE) {
                createInfoDialog("Invalid Operation", "Traverse inside to paste and redo the operation");
                return;
            }

            // The text test matches the "This folder is empty" message set by
            // fillDeviceExplorerView, compared without case.
            if (deviceExplorerListView.getVisibility() == View.VISIBLE
                    ||
                    (deviceProcessingInfoSV.getVisibility() == View.VISIBLE && deviceProcessingInfoText.getText().toString().equalsIgnoreCase("this folder is empty"))
            ) {
                if (Global.EXPLORER_ACTION.equalsIgnoreCase("COPY_FROM_DEVICE")) {
                    createInfoDialog("Invalid Operation", "Remote device to remote device copy is not supported yet");
                    return;
                }
                else if (Global.EXPLORER_ACTION.equalsIgnoreCase("COPY") || Global.EXPLORER_ACTION.equalsIgnoreCase("COPY_FROM_SEARCH_VIEW")) {
                    // Each selected path is split into parent folder and name;
                    // writeOrOverwriteStatusDevice later receives the same kind of pair and joins
                    // it again with File.separator.
                    for(int j = 0; j < Global.selectedPathsForExplorerActionsAL.size(); j++){
                        String selectedFilePath = Global.selectedPathsForExplorerActionsAL.get(j);
                        String selectedFileLocalPath = new File(selectedFilePath).getParent();
                        String selectedFileName = new File(selectedFilePath).getName();
                        //Write and overwrite a batch of requested files
                        FileTransferImpl.SINGLETON.writeOrOverwriteOnRemote(selectedDeviceMacAddress,currentDirPath,selectedFileLocalPath,selectedFileName);
                    }
                    // Selection and action are cleared as soon as the requests are issued, before
                    // any transfer finishes, and both footers return to copy mode.
                    Util.resetExplorerActions();
                    showCopyFooterIconsAndHidePasteFooterIcons_ForDevice();
                    showCopyFooterIconsAndHidePasteFooterIcons();
                }
                else if (Global.EXPLORER_ACTION.equalsIgnoreCase("MOVE")) {
                    createInfoDialog("Invalid Operation", "Move to remote device is not supported yet");
                    return;
                }
                else {
                    showCopyFooterIconsAndHidePasteFooterIcons_ForDevice();
                    showCopyFooterIconsAndHidePasteFooterIcons();
                }
            }
        }catch (Exception e){
            Log.addLogEntryWithSysout("deviceExplorerFooterPasteOnClick -> Exception: "+e.getMessage());
        }
    }

    /**
     * Drops the pending action, then shows copy icons where a folder or the info text is showing,
     * or hides the footer over the drive or device list.
     */
    private void deviceExplorerFooterCancelOnClick() {
        try {
            Util.resetExplorerActions();
            if (deviceExplorerListView.getVisibility() == View.VISIBLE
                    ||
                    (deviceProcessingInfoSV.getVisibility() == View.VISIBLE)
            ) {
                showCopyFooterIconsAndHidePasteFooterIcons_ForDevice();
                showCopyFooterIconsAndHidePasteFooterIcons();
            }
            else if (deviceDriveListView.getVisibility() == View.VISIBLE)
                doNotShowFooterDevice();
            else if (devicesListView.getVisibility() == View.VISIBLE)
                doNotShowFooterDevice();
        }catch (Exception e){
            Log.addLogEntryWithSysout("deviceExplorerFooterCancelOnClick -> Exception: "+e.getMessage());
        }
    }

    /**
     * Hands the edited text to EditorImpl for writing; any exception only goes to the log.
     */
    private void deviceExplorerFooterSaveOnClick() {
        try {
            EditorImpl.SINGLETON.writeToFile();
        }catch (Exception e){
            Log.addLogEntryWithSysout("deviceExplorerFooterSaveOnClick -> Exception: "+e.getMessage());
        }
    }

    //Footer onClick methods
    private void initFooterOnClickListenersLocalExplorer() {
        //Footer
        localExplorerFooterNewFolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createNewFolderInputDialog();
            }
        });
        localExplorerFooterShareToOtherApps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareToOtherAppsOnClick();
            }
        });
        localExplorerFooterSendTo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendToAction();
            }
        });
        localExplorerFooterCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                localExplorerFooterCopyOnClick();
            }
        });
        localExplorerFooterCut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                localExplorerFooterCutOnClick();
            }
        });
        localExplorerFooterRename.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                localExplorerFooterRenameOnClick();
            }
        });
        localExplorerFooterDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                localExplorerFooterDeleteOnClick();
            }
        });
        localExplorerFooterPaste.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                localExplorerFooterPasteOnClick();
            }
        });
        localExplorerFooterCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                localExplorerFooterCancelOnClick();
            }
        });
    }

    /**
     * Shares checked files through the system chooser. getListOfFilesSelectedToShare returns the
     * number of checked folders; any folder stops the share with a hint to use SEND instead, and
     * an empty selection shows a toast.
     */
    private void shareToOtherAppsOnClick() {
        try {
            //Reset
            Global.selectedPathsForExplorerActionsAL = new ArrayList<>();
            int folderCount = LaunchActivityUtil.SINGLETON.getListOfFilesSelectedToShare();
            if (folderCount > 0) {
                String toastMessages = "Folder share is not supported\n" +
                        "You can share files and folders through SEND";
                LaunchActivityUtil.SINGLETON.showToastMessage(LaunchActivity.this, toastMessages);
            } else {
                if (Global.selectedPathsForExplorerActionsAL != null && Global.selectedPathsForExplorerActionsAL.size() > 0) {
                    // shareMultipleFiles turns every selected path into one ACTION_SEND_MULTIPLE
                    // intent.
                    Intent shareIntent = shareMultipleFiles(this, Global.selectedPathsForExplorerActionsAL);
                    startActivity(Intent.createChooser(shareIntent, "Share..."));
                } else {
                    LaunchActivityUtil.SINGLETON.showToastMessage(LaunchActivity.this, "Please select any file to share");
                }
            }
        } catch (Exception ex) {
            Log.addLogEntryWithSysout("shareToOtherAppsOnClick -> Exception: " + ex.getMessage());
        }
    }

    /**
     * Records the checked local items with the COPY action; the paste can happen later in a local
     * folder or a remote folder, which is why both footers switch to paste mode.
     */
    private void localExplorerFooterCopyOnClick() {
        try {
            //Reset
            Global.selectedPathsForExplorerActionsAL = new ArrayList<>();
            LaunchActivityUtil.SINGLETON.getListOfFilesFoldersSelected();
            if (Global.selectedPathsForExplorerActionsAL != null && Global.selectedPathsForExplorerActionsAL.size() > 0) {
                Global.EXPLORER_ACTION = "COPY";

                showPasteFooterIconsAndHideCopyFooterIcons();

                showPasteFooterIconsAndHideCopyFooterIcons_ForDevice(); //For Device
            } else {
                LaunchActivityUtil.SINGLETON.showToastMessage(LaunchActivity.this, "Please select any file/folder to copy");
            }
        } catch (Exception ex) {
            Log.addLogEntryWithSysout("localExplorerFooterCopyOnClick -> Exception: " + ex.getMessage());
        }
    }

    /**
     * Like copy but with MOVE, and only the local footer switches, since moves to a remote device
     * are refused there.
     */
    private void localExplorerFooterCutOnClick() {
        try {
            //Reset
            Global.selectedPathsForExplorerActionsAL = new ArrayList<>();
            LaunchActivityUtil.SINGLETON.getListOfFilesFoldersSelected();
            if (Global.selectedPathsForExplorerActionsAL != null && Global.selectedPathsForExplorerActionsAL.size() > 0) {
                Global.EXPLORER_ACTION = "MOVE";
                showPasteFooterIconsAndHideCopyFooterIcons();
            } else {
                LaunchActivityUtil.SINGLETON.showToastMessage(LaunchActivity.this, "Please select any file/folder to cut");
            }
        } catch (Exception ex) {
            Log.addLogEntryWithSysout("localExplorerFooterCutOnClick -> Exception: " + ex.getMessage());
        }
    }

    /**
     * Rename needs exactly one checked item; more than one shows a hint and leaves the action
     * unset.
     */
    private void localExplorerFooterRenameOnClick() {
        try {
            //Reset
            Global.selectedPathsForExplorerActionsAL = new ArrayList<>();
            LaunchActivityUtil.SINGLETON.getListOfFilesFoldersSelected();
            if (Global.selectedPathsForExplorerActionsAL != null && Global.selectedPathsForExplorerActionsAL.size() > 0) {
                if (Global.selectedPathsForExplorerActionsAL.size() > 1) {
                    LaunchActivityUtil.SINGLETON.showToastMessage(LaunchActivity.this, "Please select only one file/folder to rename");
                } else {
                    Global.EXPLORER_ACTION = "RENAME";
                    createRenameInputDialog(Global.selectedPathsForExplorerActionsAL.get(0));
                }
            } else {
                LaunchActivityUtil.SINGLETON.showToastMessage(LaunchActivity.this, "Please select any file/folder to rename");
            }
        } catch (Exception ex) {
            Log.addLogEntryWithSysout("localExplorerFooterRenameOnClick -> Exception: " + ex.getMessage());
        }
    }

    /**
     * Sets DELETE and asks for confirmation; nothing is deleted until Yes is pressed.
     */
    private void localExplorerFooterDeleteOnClick() {
        try {
            //Reset
            Global.selectedPathsForExplorerActionsAL = new ArrayList<>();
            LaunchActivityUtil.SINGLETON.getListOfFilesFoldersSelected();
            if (Global.selectedPathsForExplorerActionsAL != null && Global.selectedPathsForExplorerActionsAL.size() > 0) {
                Global.EXPLORER_ACTION = "DELETE";
                createDeleteConfirmationDialog();
            } else {
                LaunchActivityUtil.SINGLETON.showToastMessage(LaunchActivity.this, "Please select any file/folder to delete");
            }
        } catch (Exception ex) {
            Log.addLogEntryWithSysout("localExplorerFooterDeleteOnClick -> Exception: " + ex.getMessage());
        }
    }

    /**
     * Dispatches on Global.EXPLORER_ACTION once a real folder is shown: COPY and
     * COPY_FROM_SEARCH_VIEW copy local files after a write permission check, COPY_FROM_DEVICE
     * pulls from the remote device after the same check, and MOVE renames into the current folder.
     * The grid and search results are refused because they have no target folder.
     */
    private void localExplorerFooterPasteOnClick() {
        try {
            if (localExplorerCategoryRecycleView.getVisibility() == View.VISIBLE) {
                String info = "Traverse to the folder you want to paste and redo the operation";
                createInfoDialog("Invalid Operation", info);
            } else {
                if (Global.EXPLORER_ACTION != null && Global.selectedPathsForExplorerActionsAL != null && Global.selectedPathsForExplorerActionsAL.size() > 0) {
                    if (localExplorerSearchList.getVisibility() == View.VISIBLE) {
                        String info = "Traverse to the folder you want to paste and redo the operation";
                        createInfoDialog("Invalid Operation", info);
                    } else {
                        if (Global.EXPLORER_ACTION.equalsIgnoreCase("COPY") || Global.EXPLORER_ACTION.equalsIgnoreCase("COPY_FROM_SEARCH_VIEW")) {
                            checkForWriteStoragePermissionsAndCopyFilesTo();
                        } else if (Global.EXPLORER_ACTION.equalsIgnoreCase("COPY_FROM_DEVICE")) {
                            checkForWriteStoragePermissionsAndCopyFilesFromRemote();
                        } else if (Global.EXPLORER_ACTION.equalsIgnoreCase("MOVE")) {
                            moveSelectedFileFoldersTo();
                        } else {
                            LaunchActivityUtil.SINGLETON.showToastMessage(LaunchActivity.this, "Please copy any file/folder to paste");
                        }

                    }
                } else {
                    // With no action or an empty selection, both footers go back to copy mode.
                    LaunchActivityUtil.SINGLETON.showToastMessage(LaunchActivity.this, "Please copy any file/folder to paste");
                    showCopyFooterIconsAndHidePasteFooterIcons();

                    showCopyFooterIconsAndHidePasteFooterIcons_ForDevice();
                }
            }
        } catch (Exception ex) {
            Log.addLogEntryWithSysout("localExplorerFooterPasteOnClick -> Exception: " + ex.getMessage());
        }
    }

    /**
     * Drops the pending action; the list returns to copy mode, and the grid loses its footer.
     */
    private void localExplorerFooterCancelOnClick() {
        try {
            //Reset
            Util.resetExplorerActions();
            if (localExplorerListView.getVisibility() == View.VISIBLE) {
                showCopyFooterIconsAndHidePasteFooterIcons();

                showCopyFooterIconsAndHidePasteFooterIcons_ForDevice();
            } else if (localExplorerCategoryRecycleView.getVisibility() == View.VISIBLE) {
                doNotShowFooterLocal();
            }
        } catch (Exception ex) {
            Log.addLogEntryWithSysout("localExplorerFooterCancelOnClick -> Exception: " + ex.getMessage());
        }
    }

    //Storage onClick methods
    private void initStoragesOnClickListeners() {
        // Each storage card opens its root as the current folder and sets the label that later
        // reloads and footer checks use.
        internalStorageCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //get SelectedItem name for future reference
                SELECTED_CATEGORY_ITEM = INTERNAL_STORAGE_NAME;
                switchCategoryViewToExplorerView();
                currentlyLoadedDirPathLocal = Global.INTERNAL_STORAGE_PATH;
                getFilesystemAndFillLocalExplorerView(currentlyLoadedDirPathLocal);
            }
        });

        externalStorageCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //get SelectedItem name for future reference
                SELECTED_CATEGORY_ITEM = EXTERNAL_STORAGE_NAME;
                switchCategoryViewToExplorerView();
                // The card is hidden by initializeCategories when Global.SDCARD_PATH is null, so
                // this click normally has a root to open.
                currentlyLoadedDirPathLocal = Global.SDCARD_PATH;
                getFilesystemAndFillLocalExplorerView(currentlyLoadedDirPathLocal);
            }
        });
    }

    //Share files onClick Listeners
    private void initShareFilesOnClickListeners() {
        // The send and receive cards only launch their activities; no selection or path is passed
        // with the intent.
        shareFilesSendCV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(LaunchActivity.this, ShareFilesActivitySender.class);
                startActivity(i);
            }
        });

        shareFilesReceiveCV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(LaunchActivity.this, ShareFilesActivityReceiver.class);
                startActivity(i);
            }
        });
    }

    //Connect or Delete devices onClick Listeners
    private void initConnectOrDeleteDeiceOnClickListeners() {
        connectDeviceBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connectDeviceDialog();
            }
        });

        deleteDeviceBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteDeviceBtnAction();
            }
        });
    }

    /**
     * Collects the checked devices' MAC addresses into a new Global.selectedDevicesAL and asks for
     * confirmation when at least one is checked.
     */
    private void deleteDeviceBtnAction() {
        try {
            //Reset
            Global.selectedDevicesAL = new ArrayList<>();
            LaunchActivityUtil.SINGLETON.getListOfDevicesSelected();
            if (Global.selectedDevicesAL != null && Global.selectedDevicesAL.size() > 0) {
                createDeleteDevicesConfirmationDialog();
            } else {
                LaunchActivityUtil.SINGLETON.showToastMessage(LaunchActivity.this, "No device selected to delete");
            }
        } catch (Exception ex) {
            System.out.println("deleteDeviceBtnAction -> Exception: " + ex.getMessage());
        }
    }

    /**
     * Before API 23 the install-time grant is enough; from 23 on a missing grant triggers a
     * request, and a grant resumes the copy through onRequestPermissionsResult.
     */
    private void checkForWriteStoragePermissionsAndCopyFilesTo() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                //Give dialog request
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_WRITE_STORAGE);
            } else {
                //Copy Selected Files from SDCARD or INTERNAL
                copySelectedFileFoldersTo();
            }
        } else {
            //Copy Selected Files from SDCARD or INTERNAL
            copySelectedFileFoldersTo();
        }
    }

    /**
     * Pulls selected remote items into the current local folder. The medium comes from the path
     * prefix test, and before API 23 an SD card target ends with a dialog and no copy. The device
     * MAC and name are read into locals at the start, so the background work uses the values
     * present when Paste was pressed.
     */
    private void copySelectedFileFoldersFromRemote() {
        final String connectedMacAddressForFilesCopy = Global.REMOTE_MAC_ADDRESS;
        final String connectedDeviceNameorCopy = Global.REMOTE_DEVICE_NAME;

        copyToMedia = Global.INTERNAL_STORAGE;

        //Check if target folder is set to SDCARD
        try {
            boolean sDCARD_FLAG = false;
            if (Global.SDCARD_PATH != null && currentlyLoadedDirPathLocal != null) {
                if (currentlyLoadedDirPathLocal.getPath().startsWith(Global.SDCARD_PATH.getPath())) {
                    sDCARD_FLAG = true;
                }
            }
            if (sDCARD_FLAG) {
                copyToMedia = Global.SDCARD_STORAGE;
            }
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                if (copyToMedia == Global.SDCARD_STORAGE) {
                    String infoMessage = "\n" +
                            "Your device doesn't allow Ixdeno to write on the external SD card" +
                            "\n";
                    createInfoDialog("Operation failed", infoMessage);
                    return;
                }
            }
        } catch (Exception ex) {
            System.out.println("copySelectedFileFoldersFromRemote -> Exception: " + ex.getMessage());
        }

        final int copyToMediaFinal = copyToMedia;
        new AsyncTask<Void, Void, Void>() {
            // Clears the previous grant and access state so createDocumentTreeDialog waits for a
            // new answer.
            @Override
            protected void onPreExecute() {
                //Assign null
                uriFromDocumentTree = null;
                //Status
                Global.SDCARD_ACCESS_STATE = 0;
            }

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    // For the SD card the background thread blocks in createDocumentTreeDialog
                    // until the user picks a folder or cancels; the loop runs either way and skips
                    // SD card items when no URI was granted.
                    if (copyToMediaFinal == Global.SDCARD_STORAGE) {
                        createDocumentTreeDialog();
                    }
                    copySelectedFileFoldersFromRemoteAction(connectedDeviceNameorCopy, connectedMacAddressForFilesCopy);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                //Reset
                Util.resetExplorerActions();
                showCopyFooterIconsAndHidePasteFooterIcons();
                showCopyFooterIconsAndHidePasteFooterIcons_ForDevice();
            }
        }.executeOnExecutor(Global.executor);
    }

    /**
     * For each selected remote path: if a same-named item exists in the current folder, the
     * overwrite dialog is posted to the main thread and the loop moves on without waiting;
     * otherwise a start message is shown and FileTransferImpl pulls the item to internal storage
     * or, with a granted URI, to the SD card. Any exception, such as no current folder, shows the
     * "traverse to a folder" dialog.
     */
    private void copySelectedFileFoldersFromRemoteAction(String connectedDeviceNameorCopy, String connectedMacAddressForFilesCopy) {
        try{
            String targetDir, srcFileName;
            for (int i = 0; i < Global.selectedPathsForExplorerActionsAL.size(); i++) {
                String srcDirPathToCopyFrom = Global.selectedPathsForExplorerActionsAL.get(i);
                // new File(...).getPath() collapses repeated slashes and drops a trailing one
                // before the name is taken, so a path ending in a slash still yields its last
                // segment.
                srcDirPathToCopyFrom = new File(srcDirPathToCopyFrom).getPath();
                srcFileName = new File(srcDirPathToCopyFrom).getName();

                //Check if target folder exists
                targetDir = currentlyLoadedDirPathLocal.getPath() + File.separator + srcFileName;
                if (new File(targetDir).exists()) {
                    // Copied into locals the runnable can capture, because srcDirPathToCopyFrom is
                    // reassigned inside the loop.
                    String srcDirPath = srcDirPathToCopyFrom;
                    String fileName = srcFileName;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            overwriteOrCancelTransferFromRemoteToLocal(srcDirPath,fileName,currentlyLoadedDirPathLocal.getPath()
                            ,connectedDeviceNameorCopy,connectedMacAddressForFilesCopy);
                        }
                    });
                } else {
                    //Update transfer status -> IN-PROGRESS
                    updateTransferStatusLocal(targetDir, srcFileName, "Start copying: "
                            + srcDirPathToCopyFrom + " from " + connectedDeviceNameorCopy);

                    // copyToMedia here is the field set by copySelectedFileFoldersFromRemote, not
                    // a parameter.
                    if (copyToMedia == Global.INTERNAL_STORAGE) {
                        FileTransferImpl.SINGLETON.pasteFromRemoteToLocal("NA",
                                srcDirPathToCopyFrom, currentlyLoadedDirPathLocal.getPath(),connectedDeviceNameorCopy,connectedMacAddressForFilesCopy);
                    } else {
                        if (uriFromDocumentTree != null) {
                            String uriString=uriFromDocumentTree.toString();

                            FileTransferImpl.SINGLETON.pasteFromRemoteToLocalSDCard(uriString,srcDirPathToCopyFrom,
                                    currentlyLoadedDirPathLocal.getPath(), connectedDeviceNameorCopy, connectedMacAddressForFilesCopy);
                        }
                    }
                }
            }
        }catch (Exception ex){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String info = "Traverse to the folder you want to paste and redo the operation";
                    createInfoDialog("Invalid Operation", info);
                }
            });
            Log.addLogEntryWithSysout("copySelectedFileFoldersFromRemoteAction -> Exception: " +
                    ex.getMessage());
        }
    }

    /**
     * Copies local selections into the current local folder on Global.executor: the selection is
     * expanded into all folders and all files, target folders are created for internal storage or
     * SD card access obtained, then files are copied one by one while a progress dialog is
     * refreshed each second.
     */
    private void copySelectedFileFoldersTo() {
        // A local value, separate from the copyToMedia field used by the remote-to-local copy.
        int copyToMedia = Global.INTERNAL_STORAGE;

        //Check if target folder is set to SDCARD
        try {
            boolean sDCARD_FLAG = false;
            if (Global.SDCARD_PATH != null && currentlyLoadedDirPathLocal != null) {
                if (currentlyLoadedDirPathLocal.getPath().startsWith(Global.SDCARD_PATH.getPath())) {
                    sDCARD_FLAG = true;
                }
            }
            if (sDCARD_FLAG) {
                copyToMedia = Global.SDCARD_STORAGE;
            }
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                if (copyToMedia == Global.SDCARD_STORAGE) {
                    String infoMessage = "\n" +
                            "Your device doesn't allow Ixdeno to write on the external SD card" +
                            "\n";
                    createInfoDialog("Operation failed", infoMessage);
                    return;
                }
            }
        } catch (Exception ex) {
            System.out.println("copySelectedFileFoldersTo -> Exception: " + ex.getMessage());
        }

        final int copyToMediaFinal = copyToMedia;
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
                //Assign null
                uriFromDocumentTree = null;
                //Status
                Global.SDCARD_ACCESS_STATE = 0;
                // Set before updatePercentageCopied starts, so its start wait ends at once and its
                // polling loop runs until onPostExecute clears the flag. While true,
                // connectDeviceAction refuses to connect.
                Global.TRANSFER_IN_PROGRESS = true;
                //Init UI
                initCopyProgressbar();
                updatePercentageCopied();
            }

            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    //Collect selected Files/Folders
                    ArrayList<String> allFolderArrayList = new ArrayList<String>();
                    ArrayList<String> allFileArrayList = new ArrayList<String>();
                    // Fills the two lists from the current selection; copyCollectedFilesToTarget
                    // expects each file entry as name||parent folder.
                    LaunchActivityUtil.SINGLETON.collectFilesFoldersFromSelected(allFolderArrayList, allFileArrayList);
                    //Create Folder Structure first
                    if (copyToMediaFinal == Global.INTERNAL_STORAGE) {
                        // Internal storage gets its target folders created before any file is
                        // copied; the SD card instead needs a tree grant from the user.
                        LaunchActivityUtil.SINGLETON.createTargetDirectories(currentlyLoadedDirPathLocal, allFolderArrayList);
                    } else {
                        createDocumentTreeDialog();
                        // No URI means the user cancelled; returning skips the copy, while
                        // onPostExecute still dismisses the dialog and resets the footers.
                        if (uriFromDocumentTree == null) {
                            return null;
                        }
                    }
                    //Copy all the files
                    copyCollectedFilesToTarget(allFileArrayList, copyToMediaFinal);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                //Reset ProgressDialog
                progressDialog.dismiss();
                progressDialog.setMessage("");
                progressDialog.setProgress(0);

                Global.TRANSFER_IN_PROGRESS = false;

                //Reset
                Util.resetExplorerActions();
                showCopyFooterIconsAndHidePasteFooterIcons();
                showCopyFooterIconsAndHidePasteFooterIcons_ForDevice();
            }
        }.executeOnExecutor(Global.executor);
    }

    /**
     * Same permission gate as the local copy but with its own request code, so a grant resumes
     * copySelectedFileFoldersFromRemote instead.
     */
    private void checkForWriteStoragePermissionsAndCopyFilesFromRemote() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                //Give dialog request
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_WRITE_STORAGE_FROM_REMOTE);
            } else {
                //Copy Selected Files from SDCARD or INTERNAL
                copySelectedFileFoldersFromRemote();
            }
        } else {
            //Copy Selected Files from SDCARD or INTERNAL
            copySelectedFileFoldersFromRemote();
        }
    }

    /**
     * Blocks the calling thread while the main thread asks for an SD card folder: shows the
     * prompt, then polls Global.SDCARD_ACCESS_STATE every 100 ms. Callers run it on a background
     * thread; on the main thread the loop would block the clicks that change the state.
     */
    private void createDocumentTreeDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                createDocumentTreeOpenDialog();
            }
        });
        try {
            // Wait until SD card access is granted (1) or the user cancels (2)
            while (Global.SDCARD_ACCESS_STATE != 2) {
                if (Global.SDCARD_ACCESS_STATE == 1) {
                    return;
                }
                Thread.sleep(100);
            }
            // Reached only on state 2. The caller continues after this returns and must check
            // uriFromDocumentTree itself.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String infoMessage = "\n" +
                            "Task cancelled by user" +
                            "\n";
                    createInfoDialog("Operation failed", infoMessage);
                }
            });
        } catch (Exception ex) {
            System.out.println("createDocumentTreeDialog -> Exception: " + ex.getMessage());
        }
    }

    /**
     * Not cancelable, so the only ways out are Select, which opens the system folder picker, and
     * Cancel, which sets state 2.
     */
    private void createDocumentTreeOpenDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            String dialogMessage = "\n" +
                    "Please choose the target directory of external SD card to grant permissions to operate" +
                    "\n";
            builder.setMessage(dialogMessage);
            builder.setCancelable(false);
            builder.setPositiveButton("Select", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    openIntentAndSelectDocumentTreeForSDCardAccess();
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Global.SDCARD_ACCESS_STATE = 2;
                }
            });
            AlertDialog alert11 = builder.create();
            alert11.show();
        } catch (Exception ex) {
            System.out.println("createDocumentTreeOpenDialog -> Exception: " + ex.getMessage());
        }
    }

    /**
     * onActivityResult matches on the same request code, RQS_OPEN_DIRECTORY.
     */
    private void openIntentAndSelectDocumentTreeForSDCardAccess ()
    {
        // The string is the platform's open-document-tree action; the picker's answer comes back
        // in onActivityResult.
        startActivityForResult (new Intent ("android.intent.action.OPEN_DOCUMENT_TREE"), RQS_OPEN_DIRECTORY);
    }

    /**
     * Completes the handshake createDocumentTreeDialog waits on: a cancelled picker sets state 2,
     * and a chosen tree is stored, its write grant persisted, and state 1 set only after the URI
     * is in place.
     */
    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult (requestCode, resultCode, data);
        if (requestCode == RQS_OPEN_DIRECTORY)
        {
            if (resultCode == Activity.RESULT_CANCELED)
            {
                Global.SDCARD_ACCESS_STATE = 2;
            }
            else if (resultCode == Activity.RESULT_OK)
            {
                uriFromDocumentTree = data.getData ();
                // takePersistableUriPermission keeps the write grant across restarts of the app;
                // only the write flag is requested.
                getContentResolver().takePersistableUriPermission(uriFromDocumentTree,
                                                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                Global.SDCARD_ACCESS_STATE = 1;
            }
        }
    }

    /**
     * Copies each entry name||parent into the current folder, skipping missing sources and
     * existing targets with a toast and updating the dialog for each item. Example: entry
     * report.pdf||/sdcard/Docs with current folder /sdcard/Work copies /sdcard/Docs/report.pdf to
     * /sdcard/Work/report.pdf. Entries that do not split into two parts are skipped without a
     * message.
     */
    private void copyCollectedFilesToTarget (ArrayList<String> copyFilesList, final int copyFrom)
    {
        boolean atLeastOneSuccessfullyCopied = false;
        int len = copyFilesList.size ();
        for (int i = 0; i < len; i++)
        {
            try
            {
                String fNameAndPathToBeCopied = copyFilesList.get (i);
                // The separator is two pipe characters, escaped because a bare pipe means
                // alternation in a regex.
                String[] arr = fNameAndPathToBeCopied.split ("\\|\\|");
                if (arr.length == 2)
                {
                    String path = arr[1] + "/" + arr[0];
                    final File copyFileSource = new File(path);
                    String targetFolder = currentlyLoadedDirPathLocal.getPath () + "/" + arr[0];
                    File copyFileTarget = new File(targetFolder);

                    if (!copyFileSource.exists ())
                    {
                        LaunchActivityUtil.SINGLETON.showToastMessageOnUIThread (this,
                                                                             "Could not copy \nSource file '" + copyFileSource + "' doesn't exists");
                        continue;
                    }

                    if (copyFileTarget.exists ())
                    {
                        LaunchActivityUtil.SINGLETON.showToastMessageOnUIThread (this, "Could not copy \n'" + copyFileTarget.getName () + "' already exists");
                        continue;
                    }
                    final int j = i + 1;
                    final String fileNameToBeCopied = arr[0];
                    final String fileSizeStr = Common.SINGLETON.humanReadableByteCount (copyFileSource.length (), false);
                    // j is 1-based, so the first item shows as 1/len in the dialog title.
                    setProgressbarTitleBodyOnUIThread (j, len, fileNameToBeCopied, fileSizeStr);

                    boolean flag;
                    if (copyFrom == Global.INTERNAL_STORAGE)
                    {
                        flag = FileExplorerActivityUtil.copyFileUsingStream (copyFileSource, copyFileTarget);
                    }
                    else
                    {
                        flag = FileExplorerActivityUtil.copyFileToSDCardUsingStream(this, uriFromDocumentTree,
                                                                                            copyFileSource, copyFileTarget);
                    }

                    if (flag)
                    {
                        // The list is refreshed after every successful file, not once at the end
                        // of the loop.
                        fillExplorerViewOnUIThread ();
                        atLeastOneSuccessfullyCopied = true;
                    }
                    else
                    {
                        LaunchActivityUtil.SINGLETON.showToastMessageOnUIThread (this, "Could not copy: " + fileNameToBeCopied);
                    }
                }
            }
            catch (Exception e)
            {
                System.out.println ("copyCollectedFilesToTarget -> Exception: " + e.getMessage ());
            }
        }

        // A single success is enough for the final toast; each failure has already been reported
        // separately.
        if (atLeastOneSuccessfullyCopied)
        {
            LaunchActivityUtil.SINGLETON.showToastMessageOnUIThread (this, "Successfully copied");
        }
    }

    /**
     * Horizontal style with a maximum of 100 matches the percentage polled from
     * FileExplorerActivityUtil.percentageCopied; a null number format hides the numeric label
     * under the bar.
     */
    private void initCopyProgressbar ()
    {
        progressDialog = new ProgressDialog (LaunchActivity.this);
        progressDialog.setProgress (0);
        progressDialog.setMax (100);
        progressDialog.setTitle ("Copy");
        progressDialog.setMessage ("");
        progressDialog.setProgressStyle (ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setProgressNumberFormat (null);
        progressDialog.setCancelable (false);
        progressDialog.show ();
    }

    /**
     * Reads FileExplorerActivityUtil.percentageCopied once a second while
     * Global.TRANSFER_IN_PROGRESS is true and posts it to the dialog; running on Global.executor,
     * it occupies one of that pool's threads for the whole copy.
     */
    private void updatePercentageCopied ()
    {
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected void onPreExecute ()
            {

            }

            @Override
            protected Void doInBackground (Void... voids)
            {
                try
                {
                    while (!Global.TRANSFER_IN_PROGRESS)
                    {
                        Thread.sleep (1000); // wait for the transfer to start
                    }

                    while (Global.TRANSFER_IN_PROGRESS)
                    {
                        int i = FileExplorerActivityUtil.percentageCopied;
                        setProgressOnUIThread (i);
                        Thread.sleep (1000);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace ();
                }

                return null;
            }

            @Override
            protected void onPostExecute (Void aVoid)
            {

            }
        }.executeOnExecutor (Global.executor);
    }

    /**
     * The message shows the file name and the title shows position, count and size, for example
     * Copying 2/5 followed by the size in parentheses.
     */
    private void setProgressbarTitleBodyOnUIThread (final int j, final int len, final String fileNameToBeCopied, final String fileSizeStr)
    {
        runOnUiThread (new Runnable()
        {
            @Override
            public void run ()
            {
                progressDialog.setMessage ("\n" + fileNameToBeCopied);
                progressDialog.setTitle ("Copying " + j + "/" + len + " (" + fileSizeStr + ")");
            }
        });
    }

    private void setProgressOnUIThread (final int percentageCopied )
    {
        runOnUiThread (new Runnable()
        {
            @Override
            public void run ()
            {
                progressDialog.setProgress (percentageCopied);
            }
        });
    }

    /**
     * Input dialog prefilled with "New folder"; on Ok the name is checked in order (a current
     * folder exists, not empty, no leading dot, not already present) and created with mkdirs,
     * after which the list reloads. A failed mkdirs shows no message.
     */
    private void createNewFolderInputDialog ()
    {
        try
        {
            AlertDialog.Builder builder = new AlertDialog.Builder (this);
            TextView title = new TextView (this);
            title.setPadding (0, 25, 0, 20);
            title.setText ("Create new folder");
            title.setGravity (Gravity.CENTER_HORIZONTAL);
            title.setTextSize (20);
            title.setTextColor (Color.BLACK);
            builder.setCustomTitle (title);
            builder.setCancelable (false);

            final EditText input = new EditText (this);
            input.setInputType (InputType.TYPE_CLASS_TEXT);
            input.setText ("New folder");
            input.setSelection (input.getText ().length ());

            builder.setView (input);

            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick (DialogInterface dialog, int which)
                {
                    String input_folderName = input.getText ().toString ();
                    if (currentlyLoadedDirPathLocal == null)
                    {
                        LaunchActivityUtil.SINGLETON.showToastMessage (LaunchActivity.this, "Could not create folder");
                        return;
                    }

                    // A name containing slashes creates nested folders, since mkdirs builds every
                    // missing parent.
                    String path = currentlyLoadedDirPathLocal.getAbsolutePath () + File.separator + input_folderName;
                    File folderToBeCreated = new File (path);

                    int length = input_folderName.length ();
                    if (length <= 0)
                    {
                        LaunchActivityUtil.SINGLETON.showToastMessage (LaunchActivity.this, "Folder name cannot be empty");
                        return;
                    }

                    if (input_folderName.startsWith ("."))
                    {
                        LaunchActivityUtil.SINGLETON.showToastMessage (LaunchActivity.this, "Could not create folder \nName cannot start with ' . '");
                        return;
                    }

                    if (folderToBeCreated.exists ())
                    {
                        LaunchActivityUtil.SINGLETON.showToastMessage (LaunchActivity.this, "Could not create folder \nName already exists");
                        return;
                    }

                    boolean success = folderToBeCreated.mkdirs ();
                    if (success)
                    {
                        getFilesystemAndFillLocalExplorerView (currentlyLoadedDirPathLocal);
                    }
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick (DialogInterface dialog, int which)
                {

                }
            });

            // builder.show already displays the dialog, so the message view can be found and
            // centered at this point.
            AlertDialog alertDialog = builder.show ();
            TextView message = (TextView) alertDialog.findViewById (android.R.id.message);
            if (message != null)
            {
                message.setGravity (Gravity.CENTER);
            }
            alertDialog.show ();

            // Forces the keyboard open so the name can be typed without tapping the field first.
            showSoftKeyboard (alertDialog);
        }
        catch (Exception e)
        {
            System.out.println ("createNewFolderInputDialog -> Exception: " + e.getMessage ());
            LaunchActivityUtil.SINGLETON.showToastMessage (LaunchActivity.this, "Could not create folder");
        }
    }

    /**
     * Prefills the current name with the cursor at its end; Ok validates and renames, and Cancel
     * clears the pending RENAME action.
     */
    private void createRenameInputDialog (final String selectedFileFolderPath)
    {
        try
        {
            final String selectedFileParentPath = new File (selectedFileFolderPath).getParent ();
            final String selectedFileName = new File (selectedFileFolderPath).getName ();

            AlertDialog.Builder builder = new AlertDialog.Builder (this);
            TextView title = new TextView (this);
            title.setPadding (0, 25, 0, 20);
            title.setText ("Rename");
            title.setGravity (Gravity.CENTER_HORIZONTAL);
            title.setTextSize (20);
            title.setTextColor (Color.BLACK);
            builder.setCustomTitle (title);
            builder.setCancelable (false);

            final EditText input = new EditText (this);
            input.setInputType (InputType.TYPE_CLASS_TEXT);
            input.setText (selectedFileName);
            input.setSelection (input.getText ().length ());

            builder.setView (input);

            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick (DialogInterface dialog, int which)
                {
                    validateAndRenameTheSelectedFile(input, selectedFileParentPath, selectedFileName);
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick (DialogInterface dialog, int which)
                {
                    Util.resetExplorerActions ();
                }
            });

            AlertDialog alertDialog = builder.show ();
            TextView message = (TextView) alertDialog.findViewById (android.R.id.message);
            if (message != null)
            {
                message.setGravity (Gravity.CENTER);
            }
            alertDialog.show ();

            showSoftKeyboard (alertDialog);
        }
        catch (Exception e)
        {
            System.out.println ("createRenameInputDialog -> Exception: " + e.getMessage ());
        }
    }

    /**
     * Clearing the not-focusable and alt-focusable flags lets the dialog window take input focus,
     * and the always-visible soft input mode asks for the keyboard to be shown.
     */
    private void showSoftKeyboard (AlertDialog alertDialog)
    {
        Window window = alertDialog.getWindow ();
        window.clearFlags (WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * Checks the new name in order: empty, leading dot, unchanged, already existing. Then picks
     * the medium by path prefix: internal items rename directly or, in media categories, through
     * the media store helper, while SD card items go through a document tree grant. Example:
     * parent /sdcard/Docs, old a.txt, new b.txt give target /sdcard/Docs/b.txt.
     */
    private void validateAndRenameTheSelectedFile (EditText input,
                                                        String selectedFileParentPath,
                                                        String oldName)
    {
        String newName = input.getText ().toString ();
        String oldFolderPathStr = selectedFileParentPath + "/" + oldName;
        File sourceFileToRename = new File (oldFolderPathStr);

        String targetPath = selectedFileParentPath + "/" + newName;
        File targetFileToRenameTo = new File (targetPath);

        String fileOrFolder = targetFileToRenameTo.isDirectory () ? "Folder" : "File";

        int length = newName.length ();
        if (length <= 0)
        {
            LaunchActivityUtil.SINGLETON.showToastMessage (LaunchActivity.this, fileOrFolder + " name cannot be empty");
            return;
        }

        if (newName.startsWith ("."))
        {
            LaunchActivityUtil.SINGLETON.showToastMessage (LaunchActivity.this,
                                                       "Could not rename \n" + fileOrFolder + " name cannot start with ' . '");
            return;
        }

        String sourceFilePath = sourceFileToRename.getAbsolutePath ();
        String targetFilePath = targetFileToRenameTo.getAbsolutePath ();
        if (sourceFilePath.equals (targetFilePath))
        {
            LaunchActivityUtil.SINGLETON.showToastMessage (LaunchActivity.this, "No change in name");
            return;
        }

        boolean exists = targetFileToRenameTo.exists ();
        if (exists)
        {
            LaunchActivityUtil.SINGLETON.showToastMessage (LaunchActivity.this, "Could not rename \n" + fileOrFolder + " already exists");
            return;
        }

        int storage = Global.INTERNAL_STORAGE;
        try
        {
            // The medium is judged from the folder on screen, not from the selected item's own
            // path.
            boolean renameSelectedFileLiesInSDCard = (Global.SDCARD_PATH != null && currentlyLoadedDirPathLocal != null && currentlyLoadedDirPathLocal.
                                                                                                                                                               getPath ().startsWith (Global.SDCARD_PATH.getPath ())) ? true : false;
            if (renameSelectedFileLiesInSDCard)
            {
                storage = Global.SDCARD_STORAGE;
            }

            // Before API 23 SD card renames stop here with a dialog and nothing is changed.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && storage == Global.SDCARD_STORAGE)
            {
                createInfoDialog ("Operation failed", "\nYour device doesn't allow Ixdeno to write on the external SD card\n");
                return;
            }
        }
        catch (Exception e)
        {
            System.out.println ("validateAndRenameTheSelectedFile -> Exception: " + e.getMessage ());
        }

        if (storage == Global.INTERNAL_STORAGE)
        {
            // Media categories list files gathered from media queries, so their renames go through
            // renameSelectedFileOrFolder_OfMediaStore with this context instead of a plain file
            // rename.
            boolean isInternalStorageMediaStoreTakenAction = SELECTED_CATEGORY_ITEM.equalsIgnoreCase (GALLERY_NAME) ||
                                                                     SELECTED_CATEGORY_ITEM.equalsIgnoreCase (VIDEOS_NAME) ||
                                                                     SELECTED_CATEGORY_ITEM.equalsIgnoreCase (MUSIC_NAME) ||
                                                                     SELECTED_CATEGORY_ITEM.equalsIgnoreCase (DOCUMENT_NAME) ||
                                                                     SELECTED_CATEGORY_ITEM.equalsIgnoreCase (APPS_NAME);

            boolean renameSuccess = !isInternalStorageMediaStoreTakenAction ?
                                            FileExplorerActivityUtil.renameSelectedFileOrFolder (sourceFileToRename, targetFileToRenameTo) :
                                            FileExplorerActivityUtil.renameSelectedFileOrFolder_OfMediaStore (this, sourceFileToRename, targetFileToRenameTo);
            postRenameAction (renameSuccess);
        }
        else
        {
            getSDCardAccessToRenameTheFile (sourceFileToRename, newName);
        }
    }

    /**
     * Asks for an SD card tree on Global.executor and renames through
     * FileExplorerActivityUtil.renameDocumentOnSDCard with the granted URI. A null Boolean reaches
     * onPostExecute only when the background step throws, and it is shown as a cancelled task.
     */
    private void getSDCardAccessToRenameTheFile(final File selectedFileToRenameTo,
                                                final String renameFileNameTo)
    {
        new AsyncTask<Void, Void, Boolean> ()
        {
            @Override
            protected void onPreExecute ()
            {
                uriFromDocumentTree = null;
                Global.SDCARD_ACCESS_STATE = 0;
            }

            @Override
            protected Boolean doInBackground (Void... voids)
            {
                try
                {
                    LaunchActivity.this.createDocumentTreeDialog();
                    return FileExplorerActivityUtil.renameDocumentOnSDCard (LaunchActivity.this,
                                                                                     uriFromDocumentTree,
                                                                                     selectedFileToRenameTo,
                                                                                     renameFileNameTo);
                }
                catch (Exception e)
                {
                    e.printStackTrace ();
                }
                return null;
            }

            @Override
            protected void onPostExecute (Boolean renameSuccess)
            {
                if (renameSuccess == null)
                {
                    createInfoDialog ("Operation failed", "\nTask cancelled by user\n");
                }
                else
                {
                    postRenameAction (renameSuccess);
                }
            }
        }.executeOnExecutor (Global.executor);
    }

    /**
     * After a success, search results get an info dialog instead of a refresh; otherwise the
     * current folder reloads, or the media category when no folder is current. The pending action
     * is cleared in every case.
     */
    private void postRenameAction (boolean renameSuccess)
    {
        if (renameSuccess)
        {
            LaunchActivityUtil.SINGLETON.showToastMessage (this, "Renamed successfully");
            if (localExplorerSearchList.getVisibility () == View.VISIBLE)
            {
                createInfoDialog ("Rename", "Successfully renamed");
            }
            else
            {
                if (currentlyLoadedDirPathLocal == null)
                {
                    checkAndReloadRespectiveViewContent ();
                }
                else
                {
                    getFilesystemAndFillLocalExplorerView (currentlyLoadedDirPathLocal);
                }
            }
        }
        else
        {
            LaunchActivityUtil.SINGLETON.showToastMessage (this, "Could not rename");
        }

        Util.resetExplorerActions ();
    }

    /**
     * Moves each selected item into the current folder by renaming it. An existing target name
     * stops the loop at that item, skipping the rest and the success toast; other failures only
     * print and the loop continues. onPostExecute always resets the action and both footers.
     */
    private void moveSelectedFileFoldersTo ()
    {
        new AsyncTask<Void, Void, Void> ()
        {
            @Override
            protected void onPreExecute ()
            {

            }

            @Override
            protected Void doInBackground (Void... voids)
            {
                boolean moveSuccess = false;
                for (int i = 0; i < Global.selectedPathsForExplorerActionsAL.size (); i++)
                {
                    try
                    {
                        String fileFolderPath = Global.selectedPathsForExplorerActionsAL.get (i);
                        File file = new File (fileFolderPath);
                        String fileName = file.getName ();
                        String targetFolder = currentlyLoadedDirPathLocal.getPath () + "/" + fileName;
                        File copyFileTarget = new File(targetFolder);

                        String fileOrFolder = copyFileTarget.isDirectory () ? "Folder" : "File";
                        if (copyFileTarget.exists ())
                        {
                            LaunchActivityUtil.SINGLETON.showToastMessageOnUIThread (LaunchActivity.this,
                                                                                                "Could not move \n" + fileOrFolder + " already exists");
                            return null;
                        }

                        boolean moveSuccess_tmp = FileExplorerActivityUtil.renameSelectedFileOrFolder (file, copyFileTarget);
                        if (moveSuccess_tmp)
                        {
                            fillExplorerViewOnUIThread ();
                            moveSuccess = true;
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace ();
                    }
                }

                if (moveSuccess)
                {
                    LaunchActivityUtil.SINGLETON.showToastMessageOnUIThread (LaunchActivity.this, "Successfully moved");

                }
                return null;
            }

            @Override
            protected void onPostExecute (Void aVoid)
            {
                Util.resetExplorerActions ();
                showCopyFooterIconsAndHidePasteFooterIcons ();
                showCopyFooterIconsAndHidePasteFooterIcons_ForDevice();
            }
        }.executeOnExecutor (Global.executor);
    }

    /**
     * The red title and red Yes button mark the destructive choice; No clears the pending DELETE
     * action.
     */
    private void createDeleteConfirmationDialog ()
    {
        try
        {
            AlertDialog.Builder builder = new AlertDialog.Builder (this);
            TextView title = new TextView (this);
            title.setPadding (0, 25, 0, 20);
            title.setText ("Delete?");
            title.setGravity (Gravity.CENTER_HORIZONTAL);
            title.setTextSize (20);
            title.setTextColor (Color.RED);
            builder.setCustomTitle (title);
            builder.setMessage ("Are you sure you want to delete selected files/folders? \n\nThis action cannot be reverted back");
            builder.setCancelable (false);

            builder.setPositiveButton ("Yes", new DialogInterface.OnClickListener ()
            {
                @Override
                public void onClick (DialogInterface dialog, int which)
                {
                    deleteSelectedFilesAndFolders ();
                }
            });

            builder.setNegativeButton("No", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick (DialogInterface dialog, int which)
                {
                    Util.resetExplorerActions ();
                }
            });

            AlertDialog alertDialog = builder.show ();
            TextView message = (TextView) alertDialog.findViewById (android.R.id.message);
            if (message != null)
            {
                message.setGravity (Gravity.CENTER);
            }
            alertDialog.show ();

            // getButton returns the button only after the dialog is shown, which is why the color
            // is set at this point.
            Button yesButton = alertDialog.getButton (AlertDialog.BUTTON_POSITIVE);
            yesButton.setTextColor (Color.RED);
        }
        catch (Exception e)
        {
            e.printStackTrace ();
        }
    }

    /**
     * Same layout as the file delete dialog; No calls the same Util.resetExplorerActions reset
     * used for file actions.
     */
    private void createDeleteDevicesConfirmationDialog ()
    {
        try
        {
            AlertDialog.Builder builder = new AlertDialog.Builder (this);
            TextView title = new TextView (this);
            title.setPadding (0, 25, 0, 20);
            title.setText ("Delete?");
            title.setGravity (Gravity.CENTER_HORIZONTAL);
            title.setTextSize (20);
            title.setTextColor (Color.RED);
            builder.setCustomTitle (title);
            builder.setMessage ("Are you sure you want to delete selected devices?");
            builder.setCancelable (false);

            builder.setPositiveButton ("Yes", new DialogInterface.OnClickListener ()
            {
                @Override
                public void onClick (DialogInterface dialog, int which)
                {
                    deleteSelectedDevices ();
                }
            });

            builder.setNegativeButton("No", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick (DialogInterface dialog, int which)
                {
                    Util.resetExplorerActions ();
                }
            });

            AlertDialog alertDialog = builder.show ();
            TextView message = (TextView) alertDialog.findViewById (android.R.id.message);
            if (message != null)
            {
                message.setGravity (Gravity.CENTER);
            }
            alertDialog.show ();

            Button yesButton = alertDialog.getButton (AlertDialog.BUTTON_POSITIVE);
            yesButton.setTextColor (Color.RED);
        }
        catch (Exception e)
        {
            e.printStackTrace ();
        }
    }

    /**
     * For each selected MAC: removes matching entries, compared without case, from deviceItemList
     * and MyDevices.SINGLETON.myDevicesMap, passes the accumulated MAC list to
     * MyDevicesImpl.deleteDeviceInfoFromFile and refreshes the device view. Example: selecting AA
     * then BB calls the file delete with [AA] and then with [AA, BB].
     */
    private void deleteSelectedDevices ()
    {
        ArrayList<String> selectedDeviceMACAddresses = new ArrayList <> ();
        for (int i = 0; i < Global.selectedDevicesAL.size (); i++)
        {
            String MACAddr = Global.selectedDevicesAL.get (i);
            selectedDeviceMACAddresses.add (MACAddr);
            // Removal goes through the iterator because the list is changed while it is being
            // walked.
            for (Iterator<DevicesItem> iterator = deviceItemList.iterator (); iterator.hasNext ();)
            {
                DevicesItem di = iterator.next ();
                if (di.getMacAddress ().equalsIgnoreCase (MACAddr))
                {
                    iterator.remove ();
                    MyDevices.SINGLETON.myDevicesMap.remove (MACAddr);
                }
            }

            if (selectedDeviceMACAddresses.size () > 0)
            {
                MyDevicesImpl.SINGLETON.deleteDeviceInfoFromFile (selectedDeviceMACAddresses);
            }

            notifyDeviceDataSetChanged ();
        }
    }

    /**
     * Picks the medium by path prefix and refuses SD card deletes before API 23, then deletes on
     * Global.executor: internal items recursively, SD card items through a tree granted by the
     * dialog. The selection is copied first so the loop walks a fixed snapshot.
     */
    private void deleteSelectedFilesAndFolders ()
    {
        try
        {
            deleteFrom = Global.INTERNAL_STORAGE;
            boolean deleteSelectedFileLiesInSDCard = (Global.SDCARD_PATH != null && currentlyLoadedDirPathLocal != null &&
                                                              currentlyLoadedDirPathLocal.getPath ().startsWith (Global.SDCARD_PATH.getPath ())) ? true : false;
            if (deleteSelectedFileLiesInSDCard)
            {
                deleteFrom = Global.SDCARD_STORAGE;
            }

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && deleteFrom == Global.SDCARD_STORAGE)
            {
                createInfoDialog("Operation failed",
                                 "\nYour device doesn't allow Ixdeno to delete from the external SD card\n");
                return;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace ();
        }

        new AsyncTask<Void, Void, Boolean> ()
        {
            @Override
            protected void onPreExecute ()
            {
                uriFromDocumentTree = null;
                Global.SDCARD_ACCESS_STATE = 0;
            }

            @Override
            protected Boolean doInBackground (Void... voids)
            {
                try
                {
                    if (deleteFrom == Global.SDCARD_STORAGE)
                    {
                        LaunchActivity.this.createDocumentTreeDialog ();
                    }

                    ArrayList<String> selectedFileAndFoldersAL = new ArrayList <> (Global.selectedPathsForExplorerActionsAL);
                    iterateAndDeleteSelectedFileAndFolders (selectedFileAndFoldersAL);

                    // True means the loop ran, not that every item was deleted; per-item SD card
                    // failures are reported as toasts inside the loop.
                    return true;
                }
                catch (Exception e)
                {
                    e.printStackTrace ();
                    return false;
                }
            }

            @Override
            protected void onPostExecute (Boolean deleteSuccess)
            {
                deleteSelectedFileAndFolders_PostAction (deleteSuccess);
            }
        }.executeOnExecutor (Global.executor);
    }

    /**
     * Each item is wrapped in its own try, so one failure does not stop the remaining deletions.
     */
    private void iterateAndDeleteSelectedFileAndFolders (List<String> selectedFileAndFoldersAL)
    {
        for (int i = 0; i < selectedFileAndFoldersAL.size (); i++)
        {
            try
            {
                String selectedPath = selectedFileAndFoldersAL.get (i);
                File selectedFileFolder = new File (selectedPath);

                if (deleteFrom == Global.INTERNAL_STORAGE)
                {
                    LaunchActivityUtil.SINGLETON.deleteRecursive (selectedFileFolder);
                }
                else
                {
                    boolean success = FileExplorerActivityUtil.deleteDocumentFromSDCard (LaunchActivity.this,
                                                                                                  uriFromDocumentTree,
                                                                                                  selectedFileFolder);
                    if (!success)
                    {
                        LaunchActivityUtil.SINGLETON.showToastMessageOnUIThread (LaunchActivity.this,
                                                                                            "Could not delete: " + selectedFileFolder.getName ());
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace ();
            }
        }
    }

    /**
     * Clears the action first, then reports: null as a cancelled task, false as a failure, and
     * true with a refresh of the folder or media category, or a dialog when search results are
     * showing.
     */
    private void deleteSelectedFileAndFolders_PostAction (Boolean deleteSuccess)
    {
        Util.resetExplorerActions ();
        if (deleteSuccess == null)
        {
            createInfoDialog ("Operation failed", "\nTask cancelled by user\n");
            return;
        }

        if (!deleteSuccess)
        {
            LaunchActivityUtil.SINGLETON.showToastMessage (this, "Could not delete");
            return;
        }

        if (localExplorerSearchList.getVisibility () == View.VISIBLE)
        {
            createInfoDialog ("Delete", "Successfully deleted");
        }
        else
        {
            LaunchActivityUtil.SINGLETON.showToastMessage (this, "Successfully deleted");
            if (currentlyLoadedDirPathLocal == null)
            {
                checkAndReloadRespectiveViewContent ();
            }
            else
            {
                getFilesystemAndFillLocalExplorerView (currentlyLoadedDirPathLocal);
            }
        }
    }

    /**
     * Pager adapter over two parallel lists; addFragment adds fragment and title at the same
     * index, so getItem and getPageTitle always describe the same page.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }

    /**
     * Reloads the current media category when no folder is current; any other label does nothing.
     */
    private void checkAndReloadRespectiveViewContent() {
        if (SELECTED_CATEGORY_ITEM.equalsIgnoreCase(GALLERY_NAME)) {
            getFilesystemAndFillLocalExplorerViewForCameraImages();
        } else if (SELECTED_CATEGORY_ITEM.equalsIgnoreCase(VIDEOS_NAME)) {
            getFilesystemAndFillLocalExplorerViewForVideos();
        } else if (SELECTED_CATEGORY_ITEM.equalsIgnoreCase(MUSIC_NAME)) {
            getFilesystemAndFillLocalExplorerViewForMusic();
        } else if (SELECTED_CATEGORY_ITEM.equalsIgnoreCase(DOCUMENT_NAME)) {
            getFilesystemAndFillLocalExplorerViewForDocuments();
        } else if (SELECTED_CATEGORY_ITEM.equalsIgnoreCase(APPS_NAME)) {
            getFilesystemAndFillLocalExplorerViewForApps();
        }
    }

    /**
     * This method will display a custom alert box with only "Close" button
     * @param title title of the alert message
     * @param message main message to be displayed
     */
    private void createInfoDialog(String title, String message) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(LaunchActivity.this);
        // A null title leaves the dialog without one; Close only dismisses, and the dialog can
        // also be cancelled with back.
        if (title != null) {
            alertDialog.setTitle(title);
        }

        alertDialog.setMessage(message);
        alertDialog.setCancelable(true);
        alertDialog.setPositiveButton("Close", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog alert = alertDialog.create();
        alert.show();
    }

    /**
     * Asks for another device's code; the dialog cannot be cancelled by back or an outside tap, so
     * only Connect, which passes the field to connectDeviceAction, or Cancel closes it.
     */
    public void connectDeviceDialog() {
        try {

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(LaunchActivity.this);

            final TextView title = new TextView(this);
            // You Can Customise your Title here
            title.setPadding(0, 25, 0, 20);
            title.setText("Enter code");
            title.setGravity(Gravity.CENTER_HORIZONTAL); //(setting title on horizontal center position)
            title.setTextSize(20);
            title.setTextColor(Color.parseColor("#000000"));
            alertDialogBuilder.setCustomTitle(title);

            alertDialogBuilder.setMessage("\nEnter your device's code here to connect to\n");

            alertDialogBuilder.setCancelable(false);

            final EditText secureCodeET = new EditText(this);
            secureCodeET.setInputType(InputType.TYPE_CLASS_TEXT);
            secureCodeET.setGravity(Gravity.CENTER_HORIZONTAL);
            secureCodeET.setTextSize(22);
            secureCodeET.setTextColor(Color.parseColor("#2E8B57"));
            secureCodeET.setFilters(new InputFilter[]{new InputFilter.AllCaps(), new InputFilter.LengthFilter(4)}); //Convert to uppercase, at most 4 characters

            alertDialogBuilder.setView(secureCodeET);

            alertDialogBuilder.setPositiveButton("Connect", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    connectDeviceAction(secureCodeET);
                }
            });

            alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });

            AlertDialog alertDialog = alertDialogBuilder.show();

            TextView textView = (TextView) alertDialog.findViewById(android.R.id.message);
            if (textView != null) {
                textView.setGravity(Gravity.CENTER);
            }

            alertDialog.show();
            showSoftKeyboard(alertDialog);
            secureCodeET.requestFocus();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This method will perform the action for the device connect
     * @param secureCodeET device code edit text object
     */
    private void connectDeviceAction(EditText secureCodeET) {
        if (secureCodeET.getText() == null) {
            LaunchActivityUtil.SINGLETON.showToastMessageOnUIThread(activity, "Invalid device code");
            return;
        }
        String tempText = secureCodeET.getText().toString().trim();//Empty string not allowed as code
        if (tempText.length() < 1) {
            LaunchActivityUtil.SINGLETON.showToastMessageOnUIThread(activity, "Invalid device code");
            return;
        }
        // Connecting is refused while Global.TRANSFER_IN_PROGRESS is true, for example during a
        // local copy with its progress dialog.
        if (!Global.TRANSFER_IN_PROGRESS) {
            LaunchActivityUtil.SINGLETON.showToastMessageOnUIThread(activity, "Connecting to device with code: " + tempText);
            try {
                LaunchActivityUtil.SINGLETON.connectToDeviceFromConnector(tempText);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Log.addLogEntryWithSysout("Transfer is in progress. Cannot reconnect...");
            LaunchActivityUtil.SINGLETON.showToastMessageOnUIThread(activity, "Transfer is in progress. Cannot connect. \nPlease try again...");
        }
    }

    /**
     * Never calls super, so back never finishes the activity; it navigates within the selected
     * tab, clears both status bars and rebuilds the menu.
     */
    @Override
    public void onBackPressed() {
        int position = tabLayout.getSelectedTabPosition();
        localExplorerStatusBarText.setText("");
        deviceStatusBarText.setText("");
        if (position == Global.TAB_SELECTED_EXPLORER) {
            handleBackPressedAtExplorerTab();
        } else {
            handleBackPressedAtDeviceTab();
        }
        invalidateOptionsMenu();
    }

    /**
     * This method will handle the back press at explorer tab
     */
    private void handleBackPressedAtExplorerTab() {
        // Media categories and the gallery, downloads, DCIM, WHATSAPP_NAME, internal storage and
        // SD card roots return to the grid; any other folder goes to its parent. With no current
        // folder, or at a filesystem root, nothing happens.
        try {
            if (localExplorerSearchList.getVisibility() == View.GONE && SELECTED_CATEGORY_ITEM != null && (SELECTED_CATEGORY_ITEM.equalsIgnoreCase(GALLERY_NAME)
                    || SELECTED_CATEGORY_ITEM.equalsIgnoreCase(VIDEOS_NAME) || SELECTED_CATEGORY_ITEM.equalsIgnoreCase(MUSIC_NAME)
                    || SELECTED_CATEGORY_ITEM.equalsIgnoreCase(DOCUMENT_NAME) || SELECTED_CATEGORY_ITEM.equalsIgnoreCase(APPS_NAME))) {
                initializeCategories();
            } else {
                if (currentlyLoadedDirPathLocal != null && currentlyLoadedDirPathLocal.getParentFile() != null) {
                    String path = currentlyLoadedDirPathLocal.getAbsolutePath();
                    if (Global.GALLERY_PATH != null && path.equalsIgnoreCase(Global.GALLERY_PATH.getAbsolutePath())) { //Gallery path found
                        initializeCategories();
                        return;
                    } else if (Global.DOWNLOADS_PATH != null && path.equalsIgnoreCase(Global.DOWNLOADS_PATH.getAbsolutePath())) { //Downloads path found
                        initializeCategories();
                        return;
                    } else if (Global.DCIM_PATH != null && path.equalsIgnoreCase(Global.DCIM_PATH.getAbsolutePath())) { //DCIM path found
                        initializeCategories();
                        return;
                    }  else if (Global.WHATSAPP_PATH != null && path.equalsIgnoreCase(Global.WHATSAPP_PATH.getAbsolutePath())) { //WhatsApp path found
                        initializeCategories();
                        return;
                    } else if (Global.INTERNAL_STORAGE_PATH != null && path.equalsIgnoreCase(Global.INTERNAL_STORAGE_PATH.getAbsolutePath())) { //Internal storage found
                        initializeCategories();
                        return;
                    } else if (Global.SDCARD_PATH != null && path.equalsIgnoreCase(Global.SDCARD_PATH.getAbsolutePath())) { //External storage/SDCard found
                        initializeCategories();
                        return;
                    }
                    // Example: /sdcard/Docs/Work goes to /sdcard/Docs, and from there, if
                    // /sdcard/Docs is not one of the roots, to /sdcard.
                    currentlyLoadedDirPathLocal = currentlyLoadedDirPathLocal.getParentFile();
                    getFilesystemAndFillLocalExplorerView(currentlyLoadedDirPathLocal);
                    localExplorerSearchList.setVisibility(View.GONE);
                    localExplorerListView.setVisibility(View.VISIBLE);
                    if (Global.TRANSFER_TYPE == Global.WIFI_DIRECT) { //Transfer type is WiFi Direct
                        localExplorerFooter.setVisibility(View.GONE);
                    } else { //Any other transfer type
                        localExplorerFooter.setVisibility(View.VISIBLE);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This method will handle the back press at device tab
     */
    private void handleBackPressedAtDeviceTab() {
        // The stack holds home, root or a folder path for each level entered, and one pop returns
        // one level; an empty stack, as on the device list, does nothing.
        if (Global.deviceNavigationStack == null || Global.deviceNavigationStack.size() == 0) {
            //Do Nothing for now
        } else {
            //Hide all visible and required views
            devicesListView.setVisibility(View.GONE);
            deviceDriveListView.setVisibility(View.GONE);
            deviceExplorerListView.setVisibility(View.GONE);
            deviceExplorerFooter.setVisibility(View.GONE);
            deviceStatusBarText.setText("");
            deviceStatusBarLL.setVisibility(View.GONE);
            deviceRemoteFileScrollView.setVisibility(View.GONE);
            deviceProcessingInfoSV.setVisibility(View.VISIBLE);
            // Every list is hidden first; the level popped reappears when its listing arrives
            // through a notify callback or when initMyDevicesAdapter shows the device list.
            String targetDir = Global.deviceNavigationStack.pop();
            if (targetDir.equalsIgnoreCase("home")) { //Go to Home view
                deviceProcessingInfoText.setText(getString(R.string.my_devices_default_txt));
                initMyDevicesAdapter();
            } else if (targetDir.equalsIgnoreCase("root")) { //Go to Root directory view
                deviceHeaderNavigationPath.setVisibility(View.GONE);
                deviceHeaderSelectedDevice.setText(selectedDeviceName);
                deviceProcessingInfoText.setText("Requesting for file system from: \n" + selectedDeviceName);
                DeviceExplorerActivityUtil.SINGLETON.sendRequestForGetFileSystemOfSelectedDevice(selectedDeviceMacAddress, selectedDeviceOS);
            } else { //Go to other directory view
                currentDirPath = targetDir;
                String path = Util.userUnderstandablePath(currentDirPath);
                deviceHeaderNavigationPath.setText(path);
                deviceProcessingInfoText.setText("Requesting for file system of: \n" + path);
                DeviceExplorerActivityUtil.SINGLETON.sendRequestForGetFileSystemOfSelectedFolder(currentDirPath, selectedDeviceMacAddress, selectedDeviceOS);
            }
        }
    }

    /**
     * This method will set up the Action Bar: no icon, no title and no elevation
     */
    private void setActionBarIcon() {
        try {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setIcon(null);
                actionBar.setDisplayShowTitleEnabled(false); //Hide the default title
                actionBar.setElevation(0);//Remove shadow
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This method will add Fragments to the View Pager
     * @param viewPager view pager object
     */
    private void setupViewPager(ViewPager viewPager) {
        // The order fixes the tab positions that Global.TAB_SELECTED_EXPLORER and
        // TAB_SELECTED_DEVICES are compared against.
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(new ExplorerFragment(), "File Manager");
        adapter.addFragment(new MyDevicesFragment(), "My Devices");
        viewPager.setAdapter(adapter);
    }

    /**
     * Get object references for local explorer views and set on click listeners
     */
    private void initExplorerView() {
        // Runs only after Global.EXPLORER_FRAGMENT_INITIATED turns true, when findViewById can
        // reach the explorer views. Looks up every view, wires listeners, then checks storage
        // permission, which builds the grid when granted; also starts the beam meta server and the
        // country and device-detail tasks when their global flags say they are still needed.
        try {
            localExplorerHeaderHomeImage = (ImageView) findViewById(R.id.local_explorer_home_image_icon);
            localExplorerHeaderLL = (LinearLayout) findViewById(R.id.local_explorer_header_ll);
            localExplorerHeaderText = (TextView) findViewById(R.id.local_explorer_header_text);
            localExplorerSortFilterLL = (LinearLayout) findViewById(R.id.local_explorer_sort_and_filter_ll);
            localExplorerSortText = (TextView) findViewById(R.id.local_explorer_sort_text);
            localExplorerFilterText = (TextView) findViewById(R.id.local_explorer_filter_text);
            localExplorerSortBtn = (TextView) findViewById(R.id.local_explorer_sort_btn);
            localExplorerFilterBtn = (TextView) findViewById(R.id.local_explorer_filter_btn);
            localExplorerSearchList = (ListView) findViewById(R.id.local_explorer_search_list);

            //Footer
            localExplorerFooter = (RelativeLayout) findViewById(R.id.local_explorer_footer);
            indexingStatus = (RelativeLayout) findViewById(R.id.indexing_status);
            // Footer buttons are looked up inside the footer view, so only its subtree is
            // searched.
            localExplorerFooterShareToOtherApps = (RelativeLayout) localExplorerFooter.findViewById(R.id.local_explorer_footer_share_to_other_apps);
            localExplorerFooterSendTo = (RelativeLayout) localExplorerFooter.findViewById(R.id.local_explorer_footer_send_to_rl);
            localExplorerFooterNewFolder = (RelativeLayout) localExplorerFooter.findViewById(R.id.local_explorer_footer_new_folder);
            localExplorerFooterCopy = (RelativeLayout) localExplorerFooter.findViewById(R.id.local_explorer_footer_copy);
            localExplorerFooterCut = (RelativeLayout) localExplorerFooter.findViewById(R.id.local_explorer_footer_cut);
            localExplorerFooterRename = (RelativeLayout) localExplorerFooter.findViewById(R.id.local_explorer_footer_rename);
            localExplorerFooterDelete = (RelativeLayout) localExplorerFooter.findViewById(R.id.local_explorer_footer_delete);
            localExplorerFooterPaste = (RelativeLayout) localExplorerFooter.findViewById(R.id.local_explorer_footer_paste);
            localExplorerFooterCancel = (RelativeLayout) localExplorerFooter.findViewById(R.id.local_explorer_footer_cancel);

            //Category view
            localExplorerCategoryRecycleView = (RecyclerView) findViewById(R.id.local_explorer_category_list);

            //File list view
            localExplorerListView = (ListView) findViewById(R.id.local_explorer_file_list);
            localExplorerStatusBarLL = (LinearLayout) findViewById(R.id.local_explorer_status_bar_ll);
            localExplorerStatusBarText = (TextView) findViewById(R.id.local_explorer_status_bar_txt);

            //Storage section
            storageHorizontalScrollView = (HorizontalScrollView) findViewById(R.id.card_view_storage_hsv);
            internalStorageCardView = (CardView) findViewById(R.id.card_view_internal_storage);
            internalStorageDetails = (TextView) findViewById(R.id.card_view_internal_storage_details);
            internalStorageProgressBar = (ProgressBar) findViewById(R.id.circularProgressbar_Internal);
            internalStorageProgressBarPerc = (TextView) findViewById(R.id.circularProgressbarPerc_Internal);
            externalStorageCardView = (CardView) findViewById(R.id.card_view_external_storage);
            externalStorageDetails = (TextView) findViewById(R.id.card_view_external_storage_details);
            externalStorageProgressBar = (ProgressBar) findViewById(R.id.circularProgressbar_External);
            externalStorageProgressBarPerc = (TextView) findViewById(R.id.circularProgressbarPerc_External);

            //Share files
            shareFilesLL = (LinearLayout) findViewById(R.id.share_files_ll);
            shareFilesSendCV = (CardView) findViewById(R.id.card_view_send);
            shareFilesReceiveCV = (CardView) findViewById(R.id.card_view_receive);

            setOnClickListenersLocalExplorer();
            initFooterOnClickListenersLocalExplorer();
            initShareFilesOnClickListeners();
            initStoragesOnClickListeners();
            // Comes after the lookups and listeners because an existing grant builds the grid
            // immediately, and that uses these views.
            checkForReadAndWriteStoragePermissions();
            if (!HotspotUtil.SINGLETON.BEAM_META_SERVER_RUNNING) {
                FileServer.SINGLETON.initBeamMetaServer(); //Start beam meta server
            }
            if (Global.USER_COUNTRY_CODE <= 0) { //User country code not found
                LaunchActivityUtil.SINGLETON.getUserCountryCode(this);
            }
            if (!Global.LOG_DEVICE_DETAILS_ON_SERVER) { //If true, device details with storage paths are already logged on the server
                LaunchActivityUtil.SINGLETON.logDeviceDetailsWithStoragePathsOnServer();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the grid: clears folder, category and labels, resolves gallery, downloads, DCIM and
     * WHATSAPP_NAME paths into Global, builds tiles, refreshes storage cards and calls
     * LaunchActivityUtil's checkAndIndexFileSystem. Tile order: gallery if found, videos, music,
     * documents, downloads if found, apps, then WHATSAPP_NAME when its path is known.
     */
    private void initializeCategories() {
        try {
            // A new list rather than clear(), so the previous adapter keeps the list it was built
            // with.
            categoryDir = new ArrayList<>();
            currentlyLoadedDirPathLocal = null;
            SELECTED_CATEGORY_ITEM = CATEGORY_NAME;
            localExplorerHeaderText.setText("");
            localExplorerSortText.setText("");
            localExplorerFilterText.setText("");
            localExplorerHeaderLL.setVisibility(View.GONE);

            //Disable sort and filter
            localExplorerSortFilterLL.setVisibility(View.GONE);
            localExplorerListView.setVisibility(View.GONE);
            localExplorerCategoryRecycleView.setVisibility(View.VISIBLE);
            Global.GALLERY_PATH = LaunchActivityUtil.SINGLETON.getGalleryPath();
            Global.DOWNLOADS_PATH = LaunchActivityUtil.SINGLETON.getDirectoryDownloadsPath();
            Global.DCIM_PATH = LaunchActivityUtil.SINGLETON.getDirectoryDCIMPath();
            if (LaunchActivityUtil.SINGLETON.isSelectedAppInstalled(this, "com.whatsapp")) { //WhatsApp path
                Global.WHATSAPP_PATH = LaunchActivityUtil.SINGLETON.getWhatsAppMediaDirPath();
            }
            CategorizedActivityUtil.getStorageDirectories(this);
            if (Global.GALLERY_PATH != null) { //Gallery
                // Media tiles carry their label in the path slot, while downloads and
                // WHATSAPP_NAME carry a real folder path, which localExplorerCategoryListOnClick
                // opens.
                categoryDir.add(new CategoryItem(GALLERY_NAME, "0", GALLERY_NAME, "type_image"));
            }
            categoryDir.add(new CategoryItem(VIDEOS_NAME, "0", VIDEOS_NAME, "type_video"));
            categoryDir.add(new CategoryItem(MUSIC_NAME, "0", MUSIC_NAME, "type_music"));
            categoryDir.add(new CategoryItem(DOCUMENT_NAME, "0", DOCUMENT_NAME, "type_documents"));
            if (Global.DOWNLOADS_PATH != null) { //Downloads
                categoryDir.add(new CategoryItem(DOWNLOADS_NAME, "0", Global.DOWNLOADS_PATH.getAbsolutePath(), "directory_downloads"));
            }
            categoryDir.add(new CategoryItem(APPS_NAME, "0", APPS_NAME, "type_apps"));
            if (Global.WHATSAPP_PATH != null) { //WhatsApp
                categoryDir.add(new CategoryItem(WHATSAPP_NAME, "0", Global.WHATSAPP_PATH.getAbsolutePath(), "type_whatsapp"));
            }

            if (Global.INTERNAL_STORAGE_PATH != null) {
                //Internal storage details
                checkAndUpdateInternalStorageDetails();
            } else {
                internalStorageCardView.setVisibility(View.GONE);
            }

            if (Global.SDCARD_PATH != null) {
                //External storage details
                checkAndUpdateExternalStorageDetails();
            } else {
                externalStorageCardView.setVisibility(View.GONE);
            }
            
            categoryAdapter = new RecyclerViewAdapter(this, categoryDir, this); //This activity also receives the item click events
            localExplorerCategoryRecycleView.setAdapter(categoryAdapter);
            AutoFitGridLayoutManager layoutManager = new AutoFitGridLayoutManager(this, 200);
            localExplorerCategoryRecycleView.setLayoutManager(layoutManager);
            invalidateOptionsMenu();
            checkAndShowFooterLocalExplorer();
            showOrHideStorageAndShareFilesLayout(true);//By default show
            LaunchActivityUtil.SINGLETON.checkAndIndexFileSystem(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	/**
	 * Computes used space as total minus available on launchActivityExecutor and shows used /
	 * total with a whole percentage. Example: 64 GB total and 16 GB available give 48 GB used and
	 * 75%. If the size calls throw, the card shows 0 / 0 and 0%; a zero total gives NaN, which the
	 * int cast turns into 0.
	 */
	private void checkAndUpdateInternalStorageDetails() {
		new AsyncTask<Void, Void, Void>() {
			String totalInternalStorageStr = "0";
			String usedInternalStorageStr = "0";
			int usedPercentage = 0;

			@Override
			protected void onPreExecute() {
				internalStorageCardView.setVisibility(View.VISIBLE);
			}

			@Override
			protected Void doInBackground(Void... params) {
				long totalInternalStorageSize, usedInternalStorageSize;
				try {
					totalInternalStorageSize = StorageUtil.getTotalInternalStorageSize();
					usedInternalStorageSize = totalInternalStorageSize - StorageUtil.getAvailableInternalStorageSize();

					totalInternalStorageStr = Util.humanReadableByteCount(totalInternalStorageSize, true);
					usedInternalStorageStr = Util.humanReadableByteCount(usedInternalStorageSize, true);

					usedPercentage = (int) (((double) usedInternalStorageSize / (double) totalInternalStorageSize) * 100);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				try {
					internalStorageDetails.setText(usedInternalStorageStr + " / " + totalInternalStorageStr);
					internalStorageProgressBar.setProgress(usedPercentage);
					internalStorageProgressBarPerc.setText(usedPercentage + "%");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.executeOnExecutor(launchActivityExecutor);
	}

	/**
	 * Same calculation for the SD card, using StorageUtil's external storage sizes and the
	 * external card views.
	 */
	private void checkAndUpdateExternalStorageDetails() {
		new AsyncTask<Void, Void, Void>() {
			String totalSDCardStorageStr = "0";
			String usedSDCardStorageStr = "0";
			int usedPercentage = 0;

			@Override
			protected void onPreExecute() {
				externalStorageCardView.setVisibility(View.VISIBLE);
			}

			@Override
			protected Void doInBackground(Void... params) {
				long totalSDCardStorageSize, usedSDCardStorageSize;
				try {
					totalSDCardStorageSize = StorageUtil.getTotalExternalStorageSize();
					usedSDCardStorageSize = totalSDCardStorageSize - StorageUtil.getAvailableExternalStorageSize();

					totalSDCardStorageStr = Util.humanReadableByteCount(totalSDCardStorageSize, true);
					usedSDCardStorageStr = Util.humanReadableByteCount(usedSDCardStorageSize, true);

					usedPercentage = (int) (((double) usedSDCardStorageSize / (double) totalSDCardStorageSize) * 100);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				try {
					externalStorageDetails.setText(usedSDCardStorageStr + " / " + totalSDCardStorageStr);
					externalStorageProgressBar.setProgress(usedPercentage);
					externalStorageProgressBarPerc.setText(usedPercentage + "%");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.executeOnExecutor(launchActivityExecutor);
	}

	/**
	 * Runs once the devices fragment reports ready: looks up the device views, wires listeners,
	 * registers this activity with DeviceExplorerActivityUtil and MyDevicesImpl for the notify
	 * callbacks, shows the device list, shows or generates this device's code and starts the
	 * remote service.
	 */
	private void initMyDevicesView() {
		try {
			deviceAddDeviceBtnLL = (LinearLayout) findViewById(R.id.device_add_device_btn_ll);
			deviceHeaderHomeImage = (ImageView) findViewById(R.id.device_home_image_icon);
			deviceHeaderLL = (LinearLayout) findViewById(R.id.device_header_ll);
			deviceHeaderSelectedDevice = (TextView) findViewById(R.id.device_header_selected_device);
			deviceHeaderNavigationPath = (TextView) findViewById(R.id.device_header_navigation_path);
			deviceProcessingInfoSV = (ScrollView) findViewById(R.id.device_processing_info_sv);
			deviceProcessingInfoText = (TextView) findViewById(R.id.device_processing_info);
			deviceInstructionsCV = (CardView) findViewById(R.id.device_instructions_cv);

			devicesListView = (ListView) findViewById(R.id.tab_mydevices_list);
			deviceDriveListView = (ListView) findViewById(R.id.device_drive_list);
			deviceExplorerListView = (ListView) findViewById(R.id.device_explorer_list);
			deviceRemoteFileScrollView = (ScrollView) findViewById(R.id.device_remote_file_content_sv);
			deviceRemoteFileEditText = (EditText) findViewById(R.id.device_remote_file_content_et);
			deviceStatusBarLL = (LinearLayout) findViewById(R.id.device_explorer_status_bar_ll);
			deviceStatusBarText = (TextView) findViewById(R.id.device_explorer_status_bar_txt);
			deviceExplorerFooter = (RelativeLayout) findViewById(R.id.device_explorer_footer);

			deviceExplorerFooterCopy = (RelativeLayout) deviceExplorerFooter.findViewById(R.id.device_explorer_footer_copy);
			deviceExplorerFooterPaste = (RelativeLayout) deviceExplorerFooter.findViewById(R.id.device_explorer_footer_paste);
			deviceExplorerFooterCancel = (RelativeLayout) deviceExplorerFooter.findViewById(R.id.device_explorer_footer_cancel);
			deviceExplorerFooterSave = (RelativeLayout) deviceExplorerFooter.findViewById(R.id.device_explorer_footer_save);

			thisDeviceCode = (TextView) findViewById(R.id.my_code);
			connectDeviceBtn = (TextView) findViewById(R.id.connect_device_btn);
			deleteDeviceBtn = (TextView) findViewById(R.id.delete_device_btn);

			initSetOnClickListenersForDevice();
			initFooterOnClickListenersForDevice();
			initConnectOrDeleteDeiceOnClickListeners();
			DeviceExplorerActivityUtil.SINGLETON.registerMyDevicesListener(this);
			MyDevicesImpl.SINGLETON.registerMyDevicesListener(this);
			initMyDevicesAdapter();
			LaunchActivityUtil.SINGLETON.checkAndGenerateDeviceSecureCode(thisDeviceCode);
			LaunchActivityUtil.SINGLETON.checkAndStartRemoteService(this);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Grid taps arrive here because initializeCategories passes this activity to the adapter as
	 * its item listener.
	 */
	@Override
	public void onItemClick(CategoryItem item) {
		localExplorerCategoryListOnClick(item);
	}

	/**
	 * Loads saved devices from the properties file at most once, after the remote service reports
	 * success; a failure or an earlier load skips it.
	 */
	@Override
	public void startRemoteServiceStatus(boolean success) {
		if (!success) {
			return;
		}
		if (!MyDevices.SINGLETON.initMyDevices) {
			MyDevices.SINGLETON.initDevicesFromPropsFile();
		}
	}

	/**
	 * Logs the requesting method, then applies the request; the lock is not counted, so any one
	 * release ends the hold for every caller.
	 */
	@Override
	public void setWakeLock(boolean acquire, String methodName) {
		if (acquire) {
			Log.addLogEntryWithSysout("Acquiring wake lock for: " + methodName);
		} else {
			Log.addLogEntryWithSysout("Releasing wake lock for: " + methodName);
		}
		acquireWakeLock(acquire);
	}

	/**
	 * Receives the remote side's answer for one local-to-remote copy: size 1 leads to the
	 * overwrite prompt, and any other size starts pasteToRemote at once. The source is rebuilt as
	 * folder, File.separator and name.
	 */
	@Override
	public void writeOrOverwriteStatusDevice(String compositeNameCode, String remoteMacAddress, String targetDirPathToPasteTo,
											 String srcDirPathToCopyFrom, String copiedFileFolderName, int size, String remoteDirPath) {

		final File srcFileToCopyFrom = new File(srcDirPathToCopyFrom + File.separator + copiedFileFolderName);
		if (size == 1) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					createConfirmationDialog(srcFileToCopyFrom, copiedFileFolderName, targetDirPathToPasteTo, remoteMacAddress);
				}
			});
		} else {
			System.out.println("LaunchActivity -> writeOrOverwriteStatusDevice() -> Start copying local to remote: " + srcFileToCopyFrom + " to "
					+ selectedDeviceName + "(" + targetDirPathToPasteTo + ")");

			updateTransferStatusDevice(targetDirPathToPasteTo, copiedFileFolderName, "Start copying: " + copiedFileFolderName + " to " + currentDirPath);
			LaunchActivityUtil.SINGLETON.pasteToRemote(remoteMacAddress, srcFileToCopyFrom, targetDirPathToPasteTo);
		}
	}

	/**
	 * Remote-to-local overwrite prompt: Yes starts the pull to internal storage or, when a URI was
	 * granted, to the SD card folder now on screen; No shows a toast and clears the pending
	 * action.
	 */
	private void overwriteOrCancelTransferFromRemoteToLocal(final String srcDirPathToCopyFrom, final String copiedFileFolderName, final String targetDirPathToPasteTo,
															final String deviceName, String remoteMacAddress) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			TextView title = new TextView(this);
			title.setPadding(0, 25, 0, 20);
			title.setText("Overwrite?");
			title.setGravity(Gravity.CENTER_HORIZONTAL);
			title.setTextSize(20);
			title.setTextColor(Color.RED);
			builder.setCustomTitle(title);
			String msg = "'" + copiedFileFolderName + "' already exists. Do you want to overwrite it?";
			builder.setMessage(msg);
			builder.setCancelable(false);

			builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					String msg = "Start copying: " + srcDirPathToCopyFrom + " from " + deviceName;
					updateTransferStatusLocal(targetDirPathToPasteTo, copiedFileFolderName, msg);
				
					// copyToMedia still holds the medium chosen when the paste began, because this
					// dialog can be answered after the loop has finished.
					if (copyToMedia == Global.INTERNAL_STORAGE) {
						FileTransferImpl.SINGLETON.pasteFromRemoteToLocal("NA", srcDirPathToCopyFrom, targetDirPathToPasteTo,
								deviceName, remoteMacAddress);
					} else if (uriFromDocumentTree != null) {
						String sdcardUriFromDocumentTreeStr = uriFromDocumentTree.toString();
						FileTransferImpl.SINGLETON.pasteFromRemoteToLocalSDCard(sdcardUriFromDocumentTreeStr, srcDirPathToCopyFrom, currentlyLoadedDirPathLocal.getPath(),
								deviceName, remoteMacAddress);
					}
				}
			});
			builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					System.out.println("LaunchActivity -> Overwrite cancelled by user from Remote to Local: " + copiedFileFolderName);
					LaunchActivityUtil.SINGLETON.showToastMessageOnUIThread(LaunchActivity.this, "Overwrite cancelled by user: " + copiedFileFolderName);
					Util.resetExplorerActions();
				}
			});
			AlertDialog alert = builder.show();

			TextView messageText = (TextView) alert.findViewById(android.R.id.message);
			if (messageText != null)
				messageText.setGravity(Gravity.CENTER);
			alert.show();

			Button okButton = alert.getButton(AlertDialog.BUTTON_POSITIVE);
			okButton.setTextColor(Color.RED);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Local-to-remote overwrite prompt; Yes calls pasteToRemote directly and No clears the pending
	 * action.
	 */
	private void createConfirmationDialog(final File srcFileToCopyFrom, final String copiedFileFolderName, final String targetDirPathToPasteTo, final String remoteMacAddress) {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			TextView title = new TextView(this);
			title.setPadding(0, 25, 0, 20);
			title.setText("Overwrite?");
			title.setGravity(Gravity.CENTER_HORIZONTAL);
			title.setTextSize(20);
			title.setTextColor(Color.RED);
			builder.setCustomTitle(title);
			String msg = "'" + copiedFileFolderName + "' already exists. Do you want to overwrite it?";
			builder.setMessage(msg);
			builder.setCancelable(false);

			builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					System.out.println(
							"LaunchActivity -> Start copying local to remote: " + srcFileToCopyFrom + " to " + selectedDeviceName + "("
									+ targetDirPathToPasteTo + ")");
					// Runs on the main thread from the dialog click, so the status view is set
					// directly rather than through updateTransferStatusDevice.
					deviceStatusBarText.setText("Start copying: " + copiedFileFolderName + " to " + currentDirPath);
					LaunchActivityUtil.SINGLETON.pasteToRemote(remoteMacAddress, srcFileToCopyFrom, targetDirPathToPasteTo);
				}
			});
			builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					System.out.println("LaunchActivity -> Overwrite cancelled by user. Local to remote: " + srcFileToCopyFrom);
					Util.resetExplorerActions();
				}
			});
			AlertDialog alert = builder.show();

			TextView messageText = (TextView) alert.findViewById(android.R.id.message);
			if (messageText != null)
				messageText.setGravity(Gravity.CENTER);
			alert.show();

			Button okButton = alert.getButton(AlertDialog.BUTTON_POSITIVE);
			okButton.setTextColor(Color.RED);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public Intent shareMultipleFiles(Context context, ArrayList<String> filePath) {
		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
		shareIntent.setType("*/*");
		ArrayList<Uri> files = new ArrayList<>();
		Uri uri = null;
		for (String path : filePath) {
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// setFlags inside the loop sets the same single flag on every pass; the addFlags
				// call below keeps it.
				shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				uri = FileProvider.getUriForFile(context, "ixdeno.client.fileprovider", new File(path));
			} else {
				uri = Uri.fromFile(new File(path));
			}
			files.add(uri);
		}
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Ixdeno - File Sharing & Explorer Redefined");
		shareIntent.putExtra(Intent.EXTRA_TEXT, Global.shareIxdenoText);

		// From API 21 NEW_DOCUMENT opens the chosen target as its own recents entry; older
		// versions use CLEAR_WHEN_TASK_RESET.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
		} else {
			shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		}

		shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
		return shareIntent;
	}

	/**
	 * Routes progress by role: at the sender it goes to the device status bar, otherwise to the
	 * local status bar. Example: a receiver at 40 shows Receiving name - 40%.
	 */
	@Override
	public void updatePercentageTransferredDevice(final String isSenderOrReceiver, final String copiedFileFolderName, long srcDirPathFileSize,
												  final int percentageTransferred) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isSenderOrReceiver.equalsIgnoreCase(Global.AT_SENDER)) {
					String msg = "Transferring " + copiedFileFolderName + " - " + percentageTransferred + "%";
					deviceStatusBarText.setText(msg);
				} else {
					String msg = "Receiving " + copiedFileFolderName + " - " + percentageTransferred + "%";
					localExplorerStatusBarText.setText(msg);
				}
			}
		});
	}

	/**
	 * Always shows the message, then refreshes the local list only when the target is the folder
	 * on screen and the message starts with "successfully", compared without case.
	 */
	@Override
	public void updateTransferStatusLocal(final String targetDirPathToPasteTo, final String copiedFileFolderName, final String statusMsg) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				localExplorerStatusBarText.setText(statusMsg);
				if (currentlyLoadedDirPathLocal == null || targetDirPathToPasteTo == null) {
					return;
				}
				if (!currentlyLoadedDirPathLocal.getAbsolutePath().equalsIgnoreCase(new File(targetDirPathToPasteTo).getAbsolutePath())) {
					return;
				}
				if (statusMsg.toLowerCase().startsWith("successfully")) {
					getFilesystemAndFillLocalExplorerView(currentlyLoadedDirPathLocal);
				}
			}
		});
	}

	/**
	 * Same rule for the remote folder, but both paths are normalized first because the remote side
	 * may use either separator. Example on a device whose separator is slash: C:\Docs and C:/Docs
	 * both end as C:/Docs and match, so a successful copy there re-requests the listing.
	 */
	@Override
	public void updateTransferStatusDevice(final String targetDirPathToPasteTo, final String copiedFileFolderName, final String statusMsg) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				deviceStatusBarText.setText(statusMsg);
				if (currentDirPath == null || targetDirPathToPasteTo == null) {
					return;
				}
				String currentDirPathStr = new File(currentDirPath).getPath();
				String targetDirPathToPasteToStr = new File(targetDirPathToPasteTo).getPath();

				// Runs of two or more slashes or backslashes collapse to one File.separator; the
				// lookbehind keeps a doubled separator at the very start of the path intact.
				currentDirPathStr = currentDirPathStr.replaceAll("(?<!^)(\\\\|/){2,}", Matcher.quoteReplacement(File.separator));
				targetDirPathToPasteToStr = targetDirPathToPasteToStr.replaceAll("(?<!^)(\\\\|/){2,}", Matcher.quoteReplacement(File.separator));

				if (!currentDirPathStr.replaceAll("\\\\", File.separator).equalsIgnoreCase(targetDirPathToPasteToStr.replaceAll("\\\\", File.separator))) {
					return;
				}
				if (statusMsg.toLowerCase().startsWith("successfully")) {
					DeviceExplorerActivityUtil.SINGLETON.sendRequestForGetFileSystemOfSelectedFolder(currentDirPath, selectedDeviceMacAddress, selectedDeviceOS);
				}
			}
		});
	}

	@Override
	public void updateStatusMsgLocal(final String statusMsg) {
		try {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					localExplorerStatusBarText.setText(statusMsg);
				}
			});
		} catch (Exception e) {
			System.out.println("LaunchActivity -> updateStatusMsgLocal" + e.getMessage());
		}
	}

	/**
	 * The three notify callbacks only forward; each fill method switches to the main thread
	 * itself, so callers may use any thread.
	 */
	@Override
	public void notifyDeviceDataSetChanged() {
		fillDevicesView();
	}

	@Override
	public void notifyDriveDataSetChanged() {
		fillDeviceDriveView();
	}

	@Override
	public void notifyChildDataSetChanged() {
		fillDeviceExplorerView();
	}

	/**
	 * Shows fileSystem as a drive list when it has entries, otherwise the "No drives found" text;
	 * the add-device panel is hidden in both cases.
	 */
	private void fillDeviceDriveView() {
		try {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showOrHideAddConnectDevicePanel(false);
					devicesExplorerAdapter = new DeviceExplorerArrayAdapter(LaunchActivity.this, R.layout.device_drive_view, fileSystem);
					if (fileSystem.size() > 0) {
						deviceProcessingInfoSV.setVisibility(View.GONE);
						devicesListView.setVisibility(View.GONE);
						deviceExplorerListView.setVisibility(View.GONE);
						deviceExplorerFooter.setVisibility(View.GONE);
						deviceRemoteFileScrollView.setVisibility(View.GONE);
						deviceDriveListView.setVisibility(View.VISIBLE);
						deviceDriveListView.setAdapter(devicesExplorerAdapter);
						devicesExplorerAdapter.notifyDataSetChanged();
						checkAndShowFooterDevice();
					} else {
						devicesListView.setVisibility(View.GONE);
						deviceDriveListView.setVisibility(View.GONE);
						deviceExplorerListView.setVisibility(View.GONE);
						deviceRemoteFileScrollView.setVisibility(View.GONE);
						deviceProcessingInfoSV.setVisibility(View.VISIBLE);
						deviceProcessingInfoText.setText("No drives found");
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * Shows fileSystem as folder contents; an empty folder shows "This folder is empty", which
     * deviceExplorerFooterPasteOnClick accepts as a paste target. The footer stays visible in both
     * cases so a pending paste can go into an empty folder.
     */
    private void fillDeviceExplorerView() {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showOrHideAddConnectDevicePanel(false);
                    devicesExplorerAdapter = new DeviceExplorerArrayAdapter(LaunchActivity.this, R.layout.device_explorer_view, fileSystem);
                    if (fileSystem.size() > 0) {
                        deviceProcessingInfoSV.setVisibility(View.GONE);
                        devicesListView.setVisibility(View.GONE);
                        deviceDriveListView.setVisibility(View.GONE);
                        deviceRemoteFileScrollView.setVisibility(View.GONE);
                        deviceExplorerListView.setVisibility(View.VISIBLE);
                        deviceStatusBarText.setText("");
                        deviceStatusBarLL.setVisibility(View.VISIBLE);
                        deviceExplorerFooter.setVisibility(View.VISIBLE);
                        deviceExplorerListView.setAdapter(devicesExplorerAdapter);
                        devicesExplorerAdapter.notifyDataSetChanged();
                    } else {
                        devicesListView.setVisibility(View.GONE);
                        deviceDriveListView.setVisibility(View.GONE);
                        deviceExplorerListView.setVisibility(View.GONE);
                        deviceRemoteFileScrollView.setVisibility(View.GONE);
                        deviceStatusBarText.setText("");
                        deviceStatusBarLL.setVisibility(View.VISIBLE);
                        deviceExplorerFooter.setVisibility(View.VISIBLE);
                        deviceProcessingInfoSV.setVisibility(View.VISIBLE);
                        deviceProcessingInfoText.setText("This folder is empty");
                    }
                    checkAndShowFooterDevice();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the fetched file text in the editable view; checkAndShowFooterDevice then offers Save
     * when no action is pending.
     */
    public void fillDeviceRemoteFileContentView(final String fileContent) {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showOrHideAddConnectDevicePanel(false);
                    deviceProcessingInfoSV.setVisibility(View.GONE);
                    devicesListView.setVisibility(View.GONE);
                    deviceDriveListView.setVisibility(View.GONE);
                    deviceExplorerListView.setVisibility(View.GONE);
                    deviceStatusBarText.setText("");
                    deviceStatusBarLL.setVisibility(View.GONE);
                    deviceRemoteFileScrollView.setVisibility(View.VISIBLE);
                    deviceRemoteFileEditText.setText(fileContent);
                    deviceExplorerFooter.setVisibility(View.VISIBLE);
                    checkAndShowFooterDevice();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the device tab to its home: a new navigation stack, the add-device panel, and either
     * the instructions card when no devices are saved or the device list. Its callers in this
     * class all run on the main thread.
     */
    public void initMyDevicesAdapter() {
        try {
            showOrHideAddConnectDevicePanel(true);
            // Replacing the stack drops all navigation history, so back on the device list does
            // nothing.
            Global.deviceNavigationStack = new Stack<>();
            if (deviceItemList.size() == 0) {
                deviceProcessingInfoSV.setVisibility(View.VISIBLE);
                deviceInstructionsCV.setVisibility(View.VISIBLE);
            } else {
                deviceHeaderSelectedDevice.setText("");
                deviceHeaderNavigationPath.setText("");
                deviceRemoteFileEditText.setText("");

                deviceHeaderLL.setVisibility(View.GONE);
                deviceProcessingInfoSV.setVisibility(View.GONE);
                deviceInstructionsCV.setVisibility(View.GONE);
                deviceExplorerListView.setVisibility(View.GONE);
                deviceDriveListView.setVisibility(View.GONE);
                deviceExplorerFooter.setVisibility(View.GONE);
                deviceRemoteFileScrollView.setVisibility(View.GONE);
                devicesListView.setVisibility(View.VISIBLE);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        devicesAdapter = new DeviceArrayAdapter(LaunchActivity.this, R.layout.devices_view, deviceItemList);
                        devicesListView.setAdapter(devicesAdapter);
                        devicesAdapter.notifyDataSetChanged();
                        checkAndShowFooterDevice();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Refreshes the device list from deviceItemList on the main thread; the null checks cover
     * calls that arrive before initMyDevicesView has looked up the views. The list is shown only
     * when no drive or folder list is visible, so a refresh does not interrupt browsing.
     */
    public void fillDevicesView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (deviceItemList.size() == 0) {
                        if (deviceProcessingInfoSV != null) {
                            deviceProcessingInfoSV.setVisibility(View.VISIBLE);
                        }
                    } else {
                        devicesAdapter = new DeviceArrayAdapter(LaunchActivity.this, R.layout.devices_view, deviceItemList);
                        if (devicesListView != null && devicesAdapter != null) {
                            if (deviceProcessingInfoText != null) {
                                deviceProcessingInfoText.setVisibility(View.GONE);
                            }
                            if (deviceInstructionsCV != null) {
                                deviceInstructionsCV.setVisibility(View.GONE);
                            }
                            if (deviceProcessingInfoSV != null) {
                                deviceProcessingInfoSV.setVisibility(View.GONE);
                            }
                            Log.addLogEntryWithSysout ("*====== LaunchActivity -> fillDevicesView -> devicesListView != null");
                            if (deviceDriveListView.getVisibility() != View.VISIBLE && deviceExplorerListView.getVisibility() != View.VISIBLE) {
                                Log.addLogEntryWithSysout ("*====== LaunchActivity -> fillDevicesView -> deviceDriveListView != null");
                                devicesListView.setVisibility(View.VISIBLE);
                            }
                            devicesListView.setAdapter(devicesAdapter);
                            devicesAdapter.notifyDataSetChanged();
                            Log.addLogEntryWithSysout ("*====== LaunchActivity -> fillDevicesView -> notifyDataSetChanged -> done");
                        }
                    }
                } catch (Exception e) {
                    Log.logException("*====== LaunchActivity -> fillDevicesView -> Exception: ", e);
                }
            }
        });
    }

    /**
     * The read permission alone decides; when missing, read and write are requested together and
     * the answer arrives in onRequestPermissionsResult under REQUEST_WRITE_STORAGE_REQUEST_CODE.
     */
    private void checkForReadAndWriteStoragePermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                initializeCategories();
            } else {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_STORAGE_REQUEST_CODE);
            }
        } else {
            initializeCategories();
        }
    }

    /**
     * Denying the first request only shows a toast and leaves the grid unbuilt; denying either
     * copy request does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The same request code as in checkForReadAndWriteStoragePermissions.
        if (requestCode == REQUEST_WRITE_STORAGE_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                initializeCategories();
            } else {
                LaunchActivityUtil.SINGLETON.showToastMessage(LaunchActivity.this, "Could not read your storage. You can change permissions from Settings -> App permissions");
            }
        } else if (requestCode == PERMISSIONS_REQUEST_WRITE_STORAGE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            copySelectedFileFoldersTo();
        } else if (requestCode == PERMISSIONS_REQUEST_WRITE_STORAGE_FROM_REMOTE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            copySelectedFileFoldersFromRemote();
        }
    }

    /**
     * Rebuilt on every invalidateOptionsMenu: search is wired to this activity, send-to visibility
     * depends on the tab, and the refer item follows Global.REFERRAL_ACCESS or is decided by
     * ReferUtil while that is still unknown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        final MenuItem item = menu.findItem(R.id.action_search);
        item.setVisible(true);
        checkAndShowSendToOption(menu);
        final MenuItem menuItem = menu.findItem(R.id.action_refer);
        // Null means referral access is not known yet; ReferUtil.checkForReferralAccess receives
        // the menu item to decide its visibility.
        if(Global.REFERRAL_ACCESS == null){
            Date date = new Date();
            System.out.println(date + "\t calling checkForReferralAccess");
            ReferUtil.checkForReferralAccess(menuItem);
        } else {
            menuItem.setVisible(Global.REFERRAL_ACCESS);
        }
        SearchManager searchManager = (SearchManager) LaunchActivity.this.getSystemService(Context.SEARCH_SERVICE);
        searchView = (SearchView) item.getActionView();
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setSubmitButtonEnabled(true);
        searchView.setOnQueryTextListener(this);

        setOnSearchViewListener();

        return true;
    }

    /**
     * On the explorer tab send-to is hidden whenever the grid, list or search list is visible, and
     * search is shown; on the devices tab both are hidden. With none of the local views visible,
     * send-to keeps its menu default.
     */
    private void checkAndShowSendToOption(Menu menu) {
        int position = tabLayout.getSelectedTabPosition();
        MenuItem sendToItem = menu.findItem(R.id.actionsendto);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        if (position == Global.TAB_SELECTED_EXPLORER) {
            RecyclerView recycleview = localExplorerCategoryRecycleView;
            if (recycleview != null && recycleview.getVisibility() == RecyclerView.VISIBLE) {
                sendToItem.setVisible(false);
            } else if (localExplorerListView != null && localExplorerListView.getVisibility() == View.VISIBLE) {
                sendToItem.setVisible(false);
            } else if (localExplorerSearchList != null && localExplorerSearchList.getVisibility() == View.VISIBLE) {
                sendToItem.setVisible(false);
            }
            searchItem.setVisible(true);
        } else {
            sendToItem.setVisible(false);
            searchItem.setVisible(false);
        }
    }

    /**
     * Treats the search view's attach and detach as open and close: attaching hides every explorer
     * panel and shows the search list with a copy-mode footer; detaching drops results and returns
     * to the grid or to the current folder.
     */
    private void setOnSearchViewListener() {
        searchView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
                localExplorerHeaderLL.setVisibility(View.GONE);
                localExplorerSortFilterLL.setVisibility(View.GONE);
                localExplorerCategoryRecycleView.setVisibility(View.GONE);
                localExplorerListView.setVisibility(View.GONE);
                localExplorerStatusBarLL.setVisibility(View.GONE);
                localExplorerFooter.setVisibility(View.GONE);
                shareFilesLL.setVisibility(View.GONE);
                storageHorizontalScrollView.setVisibility(View.GONE);

                localExplorerSearchList.setVisibility(View.VISIBLE);
                File donePath = new File(Global.TRAVERSING_DONE_FILE_PATH);
                // Indexing counts as finished if the done-marker file exists or Traverse reports
                // completion; otherwise a warning says results may be incomplete.
                if (!donePath.exists() && !Traverse.SINGLETON.INDEXING_COMPLETED) {
                    CommonActivityUtil.SINGLETON.showToastMessageOnSelectedPosition(getApplicationContext(), "Indexing file system... \nSearch results might be incomplete, until indexing is completed", 25, Gravity.TOP, 6 * 1000);
                }

                showCopyFooterIconsAndHidePasteFooterIcons();
                showFooterLocal();
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
                Global.SEARCH_RESULTS = new ArrayList<>();
                localExplorerSearchList.setAdapter(null);
                localExplorerSearchList.setVisibility(View.GONE);
                if (currentlyLoadedDirPathLocal == null) {
                    localExplorerCategoryRecycleView.setVisibility(View.VISIBLE);
                    shareFilesLL.setVisibility(View.VISIBLE);
                    storageHorizontalScrollView.setVisibility(View.VISIBLE);
                    initializeCategories();
                } else {
                    String upath = Util.userUnderstandablePath(currentlyLoadedDirPathLocal.getPath());
                    localExplorerHeaderLL.setVisibility(View.VISIBLE);
                    localExplorerSortFilterLL.setVisibility(View.VISIBLE);
                    localExplorerHeaderText.setText(upath);
                    localExplorerListView.setVisibility(View.VISIBLE);
                    localExplorerStatusBarLL.setVisibility(View.VISIBLE);
                    getFilesystemAndFillLocalExplorerView(currentlyLoadedDirPathLocal);
                }
            }
        });
    }

    /**
     * Submit and typing share one pending runnable: each event cancels the previous one and
     * schedules a new search 500 ms after submit or 1000 ms after the last change. Returning true
     * marks the event as handled.
     */
    @SuppressLint("StaticFieldLeak")
    @Override
    public boolean onQueryTextSubmit(final String searchText) {
        handler.removeCallbacks(workRunnable);
        workRunnable = new Runnable() {
            @Override
            public void run() {
                localExplorerSearchList.setAdapter(null);
                // Example: ' a ' trims to one character and is rejected with a toast; ' Ab '
                // searches for ab.
                if (searchText != null && searchText.trim().length() >= 2) {
                    searchForQueryResult(searchText.toLowerCase().trim());
                } else {
                    LaunchActivityUtil.SINGLETON.showToastMessage(LaunchActivity.this, "Enter at least 2 characters to search...");
                }
            }
        };
        handler.postDelayed(workRunnable, 500);
        return true;
    }

    /**
     * Typing uses the longer delay and stays silent for queries shorter than two characters; only
     * submit shows the hint.
     */
    @SuppressLint("StaticFieldLeak")
    @Override
    public boolean onQueryTextChange(final String searchText) {
        handler.removeCallbacks(workRunnable);
        workRunnable = new Runnable() {
            @Override
            public void run() {
                localExplorerSearchList.setAdapter(null);
                if (searchText != null && searchText.trim().length() >= 2) {
                    searchForQueryResult(searchText.toLowerCase().trim());
                }
            }
        };
        handler.postDelayed(workRunnable, 1000);
        return true;
    }

    /**
     * Runs on Global.executor: the scope is the current folder or ALL on the grid, SearchHandler
     * is told a new search starts, and the thread polls Global.SEARCH_IN_PROGRESS every 100 ms.
     * onPostExecute pauses 500 ms on the main thread, then fills the list from a copy of
     * Global.SEARCH_RESULTS and toasts the count.
     */
    private void searchForQueryResult(final String searchText) {
        new AsyncTask<Void, Void, Void>() {
            private String searchIn = "ALL";

            protected void onPreExecute() {
                SearchHandler.SINGLETON.setNewSearch(true);
                if (currentlyLoadedDirPathLocal != null) {
                    searchIn = currentlyLoadedDirPathLocal.getAbsolutePath();
                }
            }

            protected Void doInBackground(Void... arg) {
                try {
                    SearchHandler.SINGLETON.search(searchIn, searchText);
                    while (Global.SEARCH_IN_PROGRESS) {
                        Thread.sleep(100);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return null;
            }

            protected void onPostExecute(Void result) {
                try {
                    Thread.sleep(500);
                    if (Global.SEARCH_RESULTS != null) {
                        // A shallow clone, so later changes to the global list do not alter this
                        // result set while it is shown.
                        ArrayList<File> fetchedSearchResult = (ArrayList<File>) Global.SEARCH_RESULTS.clone();
                        fillSearchView(fetchedSearchResult);
                        Toast.makeText(getApplicationContext(), "Results (" + searchText + "): " + fetchedSearchResult.size(), Toast.LENGTH_LONG).show();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }.executeOnExecutor(Global.executor);
    }

    /**
     * Send-to is consumed here without further action; other items go to the base menu activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.actionsendto) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Collects checked items from dir and fls into a new Global.selectedPathsToSendAL, records the
     * current folder in Global.copiedPath and opens SendToWithNoEmailActivity with comingFrom set;
     * an empty selection shows a toast instead.
     */
    private void sendToAction() {
        try {
            Global.selectedPathsToSendAL = new ArrayList<>();
            for (int i = 0; i < dir.size(); i++) {
                String itemName = dir.get(i).getName();
                String itemPath = dir.get(i).getPath();
                if (dir.get(i).isChecked()) {
                    Global.selectedPathsToSendAL.add(itemPath);
                }
            }
            for (int i = 0; i < fls.size(); i++) {
                String itemName = fls.get(i).getName();
                String itemPath = fls.get(i).getPath();
                if (fls.get(i).isChecked()) {
                    Global.selectedPathsToSendAL.add(itemPath);
                }
            }
            System.out.println("LaunchActivity -> sendTo -> Global.selectedPathsToSendAL: " + Global.selectedPathsToSendAL);
            if (Global.selectedPathsToSendAL != null && Global.selectedPathsToSendAL.size() > 0) {
                if (currentlyLoadedDirPathLocal != null) {
                    Global.copiedPath = currentlyLoadedDirPathLocal.getPath();
                }
                Intent intent = new Intent(LaunchActivity.this, SendToWithNoEmailActivity.class);
                intent.putExtra("comingFrom", "launchExplorerActivity");
                startActivity(intent);
            } else {
                Toast.makeText(getApplicationContext(), "Please select any file/folder to send", Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears clipboard values through SimpleUtils, has LaunchActivityUtil fill the listing from
     * the result files, then rebuilds the search adapter from dir and fls.
     */
    private void fillSearchView(ArrayList<File> files) {
        SimpleUtils.clearValuesFromClipBoard(this);
        LaunchActivityUtil.SINGLETON.fillSearchView(files);
        initSearchAdapter();
    }

    @Override
    public void enableGoogleLocationServiceResult() {
        //Nothing for now
    }

    @Override
    public void showNetworksResult() {
        //Nothing for now
    }

    /**
     * Stores a single listener, replacing any earlier one; onCreate registers this activity.
     */
    public void registerSendStateListener(SendStateListener listener) {
        this.sendStateListener = listener;
    }

    /**
     * The hotspot, receiver, Wi-Fi and scan callbacks below are left empty on this screen.
     */
    @Override
    public void connectedToHotspot(boolean connectedToHotspot) {

    }

    @Override
    public void receiverConnectionEstablished(boolean connectedToReceiver) {

    }

    @Override
    public void switchWifiOnResult() {
    }

    @Override
    public void scanForNetworkResult() {

    }
}

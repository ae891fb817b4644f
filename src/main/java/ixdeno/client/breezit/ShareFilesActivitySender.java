package ixdeno.client.breezit;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import ixdeno.client.BaseMenuActivity;
import ixdeno.client.CategoryArrayAdapter;
import ixdeno.client.CategoryItem;
import ixdeno.client.Item;
import ixdeno.client.LaunchActivity;
import ixdeno.client.R;
import ixdeno.client.breezit.adapter.FileArrayAdapter;
import ixdeno.client.breezit.adapter.ShareFilesTransferHistoryAdapter;
import ixdeno.client.breezit.dialogs.IxdenoAlertDialogs;
import ixdeno.client.breezit.listeners.SenderProgressListener;
import ixdeno.client.breezit.listeners.ShareFilesSelectedInfoImpl;
import ixdeno.client.breezit.listeners.ShareFilesSelectedInfoListener;
import ixdeno.client.breezit.model.TransferHistoryChild;
import ixdeno.client.fragments.ShareFiles_AppsFragment;
import ixdeno.client.fragments.ShareFiles_DocumentsFragment;
import ixdeno.client.fragments.ShareFiles_FilesFragment;
import ixdeno.client.fragments.ShareFiles_MusicFragment;
import ixdeno.client.fragments.ShareFiles_PhotosFragment;
import ixdeno.client.fragments.ShareFiles_VideosFragment;
import ixdeno.client.log.Log;
import ixdeno.client.utils.FreePorts;
import ixdeno.client.utils.Global;
import ixdeno.client.utils.QRCodeGenerator;
import ixdeno.client.utils.SimpleUtils;
import ixdeno.client.utils.Util;
import ixdeno.client.wifidirect.api.WifiHotSpotsGet;
import ixdeno.client.wifidirect.api.WifiHotSpotsSet;

import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The activity is both the SenderProgressListener handed to the controller and a selection
 * listener, and every callback is forwarded to shareFilesProgressListenerImpl, so that delegate
 * has to exist before the first callback arrives.
 */
public class ShareFilesActivitySender extends BaseMenuActivity implements SenderProgressListener, ShareFilesSelectedInfoListener
{
    /**
     * History header and its border are only made visible, in fillTransferHistoryView, once the
     * history list has at least one entry.
     */
    private LinearLayout senderHistoryHeaderLL = null, senderHistoryHeaderLLBorder = null;
    private ShareFilesTransferHistoryAdapter transferHistoryAdapter;
    private ListView transferHistoryListView;
    private TabLayout tabLayout;

    LinearLayout filesTabLL, shareFilesSenderTablayoutStatusRL, shareFilesSenderTablayoutFooterRL, categorizedLL, fileExplorerLL;
    CoordinatorLayout shareFilesSenderTablayoutLL;
    RelativeLayout shareFilesSenderTablayoutFooterNextBtn, footerDisconnectBtn=null;
    private Context context;
    private FileArrayAdapter fileExplorerArrayAdapter;
    private ArrayAdapter categorizedDirsAdapter;
    TextView sendStatus,  qrcodeWifiDisplayMsg=null, qrcodeWifiPreSharedKey = null, shareFilesSenderTablayoutFooterSelectedCnt;
    ProgressBar sendProgressbar;
    TextView sendProgressbarPerc;
    CoordinatorLayout senderLL;
    WifiManager.LocalOnlyHotspotReservation hotspotReservation;
    /**
     * Request code kept beside the other request codes; none of the result handlers shown compare
     * against it.
     */
    private final int RC_QRCODE_CAPTURE=9001;
    ViewPagerAdapter viewPagerAdapter;
    ShareFilesControllerSender shareFilesControllerSender = null;
    ShareFilesProgressListenerImpl shareFilesProgressListenerImpl = null;
    ImageView fileExplorerHeaderHomeImg, qrCodeWifiImg=null;
    TextView fileExplorerHeaderTxt, senderNetwork=null;
    /**
     * Directory currently listed in the explorer; callers set it before populateExplorerView
     * because notifyFileTabDataSetChanged reads its absolute path to build the adapter.
     */
    File fileExplorerCurrentDir;
    ListView fileExplorerListView, categorizedDirsList;
    /**
     * Starts empty in init() and is passed by reference to every ShareFilesTransferHistoryAdapter
     * built in fillTransferHistoryView.
     */
    List<TransferHistoryChild> transferHistoryItemList;
    RelativeLayout shareFilesSenderFooterSendMoreBtn=null, shareFilesSenderFooterDisconnectBtn=null;
    private ViewPager viewPager;
    CoordinatorLayout tabsView;
    /**
     * Set true by Send More and false by the action-bar home button; when true and
     * Global.currentNetwork is set, the sender view reuses the existing connection instead of
     * building a hotspot again.
     */
    private boolean SHARE_FILES_SEND_MORE;
    /**
     * Three-thread pool used only for the wait-for-fragment task, so that wait does not occupy
     * Global.executor; it is shut down in onDestroy.
     */
    Executor activityExecutor = Executors.newFixedThreadPool(3);

    /**
     * Shares the value 106 with PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION_TO_TURN_ON_HOTSPOT, so
     * onRequestPermissionsResult tells the two apart by whether permissions[0] is WRITE_SETTINGS.
     */
    private final int PERMISSIONS_REQUEST_ACCESS_WRITE_SETTINGS = 106;
    private final int PERMISSIONS_REQUEST_LOCATION_SETTINGS = 107;
    boolean locationSettingsManuallyAttempted=false;
    private final int PERMISSIONS_REQUEST_WRITE_STORAGE = 321;
    private final int REQUEST_WRITE_STORAGE_REQUEST_CODE = 101;
    final int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION_TO_TURN_ON_HOTSPOT = 106;
    WifiHotSpotsSet wifiHotSpotsSet=null;
    WifiHotSpotsGet wifiHotSpotsGet;

    /**
     * Identifiers passed to showSelectedView to pick which layout group is visible; any other
     * value is ignored by its switch.
     */
    private final int FILES_TAB_CATEGORIZED_VIEW=1;
    private final int FILES_TAB_FILES_EXPLORER_VIEW=2;
    private final int ALL_TABS_VIEW=0;
    private final int SENDER_VIEW=3;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sharefiles_sender_launch);
        // Locks the screen to portrait so the activity is not rebuilt on rotation while the
        // fragment wait and hotspot setup are in flight.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        init();
    }

    @Override
    protected void onDestroy()
    {
        // shutdown() refuses new tasks but lets a running wait loop finish; the cast holds because
        // Executors.newFixedThreadPool returns an ExecutorService.
        super.onDestroy();
        ((ExecutorService) activityExecutor).shutdown();
    }

    /**
     * Resets the shared selection state before the pager creates the fragments. The
     * fragment-initiated flag in particular must be false first, so the wait loop waits for this
     * instance's Files fragment and not for a value left over from an earlier screen.
     */
    private void init()
    {
        context = this;
        setActionBarIconAndTitle("Click to select");

        transferHistoryItemList = new ArrayList<>();
        Global.selectedPathsToSendShareFilesAL = new HashMap<>();
        Global.SHAREFILES_FILES_FRAGMENT_INITIATED = false;
        Global.SELECTED_ITEM_CNT = 0;
        SHARE_FILES_SEND_MORE = false;

        // Global.executor is created lazily once and shared with other screens, so it is not shut
        // down here.
        if(Global.executor == null)
            Global.executor = Executors.newFixedThreadPool(Global.nThreads);

        viewPager = findViewById(R.id.sharefiles_viewpager);
        setupViewPager(viewPager);

        tabLayout = findViewById(R.id.sharefiles_tablayout);
        tabLayout.setupWithViewPager(viewPager);
        // Runs after setupWithViewPager, because the tabs only exist once the pager is attached.
        setSelectedTab();

        initLaunchLayout();
        // Returns at once; the remaining view setup happens later on the UI thread after the Files
        // fragment reports that it is ready.
        checkAndInitFilesTab();

        tabsView = findViewById(R.id.sharefiles_tabs_view);
    }

    private void initLaunchLayout()
    {
        shareFilesSenderTablayoutLL = findViewById(R.id.share_files_tablayout_ll);
        shareFilesSenderTablayoutStatusRL = findViewById(R.id.share_files_tablayout_status_ll);
        shareFilesSenderTablayoutFooterRL = findViewById(R.id.share_files_tablayout_footer);
        shareFilesSenderTablayoutFooterNextBtn = findViewById(R.id.share_files_tablayout_footer_send_rl);
        shareFilesSenderTablayoutFooterSelectedCnt = findViewById(R.id.share_files_tablayout_footer_selected_info);
    }

    private void setSelectedTab()
    {
        // getTabAt returns null for a position outside the tab range, so an out-of-range
        // Global.TAB_SELECTED_POSITION selects nothing.
        TabLayout.Tab tab = tabLayout.getTabAt(Global.TAB_SELECTED_POSITION);
        if (tab != null) tab.select();
    }

    private void initOnTabSelectedListener()
    {
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab)
            {

                // Invalidating the menu makes the framework call onCreateOptionsMenu again, which
                // hides the two items once more.
                invalidateOptionsMenu(); // force recreation of options menu
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab)
            {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab)
            {

            }
        });
    }

    /**
     * Polls the global flag every 200 ms on activityExecutor, off the UI thread. onPostExecute
     * runs on the UI thread, so the view binding in checkAndInitViews is done there. An interrupt
     * ends the wait early, and the views are still initialised.
     */
    private void checkAndInitFilesTab()
    {
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected void onPreExecute()
            {

            }

            @Override
            protected Void doInBackground(Void... voids)
            {
                try
                {
                    while(!Global.SHAREFILES_FILES_FRAGMENT_INITIATED)
                    {
                        Thread.sleep(200);
                    }
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid)
            {
                checkAndInitViews();
            }
        }.executeOnExecutor(activityExecutor);
    }

    /**
     * Order matters. initSenderView and initReceiverView create wifiHotSpotsGet and
     * wifiHotSpotsSet before the controller constructor receives them. The transfer-history list
     * view is bound before fillTransferHistoryView uses it, and the views exist before listeners
     * are attached to them. Because all steps share one try block, an exception in any step skips
     * every step after it.
     */
    private void checkAndInitViews()
    {
        try
        {
            initFilesTabView();
            initCategorizedView();
            initFileExplorerView();
            initSenderView();
            initReceiverView();
            initShareFilesControllerSender();
            initShareFilesProgressListenerImpl();
            fillTransferHistoryView();
            checkForStoragePermissions();
            initRequiredOnclickListeners();
            showCategorizedDirsInUI();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * From Android 6 on, WRITE_SETTINGS cannot be granted through the runtime dialog, so the
     * system settings screen for this package is opened, and the outcome returns in
     * onActivityResult under code 106. On older versions the permission is requested normally, and
     * the outcome returns in onRequestPermissionsResult.
     */
    private void checkForRequiredPermissionsAndStartHotSpot()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            boolean settingsCanWrite = Settings.System.canWrite(context);
            if(settingsCanWrite)
            {
                Log.addLogEntryWithSysout("ShareFilesActivitySender -> checkForRequiredPermissionsAndStartHotSpot() -> WRITE_SETTINGS PERMISSION_GRANTED");
                createAndStartHotSpot();
            }
            else
            {
                Log.addLogEntryWithSysout("ShareFilesActivitySender -> checkForRequiredPermissionsAndStartHotSpot() -> PROMPT FOR WRITE_SETTINGS PERMISSION");
                /*If the app doesn't currently have permission to access resource*/
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + context.getPackageName()));
                startActivityForResult(intent, PERMISSIONS_REQUEST_ACCESS_WRITE_SETTINGS);
            }
        }
        else
        {
            int permissionCheck = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_SETTINGS);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED)
            {
            /*If the app doesn't currently have permission to access resource*/
                Log.addLogEntryWithSysout("ShareFilesActivitySender -> checkForRequiredPermissionsAndStartHotSpot() -> PROMPT FOR WRITE_SETTINGS PERMISSION");

                /*Request the permission*/
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_SETTINGS},
                        PERMISSIONS_REQUEST_ACCESS_WRITE_SETTINGS);

            }
            else
            {
                Log.addLogEntryWithSysout("ShareFilesActivitySender -> checkForRequiredPermissionsAndStartHotSpot() -> WRITE_SETTINGS PERMISSION_GRANTED");
                createAndStartHotSpot();
            }
        }
    }

    /**
     * SDK levels up to N_MR1, which is Android 7.1, use the older hotspot path; Android 8 and
     * later use the other one. A failure is only printed, so the status text stays unchanged.
     */
    private void createAndStartHotSpot()
    {
        try
        {
            if(Build.VERSION.SDK_INT<=Build.VERSION_CODES.N_MR1)
                shareFilesControllerSender.createAndStartHotSpot_Till_Android7();
            else
                shareFilesControllerSender.createAndStartHotSpot_Android8_And_Later();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Builds a WPA Wi-Fi QR code from Global.currentNetwork and Global.currentNetworkPwd, with the
     * HTTP port turned into a string. Two separate try blocks are used so that a QR failure still
     * lets the status text, HOTSPOT_STATUS = 1 and the network-transport check go ahead.
     */
    void showHotspotDetailsInUI()
    {
        try
        {
            QRCodeGenerator qrCodeGenerator = new QRCodeGenerator();
            Bitmap myBitmap = qrCodeGenerator.generateQRCodeForWiFi(Global.currentNetwork , Global.currentNetworkPwd, "WPA", ""+ FreePorts.SINGLETON.httpdCommunicationPort);
            displayQRCodeBitmapInUI(myBitmap);
            setDisplayHotspotMessageAndPwdInUI(Global.currentNetworkPwd);
        }
        catch (Exception e)
        {
            Log.logException(e);
            Log.logException("ShareFilesActivityReceiver -> showHotspotDetailsInUI() -> qrCodeGenerator: "+e.getMessage(),e);
        }

        try
        {
            setHotspotStatus("Your network: "+Global.currentNetwork);
            Log.addLogEntryWithSysout("ShareFilesActivityReceiver -> showHotspotDetailsInUI() -> Global.MY_IP: "+Global.MY_IP);
            Log.addLogEntryWithSysout("ShareFilesActivityReceiver -> showHotspotDetailsInUI() -> currentNetwork: "+Global.currentNetwork);
            Global.HOTSPOT_STATUS = 1;
            // The transport check runs on the shared executor so that it does not block the UI
            // thread that called this method.
            Global.executor.execute(() -> ShareFilesControllerReceiver.SINGLETON.checkAndSetNetworkTransportWIFI());
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.logException("ShareFilesActivityReceiver -> showHotspotDetailsInUI() -> checkAndSetNetworkTransportWIFI: "+e.getMessage(),e);
        }
    }

    /**
     * Opens the system location settings. onActivityResult then calls turnOnHotspot for code 107
     * whatever the result code is, so returning from that screen always retries the hotspot.
     */
    void enableGPSAndGenerateHotspot()
    {
        try
        {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivityForResult(intent, PERMISSIONS_REQUEST_LOCATION_SETTINGS);
            locationSettingsManuallyAttempted=true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    void setHotspotStatus(String status)
    {
        senderNetwork.setText(status);
    }

    void displayQRCodeBitmapInUI(Bitmap bitmap)
    {
        qrCodeWifiImg.setImageBitmap(bitmap);
    }

    /**
     * The parameter holds the hotspot password, which is shown after the "Pwd: " prefix beneath
     * the fixed help message.
     */
    private void setDisplayHotspotMessageAndPwdInUI(String displayMsg)
    {
        qrcodeWifiDisplayMsg.setVisibility(View.VISIBLE);
        qrcodeWifiDisplayMsg.setText("If you are unable to connect after scanning the QR code, please connect manually @receiver");

        qrcodeWifiPreSharedKey.setVisibility(View.VISIBLE);
        qrcodeWifiPreSharedKey.setText("Pwd: "+displayMsg);
    }

    /**
     * Runs on Global.executor because isHotspotOn and turnOffHotspot may block.
     */
    private void checkIfHotspotAlreadyONAndStarted()
    {
        new AsyncTask<Void, Void, Integer>()
        {
            @Override
            protected void onPreExecute()
            {

            }

            // 0: no hotspot or error, 1: own hotspot turned off, 2: mobile hotspot is on
            @Override
            protected Integer doInBackground(Void... params)
            {
                int status = 0;

                try
                {
                    // A null SSID gives 0; the SSID "mobilehotspot", in any letter case, gives 2;
                    // any other SSID is turned off, followed by a 2 s pause so the radio can
                    // settle before a new hotspot is requested, and gives 1.
                    String hotspotSSID = ShareFilesControllerReceiver.SINGLETON.isHotspotOn();
                    if(hotspotSSID==null)
                    {
                        status=0;
                    }
                    else if(hotspotSSID.equalsIgnoreCase("mobilehotspot"))
                    {
                        status = 2;
                    }
                    else
                    {
                        Log.addLogEntryWithSysout("ShareFilesActivityReceiver -> checkIfHotspotAlreadyOnAndStarted() -> hotspotSSID ON: "+hotspotSSID);
                        ShareFilesControllerReceiver.SINGLETON.turnOffHotspot(hotspotReservation);
                        Thread.sleep(2000);
                        status = 1;
                    }
                }
                catch (Exception e)
                {
                    Log.logException(e);
                    Log.logException("ShareFilesActivityReceiver -> checkIfHotspotAlreadyOnAndStarted(): "+e.getMessage(),e);
                    // Any error counts as "no hotspot", so the flow still goes on to the
                    // permission check.
                    status= 0;
                }
                return status;
            }

            @Override
            protected void onPostExecute(Integer status)
            {
                // Only the user's own mobile hotspot, status 2, blocks setup; the other two
                // statuses go on to the WRITE_SETTINGS check and then hotspot creation.
                if(status==0 || status==1)
                    checkForRequiredPermissionsAndStartHotSpot();
                else
                    setHotspotStatus("Failed to generate hotspot \nTurn off your mobile hotspot and try again");
            }
        }.executeOnExecutor(Global.executor);
    }

    /**
     * The header is shown when the list is non-empty but is never hidden here. Each call builds a
     * new adapter over the same list instance, and that adapter also serves as the list's scroll
     * listener.
     */
    void fillTransferHistoryView()
    {
        try
        {
            if(transferHistoryItemList!=null && transferHistoryItemList.size()>0)
            {
                senderHistoryHeaderLL.setVisibility(View.VISIBLE);
                senderHistoryHeaderLLBorder.setVisibility(View.VISIBLE);
            }

            transferHistoryAdapter = new ShareFilesTransferHistoryAdapter(this, R.layout.sharefiles_transfer_history_childrow_view, transferHistoryItemList);
            transferHistoryListView.setAdapter(transferHistoryAdapter);
            transferHistoryListView.setOnScrollListener(transferHistoryAdapter);
            transferHistoryAdapter.notifyDataSetChanged();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.addExtraDebugLogEntryWithSysout("ShareFilesActivitySender -> fillTransferHistoryView -> Exception: "+e.getMessage());
        }
    }

    private void initShareFilesControllerSender()
    {
        // The activity is passed both as the first and the last argument; wifiHotSpotsSet and
        // wifiHotSpotsGet must already be built, or the controller receives null.
        shareFilesControllerSender = new ShareFilesControllerSender(this, context, wifiHotSpotsSet, wifiHotSpotsGet,  this);
    }

    private void initShareFilesProgressListenerImpl()
    {
        shareFilesProgressListenerImpl = new ShareFilesProgressListenerImpl(this, context);
        // Registered only now, as the selection-count callbacks forward to this delegate.
        ShareFilesSelectedInfoImpl.SINGLETON.addShareFilesSelectedInfoListener(this);
    }

    private void initFilesTabView()
    {
        filesTabLL = findViewById(R.id.sharefiles_sender_files_tab_view);
    }

    private void initCategorizedView()
    {
        categorizedLL = findViewById(R.id.breezit_category_view);
        categorizedDirsList = findViewById(R.id.breezit_category_list);
        // The category and explorer groups start hidden; showSelectedView makes one of them
        // visible at a time.
        categorizedLL.setVisibility(View.GONE);
    }

    private void initFileExplorerView()
    {
        fileExplorerLL = findViewById(R.id.breezit_fileexplorer_view);
        fileExplorerHeaderHomeImg = findViewById(R.id.sharefiles_home_image_icon);
        fileExplorerHeaderTxt = findViewById(R.id.main_header_text);
        fileExplorerListView = findViewById(R.id.explorer_file_list);
        fileExplorerLL.setVisibility(View.GONE);
    }

    /**
     * Runs after initSenderView and binds several of the same views again to the same ids. It also
     * binds the QR image, the QR text views and the disconnect button, and builds the
     * WifiHotSpotsSet the controller needs.
     */
    private void initReceiverView()
    {
        try
        {
            senderLL = findViewById(R.id.breezit_sender_view);
            sendStatus = findViewById(R.id.wifidirect_send_status);
            sendProgressbar = findViewById(R.id.sendProgressbar);
            sendProgressbarPerc = findViewById(R.id.sendProgressbarPerc);
            qrCodeWifiImg = (ImageView) findViewById(R.id.qrcode_wifi);
            qrcodeWifiDisplayMsg = findViewById(R.id.qrcode_wifi_display_msg);
            qrcodeWifiPreSharedKey = findViewById(R.id.qrcode_wifi_preSharedKey);

            senderHistoryHeaderLL = findViewById(R.id.breezit_sender_history_header_ll);
            senderHistoryHeaderLLBorder = findViewById(R.id.breezit_sender_history_header_border);
            transferHistoryListView = findViewById(R.id.breezit_sender_transfers_list);
            footerDisconnectBtn = findViewById(R.id.share_files_sender_footer_disconnect_rl);
            wifiHotSpotsSet = new WifiHotSpotsSet(this);
            Global.TRANSFER_IN_PROGRESS=false;
        }
        catch (Exception e)
        {
            Log.logException("ShareFilesActivitySender -> initSenderView(): "+e.getMessage(),e);
        }
    }

    /**
     * A maximum of 100 makes progress values percentages, and a secondary progress of 100 fills
     * the background track; the bar stays hidden until a transfer shows it.
     */
    private void initSenderProgressbar()
    {
        try
        {
            sendProgressbar = findViewById(R.id.sendProgressbar);
            sendProgressbar.setProgress(0);
            sendProgressbar.setSecondaryProgress(100);
            sendProgressbar.setMax(100);
            sendProgressbar.setVisibility(View.GONE);
        }
        catch (Exception e)
        {
            Log.logException(e);
            Log.addExtraDebugLogEntryWithoutSysout("ShareFilesActivitySender -> initSendProgressbar -> Exception: "+e.getMessage());
        }
    }

    /**
     * Clears Global.hotspotDetails and the transfer and low-memory flags, so no state from an
     * earlier session carries over, and hides the sender layout until Next is pressed.
     */
    private void initSenderView()
    {
        try
        {
            senderLL = findViewById(R.id.breezit_sender_view);
            sendStatus = findViewById(R.id.wifidirect_send_status);
            senderNetwork = findViewById(R.id.current_network);
            sendProgressbar = findViewById(R.id.sendProgressbar);
            sendProgressbarPerc = findViewById(R.id.sendProgressbarPerc);

            senderHistoryHeaderLL = findViewById(R.id.breezit_sender_history_header_ll);
            senderHistoryHeaderLLBorder = findViewById(R.id.breezit_sender_history_header_border);
            transferHistoryListView = findViewById(R.id.breezit_sender_transfers_list);

            shareFilesSenderFooterSendMoreBtn = findViewById(R.id.share_files_sender_footer_sendmore_rl);
            shareFilesSenderFooterDisconnectBtn = findViewById(R.id.share_files_sender_footer_disconnect_rl);

            Global.hotspotDetails=null;
            wifiHotSpotsGet = new WifiHotSpotsGet(getApplicationContext());

            Global.TRANSFER_IN_PROGRESS=false;
            Global.LOW_MEMORY_AT_TARGET_DEVICE=false;
            senderLL.setVisibility(View.GONE);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.logException("ShareFilesActivitySender -> initSenderView(): "+e.getMessage(),e);
        }
    }

    /**
     * Restores the idle status text and hides the bar; this clears Global.TRANSFER_IN_PROGRESS but
     * leaves the BREEZIT transfer flag as it is.
     */
    private void resetSenderView()
    {
        sendStatus.setText(R.string.wifidirect_send_status);
        sendProgressbar.setVisibility(View.GONE);
        sendProgressbarPerc.setText("");
        Global.TRANSFER_IN_PROGRESS=false;
    }

    /**
     * Same reset as initSendProgressbar but leaves visibility alone, and also restores the status
     * text and clears the percentage label.
     */
    private void resetSenderProgressBar()
    {
        sendStatus.setText(R.string.wifidirect_send_status);
        sendProgressbar.setProgress(0);
        sendProgressbar.setSecondaryProgress(100);
        sendProgressbar.setMax(100);
        sendProgressbarPerc.setText("");
    }

    /**
     * Called on start-up, from the explorer home icon and on back from the explorer. The
     * controller refills categoryDirs, and a new adapter is attached each time, so the list always
     * shows the latest scan.
     */
    private void showCategorizedDirsInUI()
    {
        try
        {
            showSelectedView(FILES_TAB_CATEGORIZED_VIEW);
            shareFilesControllerSender.getCategorizedDirs();
            categorizedDirsAdapter = new CategoryArrayAdapter(this, R.layout.category_view, shareFilesControllerSender.categoryDirs);
            categorizedDirsList.setAdapter(categorizedDirsAdapter);
        }
        catch (Exception e)
        {
            System.out.println("showCategorizedDirsInUI -> Exception: "+e.getMessage());
        }
    }

    /**
     * Switches to the explorer layout, has the controller fill fileExplorerDirs for the folder,
     * shows a readable form of its path in the header, then rebuilds the list adapter.
     */
    private void  populateExplorerView(File sourceLocation)
    {
        try
        {
            showSelectedView(FILES_TAB_FILES_EXPLORER_VIEW);

            shareFilesControllerSender.getExplorerDirsAndFiles(sourceLocation);

            String displayName = Util.userUnderstandablePath(sourceLocation.getPath());
            fileExplorerHeaderTxt.setText(displayName);
            notifyFileTabDataSetChanged();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Builds a new adapter instead of notifying the old one, passing the current directory's
     * absolute path. If fileExplorerCurrentDir is null, the resulting exception is caught and
     * printed and the list keeps its old adapter.
     */
    void notifyFileTabDataSetChanged()
    {
        try
        {
            fileExplorerArrayAdapter = new FileArrayAdapter(this, R.layout.explorer_view, shareFilesControllerSender.fileExplorerDirs, Global.VIEW_TYPE_EXPLORER,  fileExplorerCurrentDir.getAbsolutePath());
            fileExplorerListView.setAdapter(fileExplorerArrayAdapter);
            fileExplorerListView.setOnScrollListener(fileExplorerArrayAdapter);
        }
        catch (Exception e)
        {
            System.out.println("ShareFilesActivitySender -> notifyFileTabDataSetChanged: "+e.getMessage());
        }
    }

    private void initCategorizedDirsOnClickListeners()
    {
        categorizedDirsList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                categorizedDirsList_onClick(position);
            }
        });
    }

    /**
     * Only rows whose image name starts with "directory_", in any letter case, open in the
     * explorer. Such a click also records the path in Global.copiedPath and sets the transfer type
     * to WIFI_DIRECT.
     */
    private void categorizedDirsList_onClick(int position)
    {
        try
        {
            CategoryItem categoryItem = (CategoryItem) categorizedDirsAdapter.getItem(position);

            if(categoryItem!=null && categoryItem.getImage().toLowerCase().startsWith("directory_"))
            {
                Global.copiedPath = categoryItem.getPath();
                Global.TRANSFER_TYPE = Global.WIFI_DIRECT;
                fileExplorerCurrentDir = new File(categoryItem.getPath());
                populateExplorerView(fileExplorerCurrentDir);
            }
        }
        catch (Exception e)
        {
            System.out.println("categorizedDirsList_onClick -> Exception: "+e.getMessage());
        }
    }

    private void initFileExplorerOnClickListeners()
    {
        try
        {
            fileExplorerHeaderHomeImg.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    showCategorizedDirsInUI();
                }
            });

            fileExplorerListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    fileExplorerListView_onClick(position);
                }
            });
        }
        catch (Exception e)
        {
            System.out.println("initFileExplorerOnClickListeners -> Exception: "+e.getMessage());
        }
    }

    /**
     * The placeholder row "No files found" and null rows are ignored. Directory rows move the
     * explorer into that folder, file rows are opened with SimpleUtils.openFile, and any other
     * image type does nothing.
     */
    private void fileExplorerListView_onClick(final int position)
    {
        try
        {
            Item item = fileExplorerArrayAdapter.getItem(position);

            if(item==null || item.getName().equalsIgnoreCase("No files found"))
                return;

            File file = new File(item.getPath());

            if(item.getImageType().equalsIgnoreCase("directory_icon"))
            {
                fileExplorerCurrentDir = file;
                populateExplorerView(file);
            }
            else if(item.getImageType().equalsIgnoreCase("file_icon"))
            {
                SimpleUtils.openFile(this, file);
            }
        }
        catch (Exception e)
        {
            System.out.println("fileExplorerListView_onClick -> Exception: "+e.getMessage());
        }
    }

    /**
     * Has neither a lookup nor a try block, so sendProgressbar must already be bound, which
     * initSenderView does.
     */
    private void initSendProgressbar()
    {
        sendProgressbar.setProgress(0);
        sendProgressbar.setSecondaryProgress(100);
        sendProgressbar.setMax(100);
        sendProgressbar.setVisibility(View.GONE);
    }

    private void initSetOnClickListenersTransferHistory()
    {
        try
        {
            transferHistoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    transferHistoryListView_onClick(position);
                }
            });
        }
        catch (Exception e)
        {
            System.out.println("initSetOnClickListenersTransferHistory -> Exception: "+e.getMessage());
        }
    }

    /**
     * Opens the stored path of the tapped history entry; a null entry shows a toast instead.
     */
    private void transferHistoryListView_onClick(final int position)
    {
        try
        {
            TransferHistoryChild item = transferHistoryAdapter.getItem(position);

            if(item==null)
            {
                Toast.makeText(this, "Could not open file", Toast.LENGTH_LONG).show();
                return;
            }

            String filePath = item.getFilePath();
            SimpleUtils.openFile(this, new File(filePath));
        }
        catch (Exception e)
        {
            System.out.println("transferHistoryListView_onClick -> Exception: "+e.getMessage());
        }
    }

    /**
     * The buttons are bound in initLaunchLayout and initSenderView, which checkAndInitViews runs
     * before this method.
     */
    private void initSetOnClickListenersFooter()
    {
        try
        {
            shareFilesSenderTablayoutFooterNextBtn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    shareFilesSenderTablayoutFooterNextBtn_onClick();
                }
            });

            shareFilesSenderFooterSendMoreBtn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    FooterSendMoreBtn_onClick();
                }
            });

            shareFilesSenderFooterDisconnectBtn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    createConfirmationDialog_ForDisconnect("Disconnect?", "After disconnecting, all active transfers will be cancelled");
                }
            });
        }
        catch (Exception e)
        {
            System.out.println("initSetOnClickListenersFooter -> Exception: "+e.getMessage());
        }
    }

    /**
     * Proceeds only when the global selection map holds at least one path; for example, with
     * nothing ticked the size is 0 and only the toast appears.
     */
    private void shareFilesSenderTablayoutFooterNextBtn_onClick()
    {
        try
        {
            if(Global.selectedPathsToSendShareFilesAL==null || Global.selectedPathsToSendShareFilesAL.size()<=0)
                Toast.makeText(getApplicationContext(),"Please select any file/folder to send", Toast.LENGTH_LONG).show();
            else
            {
                showSelectedView(SENDER_VIEW);
                setActionBarIconAndTitle("");
            }
        }
        catch (Exception e)
        {
            System.out.println("shareFilesSenderTablayoutFooterNextBtn_onClick -> Exception: "+e.getMessage());
        }
    }

    /**
     * Refused while a transfer runs. Otherwise it marks send-more, has the controller reset the
     * fragments' selections, and calls onBackPressed, which returns from the sender view to the
     * tabs because no transfer is running.
     */
    private void FooterSendMoreBtn_onClick()
    {
        try
        {
            if(Global.TRANSFER_IN_PROGRESS_BREEZIT)
                Toast.makeText(getApplicationContext(),"Transfer is in progress", Toast.LENGTH_LONG).show();
            else
            {
                SHARE_FILES_SEND_MORE=true;
                shareFilesControllerSender.notifyFragmentsDataSetReset();
                onBackPressed();
            }
        }
        catch (Exception e)
        {
            System.out.println("shareFilesSenderFooterSendMoreBtn_onClick -> Exception: "+e.getMessage());
        }
    }

    private void showSelectedView(int forView)
    {
        switch (forView)
        {
            case ALL_TABS_VIEW:
                showSelectedView_AllTabs();
                break;
            case FILES_TAB_CATEGORIZED_VIEW:
                showSelectedView_Categorized();
                break;
            case FILES_TAB_FILES_EXPLORER_VIEW:
                showSelectedView_Explorer();
                break;
            case SENDER_VIEW:
                showSelectedView_Sender();
                break;
        }
    }

    /**
     * Leaves the category and explorer visibility unchanged, so whichever of the two was last
     * shown reappears with the tabs.
     */
    private void showSelectedView_AllTabs()
    {
        try
        {
            if(senderLL!=null && senderLL.getVisibility()==View.VISIBLE)
                senderLL.setVisibility(View.GONE);

            shareFilesSenderTablayoutLL.setVisibility(View.VISIBLE);
        }
        catch (Exception e)
        {
            System.out.println("showSelectedView_AllTabs -> Exception: "+e.getMessage());
        }
    }

    private void showSelectedView_Categorized()
    {
        try
        {
            if(fileExplorerLL!=null && fileExplorerLL.getVisibility()==View.VISIBLE)
                fileExplorerLL.setVisibility(View.GONE);

            shareFilesSenderTablayoutLL.setVisibility(View.VISIBLE);
            shareFilesSenderTablayoutStatusRL.setVisibility(View.GONE);
            shareFilesSenderTablayoutFooterRL.setVisibility(View.VISIBLE);
            categorizedLL.setVisibility(View.VISIBLE);
        }
        catch (Exception e)
        {
            System.out.println("showSelectedView_Categorized -> Exception: "+e.getMessage());
        }
    }

    private void showSelectedView_Explorer()
    {
        try
        {
            if(categorizedLL!=null && categorizedLL.getVisibility() ==View.VISIBLE)
                categorizedLL.setVisibility(View.GONE);

            shareFilesSenderTablayoutLL.setVisibility(View.VISIBLE);
            shareFilesSenderTablayoutStatusRL.setVisibility(View.GONE);
            shareFilesSenderTablayoutFooterRL.setVisibility(View.VISIBLE);
            fileExplorerLL.setVisibility(View.VISIBLE);
        }
        catch (Exception e)
        {
            System.out.println("showSelectedView_Explorer -> Exception: "+e.getMessage());
        }
    }

    /**
     * Hides the tabs, resets the status text and bar, then either reuses the live connection for
     * send-more or starts the hotspot-check chain. For example, with send-more set and
     * Global.currentNetwork non-null, only the receiver prompt is shown.
     */
    private void showSelectedView_Sender()
    {
        try
        {
            shareFilesSenderTablayoutLL.setVisibility(View.GONE);
            resetSenderView();
            senderLL.setVisibility(View.VISIBLE);
            initSendProgressbar();

            if(SHARE_FILES_SEND_MORE && Global.currentNetwork!=null)
            {
                sendStatus.setText("Please click on Receive More @receiver");
                sendProgressbar.setVisibility(View.GONE);
                sendProgressbarPerc.setText("");
                Log.addLogEntryWithSysout("SEND_MORE -> Connection already established. Please click on Receive More @receiver");
            }

            else
                checkIfHotspotAlreadyONAndStarted();
        }
        catch (Exception e)
        {
            System.out.println("showSelectedView_Sender -> Exception: "+e.getMessage());
        }
    }

    /**
     * Below Android 6 location permission is granted at install time, so that branch returns true
     * without checking.
     */
    private boolean isLocationPermissionGrantedToScanNetworks()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            {
                Toast.makeText(this, "Could not scan networks. Please allow location permission from Settings -> App permissions", Toast.LENGTH_LONG).show();
                return false;
            }
            else
            {
                Log.addLogEntryWithSysout("ShareFilesActivitySender -> checkForLocationPermissionsAndGetHotspotList() -> ACCESS_FINE_LOCATION PERMISSION_GRANTED");
                return  true;
            }
        }

        else
        {
            Log.addLogEntryWithSysout("ShareFilesActivitySender -> checkForLocationPermissionsAndGetHotspotList() -> ACCESS_FINE_LOCATION PERMISSION_GRANTED");
            return true;
        }
    }

    /**
     * Asked for only on Android 6 and later and only when not yet granted; the answer is handled
     * under code 321 in onRequestPermissionsResult.
     */
    private void checkForStoragePermissions()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_WRITE_STORAGE);
        }
    }

    /**
     * Runs last in start-up, after every view these listeners attach to has been bound.
     */
    private void initRequiredOnclickListeners()
    {
        initOnTabSelectedListener();
        initCategorizedDirsOnClickListeners();
        initFileExplorerOnClickListeners();
        initSetOnClickListenersTransferHistory();
        initSetOnClickListenersFooter();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Short-circuiting means canWrite is evaluated only for code 106, which is launched only
        // on the Android 6 and later path where that call exists; if permission is still missing,
        // nothing happens for this code.
        if (requestCode == PERMISSIONS_REQUEST_ACCESS_WRITE_SETTINGS && Settings.System.canWrite(this))
        {
            Log.addLogEntryWithSysout("ShareFilesActivityReceiver -> onActivityResult(): WRITE_SETTINGS PERMISSION_GRANTED");
            createAndStartHotSpot();
        }
        else if(requestCode == PERMISSIONS_REQUEST_LOCATION_SETTINGS)
        {
            Log.addLogEntryWithSysout("ShareFilesActivityReceiver -> onRequestPermissionsResult(): LOCATION_SETTINGS PERMISSION_GRANTED");
            shareFilesControllerSender.turnOnHotspot();
        }
    }

    /**
     * Centres the toast text when the toast's default view contains the standard message TextView.
     */
    private void showToastMessage(String message)
    {
        Toast toast = Toast.makeText(getApplicationContext(),message,Toast.LENGTH_LONG);
        TextView v = toast.getView().findViewById(android.R.id.message);
        if( v != null) v.setGravity(Gravity.CENTER);
        toast.show();
    }

    /**
     * Checks in order: the sender view, unless a transfer runs; a tab other than Files, which
     * jumps back to Files; the category list, which leaves the screen; and the explorer, which
     * returns to the categories. If none applies, nothing happens.
     */
    @Override
    public void onBackPressed()
    {
        if(senderLL!=null && senderLL.getVisibility()==View.VISIBLE)
        {
            if(Global.TRANSFER_IN_PROGRESS_BREEZIT)
                Toast.makeText(getApplicationContext(),"Transfer is in progress", Toast.LENGTH_LONG).show();
            else
            {
                showSelectedView(ALL_TABS_VIEW);
                setActionBarIconAndTitle("Click to select");
            }
        }
        else if(tabLayout.getSelectedTabPosition()!=Global.TAB_SELECTED_SHAREFILES_FILES)
        {
            Global.TAB_SELECTED_POSITION=Global.TAB_SELECTED_SHAREFILES_FILES;
            setSelectedTab();
        }

        else if(categorizedLL!=null && categorizedLL.getVisibility()==View.VISIBLE)
        {
            // The hotspot is turned off on Global.executor while LaunchActivity opens at once
            // without waiting; this activity is not finished here.
            Runnable turnOffHotspotTask = new Runnable()
            {
                @Override
                public void run()
                {
                    shareFilesControllerSender.turnOffHotspot(hotspotReservation);
                }
            };
            Global.executor.execute(turnOffHotspotTask);

            startActivity(new Intent(this, LaunchActivity.class));
        }

        else if(fileExplorerLL!=null && fileExplorerLL.getVisibility()==View.VISIBLE)
        {
            showCategorizedDirsInUI();
        }
    }

    /**
     * The title is wrapped in an HTML font tag to colour it, and the standard back arrow is tinted
     * with R.color.textColor so the up button matches.
     */
    private void setActionBarIconAndTitle(String title)
    {
        try
        {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null)
            {
                actionBar.setIcon(null);
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowTitleEnabled(true);
                actionBar.setTitle(Html.fromHtml("<font color='#456D87'>"+title+"</font>"));
                actionBar.setElevation(0);

                Drawable upArrow = getResources().getDrawable(R.drawable.abc_ic_ab_back_material);
                upArrow.setColorFilter(getResources().getColor(R.color.textColor), PorterDuff.Mode.SRC_ATOP);
                actionBar.setHomeAsUpIndicator(upArrow);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The six fragments are added before setAdapter so the pager sees them all. An offscreen limit
     * of 6 keeps every page's fragment in memory instead of destroying distant pages when swiping.
     */
    private void setupViewPager(ViewPager viewPager)
    {
        try
        {
            viewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());
            viewPagerAdapter.addFragment(new ShareFiles_FilesFragment(), "Files");
            viewPagerAdapter.addFragment(new ShareFiles_PhotosFragment(), "Photos");
            viewPagerAdapter.addFragment(new ShareFiles_MusicFragment(), "Music");
            viewPagerAdapter.addFragment(new ShareFiles_VideosFragment(), "Videos");
            viewPagerAdapter.addFragment(new ShareFiles_DocumentsFragment(), "Documents");
            viewPagerAdapter.addFragment(new ShareFiles_AppsFragment(), "Apps");

            viewPager.setAdapter(viewPagerAdapter);
            viewPager.setOffscreenPageLimit(6);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Empty results mean the request was cancelled, so the method returns. The three checks are
     * independent ifs; code 106 with WRITE_SETTINGS starts the hotspot, while code 106 with
     * ACCESS_FINE_LOCATION turns the hotspot on or reports the denial in the status text.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        if (grantResults.length == 0) return;
        if (requestCode == PERMISSIONS_REQUEST_WRITE_STORAGE)
        {
            boolean permissionGranted = (grantResults[0] == PackageManager.PERMISSION_GRANTED);
            if (!permissionGranted)  showToastMessage("Could not read your storage. You can change permissions from Settings -> App permissions");
        }

        if(requestCode == PERMISSIONS_REQUEST_ACCESS_WRITE_SETTINGS && Manifest.permission.WRITE_SETTINGS.equals(permissions[0]))
        {
            boolean permissionGranted = (grantResults[0] == PackageManager.PERMISSION_GRANTED);
            if(permissionGranted)
            {
                Log.addLogEntryWithSysout("ShareFilesActivityReceiver -> onRequestPermissionsResult(): WRITE_SETTINGS PERMISSION_GRANTED");
                createAndStartHotSpot();
            }
            else
            {
                Log.addLogEntryWithSysout("ShareFilesActivityReceiver -> onRequestPermissionsResult(): WRITE_SETTINGS PERMISSION_DENIED");
                Toast.makeText(this, "Could not modify settings. You can change permissions from Settings -> App permissions", Toast.LENGTH_LONG).show();
            }
        }

        if(requestCode == PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION_TO_TURN_ON_HOTSPOT && !Manifest.permission.WRITE_SETTINGS.equals(permissions[0]))
        {
            boolean permissionGranted = (grantResults[0] == PackageManager.PERMISSION_GRANTED);
            if(permissionGranted)
            {
                Log.addLogEntryWithSysout("ShareFilesActivityReceiver -> onRequestPermissionsResult() -> ACCESS_FINE_LOCATION PERMISSION_GRANTED");
                shareFilesControllerSender.turnOnHotspot();
            }
            else
            {
                Log.addLogEntryWithSysout("ShareFilesActivityReceiver -> onRequestPermissionsResult() -> ACCESS_FINE_LOCATION PERMISSION_DENIED");
                Toast.makeText(this, "Could not scan your networks. Please allow location permission from Settings -> App permissions", Toast.LENGTH_LONG).show();
                setHotspotStatus("Could not generate hotspot. Please allow location permission from Settings -> App permissions");
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The items come from the menu inflated by the base class; both are hidden on this screen,
        // and findItem would return null if the layout lacked them.
        super.onCreateOptionsMenu(menu);
        MenuItem dupImages = menu.findItem(R.id.action_duplicateimages);
        dupImages.setVisible(false);
        MenuItem historyItem = menu.findItem(R.id.action_history);
        historyItem.setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                // Clears send-more so that reaching the sender view again after leaving with the
                // up button rebuilds the hotspot.
                SHARE_FILES_SEND_MORE=false;
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Keeps fragments and titles in two parallel lists, so index i of each must refer to the same
     * page; addFragment is the only way to add to them.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter
    {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        ViewPagerAdapter(FragmentManager manager)
        {
            super(manager);
        }

        @Override
        public Fragment getItem(int position)
        {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount()
        {
            return mFragmentList.size();
        }

        void addFragment(Fragment fragment, String title)
        {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            return mFragmentTitleList.get(position);
        }
    }

    /**
     * Option 1 in the dialog callback confirms the disconnect; any other choice leaves the
     * connection as it is.
     */
    private void createConfirmationDialog_ForDisconnect(String title, String message)
    {
        try
        {
            IxdenoAlertDialogs alertDialogs = new IxdenoAlertDialogs();
            alertDialogs.showCustomConfirmationDialog_ForDisconnect(this, message, new IxdenoAlertDialogs.Callback()
            {
                @Override
                public void onConfirmation(int choice)
                {
                    if(choice==1)
                        disconnectAndRedirectToLaunchPage();
                }
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Starts the hotspot shutdown in the background and opens LaunchActivity straight away, so the
     * launch screen may appear before the hotspot is fully off.
     */
    private void disconnectAndRedirectToLaunchPage()
    {
        try
        {
            Runnable turnOffHotspotTask = new Runnable()
            {
                @Override
                public void run()
                {
                    shareFilesControllerSender.turnOffHotspot(hotspotReservation);
                }
            };
            Global.executor.execute(turnOffHotspotTask);

            startActivity(new Intent(this, LaunchActivity.class));
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.logException(e);
        }
    }

    @Override
    public void updateLowStorageStatusAtSender(boolean fullStorage)
    {
        // Like every listener method below, it only forwards to the delegate created in
        // initShareFilesProgressListenerImpl.
        shareFilesProgressListenerImpl.updateLowStorageStatusAtSender(fullStorage);
    }

    @Override
    public void initSenderPercentage(int senderPercentage)
    {
        shareFilesProgressListenerImpl.initSenderPercentage(senderPercentage);
    }

    @Override
    public void updateSenderPercentage(int percentage)
    {
        shareFilesProgressListenerImpl.updateSenderPercentage(percentage);
    }

    @Override
    public void updateSendStatusText(String message)
    {
        shareFilesProgressListenerImpl.updateSendStatusText(message);
    }

    @Override
    public void updateTransferSuccessStatus(String transferInfo, String filePath, String fileName, String date)
    {
        shareFilesProgressListenerImpl.updateTransferSuccessStatus(transferInfo, filePath, fileName, date);
    }

    @Override
    public void updateTransferFailedStatus(String transferInfo, String filePath, String fileName, String date)
    {
        shareFilesProgressListenerImpl.updateTransferFailedStatus(transferInfo, filePath, fileName, date);
    }

    @Override
    public void updateShareFilesSelectedInfo(int selectedItemCnt)
    {
        // Forwards the selection count reported through ShareFilesSelectedInfoImpl, which this
        // activity registers with in initShareFilesProgressListenerImpl.
        shareFilesProgressListenerImpl.updateShareFilesSelectedInfo(selectedItemCnt);
    }
}

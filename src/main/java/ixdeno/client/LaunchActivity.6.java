package ixdeno.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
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

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import ixdeno.client.beam.HotspotUtil;
import ixdeno.client.beam.server.FileServer;
import ixdeno.client.beam.testhotspot.SendStateListener;
import ixdeno.client.devices.DeviceExplorerActivityUtil;
import ixdeno.client.devices.DevicesListener;
import ixdeno.client.devices.FileTransferListener;
import ixdeno.client.fragments.ExplorerFragment;
import ixdeno.client.fragments.MyDevicesFragment;
import ixdeno.client.log.Log;
import ixdeno.client.service.listeners.RemoteServiceListener;
import ixdeno.client.utils.CategorizedActivityUtil;
import ixdeno.client.utils.Global;
import ixdeno.client.utils.LaunchActivityUtil;
import ixdeno.client.utils.Util;
import ixdeno.client.wakelock.WakeLockListener;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Main screen with two tabs, the local file manager and the remote device explorer. It is also the
 * callback target for search, transfer state, device, wake lock, category grid and popup menu
 * events.
 */
public class LaunchActivity extends BaseMenuActivity implements SearchView.OnQueryTextListener, SendStateListener, DevicesListener, FileTransferListener, WakeLockListener
		, RecyclerViewAdapter.ItemListener, PopupMenu.OnMenuItemClickListener, RemoteServiceListener {
    private TabLayout tabLayout;

    private static Activity activity;
    public static String currentDirPath = null;
    private String selectedDeviceMacAddress, selectedDeviceName, selectedDeviceOS;

    RelativeLayout localExplorerFooter;
    private RelativeLayout indexingStatus;
    LinearLayout localExplorerSortFilterLL, localExplorerHeaderLL, localExplorerStatusBarLL, deviceStatusBarLL;

    TextView localExplorerSortText, localExplorerFilterText, deviceHeaderSelectedDevice, deviceHeaderNavigationPath;
    TextView localExplorerHeaderText, localExplorerSortBtn, localExplorerFilterBtn, localExplorerStatusBarText, deviceStatusBarText;
    ImageView localExplorerHeaderHomeImage;
    ScrollView deviceProcessingInfoSV;

    TextView deviceProcessingInfoText;
    private ListView devicesListView;
    private ListView deviceDriveListView;
    private ListView localExplorerListView;
    private ListView localExplorerSearchList;
    private RecyclerView localExplorerCategoryRecycleView;
    private RecyclerViewAdapter categoryAdapter;
    private ScrollView deviceRemoteFileScrollView;
    RelativeLayout deviceExplorerFooter;
    private ListView deviceExplorerListView;

    private File currentlyLoadedDirPathLocal; //Current directory being viewed in Local Explorer
    public static List<CategoryItem> categoryDir = new ArrayList<>();

    RelativeLayout localExplorerFooterCopy, localExplorerFooterCut, localExplorerFooterRename, localExplorerFooterDelete,
            localExplorerFooterPaste, localExplorerFooterCancel, localExplorerFooterSendTo, localExplorerFooterShareToOtherApps,
            localExplorerFooterNewFolder;

    //Storage Card Views
    CardView internalStorageCardView, externalStorageCardView;
    ProgressBar internalStorageProgressBar, externalStorageProgressBar;
    TextView internalStorageProgressBarPerc, externalStorageProgressBarPerc;
    TextView internalStorageDetails, externalStorageDetails;
    HorizontalScrollView storageHorizontalScrollView;

    //Share files section
    LinearLayout shareFilesLL;
    CardView shareFilesReceiveCV, shareFilesSendCV;
    private String CATEGORY_NAME, GALLERY_NAME, VIDEOS_NAME, MUSIC_NAME, DOCUMENT_NAME, DOWNLOADS_NAME, APPS_NAME, WHATSAPP_NAME;
    private String SELECTED_CATEGORY_ITEM;

    /**
     * Titles and fragments sit in two parallel lists. addFragment is the only way to add to them,
     * which keeps both the same length and getPageTitle aligned with getItem.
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
     * SELECTED_CATEGORY_ITEM must be non-null here, because equalsIgnoreCase is called on it. Only
     * the five typed categories are reloaded. Downloads, WhatsApp and the category grid itself
     * fall through with no action.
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
        // A null title leaves the dialog without a title. The message is set unconditionally.
        if (title != null) {
            alertDialog.setTitle(title);
        }

        alertDialog.setMessage(message);
        alertDialog.setCancelable(true);
        // The listener is empty; pressing Close dismisses the dialog through the standard
        // AlertDialog button behaviour.
        alertDialog.setPositiveButton("Close", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog alert = alertDialog.create();
        alert.show();
    }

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

            // Not cancelable, so the dialog closes only through Connect or Cancel.
            alertDialogBuilder.setCancelable(false);

            final EditText secureCodeET = new EditText(this);
            secureCodeET.setInputType(InputType.TYPE_CLASS_TEXT);
            secureCodeET.setGravity(Gravity.CENTER_HORIZONTAL);
            secureCodeET.setTextSize(22);
            secureCodeET.setTextColor(Color.parseColor("#2E8B57"));
            // AllCaps runs before LengthFilter, so pasted text is uppercased and then cut to 4
            // characters.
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

            // The message view is looked up after show(), since the dialog's views exist only once
            // it has been created. The null check covers a layout without that id.
            TextView textView = (TextView) alertDialog.findViewById(android.R.id.message);
            if (textView != null) {
                textView.setGravity(Gravity.CENTER);
            }

            alertDialog.show();
            // The keyboard is requested for the shown dialog, and focus is then moved to the code
            // field so typing goes there.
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
        // Rejects a null text. Whitespace-only input is rejected after trimming, so "  " is
        // invalid while "ab" is sent as typed.
        if (secureCodeET.getText() == null) {
            // Toasts go through the static activity reference, not this instance.
            LaunchActivityUtil.SINGLETON.showToastMessageOnUIThread(activity, "Invalid device code");
            return;
        }
        String tempText = secureCodeET.getText().toString().trim();//Empty string not allowed as code
        if (tempText.length() < 1) {
            LaunchActivityUtil.SINGLETON.showToastMessageOnUIThread(activity, "Invalid device code");
            return;
        }
        // No connection is attempted while a transfer is in progress. An exception from the
        // connect call is only printed, after the "Connecting" toast has already been shown.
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

    @Override
    public void onBackPressed() {
        // super.onBackPressed is never called, so back never finishes the activity from here. Both
        // status bar texts are cleared on every press.
        int position = tabLayout.getSelectedTabPosition();
        localExplorerStatusBarText.setText("");
        deviceStatusBarText.setText("");
        // Any tab other than the explorer tab is treated as the device tab.
        if (position == Global.TAB_SELECTED_EXPLORER) {
            handleBackPressedAtExplorerTab();
        } else {
            handleBackPressedAtDeviceTab();
        }
        // The menu is rebuilt after either handler, because the visible view may have changed.
        invalidateOptionsMenu();
    }

    /**
     * This method will handle the back press at explorer tab
     */
    private void handleBackPressedAtExplorerTab() {
        try {
            // Gallery, Videos, Music, Documents and Apps are category views, not directories, so
            // back returns straight to the category grid. This only applies while the search list
            // is hidden. Downloads and WhatsApp open as directories and are caught by the path
            // checks below.
            if (localExplorerSearchList.getVisibility() == View.GONE && SELECTED_CATEGORY_ITEM != null && (SELECTED_CATEGORY_ITEM.equalsIgnoreCase(GALLERY_NAME)
                    || SELECTED_CATEGORY_ITEM.equalsIgnoreCase(VIDEOS_NAME) || SELECTED_CATEGORY_ITEM.equalsIgnoreCase(MUSIC_NAME)
                    || SELECTED_CATEGORY_ITEM.equalsIgnoreCase(DOCUMENT_NAME) || SELECTED_CATEGORY_ITEM.equalsIgnoreCase(APPS_NAME))) {
                initializeCategories();
            } else {
                // A null directory or a filesystem root with no parent is a no-op. That is the
                // case on the category grid.
                if (currentlyLoadedDirPathLocal != null && currentlyLoadedDirPathLocal.getParentFile() != null) {
                    String path = currentlyLoadedDirPathLocal.getAbsolutePath();
                    // Paths are compared case-insensitively by absolute path. Reaching any
                    // category or storage root returns to the category grid instead of climbing
                    // above it.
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
                    // Otherwise go up one level and show the normal list. This also hides any
                    // search results.
                    currentlyLoadedDirPathLocal = currentlyLoadedDirPathLocal.getParentFile();
                    getFilesystemAndFillLocalExplorerView(currentlyLoadedDirPathLocal);
                    localExplorerSearchList.setVisibility(View.GONE);
                    localExplorerListView.setVisibility(View.VISIBLE);
                    // The file action footer stays hidden while the transfer type is WiFi Direct.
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
        // With a null or empty stack, back on the device tab does nothing.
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
            // Every list is hidden and the processing text is shown until the requested content
            // comes back.
            deviceProcessingInfoSV.setVisibility(View.VISIBLE);
            // The stack holds the back destination: "home" for the device list, "root" for the
            // selected device's drives, or a remote folder path. Markers are matched
            // case-insensitively. The entry is removed before the request is sent.
            String targetDir = Global.deviceNavigationStack.pop();
            if (targetDir.equalsIgnoreCase("home")) { //Go to Home view
                deviceProcessingInfoText.setText(getString(R.string.my_devices_default_txt));
                initMyDevicesAdapter();
            } else if (targetDir.equalsIgnoreCase("root")) { //Go to Root directory view
                deviceHeaderNavigationPath.setVisibility(View.GONE);
                deviceHeaderSelectedDevice.setText(selectedDeviceName);
                deviceProcessingInfoText.setText("Requesting for file system from: \n" + selectedDeviceName);
                // Uses the MAC address, name and OS recorded for the currently selected device.
                DeviceExplorerActivityUtil.SINGLETON.sendRequestForGetFileSystemOfSelectedDevice(selectedDeviceMacAddress, selectedDeviceOS);
            } else { //Go to other directory view
                // The static currentDirPath is updated to the folder being requested before the
                // request is sent.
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
        // Tab positions follow the order of addFragment. onBackPressed compares the selected
        // position with Global.TAB_SELECTED_EXPLORER, so this order must stay consistent with it.
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(new ExplorerFragment(), "File Manager");
        adapter.addFragment(new MyDevicesFragment(), "My Devices");
        viewPager.setAdapter(adapter);
    }

    /**
     * Get object references for local explorer views and set on click listeners
     */
    private void initExplorerView() {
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
            // Footer buttons are looked up inside the footer view, so localExplorerFooter must be
            // found first.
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

            // Listeners are attached only after every view reference above has been assigned.
            setOnClickListenersLocalExplorer();
            initFooterOnClickListenersLocalExplorer();
            initShareFilesOnClickListeners();
            initStoragesOnClickListeners();
            checkForReadAndWriteStoragePermissions();
            // The meta server is started only when the flag says it is not already running.
            if (!HotspotUtil.SINGLETON.BEAM_META_SERVER_RUNNING) {
                FileServer.SINGLETON.initBeamMetaServer(); //Start beam meta server
            }
            // The country code is requested only while it is zero or negative.
            if (Global.USER_COUNTRY_CODE <= 0) { //User country code not found
                LaunchActivityUtil.SINGLETON.getUserCountryCode(this);
            }
            // Device details are sent only while the flag is false.
            if (!Global.LOG_DEVICE_DETAILS_ON_SERVER) { //If true, device details with storage paths are already logged on the server
                LaunchActivityUtil.SINGLETON.logDeviceDetailsWithStoragePathsOnServer();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initializeCategories() {
        try {
            // A new list is assigned rather than clearing the old one, so anything still holding
            // the previous static list keeps its old items.
            categoryDir = new ArrayList<>();
            // Cleared so the explorer back handler sees no current directory and stops there.
            currentlyLoadedDirPathLocal = null;
            // CATEGORY_NAME is not one of the names checked in handleBackPressedAtExplorerTab.
            // With currentlyLoadedDirPathLocal null as well, back on the category grid does
            // nothing in the explorer tab.
            SELECTED_CATEGORY_ITEM = CATEGORY_NAME;
            localExplorerHeaderText.setText("");
            localExplorerSortText.setText("");
            localExplorerFilterText.setText("");
            localExplorerHeaderLL.setVisibility(View.GONE);

            //Disable sort and filter
            localExplorerSortFilterLL.setVisibility(View.GONE);
            localExplorerListView.setVisibility(View.GONE);
            localExplorerCategoryRecycleView.setVisibility(View.VISIBLE);
            // Category paths are refreshed on every return to the grid. The back handler and the
            // list below both read these globals.
            Global.GALLERY_PATH = LaunchActivityUtil.SINGLETON.getGalleryPath();
            Global.DOWNLOADS_PATH = LaunchActivityUtil.SINGLETON.getDirectoryDownloadsPath();
            Global.DCIM_PATH = LaunchActivityUtil.SINGLETON.getDirectoryDCIMPath();
            // WHATSAPP_PATH is assigned only when the app is installed. Otherwise the existing
            // value is left as it is.
            if (LaunchActivityUtil.SINGLETON.isSelectedAppInstalled(this, "com.whatsapp")) { //WhatsApp path
                Global.WHATSAPP_PATH = LaunchActivityUtil.SINGLETON.getWhatsAppMediaDirPath();
            }
            // Runs before the checks below that read Global.INTERNAL_STORAGE_PATH and
            // Global.SDCARD_PATH.
            CategorizedActivityUtil.getStorageDirectories(this);
            // Gallery, Downloads and WhatsApp appear only when their paths are non-null, while
            // Videos, Music, Documents and Apps always do. The order of adds is the grid order.
            if (Global.GALLERY_PATH != null) { //Gallery
                categoryDir.add(new CategoryItem(GALLERY_NAME, "0", GALLERY_NAME, "type_image"));
            }
            categoryDir.add(new CategoryItem(VIDEOS_NAME, "0", VIDEOS_NAME, "type_video"));
            categoryDir.add(new CategoryItem(MUSIC_NAME, "0", MUSIC_NAME, "type_music"));
            categoryDir.add(new CategoryItem(DOCUMENT_NAME, "0", DOCUMENT_NAME, "type_documents"));
            if (Global.DOWNLOADS_PATH != null) { //Downloads
                // Directory categories carry their absolute path in the third argument, and typed
                // categories carry their display name.
                categoryDir.add(new CategoryItem(DOWNLOADS_NAME, "0", Global.DOWNLOADS_PATH.getAbsolutePath(), "directory_downloads"));
            }
            categoryDir.add(new CategoryItem(APPS_NAME, "0", APPS_NAME, "type_apps"));
            if (Global.WHATSAPP_PATH != null) { //WhatsApp
                categoryDir.add(new CategoryItem(WHATSAPP_NAME, "0", Global.WHATSAPP_PATH.getAbsolutePath(), "type_whatsapp"));
            }

            // A storage card is hidden when its path is null.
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
            
            // This activity is passed as the item listener, so grid taps arrive in this class.
            categoryAdapter = new RecyclerViewAdapter(this, categoryDir, this); //This activity also receives the item click events
            localExplorerCategoryRecycleView.setAdapter(categoryAdapter);
            AutoFitGridLayoutManager layoutManager = new AutoFitGridLayoutManager(this, 200);
            localExplorerCategoryRecycleView.setLayoutManager(layoutManager);
            invalidateOptionsMenu();
            checkAndShowFooterLocalExplorer();
            // The storage cards and share section are shown on the category screen.
            showOrHideStorageAndShareFilesLayout(true);//By default show
            LaunchActivityUtil.SINGLETON.checkAndIndexFileSystem(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}

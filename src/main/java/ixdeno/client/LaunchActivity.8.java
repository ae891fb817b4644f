package ixdeno.client;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import ixdeno.client.beam.testhotspot.SendStateListener;
import ixdeno.client.devices.DeviceArrayAdapter;
import ixdeno.client.devices.DeviceExplorerArrayAdapter;
import ixdeno.client.devices.DeviceExplorerItem;
import ixdeno.client.devices.DevicesItem;
import ixdeno.client.devices.DevicesListener;
import ixdeno.client.devices.FileTransferListener;
import ixdeno.client.log.Log;
import ixdeno.client.searchindex.SearchHandler;
import ixdeno.client.searchindex.Traverse;
import ixdeno.client.service.listeners.RemoteServiceListener;
import ixdeno.client.utils.CommonActivityUtil;
import ixdeno.client.utils.Global;
import ixdeno.client.utils.LaunchActivityUtil;
import ixdeno.client.utils.ReferUtil;
import ixdeno.client.utils.SimpleUtils;
import ixdeno.client.utils.Util;
import ixdeno.client.wakelock.WakeLockListener;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Stack;

public class LaunchActivity extends BaseMenuActivity implements SearchView.OnQueryTextListener, SendStateListener, DevicesListener, FileTransferListener, WakeLockListener, RecyclerViewAdapter.ItemListener, PopupMenu.OnMenuItemClickListener, RemoteServiceListener {
    private static Activity activity;
    private SearchView searchView;
    Handler handler;
    public static List<DevicesItem> deviceItemList = new ArrayList<>();
    public static List<DeviceExplorerItem> fileSystem = new ArrayList<>();
    private ListView devicesListView, deviceDriveListView, deviceExplorerListView, localExplorerListView, localExplorerSearchList;
    public static List<Item> dir = new ArrayList<Item>();
    public static List<Item> fls = new ArrayList<Item>();
    private File currentlyLoadedDirPathLocal;
    RelativeLayout deviceExplorerFooter, localExplorerFooter;
    public EditText deviceRemoteFileEditText;
    TextView deviceProcessingInfoText, deviceStatusBarText, deviceHeaderSelectedDevice, deviceHeaderNavigationPath, localExplorerHeaderText;
    LinearLayout deviceHeaderLL, localExplorerHeaderLL, deviceStatusBarLL, localExplorerStatusBarLL, localExplorerSortFilterLL, shareFilesLL;
    private ScrollView deviceRemoteFileScrollView;
    ScrollView deviceProcessingInfoSV;
    Runnable workRunnable;
    private DeviceArrayAdapter devicesAdapter;
    private DeviceExplorerArrayAdapter devicesExplorerAdapter;
    HorizontalScrollView storageHorizontalScrollView;
    private TabLayout tabLayout;
    private RecyclerView localExplorerCategoryRecycleView;
    CardView deviceInstructionsCV;
    SendStateListener sendStateListener;

    /**
     * The outer try only guards posting the Runnable. Exceptions thrown inside run happen later,
     * on the UI thread.
     */
    private void fillDeviceExplorerView() {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showOrHideAddConnectDevicePanel(false);
                    // A new adapter is built over the static fileSystem list on every call.
                    devicesExplorerAdapter = new DeviceExplorerArrayAdapter(LaunchActivity.this, R.layout.device_explorer_view, fileSystem);
                    // An empty listing shows "This folder is empty" in place of the explorer list,
                    // but the footer stays visible.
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
     * Shows a remote file's text. The status bar is hidden in this mode, unlike the folder
     * listing.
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
     * Touches views directly before posting, so callers must already be on the UI thread.
     */
    public void initMyDevicesAdapter() {
        try {
            showOrHideAddConnectDevicePanel(true);
            // A new stack discards any device navigation history from earlier browsing.
            Global.deviceNavigationStack = new Stack<>();
            // With no devices, the instructions card is shown instead of a list.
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
     * Posts to the UI thread and checks each view for null, so it tolerates views that are not
     * bound yet.
     */
    public void fillDevicesView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // With no devices, only the info panel is shown and the adapter is left
                    // unchanged.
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
                            // A device-list refresh does not bring the device list forward while a
                            // drive or explorer list is showing, so browsing is not interrupted.
                            // The adapter is still replaced.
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

    private void checkForReadAndWriteStoragePermissions() {
        // Runtime permission checks apply from API 23 (M). Below that, categories load straight
        // away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Only read access is checked, but both read and write are requested together.
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                initializeCategories();
            } else {
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 101);
            }
        } else {
            initializeCategories();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 101 must match the request code used in checkForReadAndWriteStoragePermissions.
        if (requestCode == 101) {
            // Only the first entry (read) decides. An empty result array, as when the request is
            // cancelled, counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                initializeCategories();
            } else {
                LaunchActivityUtil.SINGLETON.showToastMessage(LaunchActivity.this, "Could not read your storage. You can change permissions from Settings -> App permissions");
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        final MenuItem item = menu.findItem(R.id.action_search);
        item.setVisible(true);
        checkAndShowSendToOption(menu);
        final MenuItem menuItem = menu.findItem(R.id.action_refer);
        // null means referral access is not yet known, so ReferUtil is asked. Otherwise the stored
        // Boolean sets the menu item's visibility directly.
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

    private void checkAndShowSendToOption(Menu menu) {
        // Needs tabLayout to be bound before the menu is created.
        int position = tabLayout.getSelectedTabPosition();
        MenuItem sendToItem = menu.findItem(R.id.actionsendto);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        // Search is offered only on the explorer tab. On any other tab, both search and send-to
        // are hidden.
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

    private void setOnSearchViewListener() {
        searchView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
                // Opening the search view hides every local explorer panel, so only the search
                // result list is visible.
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
                // Either the marker file or the completed flag counts as indexing finished. The
                // warning shows only when neither is present, for 6 * 1000 = 6000 ms.
                if (!donePath.exists() && !Traverse.SINGLETON.INDEXING_COMPLETED) {
                    CommonActivityUtil.SINGLETON.showToastMessageOnSelectedPosition(getApplicationContext(), "Indexing file system... \nSearch results might be incomplete, until indexing is completed", 25, Gravity.TOP, 6 * 1000);
                }

                showCopyFooterIconsAndHidePasteFooterIcons();
                showFooterLocal();
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
                // Closing search discards the results with a fresh empty list. It then restores
                // the category view when no directory is open, or reloads the open directory.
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

    @SuppressLint("StaticFieldLeak")
    @Override
    public boolean onQueryTextSubmit(final String searchText) {
        // Debounce: drop any search still pending from earlier typing or submits, so only the last
        // text entered within the delay gets searched.
        handler.removeCallbacks(workRunnable);
        workRunnable = new Runnable() {
            @Override
            public void run() {
                // Results from the previous query are cleared before the new search runs.
                localExplorerSearchList.setAdapter(null);
                // The text is trimmed before the length check, so " a " counts as 1 character and
                // only shows the hint. Longer text is searched lowercased and trimmed.
                if (searchText != null && searchText.trim().length() >= 2) {
                    searchForQueryResult(searchText.toLowerCase().trim());
                } else {
                    LaunchActivityUtil.SINGLETON.showToastMessage(LaunchActivity.this, "Enter at least 2 characters to search...");
                }
            }
        };
        // Submit runs after 500 ms, half the typing delay, so an explicit submit goes ahead of a
        // pending text-change search.
        handler.postDelayed(workRunnable, 500);
        return true;
    }

    @SuppressLint("StaticFieldLeak")
    @Override
    public boolean onQueryTextChange(final String searchText) {
        // Same debounce as submit; each keystroke cancels the search queued by the previous one.
        handler.removeCallbacks(workRunnable);
        workRunnable = new Runnable() {
            @Override
            public void run() {
                localExplorerSearchList.setAdapter(null);
                // Unlike submit, short text here is ignored without a hint, so the toast does not
                // appear on every keystroke.
                if (searchText != null && searchText.trim().length() >= 2) {
                    searchForQueryResult(searchText.toLowerCase().trim());
                }
            }
        };
        // Searching starts only after typing pauses for 1000 ms.
        handler.postDelayed(workRunnable, 1000);
        return true;
    }

    private void searchForQueryResult(final String searchText) {
        new AsyncTask<Void, Void, Void>() {
            // The search covers "ALL" unless a local directory is open. It is read in onPreExecute
            // on the UI thread, before the background work starts.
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
                    // Polls every 100 ms until the search clears the flag. An interrupt ends the
                    // wait early, and onPostExecute still runs with whatever results exist.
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
                    // If there is no result list, nothing is shown and no count toast appears.
                    if (Global.SEARCH_RESULTS != null) {
                        // Copy the list, so later changes to Global.SEARCH_RESULTS do not affect
                        // the list shown. The copy is shallow, and the cast assumes the list holds
                        // only File entries.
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.actionsendto) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void sendToAction() {
        try {
            // Selections are rebuilt from scratch. Checked folders are added first, then checked
            // files, each in list order.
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
            // With nothing checked, the user is asked to select instead of the send screen
            // opening.
            if (Global.selectedPathsToSendAL != null && Global.selectedPathsToSendAL.size() > 0) {
                // The source directory is recorded only when a local directory is open; otherwise
                // copiedPath keeps its earlier value.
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

    private void fillSearchView(ArrayList<File> files) {
        // The clipboard is cleared before new search results are loaded.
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
     * Only one listener is kept; registering again replaces the previous one.
     */
    public void registerSendStateListener(SendStateListener listener) {
        this.sendStateListener = listener;
    }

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

    /**
     * mFragmentList and mFragmentTitleList stay the same length because addFragment appends to
     * both. Positions outside that range throw IndexOutOfBoundsException.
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
}

package ixdeno.client;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import ixdeno.client.beam.testhotspot.SendStateListener;
import ixdeno.client.devices.DevicesListener;
import ixdeno.client.devices.FileTransferListener;
import ixdeno.client.log.Log;
import ixdeno.client.service.listeners.RemoteServiceListener;
import ixdeno.client.utils.CommonActivityUtil;
import ixdeno.client.utils.FileExplorerActivityUtil;
import ixdeno.client.utils.Global;
import ixdeno.client.utils.LaunchActivityUtil;
import ixdeno.client.utils.SimpleUtils;
import ixdeno.client.utils.Util;
import ixdeno.client.wakelock.WakeLockListener;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * Main screen hosting the local file explorer: a category grid, a directory list, a search list,
 * sort and filter popups, and a footer whose buttons switch between copy mode and paste mode. It
 * also receives the transfer, device, wake lock and remote service callbacks it implements.
 */
public class LaunchActivity extends BaseMenuActivity implements SearchView.OnQueryTextListener, SendStateListener, DevicesListener, FileTransferListener , WakeLockListener, RecyclerViewAdapter.ItemListener, PopupMenu.OnMenuItemClickListener, RemoteServiceListener {

    private static Activity activity;
    private String CATEGORY_NAME;
    private String GALLERY_NAME;
    private String VIDEOS_NAME;
    private String MUSIC_NAME;
    private String DOCUMENT_NAME;
    private String DOWNLOADS_NAME;
    private String APPS_NAME;
    private String WHATSAPP_NAME;

    private String SELECTED_CATEGORY_ITEM;
    String action = "";
    TextView localExplorerHeaderText;
    ImageView localExplorerHeaderHomeImage;
    RelativeLayout localExplorerFooterCopy, localExplorerFooterCut, localExplorerFooterDelete, localExplorerFooterPaste, localExplorerFooterShareToOtherApps, localExplorerFooterSendTo, localExplorerFooterRename, localExplorerFooterCancel, localExplorerFooterNewFolder;
    LinearLayout localExplorerStatusBarLL, localExplorerHeaderLL, localExplorerSortFilterLL;
    TextView localExplorerFilterBtn, localExplorerSortBtn, localExplorerSortText, localExplorerFilterText;
    private ListView localExplorerListView, localExplorerSearchList;

    private FileArrayAdapter fileArrayAdapter;
    private FileArrayAdapter searchAdapter;
    private File currentlyLoadedDirPathLocal;

    Executor launchActivityExecutor;

    private RecyclerView localExplorerCategoryRecycleView;

    /**
     * Directory and file rows shared by the explorer. The media category loaders clear dir and
     * replace fls with a fresh list instead of filling it.
     */
    public static List<Item> dir = new ArrayList<>();
    public static List<Item> fls = new ArrayList<>();

    private TabLayout tabLayout;

    private void showPasteFooterIconsAndHideCopyFooterIcons() {
        // Set to 1 when the current directory lies under the external SD card path. Paste and New
        // folder stay hidden there.
        int extSDCardPath = 0;
        if(Global.SDCARD_PATH != null){
            if(currentlyLoadedDirPathLocal != null && currentlyLoadedDirPathLocal.getPath().startsWith(Global.SDCARD_PATH.getPath())){
                extSDCardPath = 1;
            }
        }
        // Paste is offered only in a real directory view: not a media category, not while search
        // results are showing, and not on the SD card. SELECTED_CATEGORY_ITEM must be non-null
        // here, because this method has no catch.
        if(!SELECTED_CATEGORY_ITEM.equalsIgnoreCase(GALLERY_NAME) &&
                !SELECTED_CATEGORY_ITEM.equalsIgnoreCase(VIDEOS_NAME)  &&
                !SELECTED_CATEGORY_ITEM.equalsIgnoreCase(MUSIC_NAME) &&
                !SELECTED_CATEGORY_ITEM.equalsIgnoreCase(DOCUMENT_NAME) &&
                !SELECTED_CATEGORY_ITEM.equalsIgnoreCase(APPS_NAME) &&
                localExplorerSearchList.getVisibility() != View.VISIBLE && extSDCardPath == 0) {

            // The category grid itself accepts a paste but gets no New folder button.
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
        // Paste mode hides every per-selection action and leaves Cancel as the way out.
        localExplorerFooterSendTo.setVisibility(View.GONE);
        localExplorerFooterShareToOtherApps.setVisibility(View.GONE);
        localExplorerFooterCopy.setVisibility(View.GONE);
        localExplorerFooterCut.setVisibility(View.GONE);
        localExplorerFooterRename.setVisibility(View.GONE);
        localExplorerFooterDelete.setVisibility(View.GONE);
        localExplorerFooterCancel.setVisibility(View.VISIBLE);
    }

    private void showCopyFooterIconsAndHidePasteFooterIcons() {

        try{
            int extSDCardPath = 0;
            if(Global.SDCARD_PATH != null){
                if(currentlyLoadedDirPathLocal != null && currentlyLoadedDirPathLocal.getPath().startsWith(Global.SDCARD_PATH.getPath())){
                    extSDCardPath = 1;
                }
            }
            // Unlike paste mode, New folder is also hidden on the category grid.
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
            localExplorerFooterShareToOtherApps.setVisibility(View.GONE);
            localExplorerFooterSendTo.setVisibility(View.VISIBLE);
            localExplorerFooterCopy.setVisibility(View.VISIBLE);
            localExplorerFooterRename.setVisibility(View.VISIBLE);
            // Cut is hidden for SD card paths, while copy, rename and delete stay available.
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

    private void setSelectedTab(){
        // getTabAt returns null for an index outside the tab count, so a stale position is
        // ignored.
        TabLayout.Tab tab = tabLayout.getTabAt(Global.TAB_SELECTED_POSITION);
        if(tab!=null){
            tab.select();
        }
    }

    /*Waits until Global.EXPLORER_FRAGMENT_INITIATED is true, then initializes the local explorer view
    and opens the downloads folder if the launching intent asks for it.*/
    private void checkAndInitExplorerView(){
        // Polls on launchActivityExecutor so the UI thread is not blocked. onPostExecute runs on
        // the UI thread, where the views can be touched.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
            }
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    while(!Global.EXPLORER_FRAGMENT_INITIATED){
                        // Checks every 200 ms. If the thread is interrupted, the wait ends early
                        // and initExplorerView still runs.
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
                // The extra is optional, so action can be null here.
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
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
            }
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Same 200 ms polling as the explorer wait. An interrupt also lets
                    // initMyDevicesView run before the flag is set.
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
            // getToken can return null before a token has been issued. Nothing is sent in that
            // case, and a later call can try again.
            String token = FirebaseInstanceId.getInstance().getToken();
            // The token is sent at most once while FCM_REG_TOKEN_SENT_TO_SERVER stays true.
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
        try{
            localExplorerHeaderHomeImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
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

    private void localExplorerCategoryListOnClick(CategoryItem categoryItem){
        try{
            // Cleared first so no earlier category carries over. Each branch below sets its own
            // value.
            SELECTED_CATEGORY_ITEM = null;

            if(categoryItem ==null){
                LaunchActivityUtil.SINGLETON.showToastMessage(this, "Could not open selected item");
                return;
            }

            switchCategoryViewToExplorerView();
            // The image key also acts as the category type. Media types must match exactly, while
            // downloads and WhatsApp only need to match the prefix.
            if(categoryItem.getImage().equalsIgnoreCase("type_image")){
                getFilesystemAndFillLocalExplorerViewForCameraImages();
                // The early returns skip invalidateOptionsMenu. Only the WhatsApp branch and
                // unmatched keys reach it.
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
                // The assignment inside the argument records the directory as current before it is
                // filled, so later reloads use it.
                getFilesystemAndFillLocalExplorerView(currentlyLoadedDirPathLocal = new File(categoryItem.getPath()));
                return;
            }else if(categoryItem.getImage().toLowerCase().startsWith("type_whatsapp")){
                SELECTED_CATEGORY_ITEM = WHATSAPP_NAME;
                getFilesystemAndFillLocalExplorerView(currentlyLoadedDirPathLocal = new File(categoryItem.getPath()));
            }

            invalidateOptionsMenu();
        }catch (Exception e){
            Log.addLogEntryWithSysout("localExplorerCategoryListOnClick -> Exception: "+e.getMessage());
        }
    }

    private void openDownloadsPath(){
        try{
            switchCategoryViewToExplorerView();
            // Must be set before the fill, because getFilesystemAndFillLocalExplorerView branches
            // on SELECTED_CATEGORY_ITEM.
            SELECTED_CATEGORY_ITEM = DOWNLOADS_NAME;
            getFilesystemAndFillLocalExplorerView(currentlyLoadedDirPathLocal = Global.DOWNLOADS_PATH);
            invalidateOptionsMenu();
        }catch (Exception e){
            Log.addLogEntryWithSysout("openDownloadsPath -> Exception: "+e.getMessage());
        }
    }

    private void switchCategoryViewToExplorerView(){
        Global.TAB_SELECTED_POSITION = Global.TAB_SELECTED_EXPLORER;
        Global.TRANSFER_TYPE = Global.ONLINE;
        localExplorerCategoryRecycleView.setVisibility(View.GONE);
        localExplorerHeaderLL.setVisibility(View.VISIBLE);
        localExplorerSortFilterLL.setVisibility(View.VISIBLE);
        localExplorerListView.setVisibility(View.VISIBLE);
        // Entering the explorer always starts with an empty selection. The list is created on
        // first use and cleared after that.
        if(Global.selectedPathsToSendAL == null){
            Global.selectedPathsToSendAL = new ArrayList<String>();
        }else{
            Global.selectedPathsToSendAL.clear();
        }
        checkAndShowSortFilterText();
    }

    private void checkAndShowSortFilterText(){
        // Sort codes -1 to 3 and filter codes -1 to 2 must match the values set in
        // onMenuItemClick. Any other value leaves the label as it was.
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

    private void openSortByPopup_FileExplorer(View view){
        try{
            PopupMenu popup = new PopupMenu(this, view);
            // Both popups share this activity as the listener, so onMenuItemClick handles the sort
            // and filter ids together.
            popup.setOnMenuItemClickListener(this);
            popup.inflate(R.menu.fileexplorer_sort_menu);
            popup.show();
        }catch (Exception e){
            Log.addLogEntryWithSysout("openSortByPopup_FileExplorer -> Exception: "+e.getMessage());
        }
    }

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

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // A sort change reloads with reloadFSBySort, and a filter change reloads with
        // reloadFSBySortAndFilters. Returning false for unknown ids leaves the event unconsumed.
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
                return false;
        }
    }

    private void localExplorerListViewOnClick(int position) {
        try{
            Item item = fileArrayAdapter.getItem(position);
            if(item == null){return;}
            String name = item.getName();
            // The empty-list placeholder row is a plain item, so clicks on it must be ignored by
            // name.
            if(name.equalsIgnoreCase("No files found")) {return;}

            File file = new File(item.getPath());

            // Only directory_icon and file_icon rows react to a click. Any other image type is
            // ignored.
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

    private void localExplorerSearchListOnClick(int position) {
        try{
            Item item = searchAdapter.getItem(position);
            if(item == null){return;}
            String name = item.getName();
            if(name.equalsIgnoreCase("No files found")) {return;}

            // Opening a folder from search hides the search list and restores the explorer layout.
            // The footer checks search-list visibility to decide whether Paste and New folder can
            // appear.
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

    private void fillExplorerViewOnUIThread(){
        // For callers off the UI thread. The current directory is read when the runnable runs, not
        // when it is posted.
        runOnUiThread(new Runnable() {
            public void run() {
                getFilesystemAndFillLocalExplorerView(currentlyLoadedDirPathLocal);
            }
        });
    }

    private void getFilesystemAndFillLocalExplorerView(File path){
        try{
            // SELECTED_CATEGORY_ITEM must be set before this call. A null value lands in the catch
            // and leaves the view unchanged.
            if(SELECTED_CATEGORY_ITEM.equalsIgnoreCase(WHATSAPP_NAME)){
                // The WhatsApp root, compared case-insensitively by absolute path, shows its
                // category folders. Anything below it goes through the WhatsApp-specific fill.
                if(Global.WHATSAPP_PATH != null && path.getAbsolutePath().equalsIgnoreCase(Global.WHATSAPP_PATH.getAbsolutePath())){
                    FileExplorerActivityUtil.fillWhatsAPPCategories(path);
                }else{
                    FileExplorerActivityUtil.fillExplorerView_ForWhatsApp(path);
                }
            }else{
                FileExplorerActivityUtil.fillExplorerView(path);
            }
            // The header shows the readable form of the path, while the list is filled using the
            // absolute path.
            String text = Util.userUnderstandablePath(path.getPath());
            localExplorerHeaderText.setText(text);
            fillLocalExplorerViewInUI(path.getAbsolutePath());
        }catch (Exception e){
            System.out.println("LaunchActivity -> getFilesystemAndFillLocalExplorerView -> Exception: "+e.getMessage());
        }
    }

    private void getFilesystemAndFillLocalExplorerViewForCameraImages(){
       try{
           SELECTED_CATEGORY_ITEM = GALLERY_NAME;
           // Media categories are flat lists with no directories, so dir is emptied and only fls
           // is replaced.
           dir.clear();
           fls = CommonActivityUtil.SINGLETON.getCameraImagesFromDeviceForFileManager(this);
           localExplorerHeaderText.setText(GALLERY_NAME);
           // The category name is used as the header and as the fill key in place of a path.
           fillLocalExplorerViewInUI(GALLERY_NAME);
       }catch (Exception e){
           System.out.println("fillLocalExplorerViewForMusic -> Exception: "+e.getMessage());
       }
    }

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
}

package ixdeno.client;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.cardview.widget.CardView;
import ixdeno.client.beam.testhotspot.SendStateListener;
import ixdeno.client.devices.DeviceArrayAdapter;
import ixdeno.client.devices.DeviceExplorerActivityUtil;
import ixdeno.client.devices.DeviceExplorerArrayAdapter;
import ixdeno.client.devices.DeviceExplorerItem;
import ixdeno.client.devices.DevicesItem;
import ixdeno.client.devices.DevicesListener;
import ixdeno.client.devices.EditorImpl;
import ixdeno.client.devices.FileTransferImpl;
import ixdeno.client.devices.FileTransferListener;
import ixdeno.client.log.Log;
import ixdeno.client.service.listeners.RemoteServiceListener;
import ixdeno.client.utils.CommonActivityUtil;
import ixdeno.client.utils.FileExplorerActivityUtil;
import ixdeno.client.utils.Global;
import ixdeno.client.utils.LaunchActivityUtil;
import ixdeno.client.utils.RemoteFileEdit_FileTypeValidator;
import ixdeno.client.utils.Util;
import ixdeno.client.wakelock.WakeLockListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Single activity that drives both the local file explorer and the browser for remote devices. The
 * two share the static fields currentDirPath and currentFilePath, so opening a remote drive or
 * folder overwrites the path the local explorer last used.
 */
public class LaunchActivity extends BaseMenuActivity  implements SearchView.OnQueryTextListener, SendStateListener, DevicesListener, FileTransferListener, WakeLockListener, RecyclerViewAdapter.ItemListener, PopupMenu.OnMenuItemClickListener, RemoteServiceListener {

    //FILE EXPLORER
    private ListView localExplorerListView;
    private ListView localExplorerSearchList;
    /**
     * Static and public. Every list rebuild in this class copies dir first and then appends fls,
     * so dir entries always appear above fls entries.
     */
    public static List<Item> dir = new ArrayList<>();
    /**
     * May be null. Every rebuild checks it before appending, but dir is never checked and must
     * stay non-null.
     */
    public static List<Item> fls = new ArrayList<>();
    private FileArrayAdapter fileArrayAdapter;
    public static String currentDirPath = null;
    public static String currentFilePath = null;
    private File currentlyLoadedDirPathLocal;
    RelativeLayout localExplorerFooterNewFolder;
    private String GALLERY_NAME,VIDEOS_NAME,MUSIC_NAME,DOCUMENT_NAME,DOWNLOADS_NAME,APPS_NAME,WHATSAPP_NAME,INTERNAL_STORAGE_NAME,EXTERNAL_STORAGE_NAME,SELECTED_CATEGORY_ITEM;

    //DEVICES
    private ListView devicesListView,deviceDriveListView,deviceExplorerListView;
    private ScrollView deviceRemoteFileScrollView;
    private DeviceArrayAdapter devicesAdapter;
    private DeviceExplorerArrayAdapter devicesExplorerAdapter;
    private String selectedDeviceMacAddress,selectedDeviceName,selectedDeviceIPAddress,selectedDeviceOS,selectedDeviceConnectionType;
    TextView deviceHeaderSelectedDevice,deviceHeaderNavigationPath,deviceStatusBarText;
    ScrollView deviceProcessingInfoSV;
    CardView deviceInstructionsCV;
    LinearLayout deviceStatusBarLL,deviceHeaderLL;
    ImageView deviceHeaderHomeImage;
    TextView deviceProcessingInfoText;
    RelativeLayout deviceExplorerFooter,deviceExplorerFooterCopy,deviceExplorerFooterPaste,deviceExplorerFooterCancel,deviceExplorerFooterSave;

    /**
     * Rebuilds the local explorer list for path_. If the search results are showing, it first
     * switches back to the explorer list and its new-folder footer.
     */
    private void fillLocalExplorerViewInUI(String path_){
        if (localExplorerSearchList.getVisibility() == View.VISIBLE) {   //switch from the search results back to the local explorer
            localExplorerSearchList.setVisibility(View.GONE);
            localExplorerListView.setVisibility(View.VISIBLE);
            localExplorerFooterNewFolder.setVisibility(View.VISIBLE);
        }
        // Copies the static lists so the adapter does not hold the live lists that later reloads
        // clear and refill.
        List<Item> data1 = new ArrayList<>(dir);
        if(fls!=null)
            data1.addAll(new ArrayList<>(fls));
        fileArrayAdapter = new FileArrayAdapter(LaunchActivity.this, R.layout.explorer_view, data1, Global.VIEW_TYPE_EXPLORER, path_);
        localExplorerListView.setAdapter(fileArrayAdapter);
        localExplorerListView.setOnScrollListener(fileArrayAdapter);
        checkAndShowFooterLocalExplorer();
        showOrHideStorageAndShareFilesLayout(false);
    }

    /**
     * Reloads the list for the current category and redraws it. SELECTED_CATEGORY_ITEM must be
     * non-null, or equalsIgnoreCase throws. If no category name matches, dir and fls keep their
     * previous contents and are only redrawn.
     */
    private void reloadFSBySortAndFilters() {
        // Media categories clear dir so only the fetched files are listed, and fls takes whatever
        // list the getter returns, which may be null.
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
            // At the WhatsApp root itself the category view is filled, and any folder below it
            // uses the WhatsApp-specific listing. currentlyLoadedDirPathLocal must be non-null
            // here.
            if(Global.WHATSAPP_PATH!=null && currentlyLoadedDirPathLocal.getAbsolutePath().equalsIgnoreCase(Global.WHATSAPP_PATH.getAbsolutePath())){
                FileExplorerActivityUtil.fillWhatsAPPCategories(currentlyLoadedDirPathLocal);
            }else {
                FileExplorerActivityUtil.fillExplorerView_ForWhatsApp(currentlyLoadedDirPathLocal);
            }
        }
        List<Item> data1 = new ArrayList<>(dir);
        if(fls!=null)
            data1.addAll(new ArrayList<>(fls));
        // Uses the static currentDirPath, not a passed path, so a remote folder opened earlier
        // changes the path given to the adapter.
        fileArrayAdapter = new FileArrayAdapter(LaunchActivity.this, R.layout.explorer_view, data1, Global.VIEW_TYPE_EXPLORER, LaunchActivity.currentDirPath);
        localExplorerListView.setAdapter(fileArrayAdapter);
        localExplorerListView.setOnScrollListener(fileArrayAdapter);
        fileArrayAdapter.notifyDataSetChanged();
    }

    /**
     * Re-sorts the current lists in place and redraws them without fetching anything again.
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
     * Same rebuild as fillLocalExplorerViewInUI, but it leaves the search list visibility and the
     * footer as they are.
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
     * All four listeners are set inside one try, so if an earlier call throws, the listeners after
     * it are never attached.
     */
    private void initSetOnClickListenersForDevice() {
        try {
            deviceHeaderHomeImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The home icon clears the status bar and reloads the device list, which
                    // returns the view to the top level.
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
     * Opens the device at position i. The selectedDevice fields are overwritten before the offline
     * check, so an offline click still replaces the previous selection. A null connection type
     * throws and is only logged.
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
            if(selectedDeviceConnectionType.equalsIgnoreCase("Offline")){
                LaunchActivityUtil.SINGLETON.showToastMessage(LaunchActivity.this,"Device is not online: "+selectedDeviceName);
                return;
            }
            // Hides every list and shows the processing text until the file system response
            // arrives.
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
            // "home" marks the device-list level on the navigation stack, and drive clicks push
            // "root" in the same way.
            Global.deviceNavigationStack.push("home");
            DeviceExplorerActivityUtil.SINGLETON.sendRequestForGetFileSystemOfSelectedDevice(selectedDeviceMacAddress,selectedDeviceOS);
        }catch (Exception e){
            Log.addLogEntryWithSysout("devicesListViewOnClick -> Exception: "+e.getMessage());
        }
    }

    /**
     * Only drive entries react. Clicking any other item at this level does nothing.
     */
    private void deviceDriveListViewOnClick(int i) {
        try {
            DeviceExplorerItem devicesExplorerItem = devicesExplorerAdapter.getItem(i);
            if (devicesExplorerItem != null) {
                if (devicesExplorerItem.isDrive()) {
                    // The drive's real path becomes the base that later folder and file clicks
                    // extend.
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

    private void deviceExplorerListViewOnClick(int i) {
        try {
            DeviceExplorerItem devicesExplorerItem = devicesExplorerAdapter.getItem(i);
            if (devicesExplorerItem == null) {
                Toast.makeText(this, "Couldn't open remote file", Toast.LENGTH_SHORT).show();
                return;
            }
            // Unsupported file types only show a status bar message. Nothing is pushed on the
            // navigation stack and no request is sent.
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

    private void deviceExplorerListView_FileOnClick(DeviceExplorerItem devicesExplorerItem) {
        try {
            // The folder that was showing is pushed before anything else. currentDirPath itself
            // stays unchanged, and only currentFilePath is set.
            Global.deviceNavigationStack.push(currentDirPath);
            String selectedFilePath = devicesExplorerItem.getRealPath();
            String currentFileSeparator = "/";
            // The separator follows the remote OS, not Android. Any OS string containing
            // "windows", in any case, gets a backslash, and every other OS gets a slash.
            if (selectedDeviceOS.toLowerCase().contains("windows")) {
                currentFileSeparator = "\\";
            }
            // getRealPath is treated as a name relative to the current folder. For example,
            // "C:\Users" and "a.txt" give "C:\Users\a.txt".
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

    private void deviceExplorerListView_FolderOnClick(DeviceExplorerItem devicesExplorerItem) {
        try {
            // Pushes the old folder, then extends currentDirPath. For example, "/home" and "docs"
            // give "/home/docs".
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
     * Starts a copy from the remote device. The list is replaced with a new empty one before the
     * selection is collected, so an earlier selection never leaks into this copy.
     */
    private void deviceExplorerFooterCopyOnClick() {
        try {
            Global.REMOTE_MAC_ADDRESS = selectedDeviceMacAddress;
            Global.REMOTE_DEVICE_NAME = selectedDeviceName;
            Global.selectedPathsForExplorerActionsAL = new ArrayList<>();
            LaunchActivityUtil.SINGLETON.getListOfFilesFoldersSelectedDevice();
            // The action and the paste footers are set only when at least one path was collected.
            // With an empty selection only the toast shows.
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
     * Pasting is refused at the device and drive levels. Outside those levels it works only while
     * a remote folder listing or the empty-folder message is visible, and in any other state the
     * click does nothing.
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

            if (deviceExplorerListView.getVisibility() == View.VISIBLE
                    ||
                    (deviceProcessingInfoSV.getVisibility() == View.VISIBLE && deviceProcessingInfoText.getText().toString().equalsIgnoreCase("this folder is empty"))
            ) {
                // Global.EXPLORER_ACTION must be non-null, or this throws and the exception is
                // only logged.
                if (Global.EXPLORER_ACTION.equalsIgnoreCase("COPY_FROM_DEVICE")) {
                    createInfoDialog("Invalid Operation", "Remote device to remote device copy is not supported yet");
                    return;
                }
                else if (Global.EXPLORER_ACTION.equalsIgnoreCase("COPY") || Global.EXPLORER_ACTION.equalsIgnoreCase("COPY_FROM_SEARCH_VIEW")) {
                    for(int j = 0; j < Global.selectedPathsForExplorerActionsAL.size(); j++){
                        String selectedFilePath = Global.selectedPathsForExplorerActionsAL.get(j);
                        // Each local path is split into folder and name. For example,
                        // "/sdcard/a/b.txt" gives "/sdcard/a" and "b.txt", and the file is written
                        // into currentDirPath on the selected device.
                        String selectedFileLocalPath = new File(selectedFilePath).getParent();
                        String selectedFileName = new File(selectedFilePath).getName();
                        //Write and overwrite a batch of requested files
                        FileTransferImpl.SINGLETON.writeOrOverwriteOnRemote(selectedDeviceMacAddress,currentDirPath,selectedFileLocalPath,selectedFileName);
                    }
                    // The pending action is reset only after every file has been handed off, and
                    // the footers then go back to copy mode.
                    Util.resetExplorerActions();
                    showCopyFooterIconsAndHidePasteFooterIcons_ForDevice();
                    showCopyFooterIconsAndHidePasteFooterIcons();
                }
                else if (Global.EXPLORER_ACTION.equalsIgnoreCase("MOVE")) {
                    // Returns while still in paste mode, so the user can paste somewhere valid or
                    // cancel.
                    createInfoDialog("Invalid Operation", "Move to remote device is not supported yet");
                    return;
                }
                else {
                    // For any other action the footers go back to copy mode, but the pending
                    // action is not reset here.
                    showCopyFooterIconsAndHidePasteFooterIcons_ForDevice();
                    showCopyFooterIconsAndHidePasteFooterIcons();
                }
            }
        }catch (Exception e){
            Log.addLogEntryWithSysout("deviceExplorerFooterPasteOnClick -> Exception: "+e.getMessage());
        }
    }

    private void deviceExplorerFooterCancelOnClick() {
        try {
            // The action is always reset first. The footer then depends on which view is visible,
            // and the processing text counts whatever it says.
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
     * Saves the remote file currently open in the editor, and any exception is only logged.
     */
    private void deviceExplorerFooterSaveOnClick() {
        try {
            EditorImpl.SINGLETON.writeToFile();
        }catch (Exception e){
            Log.addLogEntryWithSysout("deviceExplorerFooterSaveOnClick -> Exception: "+e.getMessage());
        }
    }

}

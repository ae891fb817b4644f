package ixdeno.client;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import ixdeno.client.beam.testhotspot.SendStateListener;
import ixdeno.client.breezit.ShareFilesActivityReceiver;
import ixdeno.client.breezit.ShareFilesActivitySender;
import ixdeno.client.devices.DevicesListener;
import ixdeno.client.devices.FileTransferImpl;
import ixdeno.client.devices.FileTransferListener;
import ixdeno.client.log.Log;
import ixdeno.client.service.listeners.RemoteServiceListener;
import ixdeno.client.utils.Global;
import ixdeno.client.utils.LaunchActivityUtil;
import ixdeno.client.utils.Util;
import ixdeno.client.wakelock.WakeLockListener;

import java.io.File;
import java.util.ArrayList;

/**
 * Main screen that hosts the local file explorer, the share send/receive cards and the device
 * list. Explorer actions (copy, cut, rename, delete, paste) pass state through
 * Global.selectedPathsForExplorerActionsAL and Global.EXPLORER_ACTION, so each footer handler
 * resets or reads those before acting.
 */
public class LaunchActivity
        extends BaseMenuActivity
        implements SearchView.OnQueryTextListener,
        SendStateListener,
        DevicesListener,
        FileTransferListener,
        WakeLockListener,
        RecyclerViewAdapter.ItemListener,
        PopupMenu.OnMenuItemClickListener,
        RemoteServiceListener {

    private static Activity activity;

    //Progress Dialog
    ProgressDialog progressDialog;

    //FooterIconRelativeLayouts
    RelativeLayout localExplorerFooterNewFolder, localExplorerFooterShareToOtherApps, localExplorerFooterSendTo, localExplorerFooterCopy, localExplorerFooterCut
            , localExplorerFooterRename, localExplorerFooterDelete, localExplorerFooterPaste, localExplorerFooterCancel;

    //Cards
    CardView shareFilesSendCV, shareFilesReceiveCV, internalStorageCardView, externalStorageCardView;
    private TextView connectDeviceBtn, deleteDeviceBtn;

    //LocalExplorerData
    private RecyclerView localExplorerCategoryRecycleView;
    private ListView localExplorerSearchList, localExplorerListView;
    private File currentlyLoadedDirPathLocal;
    private String INTERNAL_STORAGE_NAME, EXTERNAL_STORAGE_NAME;
    private String SELECTED_CATEGORY_ITEM;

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

    private void shareToOtherAppsOnClick() {
        try {
            //Reset
            Global.selectedPathsForExplorerActionsAL = new ArrayList<>();
            int folderCount = LaunchActivityUtil.SINGLETON.getListOfFilesSelectedToShare();
            // A single folder in the selection blocks the whole share; only plain files go to
            // other apps.
            if (folderCount > 0) {
                String toastMessages = "Folder share is not supported\n" +
                        "You can share files and folders through SEND";
                LaunchActivityUtil.SINGLETON.showToastMessage(LaunchActivity.this, toastMessages);
            } else {
                if (Global.selectedPathsForExplorerActionsAL != null && Global.selectedPathsForExplorerActionsAL.size() > 0) {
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

    private void localExplorerFooterCopyOnClick() {
        try {
            //Reset
            Global.selectedPathsForExplorerActionsAL = new ArrayList<>();
            LaunchActivityUtil.SINGLETON.getListOfFilesFoldersSelected();
            if (Global.selectedPathsForExplorerActionsAL != null && Global.selectedPathsForExplorerActionsAL.size() > 0) {
                // COPY shows paste icons on both the local and the device footer, while MOVE only
                // switches the local footer.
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

    private void localExplorerFooterRenameOnClick() {
        try {
            //Reset
            Global.selectedPathsForExplorerActionsAL = new ArrayList<>();
            LaunchActivityUtil.SINGLETON.getListOfFilesFoldersSelected();
            if (Global.selectedPathsForExplorerActionsAL != null && Global.selectedPathsForExplorerActionsAL.size() > 0) {
                // Rename needs exactly one selected entry; more than one is refused before
                // EXPLORER_ACTION is set.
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

    private void localExplorerFooterDeleteOnClick() {
        try {
            //Reset
            Global.selectedPathsForExplorerActionsAL = new ArrayList<>();
            LaunchActivityUtil.SINGLETON.getListOfFilesFoldersSelected();
            if (Global.selectedPathsForExplorerActionsAL != null && Global.selectedPathsForExplorerActionsAL.size() > 0) {
                Global.EXPLORER_ACTION = "DELETE";
                // Deletion waits for the confirmation dialog. EXPLORER_ACTION is set first so the
                // dialog's handling can tell which action is pending.
                createDeleteConfirmationDialog();
            } else {
                LaunchActivityUtil.SINGLETON.showToastMessage(LaunchActivity.this, "Please select any file/folder to delete");
            }
        } catch (Exception ex) {
            Log.addLogEntryWithSysout("localExplorerFooterDeleteOnClick -> Exception: " + ex.getMessage());
        }
    }

    private void localExplorerFooterPasteOnClick() {
        try {
            // Paste needs a concrete target directory, so it is refused while the category view or
            // the search list is showing.
            if (localExplorerCategoryRecycleView.getVisibility() == View.VISIBLE) {
                String info = "Traverse to the folder you want to paste and redo the operation";
                createInfoDialog("Invalid Operation", info);
            } else {
                if (Global.EXPLORER_ACTION != null && Global.selectedPathsForExplorerActionsAL != null && Global.selectedPathsForExplorerActionsAL.size() > 0) {
                    if (localExplorerSearchList.getVisibility() == View.VISIBLE) {
                        String info = "Traverse to the folder you want to paste and redo the operation";
                        createInfoDialog("Invalid Operation", info);
                    } else {
                        // A copy started from the search view is pasted the same way as a normal
                        // local copy.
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
                    // With no pending action or an empty selection, the footer goes back to copy
                    // mode so a stale paste state does not remain.
                    LaunchActivityUtil.SINGLETON.showToastMessage(LaunchActivity.this, "Please copy any file/folder to paste");
                    showCopyFooterIconsAndHidePasteFooterIcons();

                    showCopyFooterIconsAndHidePasteFooterIcons_ForDevice();
                }
            }
        } catch (Exception ex) {
            Log.addLogEntryWithSysout("localExplorerFooterPasteOnClick -> Exception: " + ex.getMessage());
        }
    }

    private void localExplorerFooterCancelOnClick() {
        try {
            //Reset
            Util.resetExplorerActions();
            // The footer that comes back depends on the view: the explorer list gets the copy
            // icons, and the category view gets no footer.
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
        internalStorageCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //get SelectedItem name for future reference
                SELECTED_CATEGORY_ITEM = INTERNAL_STORAGE_NAME;
                switchCategoryViewToExplorerView();
                // This directory is both what the explorer lists and the target for later paste
                // operations.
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
                currentlyLoadedDirPathLocal = Global.SDCARD_PATH;
                getFilesystemAndFillLocalExplorerView(currentlyLoadedDirPathLocal);
            }
        });
    }

    //Share files onClick Listeners
    private void initShareFilesOnClickListeners() {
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

    private void checkForWriteStoragePermissionsAndCopyFilesTo() {
        // API 23 (M) introduced runtime permissions; below that the manifest grant is enough and
        // the copy starts at once.
        if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                //Give dialog request
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 131);
            } else {
                //Copy Selected Files from SDCARD or INTERNAL
                copySelectedFileFoldersTo();
            }
        } else {
            //Copy Selected Files from SDCARD or INTERNAL
            copySelectedFileFoldersTo();
        }
    }

    int copyToMedia;
    Uri uriFromDocumentTree;

    private void copySelectedFileFoldersFromRemote() {
        // Device name and address are captured once, so this transfer keeps its source even if the
        // Global values change while it runs.
        final String connectedMacAddressForFilesCopy = Global.REMOTE_MAC_ADDRESS;
        final String connectedDeviceNameorCopy = Global.REMOTE_DEVICE_NAME;

        // Assigns the field rather than a local, because copySelectedFileFoldersFromRemoteAction
        // reads the field copyToMedia to pick internal or SD card paste.
        copyToMedia = Global.INTERNAL_STORAGE;

        //Check if target folder is set to SDCARD
        try {
            boolean sDCARD_FLAG = false;
            // A target counts as SD card when its path string starts with the SD card root, e.g.
            // root "/storage/sd" and target "/storage/sd/Music" selects SDCARD_STORAGE. With
            // either path null, the target stays internal.
            if (Global.SDCARD_PATH != null && currentlyLoadedDirPathLocal != null) {
                if (currentlyLoadedDirPathLocal.getPath().startsWith(Global.SDCARD_PATH.getPath())) {
                    sDCARD_FLAG = true;
                }
            }
            if (sDCARD_FLAG) {
                copyToMedia = Global.SDCARD_STORAGE;
            }
            // Below Android M the SD card is refused outright and nothing is started. On M and
            // later the user grants access by picking a document tree.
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
                    if (copyToMediaFinal == Global.SDCARD_STORAGE) {
                        createDocumentTreeDialog();
                    }
                    // This still runs after the SD card dialog is cancelled; in that case
                    // uriFromDocumentTree is null and every SD card item is skipped.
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

    private void copySelectedFileFoldersFromRemoteAction(String connectedDeviceNameorCopy, String connectedMacAddressForFilesCopy) {
        try{
            String targetDir, srcFileName;
            for (int i = 0; i < Global.selectedPathsForExplorerActionsAL.size(); i++) {
                String srcDirPathToCopyFrom = Global.selectedPathsForExplorerActionsAL.get(i);
                srcDirPathToCopyFrom = new File(srcDirPathToCopyFrom).getPath();
                srcFileName = new File(srcDirPathToCopyFrom).getName();

                //Check if target folder exists
                targetDir = currentlyLoadedDirPathLocal.getPath() + File.separator + srcFileName;
                // An existing name in the target directory is never overwritten here. The user is
                // asked on the UI thread, and the loop goes on with the next item without waiting
                // for the answer.
                if (new File(targetDir).exists()) {
                    // Copied into locals so the anonymous Runnable can capture them.
                    String s1 = srcDirPathToCopyFrom;
                    String s2 = srcFileName;
                    String s4=connectedDeviceNameorCopy;
                    String s5=connectedMacAddressForFilesCopy;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            overwriteOrCancelTransferFromRemoteToLocal(s1,s2,currentlyLoadedDirPathLocal.getPath()
                            ,s4,s5);
                        }
                    });
                } else {
                    //Update transfer status -> IN-PROGRESS
                    updateTransferStatusLocal(targetDir, srcFileName, "Start copying: "
                            + srcDirPathToCopyFrom + " from " + connectedDeviceNameorCopy);

                    if (copyToMedia == Global.INTERNAL_STORAGE) {
                        // Internal storage paste passes "NA" where the SD card variant passes the
                        // document tree URI string.
                        FileTransferImpl.SINGLETON.pasteFromRemoteToLocal("NA",
                                srcDirPathToCopyFrom, currentlyLoadedDirPathLocal.getPath(),connectedDeviceNameorCopy,connectedMacAddressForFilesCopy);
                    } else {
                        // Without a granted tree URI the item is skipped without any message.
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

    private void copySelectedFileFoldersTo() {
        // This local hides the field of the same name; the field is left unchanged by local
        // copies.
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
                // Marks a transfer as running from before the progress UI appears until
                // onPostExecute clears it.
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
                    LaunchActivityUtil.SINGLETON.collectFilesFoldersFromSelected(allFolderArrayList, allFileArrayList);
                    //Create Folder Structure first
                    if (copyToMediaFinal == Global.INTERNAL_STORAGE) {
                        LaunchActivityUtil.SINGLETON.createTargetDirectories(currentlyLoadedDirPathLocal, allFolderArrayList);
                    } else {
                        createDocumentTreeDialog();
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

    private void checkForWriteStoragePermissionsAndCopyFilesFromRemote() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                //Give dialog request
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 321);
            } else {
                //Copy Selected Files from SDCARD or INTERNAL
                copySelectedFileFoldersFromRemote();
            }
        } else {
            //Copy Selected Files from SDCARD or INTERNAL
            copySelectedFileFoldersFromRemote();
        }
    }

    private void createDocumentTreeDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                createDocumentTreeOpenDialog();
            }
        });
        // Blocks the calling thread until Global.SDCARD_ACCESS_STATE becomes 1 (granted) or 2
        // (cancelled), checking every 100 ms. It must never run on the UI thread, because the
        // dialog it posts and the button that sets the state both need that thread. Callers reset
        // the state to 0 in onPreExecute, and while it stays 0 this loop keeps waiting.
        try {
            // Wait until SD card access is granted (1) or the user cancels (2)
            while (Global.SDCARD_ACCESS_STATE != 2) {
                if (Global.SDCARD_ACCESS_STATE == 1) {
                    return;
                }
                Thread.sleep(100);
            }
            // Reached only on state 2. The caller still continues after this returns, so
            // cancelling only shows this message here.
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

    private void createDocumentTreeOpenDialog() {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            String dialogMessage = "\n" +
                    "Please choose the target directory of external SD card to grant permissions to operate" +
                    "\n";
            builder.setMessage(dialogMessage);
            // Not cancelable, so back or an outside tap cannot close it without choosing a button;
            // otherwise the background wait would never see a state change.
            builder.setCancelable(false);
            builder.setPositiveButton("Select", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Select leaves the state at 0; the waiting thread goes on polling until the
                    // state becomes 1 or 2.
                    openIntentAndSelectDocumentTreeForSDCardAccess();
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Ends the wait in createDocumentTreeDialog with the cancelled message.
                    Global.SDCARD_ACCESS_STATE = 2;
                }
            });
            AlertDialog alert11 = builder.create();
            alert11.show();
        } catch (Exception ex) {
            System.out.println("createDocumentTreeOpenDialog -> Exception: " + ex.getMessage());
        }
    }

}

package ixdeno.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import ixdeno.client.beam.testhotspot.SendStateListener;
import ixdeno.client.devices.DevicesItem;
import ixdeno.client.devices.DevicesListener;
import ixdeno.client.devices.FileTransferListener;
import ixdeno.client.devices.MyDevices;
import ixdeno.client.devices.MyDevicesImpl;
import ixdeno.client.service.Common;
import ixdeno.client.service.listeners.RemoteServiceListener;
import ixdeno.client.utils.FileExplorerActivityUtil;
import ixdeno.client.utils.Global;
import ixdeno.client.utils.LaunchActivityUtil;
import ixdeno.client.utils.Util;
import ixdeno.client.wakelock.WakeLockListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Class to run the Launch activity
 */
public class LaunchActivity extends BaseMenuActivity implements SearchView.OnQueryTextListener, SendStateListener,
        DevicesListener, FileTransferListener, WakeLockListener, RecyclerViewAdapter.ItemListener,
        PopupMenu.OnMenuItemClickListener, RemoteServiceListener
{
    private static Activity activity;
    public static List<DevicesItem> deviceItemList = new ArrayList<>();
    private File currentlyLoadedDirPathLocal;
    private ListView localExplorerSearchList;
    Uri uriFromDocumentTree;
    private String GALLERY_NAME;
    private String VIDEOS_NAME;
    private String MUSIC_NAME;
    private String DOCUMENT_NAME;
    private String APPS_NAME;
    private String SELECTED_CATEGORY_ITEM;

    /**
     * Request code 402 is what onActivityResult matches on, so both places must change together.
     */
    private void openIntentAndSelectDocumentTreeForSDCardAccess ()
    {
        startActivityForResult (new Intent ("android.intent.action.OPEN_DOCUMENT_TREE"), 402);
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult (requestCode, resultCode, data);
        // SDCARD_ACCESS_STATE is set to 2 when the picker is cancelled and to 1 once a tree is
        // granted. The SD card tasks reset it to 0 before they open the picker.
        if (requestCode == 402)
        {
            if (resultCode == Activity.RESULT_CANCELED)
            {
                Global.SDCARD_ACCESS_STATE = 2;
            }
            else if (resultCode == Activity.RESULT_OK)
            {
                uriFromDocumentTree = data.getData ();
                // The write permission is persisted, so the granted tree URI remains usable after
                // this result is handled. The SD card helpers receive it through
                // uriFromDocumentTree.
                getContentResolver().takePersistableUriPermission(uriFromDocumentTree,
                                                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                Global.SDCARD_ACCESS_STATE = 1;
            }
        }
    }

    /**
     * Each entry has the form "name||parentDir". For example, "a.txt||/storage/Docs" copies
     * /storage/Docs/a.txt to <current dir>/a.txt. copyFrom chooses between a plain stream copy and
     * the document tree copy.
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
                // The split is on the literal "||", so the pattern escapes the pipes. An entry
                // that does not give exactly two parts is skipped without a message.
                String[] arr = fNameAndPathToBeCopied.split ("\\|\\|");
                if (arr.length == 2)
                {
                    String path = arr[1] + "/" + arr[0];
                    final File copyFileSource = new File(path);
                    String targetFolder = currentlyLoadedDirPathLocal.getPath () + "/" + arr[0];
                    File copyFileTarget = new File(targetFolder);

                    // A missing source or an existing target skips only that entry. An existing
                    // file is never overwritten.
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
                    // The title counter is 1-based, so the first of three files shows "Copying
                    // 1/3".
                    final int j = i + 1;
                    final String fileNameToBeCopied = arr[0];
                    final String fileSizeStr = Common.SINGLETON.humanReadableByteCount (copyFileSource.length (), false);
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

                    // The listing is refreshed after every successful copy, so the files appear
                    // one by one.
                    if (flag)
                    {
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

        // The summary toast appears only if at least one copy succeeded. A run where every copy
        // fails shows only the per-file messages.
        if (atLeastOneSuccessfullyCopied)
        {
            LaunchActivityUtil.SINGLETON.showToastMessageOnUIThread (this, "Successfully copied");
        }
    }

    ProgressDialog progressDialog;
    /**
     * The dialog shows a percentage from 0 to 100. It cannot be cancelled by the user, so it stays
     * up until the copy flow dismisses it.
     */
    private void initCopyProgressbar ()
    {
        progressDialog = new ProgressDialog (LaunchActivity.this);
        progressDialog.setProgress (0);
        progressDialog.setMax (100);
        progressDialog.setTitle ("Copy");
        progressDialog.setMessage ("");
        progressDialog.setProgressStyle (ProgressDialog.STYLE_HORIZONTAL);
        // A null format hides the "n/100" counter text under the bar.
        progressDialog.setProgressNumberFormat (null);
        progressDialog.setCancelable (false);
        progressDialog.show ();
    }

    /**
     * Polls once a second on Global.executor. It first waits until TRANSFER_IN_PROGRESS becomes
     * true, then forwards percentageCopied until the flag turns false again.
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
                    // Nothing else ends this wait, so the flag must be set by the transfer for
                    // this task to move on.
                    while (!Global.TRANSFER_IN_PROGRESS)
                    {
                        Thread.sleep (1000); // wait for the transfer to start
                    }

                    while (Global.TRANSFER_IN_PROGRESS)
                    {
                        int i = FileExplorerActivityUtil.percentageCopied;
                        // The value is read here on the worker thread, and only the dialog update
                        // is posted to the UI thread.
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
     * Both this and setProgressOnUIThread are called from worker threads. They need progressDialog
     * to have been created by initCopyProgressbar first.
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
                    // The null check comes before the path is built, so no path is formed under a
                    // missing directory.
                    if (currentlyLoadedDirPathLocal == null)
                    {
                        LaunchActivityUtil.SINGLETON.showToastMessage (LaunchActivity.this, "Could not create folder");
                        return;
                    }

                    String path = currentlyLoadedDirPathLocal.getAbsolutePath () + File.separator + input_folderName;
                    File folderToBeCreated = new File (path);

                    // Names are rejected in this order: empty, starting with ".", already
                    // existing.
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

                    // mkdirs also creates missing parent directories. A false result leaves the
                    // view as it is, with no message.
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
            System.out.println ("createNewFolderInputDialog -> Exception: " + e.getMessage ());
            LaunchActivityUtil.SINGLETON.showToastMessage (LaunchActivity.this, "Could not create folder");
        }
    }

    /**
     * The parent path and name are captured before the dialog opens. The rename then works on
     * these values, even if the selection changes meanwhile.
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
                    // Cancelling clears the pending explorer action so it is not left
                    // half-started.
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
     * Clearing both focus flags lets the dialog's EditText take input from the soft keyboard.
     * ALWAYS_VISIBLE then opens the keyboard together with the dialog.
     */
    private void showSoftKeyboard (AlertDialog alertDialog)
    {
        Window window = alertDialog.getWindow ();
        window.clearFlags (WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * Checks run in this order: empty name, leading ".", unchanged path, existing target. Only
     * then is the storage chosen and the rename done.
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
        // Comparing absolute paths catches a name that was submitted unchanged.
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
            // SD card versus internal storage is decided by the currently loaded directory, not by
            // the selected file's own path. With no loaded directory, internal storage is used.
            boolean renameSelectedFileLiesInSDCard = (Global.SDCARD_PATH != null && currentlyLoadedDirPathLocal != null && currentlyLoadedDirPathLocal.
                                                                                                                                                               getPath ().startsWith (Global.SDCARD_PATH.getPath ())) ? true : false;
            if (renameSelectedFileLiesInSDCard)
            {
                storage = Global.SDCARD_STORAGE;
            }

            // Below API 23 (M), writing to the SD card is refused here with a dialog, and no
            // rename is tried.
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
            // While one of the five media categories is selected, the rename goes through the
            // MediaStore variant, which takes this activity as an argument. Other internal renames
            // are done directly on the files.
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
            // The SD card path passes only the new name, not the full target path.
            getSDCardAccessToRenameTheFile (sourceFileToRename, newName);
        }
    }

    /**
     * The rename needs the document tree grant that createDocumentTreeDialog asks for. It runs on
     * Global.executor, so the UI thread is not held while that happens.
     */
    private void getSDCardAccessToRenameTheFile(final File selectedFileToRenameTo,
                                                final String renameFileNameTo)
    {
        new AsyncTask<Void, Void, Boolean> ()
        {
            @Override
            protected void onPreExecute ()
            {
                // Clearing the URI and state before each run means a grant from an earlier
                // operation is never reused here.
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
                // null is returned only when an exception was thrown. onPostExecute reports that
                // case as cancelled by the user.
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
     * Always ends by resetting the explorer actions, whether the rename succeeded or not.
     */
    private void postRenameAction (boolean renameSuccess)
    {
        if (renameSuccess)
        {
            LaunchActivityUtil.SINGLETON.showToastMessage (this, "Renamed successfully");
            // While search results are showing, a dialog is shown instead of reloading a directory
            // listing.
            if (localExplorerSearchList.getVisibility () == View.VISIBLE)
            {
                createInfoDialog ("Rename", "Successfully renamed");
            }
            else
            {
                // With no loaded directory, the category view is reloaded instead.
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
     * Moves each selected path into the current directory by renaming it. Both lists are read on
     * the worker thread.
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
                        // An existing target ends the whole task, not just this item. Items
                        // already moved are not reported, but onPostExecute still resets the
                        // footer and the actions.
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
                // Runs on the UI thread after every outcome. It restores the copy footer icons in
                // place of the paste icons.
                Util.resetExplorerActions ();
                showCopyFooterIconsAndHidePasteFooterIcons ();
                showCopyFooterIconsAndHidePasteFooterIcons_ForDevice();
            }
        }.executeOnExecutor (Global.executor);
    }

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

            // The dialog's buttons exist only after it has been shown, so the Yes button is
            // colored after show().
            Button yesButton = ((AlertDialog) alertDialog).getButton (AlertDialog.BUTTON_POSITIVE);
            yesButton.setTextColor (Color.RED);
        }
        catch (Exception e)
        {
            e.printStackTrace ();
        }
    }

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

            Button yesButton = ((AlertDialog) alertDialog).getButton (AlertDialog.BUTTON_POSITIVE);
            yesButton.setTextColor (Color.RED);
        }
        catch (Exception e)
        {
            e.printStackTrace ();
        }
    }

    /**
     * Removes each selected device from the list, from the map and from the stored file, then
     * notifies the view.
     */
    private void deleteSelectedDevices ()
    {
        ArrayList<String> selectedDeviceMACAddresses = new ArrayList <> ();
        for (int i = 0; i < Global.selectedDevicesAL.size (); i++)
        {
            String MACAddr = Global.selectedDevicesAL.get (i);
            selectedDeviceMACAddresses.add (MACAddr);
            // Entries are removed through the iterator, so the loop does not fail with a
            // ConcurrentModificationException. Every entry whose address matches, ignoring case,
            // is removed.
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
     * Kept in a field so that the background task and iterateAndDeleteSelectedFileAndFolders read
     * the same storage choice.
     */
    int deleteFrom;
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

            // Below API 23 (M), deleting from the SD card is refused before any work starts.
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
                // The old grant is cleared, so each SD card delete asks for the document tree
                // again.
                uriFromDocumentTree = null;
                Global.SDCARD_ACCESS_STATE = 0;
            }

            @Override
            protected Boolean doInBackground (Void... voids)
            {
                try
                {
                    // The picker is opened only for SD card deletes. Internal deletes use
                    // uriFromDocumentTree as null without reading it.
                    if (deleteFrom == Global.SDCARD_STORAGE)
                    {
                        LaunchActivity.this.createDocumentTreeDialog ();
                    }

                    // A copy of the shared selection is taken, so later changes to the global list
                    // do not affect this loop.
                    ArrayList<String> selectedFileAndFoldersAL = new ArrayList <> (Global.selectedPathsForExplorerActionsAL);
                    iterateAndDeleteSelectedFileAndFolders (selectedFileAndFoldersAL);

                    // true means the loop finished, not that every item was deleted. Failures for
                    // single items are caught inside the loop.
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

    private void iterateAndDeleteSelectedFileAndFolders (List<String> selectedFileAndFoldersAL)
    {
        // Each item is tried on its own, and an exception only skips that item. Only SD card
        // failures show a message.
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
     * The explorer actions are reset first, so the selection is cleared whatever the result. null
     * is reported as cancelled by the user and false as a failed delete.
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

        // While search results are showing, a dialog confirms the delete and no listing is
        // reloaded.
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
}

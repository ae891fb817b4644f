/*
 * Shows the files and folders picked for sending, uploads them in the background with an expiry of
 * 1 to 24 days, and shows the resulting link for sharing. The files come either from another
 * screen of the app, which leaves paths in Global.selectedPathsToSendAL, or from another app
 * through an ACTION_SEND or ACTION_SEND_MULTIPLE intent, whose content uris are resolved to file
 * paths. Nothing is listed or uploaded until storage permission is granted. The upload task
 * reports back through setStatusOnTheMainUIThread and setProgressBarOnTheMainUIThread. The button
 * label then holds the state: "Retry" runs the upload again, and "close" leaves the screen for the
 * screen recorded in comingFrom.
 */
package ixdeno.client;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import ixdeno.client.log.Log;
import ixdeno.client.service.Common;
import ixdeno.client.utils.CommonActivityUtil;
import ixdeno.client.utils.DeviceDetails;
import ixdeno.client.utils.Global;
import ixdeno.client.utils.LaunchActivityUtil;
import ixdeno.client.utils.SendTo_WithNoEmail;
import ixdeno.client.utils.Util;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Regions;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Executors;

public class SendToWithNoEmailActivity extends BaseMenuActivity {


    /**
     * When checked, the user may type a custom expiry. When unchecked, validateForm always uses 24
     * days.
     */
    private CheckBox expiresInCB;

    private EditText expiresInET;
    private ImageView sendToShareBtn;
    private RelativeLayout expiresInRL;
    private RelativeLayout uploadStatusRL;
    private ProgressBar progressbar;
    private TextView progressbarPerc;

    /**
     * Copied from the checkbox by validateForm on each upload attempt.
     */
    private boolean expiresIn_IsCBChecked = false;
    /**
     * Every upload first passes through validateForm, which overwrites this value. So the 2 here
     * is never what gets sent.
     */
    private int expiresInDays = 2; // days should be between 1 to 24 days;
    Button uploadButton;
    private ScrollView scrollView;
    private TextView uploadStatus;

    TextView _fileList;
    /**
     * Compared case-insensitively with "fileExplorerActivity", "historyActivity", "externalApp"
     * and "launchExplorerActivity". checkAndHandleInputFile overwrites it with an intent extra,
     * which may be null; a null value gets the default path header and navigation to
     * LaunchActivity.
     */
    String comingFrom = "fileExplorerActivity";

    /**
     * Must match the case tested in onRequestPermissionsResult, or a granted permission would
     * never lead to the files being handled.
     */
    private final int REQUEST_WRITE_STORAGE_REQUEST_CODE = 141;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sendto_with_no_email);
        // The screen is locked to portrait.
        this.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // These globals are filled lazily because they can be null again after the process
        // restarts. The executor is needed later by the upload AsyncTask.
        if(Global.executor==null){
            Global.executor= Executors.newFixedThreadPool(Global.nThreads);
        }

        //Persistant values after the app restarts
        if(Global.DOWNLOADS_PATH==null)
            Global.DOWNLOADS_PATH= LaunchActivityUtil.SINGLETON.getDirectoryDownloadsPath();
        // Only the null check is made here; DeviceDetails.getDeviceDetails is expected to fill the
        // identifier.
        if(Global.AMAZON_COGNITO_END_USER_IDENTIFIER==null)
            DeviceDetails.getDeviceDetails(this);

        //Global objects
        if(Common.SINGLETON.credentialsProvider==null)
            Common.SINGLETON.credentialsProvider = new CognitoCachingCredentialsProvider(getApplicationContext(),Common.SINGLETON.developerProvider,Regions.US_EAST_1);

        // View lookup must come first, because the listener setup, the progress bar setup and the
        // file handling all use these fields.
        readUIFields();
        setActionBarIcon();
        initializeCircularProgressbar();
        initializeSetOnClickListeners();
        //Selected files are shown and uploaded once the storage permission is available
        checkForReadStoragePermissionsAndHandleInputFiles();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Shows only a back arrow tinted with the text color, with no title and no shadow under the
     * bar.
     */
    private void setActionBarIcon()
    {
        try {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowTitleEnabled(false);
                actionBar.setElevation(0);
                Drawable upArrow = getResources().getDrawable(R.drawable.abc_ic_ab_back_material);
                upArrow.setColorFilter(getResources().getColor(R.color.textColor), PorterDuff.Mode.SRC_ATOP);
                actionBar.setHomeAsUpIndicator(upArrow);
            }
        }
        catch (Exception ex)
        {
            Log.logExceptionWithSysout(ex);
        }
    }

    /**
     * Finds every view this screen uses. The progress bar itself is looked up in
     * initializeCircularProgressbar.
     */
    private void readUIFields()
    {
        try {

            _fileList=(TextView)findViewById(R.id.file_list);
            expiresInRL=(RelativeLayout) findViewById(R.id.expires_in_rl);
            expiresInCB = (CheckBox) findViewById(R.id.expires_in_cb);
            expiresInET = (EditText) findViewById(R.id.expires_in_et);
            uploadButton = (Button) findViewById(R.id.btn_upload);
            uploadStatusRL=(RelativeLayout) findViewById(R.id.upload_status_rl);
            sendToShareBtn=(ImageView) findViewById(R.id.send_to_share_btn);
            uploadStatus = (TextView) findViewById(R.id.upload_status);
            scrollView = (ScrollView) findViewById(R.id.send_to_with_no_email_scrollview);
            progressbarPerc=(TextView)findViewById(R.id.circularProgressbarPerc);

        }
        catch (Exception ex)
        {
            Log.logExceptionWithSysout(ex);
        }
    }

    /**
     * Builds the text listing the files that are about to be sent. Each entry is indented by four
     * spaces. It also hides and clears any earlier upload status, so a new selection never shows a
     * stale link.
     */
    private void checkAndShowSelectedFilesInUI()
    {
        try
        {
            //Converting to text string
            StringBuilder listOfSelectedFiles = new StringBuilder();
            // Shares from another app and from history get no header. Otherwise the list starts
            // with the copied folder, followed by "/" and a newline.
            if (comingFrom != null && (comingFrom.equalsIgnoreCase("historyActivity") ||
                     comingFrom.equalsIgnoreCase("externalApp") ))
            {
                listOfSelectedFiles = new StringBuilder();
            }
            else
            {
                if(Global.copiedPath!=null)
                    listOfSelectedFiles=new StringBuilder(Global.copiedPath+"/\n");
            }

            // Each entry is handled in its own try, so one bad path is logged and skipped while
            // the rest still get listed.
            for (String selectedPath : Global.selectedPathsToSendAL) {

                try
                {
                    File file = new File(selectedPath);
                    String fileNameWithOutputPath = file.getPath();
                    String fileName = file.getName();

                    //Show the full path for history and external shares, only the name otherwise
                    if (comingFrom != null && (comingFrom.equalsIgnoreCase("historyActivity") ||  comingFrom.equalsIgnoreCase("externalApp")) )
                        fileName = fileNameWithOutputPath;

                    //Check if its a folder. If so, append /* else, just append file name
                    if (file.isDirectory()) {
                        listOfSelectedFiles.append("    ").append(fileName).append("/*.*\n");
                    } else {
                        listOfSelectedFiles.append("    ").append(fileName).append("\n");
                    }
                }
                catch (Exception ex)
                {
                    Log.logExceptionWithSysout(ex);
                }
            }

            //Show in the UI
            StringBuilder listOfSelectedFiles_final = new StringBuilder(Util.userUnderstandablePath(listOfSelectedFiles.toString()));
            // The list is shown only after it passes through Util.userUnderstandablePath.
            _fileList.setText(listOfSelectedFiles_final.toString());

            //clear data
            uploadStatusRL.setVisibility(View.GONE);
            uploadStatus.setText("");
        }
        catch (Exception ex)
        {
            Log.logExceptionWithSysout(ex);
        }
    }
    /**
     * The bar starts hidden at 0 of 100. validateFormAndUpload makes it visible, and
     * setProgressBar moves it as percentages arrive.
     */
    private void initializeCircularProgressbar()
    {
        try {

            Drawable progressDrawable = getResources().getDrawable(R.drawable.circular_sendto);
            progressbar = (ProgressBar) findViewById(R.id.circularProgressbar);
            progressbar.setProgress(0);
            // The secondary progress is set to the full value, so that layer of the drawable is
            // always drawn in full behind the primary progress.
            progressbar.setSecondaryProgress(100);
            progressbar.setMax(100);
            progressbar.setProgressDrawable(progressDrawable);
            progressbar.setVisibility(View.GONE);
        }
        catch (Exception ex)
        {
            Log.logExceptionWithSysout(ex);
        }
    }
    /**
     * Each listener only hands off to the matching _Onclick method.
     */
    private void initializeSetOnClickListeners()
    {
        try {
            expiresInCB.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    expiresInCB_Onclick();
                }
            });

            uploadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    uploadButton_Onclick();
                }
            });

            sendToShareBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendToShareBtn_Onclick();
                }
            });
        }
        catch (Exception ex)
        {
            Log.logExceptionWithSysout(ex);
        }
    }
    /**
     * On Android 6 and above, WRITE_EXTERNAL_STORAGE must be granted at runtime. Until it is, the
     * files are handled later, in onRequestPermissionsResult. On older versions the permission
     * comes with the install, so the files are handled straight away.
     */
    private void checkForReadStoragePermissionsAndHandleInputFiles()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_STORAGE_REQUEST_CODE);
        }
        else
        {
            checkAndHandleInputFile();
        }
    }
    //>=android23 devices
    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // A denial or a cancelled request, which gives empty arrays, only shows a toast.
            // Nothing is listed or uploaded on this screen in that case.
            case REQUEST_WRITE_STORAGE_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    checkAndHandleInputFile();
                } else {
                    String more ="Could not read your storage. You can change permissions from Settings -> App permissions";
                    LaunchActivityUtil.SINGLETON.showToastMessage(SendToWithNoEmailActivity.this, more);
                }
            }
        }
    }
    /**
     * Ticking the box prefills 2 days and puts the cursor at the end of the text so it can be
     * edited. Unticking shows 24 in a disabled field and explains this in a 4000 ms toast near the
     * bottom.
     */
    private void expiresInCB_Onclick()
    {
        try {
            if (expiresInCB.isChecked()) {
                expiresInET.setText("2");
                expiresInET.requestFocus();
                expiresInET.setSelection(expiresInET.getText().length());
                expiresInET.setEnabled(true);

            } else {
                expiresInET.setText("24");
                expiresInET.setEnabled(false);
                String msg = "If unchecked,\nfile/folder expires in 24 days";
                CommonActivityUtil.SINGLETON.showToastMessageOnSelectedPosition(getApplicationContext(), msg, Gravity.CENTER_VERTICAL, (Gravity.BOTTOM), 4000);
            }
        }
        catch (Exception ex)
        {
            Log.logExceptionWithSysout(ex);
        }
    }
    /**
     * One button plays two roles. setStatus relabels it "close" or "Retry". Any label other than
     * "close" runs the upload again.
     */
    private void uploadButton_Onclick()
    {
        try {
            if (uploadButton.getText().toString().equalsIgnoreCase("close")) {
                checkAndRedirectToRespectiveActivityOnClose();
            } else {
                validateFormAndUpload();
            }
        }
        catch (Exception ex)
        {
            Log.logExceptionWithSysout(ex);
        }
    }
    /**
     * Reads the link back from the status text instead of keeping it in a field. This is why
     * setStatus must leave the plain link there.
     */
    private void sendToShareBtn_Onclick()
    {
        try {
            String sendToShareURL = uploadStatus.getText().toString();
            // Status text that is not a link, such as an error message, is refused with a toast.
            if (!sendToShareURL.startsWith("http")) {
                String title = "Invalid URL to share with...";
                Toast.makeText(getApplicationContext(), title, Toast.LENGTH_LONG).show();
                return;
            }
            // The link is sent as plain text, after a short recommendation, through the system
            // chooser.
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, "Ixdeno - File Sharing & Explorer Redefined");
            String textMsg = "Hey, I found this app useful for fast file sharing!!!\n\n";
            String shareURL = textMsg + sendToShareURL;
            intent.putExtra(Intent.EXTRA_TEXT, shareURL);
            startActivity(Intent.createChooser(intent, "Share with..."));

        }
        catch (Exception ex)
        {
            Log.logExceptionWithSysout(ex);
        }
    }
    /**
     * super is not called. Back always opens another screen in place of the default back
     * behaviour.
     */
    @Override
    public void onBackPressed() {
        checkAndRedirectToRespectiveActivityOnClose();
    }
    /**
     * History goes back to HistoryActivity. launchExplorerActivity, external shares, a null value
     * and any other value all open LaunchActivity.
     */
    private void checkAndRedirectToRespectiveActivityOnClose()
    {
        try
        {
            if (comingFrom != null && comingFrom.equalsIgnoreCase("launchExplorerActivity"))
            {
                //on Back Press, go to LaunchActivity
                Intent intent = new Intent(this, LaunchActivity.class);
                startActivity(intent);
            }
            else if (comingFrom != null && comingFrom.equalsIgnoreCase("historyActivity"))
            {
                //on Back Press, go to historyActivity
                Intent intent = new Intent(this, HistoryActivity.class);
                startActivity(intent);
            }
            else
            {
                //on Back Press, go to LaunchActivity
                Intent intent = new Intent(this, LaunchActivity.class);
                startActivity(intent);
            }

        }
        catch (Exception ex)
        {
            Log.logExceptionWithSysout(ex);
        }
    }
    /**
     * Decides where the selection comes from, then lists it and starts the upload at once, with no
     * extra tap. Both send actions need a non-null MIME type, or the intent is treated as coming
     * from inside the app.
     */
    private void checkAndHandleInputFile()
    {
        try {
            // Get intent, action and MIME type
            Intent intent = getIntent();
            String action = intent.getAction();
            String type = intent.getType();

            //Check if its share from different screen/app or from Ixdeno(from "File Explorer" screen)
            if (Intent.ACTION_SEND.equals(action) && type != null) {
                // An external share replaces whatever was selected inside the app before, so old
                // paths are never sent with it.
                resetSelectedPaths();
                comingFrom = "externalApp";
                handleSendFile(intent); // Handle single file being sent

            } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
                resetSelectedPaths();
                comingFrom = "externalApp";
                handleSendMultipleFile(intent); // Handle multiple files being sent

            } else {

                //If it comes from any activity, get the value and then show the selected files in UI
                comingFrom = intent.getStringExtra("comingFrom");

                //Show selected items
                checkAndShowSelectedFilesInUI();
                // For in-app callers, the selection in Global.selectedPathsToSendAL is used
                // exactly as the caller left it.
                validateFormAndUpload();
            }

        }
        catch (Exception ex)
        {
            Log.logExceptionWithSysout(ex);
        }

    }
    /**
     * Creates the shared selection list if it does not exist yet, or empties it in place.
     */
    private void resetSelectedPaths()
    {
        if (Global.selectedPathsToSendAL == null) {
            Global.selectedPathsToSendAL = new ArrayList<>();
        } else {
            Global.selectedPathsToSendAL.clear();
        }
    }
    /**
     * Adds at most one path. A uri that cannot be resolved, or that points inside the app's
     * private data folder, is dropped. validateFormAndUpload then reports that nothing is
     * selected.
     */
    private void handleSendFile(Intent intent) {
        try {
            // Get full path of the file and add to Global.selectedPathsToSendAL
            Uri fileURI = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (fileURI != null) {
                String fullFilePath = getFilePathFromUri(fileURI);
                if (fullFilePath != null && !isInAppDataDir(fullFilePath))
                    Global.selectedPathsToSendAL.add(fullFilePath);
            }

            //Show selected items
            checkAndShowSelectedFilesInUI();
            validateFormAndUpload();
        }
        catch (Exception ex)
        {
            Log.logExceptionWithSysout(ex);
        }
    }
    /**
     * Works like handleSendFile for a list of uris. Each uri is resolved and filtered on its own,
     * so some may be dropped while others are kept.
     */
    private void handleSendMultipleFile(Intent intent) {
        try {
            // Get full paths of the files and add to Global.selectedPathsToSendAL
            ArrayList<Uri> fileURIs = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (fileURIs != null) {
                for (Uri fileURI : fileURIs) {
                    String fullFilePath = getFilePathFromUri(fileURI);
                    if (fullFilePath != null && !isInAppDataDir(fullFilePath))
                        Global.selectedPathsToSendAL.add(fullFilePath);
                }
            }

            //Show selected items
            checkAndShowSelectedFilesInUI();
            validateFormAndUpload();
        }
        catch (Exception ex)
        {
            Log.logExceptionWithSysout(ex);
        }
    }
    /**
     * Canonical paths resolve ".." and symbolic links before the comparison. Adding the separator
     * stops a sibling folder from matching: for a data folder of /data/user/0/app, the path
     * /data/user/0/app2/f is outside and /data/user/0/app/f is inside.
     */
    private boolean isInAppDataDir(String path) {
        try {
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            String canonicalPath = new File(path).getCanonicalPath();
            return canonicalPath.equals(dataDir) || canonicalPath.startsWith(dataDir + File.separator);
        } catch (Exception ex) {
            Log.logExceptionWithSysout(ex);
            // A path that cannot be made canonical is treated as inside, so it is not sent.
            return true;
        }
    }
    /**
     * Looks up the MediaStore DATA column for the uri and reads the first row. A null cursor gives
     * null. A missing column or an empty result throws, which is logged and also gives null.
     */
    private String getFilePathFromUri(Uri fileURI) {
        String filePath = null;
        try {
            String[] filePathColumn = {MediaStore.Images.Media.DATA};
            ContentResolver resolver = this.getContentResolver();
            Cursor cursor = resolver.query(fileURI, filePathColumn, null, null, null);
            if (cursor == null) {
                return null;
            }
            try {
                cursor.moveToFirst();
                // The cursor is closed in the finally block even when reading the row throws.
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                filePath = cursor.getString(columnIndex);
            } finally {
                cursor.close();
            }
        }
        catch (Exception ex)
        {
            Log.logExceptionWithSysout(ex);
        }
        return filePath;
    }
    /**
     * Checks that something is selected and that the expiry is valid, then locks the form and runs
     * the upload on Global.executor, off the UI thread.
     */
    private void validateFormAndUpload()
    {
        try
        {
            //If no files are selected, do not do anything
            if (Global.selectedPathsToSendAL == null || Global.selectedPathsToSendAL.size() <= 0)
            {
                // This also covers shares whose uris were all dropped during resolution.
                String msg = "No file/folder selected to send to";
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
                return;
            }

            //Validate form and set the errors
            boolean isValid = validateForm();
            // An invalid expiry leaves the button enabled, so the user can correct the number and
            // tap again.
            if (isValid == false) {
                // enable upload button
                uploadButton.setEnabled(true);
                return;
            }
            //hide the keyboard
            hideKeyboard();

            // disable upload button
            uploadButton.setEnabled(false);

            //show circular progress bar
            progressbar.setVisibility(View.VISIBLE);
            // The button is disabled before the task starts so that repeated taps cannot start a
            // second upload. setStatus enables it again once a result arrives.
            progressbar.setProgress(0);
            progressbarPerc.setText("0%");

            //Since this is happening in the UI thread, start async task
            new AsyncTask<Void, Void, Void>() {

                // All feedback is sent by the uploader through the public UI-thread setters.
                // onPreExecute and onPostExecute are left empty.
                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        // Name for this upload: current folder name when coming from the file explorer
                        String randomString = "ixdenoShare";
                        // When the files come from the file explorer, the upload is named after
                        // FileExplorerActivity.currentDir. Every other source uses the fixed name
                        // ixdenoShare.
                        if (comingFrom != null && comingFrom.equalsIgnoreCase("fileExplorerActivity"))
                            randomString = FileExplorerActivity.currentDir.getName();

                        // The activity is passed twice, once as a context and once to receive the
                        // progress and status calls.
                        new SendTo_WithNoEmail().uploadFileToS3AndSendToFriend(SendToWithNoEmailActivity.this, SendToWithNoEmailActivity.this, randomString, Global.selectedPathsToSendAL, expiresInDays);

                    } catch (Exception ex) {

                        // Connection-type failures say the network is unreachable; any other
                        // failure says the upload failed. Both offer "Retry".
                        String exMsg = ex.getMessage() == null ? "" : ex.getMessage();
                        // The message is sorted by its text. The three phrases are matched in
                        // lower case, and ENETUNREACH is matched case-sensitively. A null message
                        // becomes an empty string and so counts as a general failure.
                        if (exMsg.toLowerCase().contains("failed to connect") || exMsg.toLowerCase().contains("connect failed")
                                || exMsg.toLowerCase().contains("unable to resolve host") || exMsg.contains("ENETUNREACH")) {

                            String msg = "Network is unreachable \nPlease check your connection and try again";
                            setStatusOnTheMainUIThread(msg, Global.ERROR, "Retry");
                            Log.logException("validateFormAndUpload: " + ex);
                        } else {
                            setStatusOnTheMainUIThread("Failed to upload. Please try again", Global.FAILED, "Retry");
                            Log.logExceptionWithSysout(ex);
                        }
                    }
                    // Nothing is returned; the outcome is shown only through setStatus.
                    return null;
                }

                @Override
                protected void onPreExecute() {
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                }
            }.executeOnExecutor(Global.executor);
        }
        catch (Exception ex)
        {
            Log.logExceptionWithSysout(ex);
        }

    }
    /**
     * Returns true only when expiresInDays has been set to a value from 1 to 24. With the box
     * checked, "30" and "abc" both put the same error on the field and return false. With the box
     * unchecked, 24 is used.
     */
    private boolean validateForm()
    {
        try
        {
            //Check for check box checked value
            expiresIn_IsCBChecked=expiresInCB.isChecked();
            // The field is read only while the box is checked.
            if (expiresIn_IsCBChecked) {
                //If set, get the number of days
                String daysStr = expiresInET.getText().toString();
                try {
                    expiresInDays = Integer.parseInt(daysStr);
                    // Both ends of the range are allowed: 1 and 24 pass.
                    if (expiresInDays < 1 || expiresInDays > 24) {
                        expiresInET.requestFocus();
                        expiresInET.setError("Days should be in between 1 to 24");
                        return false;
                    }
                } catch (Exception ex) {
                    expiresInET.requestFocus();
                    expiresInET.setError("Days should be in between 1 to 24");
                    return false;
                }
            } else {
                //If not set, set it to maximum limit (24 days)
                expiresInDays = 24;
            }
            ////if everything is good return true
            return true;

        }
        catch (Exception ex)
        {
            Log.logExceptionWithSysout(ex);

        }
        return false;
    }
    /**
     * The Up arrow returns to HistoryActivity only for history. Every other source goes to
     * LaunchActivity. Unlike onBackPressed, it still calls super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if(item.getItemId() == android.R.id.home) {
            if(comingFrom!=null && comingFrom.equalsIgnoreCase("historyActivity")) {
                //on Up button press, go to historyActivity
                Intent intent = new Intent(this, HistoryActivity.class);
                startActivity(intent);
            }
            else
            {
                //on Up button press, go to LaunchActivity
                Intent intent = new Intent(this, LaunchActivity.class);
                startActivity(intent);
            }
        }
        return super.onOptionsItemSelected(item);
    }
    //make hide the keyboard
    private void hideKeyboard()
    {
        try {
            // The window token comes from the focused view. If no view has focus, there is no
            // keyboard to hide.
            View v = this.getCurrentFocus();
            if (v != null)
            {
                InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        } catch (Exception ex) {
            Log.logExceptionWithSysout(ex);
        }
    }
    /**
     * Can be called from a background thread, such as the upload task. The update is posted
     * through runOnUiThread, because views may only be changed on the UI thread.
     */
    public void setStatusOnTheMainUIThread(final String statusMsg, final int status, final String uploadBtnName)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setStatus(statusMsg, status, uploadBtnName);
            }
        });
    }
    /**
     * Writes the message and its color, scrolls so the message can be seen, and relabels the
     * button. SUCCESS, FAILED and ERROR enable the button again. INFO enables it only when the new
     * label is "close".
     */
    public void setStatus(String message, int messageType, String uploadBtnName)
    {
        try
        {
            // The trailing blank lines do not affect the startsWith("http") check in
            // sendToShareBtn_Onclick, which reads this text back.
            String newMessage = message + "\n\n";
            uploadStatus.setText(newMessage);

            //scroll down
            scrollView.fullScroll(ScrollView.FOCUS_DOWN);

            //change button name
            uploadButton.setText(uploadBtnName);
            if (messageType == Global.SUCCESS) {
                uploadStatus.setTextColor(Color.rgb(46, 139, 87));
                uploadStatus.setTypeface(null, Typeface.BOLD);
                uploadButton.setEnabled(true);
            } else if (messageType == Global.FAILED || messageType == Global.ERROR) {

                uploadStatus.setTextColor(Color.rgb(255, 0, 51));
                uploadButton.setEnabled(true);
            } else if (messageType == Global.INFO) {
                //Good shade of peacock blue - flat ui color code - #2e708f
                uploadStatus.setTextColor(Color.rgb(46, 112, 143));
                // An INFO update with any other label keeps the button disabled while the upload
                // is still in progress.
                if (uploadBtnName.equalsIgnoreCase("close")) {
                    uploadButton.setEnabled(true);
                }
                // When the message is a link, the share row is shown and the share chooser opens
                // at once, without a tap.
                if (message.startsWith("http")) {
                    //If its a ixdeno link, pop up with the link in share mode
                    uploadStatusRL.setVisibility(View.VISIBLE);
                    sendToShareBtn_Onclick();
                }
            }

        }
        catch (Exception ex)
        {
            Log.logExceptionWithSysout(ex);
        }
    }
    /**
     * The background counterpart of setProgressBar, posted through runOnUiThread.
     */
    public void setProgressBarOnTheMainUIThread(final int percent)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setProgressBar(percent);
            }
        });
    }
    public void setProgressBar(int percent)
    {
        try {
            // The bar's maximum is 100, so the value is a percentage. It is shown unchanged, for
            // example 42 gives "42%".
            progressbar.setProgress(percent);
            progressbarPerc.setText(percent + "%");
        }
        catch (Exception ex)
        {
            Log.logExceptionWithSysout(ex);
        }
    }
}

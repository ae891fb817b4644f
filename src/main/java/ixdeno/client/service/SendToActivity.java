/*
 * Lets the user pick recipients for the files and folders in Global.selectedPathsToSendAL and
 * starts sending them. onCreate binds the views and builds the file list, restoring any typed
 * From/To text kept in Global. It loads device contacts into the To field's autocomplete, asking
 * for permission first when needed, and resolves the sender address on the shared executor. The
 * send button validates the input, then a background task settles the sender's verification and
 * posts the upload to the UI thread. Several views are held in static fields so the static
 * setStatus and setProgressBar can update them, which works only after onCreate has bound them.
 */
package ixdeno.client.service;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.Patterns;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import ixdeno.client.BaseMenuActivity;
import ixdeno.client.ContactsActivity;
import ixdeno.client.FileExplorerActivity;
import ixdeno.client.HistoryActivity;
import ixdeno.client.LaunchActivity;
import ixdeno.client.R;
import ixdeno.client.contacts.ContactsItem;
import ixdeno.client.contacts.ContactsMultiAutoCompleteArrayAdapter;
import ixdeno.client.contacts.ContactsReadStateListener;
import ixdeno.client.log.Log;
import ixdeno.client.utils.CommonActivityUtil;
import ixdeno.client.utils.ContactsUtil;
import ixdeno.client.utils.Global;
import ixdeno.client.utils.SendToFriend;
import ixdeno.client.utils.SendToUtil;
import ixdeno.client.utils.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * Listens for the end of a contacts read so the To field's suggestions can be rebuilt; onCreate
 * registers the activity itself as that listener.
 */
public class SendToActivity extends BaseMenuActivity implements ContactsReadStateListener {
    /**
     * Fetched again on every putSharedPreferences call rather than once in onCreate.
     */
    SharedPreferences sharedpreferences;

    /**
     * Records the checkbox state at the moment validateRecipients accepts the form.
     */
    private boolean _expiresInCBChecked = false;
    //TODO set default expire days from configuration
    private int _expiresInDays = 2;
    /**
     * Text of the comments field, taken only after the recipients pass validation and then handed
     * to the upload.
     */
    private String _comments;
    private CheckBox _expiresInCB;
    private EditText _expiresInET;

    // UI references.
    EditText _commentsET;
    EditText _fromEmail;
    EditText _toEntries;
    /**
     * These static views point at the views of whichever instance ran onCreate last, so the static
     * setStatus and setProgressBar act on that screen.
     */
    static Button _sendToButton;
    private static TextView _sendStatus;
    private static ScrollView _scrollView;
    /**
     * Set in onCreate and cleared in onPause, so onResume can tell the first resume after creation
     * from later ones.
     */
    private static boolean onCreateCalled;

    /**
     * Bound to the same view id as _toEntries, so autocomplete and the typed recipient text share
     * one widget.
     */
    private MultiAutoCompleteTextView select_contact;
    private ArrayAdapter adapter;
    private static ProgressBar circularProgressbar;
    private static TextView _circularProgressbarPerc;
    TextView _fileList;
    private ImageView openContactsIconBtn;
    /**
     * Replaced in readUIFields by the "comingFrom" intent extra, which may be null; every
     * comparison below checks for null first.
     */
    String comingFrom = "fileExplorerActivity";

    /**
     * Request code that onRequestPermissionsResult matches to recognise the contacts permission
     * reply.
     */
    private final int PERMISSIONS_REQUEST_READ_CONTACTS = 105;
    /**
     * These three lists are replaced on each validateRecipients call; the send task reads
     * validEmails and validContacts after that.
     */
    ArrayList<String> validEmails = new ArrayList<String>();
    ArrayList<String> validContacts = new ArrayList<String>();
    ArrayList<String> invalidEntries = new ArrayList<String>();

    /**
     * The order matters: readUIFields must bind the views before the listeners and progress bar
     * use them, and the listener must be registered before contacts are read, because the read is
     * passed that field.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onCreateCalled = true;
        setContentView(R.layout.sendto);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // One pool is created lazily and then shared through Global; both background tasks in this
        // class run on it.
        if (Global.executor == null)
            Global.executor = Executors.newFixedThreadPool(Global.nThreads);

        readUIFields();
        setActionBarIcon();
        registerContactsReadStateListener(this);
        checkForPermissionsAndReadContacts();
        checkForLoggedInOrSavedEmailId();

        initializeCircularProgressbar();
        initializeSetOnClickListeners();

    }

    @Override
    public void onPause() {
        super.onPause();
        onCreateCalled = false;
    }

    /**
     * On a resume that did not follow onCreate, the adapter is rebuilt so that contacts added to
     * Global.deviceContactsList in the meantime show up, such as addresses added after a send.
     */
    @Override
    public void onResume() {
        super.onResume();

        // If onCreate() has just been executed, skip code below to avoid double
        // execution.
        if (onCreateCalled) {
            return;
        } else {
            if (Global.deviceContactsList.size() > 0)
                autoSuggestFromDeviceContacts();
        }
    }
    /**
     * Turns on the up arrow, which onOptionsItemSelected handles as android.R.id.home; any failure
     * is only logged.
     */
    private void setActionBarIcon() {
        try {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                actionBar.setDisplayShowTitleEnabled(false);
                actionBar.setElevation(0);
            }
        } catch (Exception e) {
            Log.logExceptionWithSysout(e);
        }
    }

    private void readUIFields() {
        _fileList = (TextView) findViewById(R.id.file_list);

        _fromEmail = (EditText) findViewById(R.id.input_fromemail);
        _toEntries = (EditText) findViewById(R.id.input_toemails);
        _commentsET = (EditText) findViewById(R.id.input_comments);
        _expiresInCB = (CheckBox) findViewById(R.id.expires_in_cb);
        _expiresInET = (EditText) findViewById(R.id.expires_in_et);
        _sendToButton = (Button) findViewById(R.id.btn_sendto);
        _sendStatus = (TextView) findViewById(R.id.send_status);

        _scrollView = (ScrollView) findViewById(R.id.sendto_scrollview);
        _circularProgressbarPerc = (TextView) findViewById(R.id.circularProgressbarPerc);
        select_contact = (MultiAutoCompleteTextView) this.findViewById(R.id.input_toemails);
        openContactsIconBtn = (ImageView) this.findViewById(R.id.open_contacts_icon);

        comingFrom = getIntent().getStringExtra("comingFrom");

        String fileList = "";
        if (comingFrom == null || !comingFrom.equalsIgnoreCase("historyActivity")) {
            String copiedPath = Global.copiedPath;
            if (copiedPath != null)
                fileList = copiedPath + "/\n";
        }

        for (String pathForFileChooser : Global.selectedPathsToSendAL) {
            // A path that throws is printed and skipped, and the rest of the list is still built.
            try {
                File file = new File(pathForFileChooser);
                String filePath = file.getPath();
                String fileName = file.getName();
                if (file.isDirectory()) {
                    fileList = fileList + "    " + ((comingFrom==null || !comingFrom.equalsIgnoreCase("historyActivity")) ? fileName : filePath) + "/*.*\n";
                } else {
                    fileList = fileList + "    " + ((comingFrom==null || !comingFrom.equalsIgnoreCase("historyActivity")) ? fileName : filePath) + "\n";
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        fileList = Util.userUnderstandablePath(fileList);
        _fileList.setText(fileList);
        _sendStatus.setText("");

        // From and To come back from Global, where the contacts-icon click stored them before
        // leaving this screen.
        _fromEmail.setText(Global.FROM_EMAIL);
        //TODO use StringBuilder instead of String
        String toEntries = Global.TO_ENTRIES;
        if (toEntries.length() > 0 && !toEntries.trim().endsWith(","))
            toEntries = toEntries + ", ";
        if (Global.selectedContactsAL != null) {
            for (String contactString : Global.selectedContactsAL) {
                toEntries = toEntries + contactString + ", ";
            }
            // Emptied after use so the same picked contacts are not appended again the next time
            // the screen is created.
            Global.selectedContactsAL = new ArrayList<String>();
        }
        _toEntries.setText(toEntries);
        // Puts the caret after the last entry so typing continues the list.
        int pos = _toEntries.getText().length();
        _toEntries.setSelection(pos);

        // Cleared once consumed so a later opening of the screen starts from empty fields.
        Global.FROM_EMAIL = "";
        Global.TO_ENTRIES = "";
    }

    /**
     * When the read status is 2 and the global list already has entries, the adapter is built
     * straight away with no new read. Otherwise contacts are read, after asking for permission
     * first where needed.
     */
    private void checkForPermissionsAndReadContacts() {
        if (Global.myContactsReadStatus == 2 && Global.deviceContactsList.size() > 0)
            autoSuggestFromDeviceContacts();
        else {
            // Runtime permission requests exist only from API 23 (M) on; older devices read the
            // contacts directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, PERMISSIONS_REQUEST_READ_CONTACTS);
            } else {
                ContactsUtil.readContactsList(this, contactsReadStateListener);
            }
        }
    }

    /**
     * Only a granted reply starts a read. A cancelled request arrives with empty arrays and counts
     * as denied, and the adapter is then built from whatever Global.deviceContactsList already
     * holds, possibly nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSIONS_REQUEST_READ_CONTACTS) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                //If the permission is granted then we can read contact. Read contact method.
                ContactsUtil.readContactsList(this, contactsReadStateListener);
            } else {
                showToastMessage("Until you grant the permission, we cannot read your contacts");
                autoSuggestFromDeviceContacts();
            }
        }
    }

    /**
     * Shows a long toast and centres its text when the toast's message view can be found.
     */
    private void showToastMessage(String message) {
        Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
        TextView v = (TextView) toast.getView().findViewById(android.R.id.message);
        if (v != null) v.setGravity(Gravity.CENTER);
        toast.show();
    }

    /**
     * The comma tokenizer makes each recipient between commas complete separately. The adapter
     * gets a new list filled from the global one, and suggestions appear after two typed
     * characters.
     */
    private void autoSuggestFromDeviceContacts() {
        select_contact.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());

        /* create ArrayAdapter and list of suggestions to it */
        List<ContactsItem> results = new ArrayList<ContactsItem>();
        for (ContactsItem contactsItem : Global.deviceContactsList) results.add(contactsItem);
        // following code is to provide ability to show a custom!!! row for autosuggest items.
        adapter = new ContactsMultiAutoCompleteArrayAdapter(this, R.layout.contacts_multiauto_complete_view, results);

        select_contact.setThreshold(2);
        select_contact.setAdapter(adapter);
    }

    /**
     * Max 100 with a full secondary progress of 100 draws the whole ring as a background. The bar
     * stays hidden until a send starts.
     */
    private void initializeCircularProgressbar() {
        Drawable thinRing = getResources().getDrawable(R.drawable.circular_sendto);
        circularProgressbar = (ProgressBar) findViewById(R.id.circularProgressbar);
        circularProgressbar.setProgress(0);
        circularProgressbar.setSecondaryProgress(100);
        circularProgressbar.setMax(100);
        circularProgressbar.setProgressDrawable(thinRing);
        circularProgressbar.setVisibility(View.GONE);
    }

    private void initializeSetOnClickListeners() {

        // Saves the typed From and To text to Global before opening the contacts screen, so
        // readUIFields can put it back when this screen is created again.
        openContactsIconBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String fromEmailId = _fromEmail.getText().toString();
                String newToEntryText = _toEntries.getText().toString();

                Global.FROM_EMAIL = fromEmailId;
                Global.TO_ENTRIES = newToEntryText;

                Intent myIntent = new Intent(SendToActivity.this, ContactsActivity.class);
                startActivity(myIntent);
            }
        });
        // Checked makes the days field editable with 2 as its value. Unchecked fixes it at "24"
        // and disables it; validateRecipients then uses 24 whatever the field holds.
        _expiresInCB.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (_expiresInCB.isChecked()) {
                    _expiresInET.setText("2");
                    _expiresInET.requestFocus();
                    _expiresInET.setSelection(_expiresInET.getText().length());
                    _expiresInET.setEnabled(true);
                } else {
                    _expiresInET.setText("24");
                    _expiresInET.setEnabled(false);
                    CommonActivityUtil.SINGLETON.showToastMessageOnSelectedPosition(getApplicationContext(), "If unchecked,\nfile/folder expires in 24 days", 16, Gravity.BOTTOM, 4000);
                }
            }
        });

        // for send button
        _sendToButton.setOnClickListener(new View.OnClickListener() {
            // The button label also works as state: once setStatus relabels it "close", a press
            // leaves the screen instead of sending.
            public void onClick(View v) {
                // if button text is "close" then redirect to respective activity when pressing close
                if (_sendToButton.getText().toString().equalsIgnoreCase("close")) {
                    checkAndRedirectToRespectiveActivityOnClose();
                } else {
                    validateRecipientsAndSendTo();
                }
            }
        });
    }

    //To catch the Back button
    @Override
    public void onBackPressed() {
        // Does not call super, so the activity is not simply finished; the origin screen is
        // started instead.
        checkAndRedirectToRespectiveActivityOnClose();
    }

    /**
     * Maps the origin to a screen: launchExplorerActivity to LaunchActivity, fileExplorerActivity
     * and contactsActivity to FileExplorerActivity, historyActivity to HistoryActivity, and null
     * or anything else to LaunchActivity.
     */
    private void checkAndRedirectToRespectiveActivityOnClose() {
        if (comingFrom != null && comingFrom.equalsIgnoreCase("launchExplorerActivity")) {
            Intent myIntent = new Intent(SendToActivity.this, LaunchActivity.class);
            startActivity(myIntent);
        } else if (comingFrom != null && comingFrom.equalsIgnoreCase("fileExplorerActivity")) {
            Intent myIntent = new Intent(SendToActivity.this, FileExplorerActivity.class);
            startActivity(myIntent);
        } else if (comingFrom != null && comingFrom.equalsIgnoreCase("historyActivity")) {
            Intent myIntent = new Intent(SendToActivity.this, HistoryActivity.class);
            startActivity(myIntent);
        } else if (comingFrom != null && comingFrom.equalsIgnoreCase("contactsActivity")) {
            Intent myIntent = new Intent(SendToActivity.this, FileExplorerActivity.class);
            startActivity(myIntent);
        } else {
            Intent myIntent = new Intent(SendToActivity.this, LaunchActivity.class);
            startActivity(myIntent);
        }
    }

    /**
     * Decides off the UI thread which sender address to show. A logged-in id wins. A saved id that
     * is verified on the device is used as is. With no saved id, nothing is filled. A saved id not
     * yet verified is checked with the server first.
     */
    private void checkForLoggedInOrSavedEmailId() {

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    if (Global.MY_USERID != null) {
                        fillFromEmail(Global.MY_USERID);
                    } else if (Global.MY_USERID_FROM_SP != null && Global.USERID_VERIFIED_STATUS_FROM_SP != null) {
                        // saved email is already verified
                        Log.addLogEntryWithSysout("*====== Saved user(" + Global.MY_USERID_FROM_SP + "), already verified");
                        fillFromEmail(Global.MY_USERID_FROM_SP);
                    } else if (Global.MY_USERID_FROM_SP == null) {
                        // user is using this app for the first time
                        Log.addLogEntryWithSysout("*====== First time user");
                    } else {
                        // saved email is not verified @device
                        Log.addLogEntryWithSysout("*====== Saved user(" + Global.MY_USERID_FROM_SP + "), NOT verified @device");

                        // A "verified" reply fills the field and stores "1" under the
                        // verified-status key. A "no_internet" reply shows an error and labels the
                        // button "Send". Any other reply, including null, only logs.
                        String verifiedStatus = SendToUtil.checkEmailVerifiedStatus(Global.ANDROID_ID, Global.MY_USERID_FROM_SP);
                        if (verifiedStatus != null && verifiedStatus.equalsIgnoreCase("verified")) {
                            //saved email is now verified @ server
                            Log.addLogEntryWithSysout("*====== Saved user(" + Global.MY_USERID_FROM_SP + "), verified @server");
                            fillFromEmail(Global.MY_USERID_FROM_SP);
                            putSharedPreferences(Global.SP_VERIFIED_STATUS_KEY, "1");
                        } else if (verifiedStatus != null && verifiedStatus.equalsIgnoreCase("no_internet")) {
                            System.out.println("checkForLoggedInOrSavedEmailId: Network is unreachable \nPlease check your connection and try again");
                            setStatusOnTheMainUIThread("Network is unreachable \nPlease check your connection", Global.ERROR, "Send");
                        } else {
                            //saved email is still not verified @ server
                            Log.addLogEntryWithSysout("*====== Saved user(" + Global.MY_USERID_FROM_SP + "), NOT verified @server");
                        }
                    }
                } catch (Exception e) {
                    // Network failures are recognised only by these substrings of the exception
                    // message; any other exception, or one with no message, is just logged.
                    if (e.getMessage() != null && (e.getMessage().toLowerCase().contains("failed to connect") || e.getMessage().toLowerCase().contains("connect failed") || e.getMessage().toLowerCase().contains("unable to resolve host") || e.getMessage().contains("ENETUNREACH"))) {
                        setStatusOnTheMainUIThread("Network is unreachable \nPlease check your connection", Global.ERROR, "Send");
                        System.out.println("checkForLoggedInOrSavedEmailId: " + e.getMessage());
                    } else {
                        Log.logExceptionWithSysout(e);
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(final Void result) {

            }
        }.executeOnExecutor(Global.executor);
    }

    /**
     * The button is disabled before the task starts. Later, setStatus re-enables it for success
     * and error statuses, or for an info status labelled "close".
     */
    private void validateRecipientsAndSendTo() {
        // check if there is any file/folder selected or not
        if (Global.selectedPathsToSendAL != null &&
                Global.selectedPathsToSendAL.size() > 0) {
            // check the email/contact no. validation
            if (validateRecipients()) {
                hideKeyboard();
                _sendToButton.setEnabled(false);

                circularProgressbar.setVisibility(View.VISIBLE);
                circularProgressbar.setProgress(0);
                _circularProgressbarPerc.setText("0%");
                final String fromEmailId = _fromEmail.getText().toString();
                new AsyncTask<Void, Void, Void>() {
                    // Passed to the upload as a flag. The upload itself starts whether or not it
                    // ends up false.
                    boolean sendEmail = true;

                    @Override
                    protected void onPreExecute() {
                    }

                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                            // Applies only when nobody is logged in. A saved and verified id keeps
                            // sendEmail true. A saved id equal to the typed From is stored, then
                            // checked with the server, and sendEmail turns false unless the reply
                            // is "verified". Any other From is treated as a first-time user:
                            // sendEmail becomes false and the typed address is saved both in
                            // preferences and in memory.
                            if (Global.MY_USERID == null) {
                                if (Global.MY_USERID_FROM_SP != null && Global.USERID_VERIFIED_STATUS_FROM_SP != null) {
                                    // saved email is already verified
                                    Log.addLogEntryWithSysout("******************************************* Saved user, already verified: " + Global.MY_USERID_FROM_SP);
                                } else if (Global.MY_USERID_FROM_SP != null && Global.MY_USERID_FROM_SP.equalsIgnoreCase(fromEmailId)) {
                                    // saved email is not verified @device
                                    Log.addLogEntryWithSysout("******************************************* Saved user(" + Global.MY_USERID_FROM_SP + "), NOT verified @device");
                                    // save the value from fromEmail to sharedpreference with field userid
                                    putSharedPreferences(Global.SP_USERID_KEY, fromEmailId);
                                    String verifiedStatus = SendToUtil.checkEmailVerifiedStatus(Global.ANDROID_ID, fromEmailId);
                                    if (verifiedStatus != null && verifiedStatus.equalsIgnoreCase("verified")) {
                                        //saved email is now verified @ server
                                        Log.addLogEntryWithSysout("******************************************* " + fromEmailId + ", verified @server");
                                        // save the value from fromEmail to sharedpreference with field verified_status
                                        putSharedPreferences(Global.SP_VERIFIED_STATUS_KEY, "1");
                                    } else {
                                        //saved email is still not verified
                                        sendEmail = false;
                                        if (verifiedStatus != null && verifiedStatus.equalsIgnoreCase("no_internet")) {
                                            System.out.println("checkForLoggedInOrSavedEmailId: Network is unreachable \nPlease check your connection and try again");
                                            setStatusOnTheMainUIThread("Network is unreachable \nPlease check your connection and try again", Global.ERROR, "Resend");
                                        } else {
                                            Log.addLogEntryWithSysout("******************************************* " + fromEmailId + ", NOT verified @server");
                                        }
                                    }
                                } else {
                                    // user is using this app for the first time
                                    sendEmail = false;
                                    Log.addLogEntryWithSysout("******************************************* First time user(" + fromEmailId + ")");
                                    // save the value from fromEmail to sharedpreference with field userid
                                    putSharedPreferences(Global.SP_USERID_KEY, fromEmailId);
                                    Global.MY_USERID_FROM_SP = fromEmailId;
                                }
                            }

                            // The archive is named after the directory open in the file explorer
                            // when the user came from there, and "ixdenoShare" otherwise.
                            String zipFolderNameWithTime = ((comingFrom != null && comingFrom.equalsIgnoreCase("fileExplorerActivity"))
                                    ? FileExplorerActivity.currentDir.getName() : "ixdenoShare");
                            // Copied into a final local so the Runnable below can capture it.
                            final boolean sendEmailFinal = sendEmail;
                            // Called from the background thread, so the upload is posted to the UI
                            // thread and this method goes on without waiting for it.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    SendToFriend sendToFriendObj = new SendToFriend();
                                    sendToFriendObj.uploadFileToS3AndSendToFriend(getApplicationContext(), zipFolderNameWithTime, fromEmailId, validEmails, validContacts, Global.selectedPathsToSendAL
                                            , sendEmailFinal, _expiresInDays, _comments
                                    );
                                }
                            });
                            // After the upload is posted, the email recipients are registered with
                            // the sender through SendToUtil. Each one is added to
                            // Global.deviceContactsList as an item with empty name fields so later
                            // visits can suggest it.
                            if (validEmails != null && validEmails.size() > 0) {
                                String sendToList = Util.getStringFromArrayList(validEmails, ",");
                                SendToUtil.addSendToUsersToCircle(fromEmailId, sendToList);
                                for (int count = 0; count < validEmails.size(); count++) {
                                    String emailId = validEmails.get(count);
                                    if (emailId != null) {
                                        ContactsItem contactsItem = new ContactsItem("", "", emailId, false);
                                        Global.deviceContactsList.add(contactsItem);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // Known network failures label the button "Resend" with a connection
                            // message. Any other exception is logged and also offers "Resend".
                            if (e.getMessage() != null && (e.getMessage().toLowerCase().contains("failed to connect") || e.getMessage().toLowerCase().contains("connect failed") || e.getMessage().toLowerCase().contains("unable to resolve host") || e.getMessage().contains("ENETUNREACH"))) {
                                setStatusOnTheMainUIThread("Network is unreachable \nPlease check your connection and try again", Global.ERROR, "Resend");
                                System.out.println("validateRecipientsAndSendTo: " + e.getMessage());
                            } else {
                                Log.logExceptionWithSysout(e);
                                setStatusOnTheMainUIThread("Sending failed \nPlease try again", Global.ERROR, "Resend");
                            }
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(final Void result) {

                    }
                }.executeOnExecutor(Global.executor);
            } else {
                // Validation failed and the field errors are already set, so the button stays
                // usable for another try.
                _sendToButton.setEnabled(true);
            }
        } else {//if there is no file/folder selected
            // Nothing is selected, so no validation or task runs.
            Toast.makeText(getApplicationContext(), "No file/folder selected to send to", Toast.LENGTH_LONG).show();
        }
    }

    private boolean validateRecipients() {
        // Reset recipient lists.
        boolean toEntriesValid = true;
        validEmails = new ArrayList<String>();
        validContacts = new ArrayList<String>();
        invalidEntries = new ArrayList<String>();

        // Store values at the time of the send attempt.
        String fromEmailString = _fromEmail.getText().toString();
        String toEntriesString = _toEntries.getText().toString();

        if (fromEmailString.trim().length() <= 0) {
            _fromEmail.setError("From email cannot be empty");
            return false;
        }
        if (!emailValidation(fromEmailString.trim())) {
            _fromEmail.setError("enter a valid email address");
            return false;
        }
        // Text containing "semi colon" in any letter case is rejected with the same message as
        // empty input.
        if (toEntriesString == null || (toEntriesString.trim().length() <= 0) || toEntriesString.toLowerCase().contains("semi colon")) {
            _toEntries.setError("To cannot be empty");
            return false;
        }
        String[] emailAndContactList = toEntriesString.replaceAll(";",",").trim().split(",");
        for (int emailOrContactCount = 0; emailOrContactCount < emailAndContactList.length; emailOrContactCount++) {
            String emailOrContactListItem = emailAndContactList[emailOrContactCount].trim();
            if (emailValidation(emailOrContactListItem)) {
                validEmails.add(emailOrContactListItem);
            } else if(contactValidation(emailOrContactListItem)){
                validContacts.add(emailOrContactListItem);
            } else {
                invalidEntries.add(emailOrContactListItem);
                toEntriesValid = false;

            }
        }
        if(!toEntriesValid){
            _toEntries.setError("Please enter valid email(s) or contact number(s): "+ invalidEntries);
            return false;
        } else {
            // Comments and expiry are read only once every recipient is valid.
            _comments = _commentsET.getText().toString();

            _expiresInCBChecked = _expiresInCB.isChecked();
            if (_expiresInCBChecked) {
                try {
                    String expiresInString = _expiresInET.getText().toString();
                    // Non-numeric text throws and gets the same range error. Otherwise only 1 to
                    // 24 days is accepted; for example "0" or "30" is rejected.
                    _expiresInDays = Integer.parseInt(expiresInString);
                    if (_expiresInDays < 1 || _expiresInDays > 24) {
                        _expiresInET.requestFocus();
                        _expiresInET.setError("Days should be in between 1 to 24");
                        return false;
                    }
                } catch (Exception e) {
                    _expiresInET.requestFocus();
                    _expiresInET.setError("Days should be in between 1 to 24");
                    return false;
                }
            } else {
                _expiresInDays = 24;
            }

            return true;
        }
    }

    /**
     * An entry counts as an email only if the whole trimmed string matches Android's
     * Patterns.EMAIL_ADDRESS.
     */
    private boolean emailValidation(String target) {
        if (target.isEmpty()) return false;
        if (Patterns.EMAIL_ADDRESS.matcher(target).matches()) return true;
        else return false;
    }  

    /**
     * The length must be 6 to 13 characters before the Patterns.PHONE full match is tried. For
     * example "12345" fails on length, while "+919876543210", at 13 characters, reaches the
     * pattern.
     */
    private boolean contactValidation(String target) {
        if (target.isEmpty()) return false;
        if(target.length() <6 || target.length() >13) return false;
        //TODO add code to check only contains ,-,+
        if (Patterns.PHONE.matcher(target).matches()) return true;
        else return false;
    } 

    //On click of Back Icon on LaunchActivity or FileExplorerActivity or HistoryActivity
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow follows the back mapping except for the explicit launchExplorerActivity
        // branch; that origin falls to the else and reaches LaunchActivity anyway. super is still
        // called afterwards.
        int id = item.getItemId();
        if (id == android.R.id.home) { // this works on the home button on the action bar or options menu.
            if (comingFrom != null && comingFrom.equalsIgnoreCase("fileExplorerActivity")) {
                Intent myIntent = new Intent(SendToActivity.this, FileExplorerActivity.class);
                startActivity(myIntent);
            } else if (comingFrom != null && comingFrom.equalsIgnoreCase("historyActivity")) {
                Intent myIntent = new Intent(SendToActivity.this, HistoryActivity.class);
                startActivity(myIntent);
            } else if (comingFrom != null && comingFrom.equalsIgnoreCase("contactsActivity")) {
                Intent myIntent = new Intent(SendToActivity.this, FileExplorerActivity.class);
                startActivity(myIntent);
            } else {
                Intent myIntent = new Intent(SendToActivity.this, LaunchActivity.class);
                startActivity(myIntent);
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Only a focused view gives a window token to hide the keyboard from; with no focus nothing is
     * done.
     */
    private void hideKeyboard() {
        // Check if no view has focus:
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Lets background code update the views, which may only be touched on the UI thread.
     */
    private void setStatusOnTheMainUIThread(final String statusMsg, final int status, final String sendToBtnName) {
        runOnUiThread(new Runnable() {
            public void run() {
                SendToActivity.setStatus(statusMsg, status, sendToBtnName);
            }
        });
    }

    /**
     * Shows the message with two trailing newlines, scrolls to the bottom and relabels the button.
     * Success gives bold green, failure or error gives red, and both re-enable the button. Info is
     * blue and re-enables only when labelled "close". Any other status changes text and label but
     * not colour or enabled state.
     */
    public static void setStatus(String statusMsg, int status, String sendToBtnName) {
        _sendStatus.setText(statusMsg + "\n\n");
        _scrollView.fullScroll(ScrollView.FOCUS_DOWN);
        _sendToButton.setText(sendToBtnName);
        if (status == Global.SUCCESS) {
            _sendStatus.setTextColor(Color.rgb(46, 139, 87));
            _sendStatus.setTypeface(null, Typeface.BOLD);
            _sendToButton.setEnabled(true);
        } else if (status == Global.FAILED || status == Global.ERROR) {
            _sendStatus.setTextColor(Color.rgb(255, 0, 51));
            _sendToButton.setEnabled(true);
        } else if (status == Global.INFO) {
            _sendStatus.setTextColor(Color.rgb(46, 112, 143));
            if (sendToBtnName.equalsIgnoreCase("close")) _sendToButton.setEnabled(true);
        }
    }

    /**
     * Expects 0 to 100 to match the max set in initializeCircularProgressbar, and must run on the
     * UI thread because it touches views. For example 40 sets the ring to 40 and the label to
     * "40%".
     */
    public static void setProgressBar(int value) {
        circularProgressbar.setProgress(value);
        _circularProgressbarPerc.setText(value + "%");
    }

    /**
     * apply() makes the value visible in memory at once and writes it to disk asynchronously.
     */
    private void putSharedPreferences(String fieldName, String fieldValue) {
        sharedpreferences = getSharedPreferences(Global.MY_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString(fieldName, fieldValue);
        editor.apply();
    }

    /**
     * Posted to the UI thread because the background tasks call it. The field is then locked from
     * editing by removing focusability and setting TYPE_NULL input.
     */
    private void fillFromEmail(final String user_id) {
        runOnUiThread(new Runnable() {
            public void run() {
                _fromEmail.setText(user_id);
                _fromEmail.setFocusable(false);
                _fromEmail.setInputType(InputType.TYPE_NULL);
            }
        });
    }


    /**
     * Set to this activity in onCreate and handed to ContactsUtil.readContactsList.
     */
    ContactsReadStateListener contactsReadStateListener;

    public void registerContactsReadStateListener(ContactsReadStateListener contactsReadStateListener) {
        this.contactsReadStateListener = contactsReadStateListener;
    }

    @Override
    public void contactsReadCompleted(boolean isContactReadSuccessfullyOrNot) {
        // Only a successful read rebuilds the suggestions; after a failure any earlier adapter
        // stays in place.
        if (isContactReadSuccessfullyOrNot) {
            autoSuggestFromDeviceContacts();
        }
    }



}

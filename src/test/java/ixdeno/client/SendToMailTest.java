package ixdeno.client;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import ixdeno.client.service.Common;
import ixdeno.client.service.SendToActivity;
import ixdeno.client.utils.Global;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AppServer;
import standin.StandIn;

/** Send to friend by e-mail or SMS (service/SendToActivity, recipients from ContactsActivity). */
@RunWith(RobolectricTestRunner.class)
public class SendToMailTest {

    private ContactsStandIn contacts;
    private File downloads;

    @Before
    public void setUp() throws Exception {
        StandIn.startOnce();
        AppHost.setUp();
        AppHost.useDeviceKeyStore();
        resetGlobals();
        contacts = Robolectric.setupContentProvider(ContactsStandIn.class, ContactsContract.AUTHORITY);
        downloads = new File(AppHost.internalStorage(), "Download");
    }

    @After
    public void tearDown() {
        resetGlobals();
    }

    /** The statics the send screens and their callers share. */
    static void resetGlobals() {
        Global.UPLOAD_LOGS_TO_SERVER = false;
        Common.SINGLETON.credentialsProvider = null;
        Global.selectedPathsToSendAL = new ArrayList<>();
        Global.selectedContactsAL = new ArrayList<>();
        Global.deviceContactsList = new ArrayList<>();
        Global.myContactsReadStatus = 0;
        Global.copiedPath = null;
        Global.FROM_EMAIL = "";
        Global.TO_ENTRIES = "";
        Global.MY_USERID = null;
        Global.MY_USERID_FROM_SP = null;
        Global.USERID_VERIFIED_STATUS_FROM_SP = null;
    }

    /** A sender this phone has already verified, as the app keeps it in its preferences. */
    static void savedVerifiedSender(String email) {
        RuntimeEnvironment.getApplication().getSharedPreferences(Global.MY_SHARED_PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(Global.SP_USERID_KEY, email).putString(Global.SP_VERIFIED_STATUS_KEY, "1").commit();
    }

    /** The mail screen started (from its host) with one picked file. */
    static SendToActivity mailScreen(File file) {
        Global.selectedPathsToSendAL = new ArrayList<>(List.of(file.getPath()));
        Global.copiedPath = file.getParent();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SendToActivity.class)
                .putExtra("comingFrom", "launchExplorerActivity");
        return Robolectric.buildActivity(SendToActivity.class, intent).setup().get();
    }

    /** Fills the form, taps Send and returns the outcome shown once the send has ended. */
    static String send(SendToActivity screen, String from, String to) {
        ((EditText) screen.findViewById(R.id.input_fromemail)).setText(from);
        ((EditText) screen.findViewById(R.id.input_toemails)).setText(to);
        Button button = screen.findViewById(R.id.btn_sendto);
        button.performClick();
        AppHost.waitFor("the send's outcome", 60000, () -> button.isEnabled()
                && (button.getText().toString().equals("Close") || button.getText().toString().equals("Resend")));
        return ((TextView) screen.findViewById(R.id.send_status)).getText().toString().trim();
    }

    /** Messages in the stand-in's outbox of a type to a recipient. */
    static List<Map<String, String>> outbox(String type, String to) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> m : AppServer.outbox()) {
            if (m.get("type").equals(type) && m.get("to").equals(to)) {
                out.add(m);
            }
        }
        return out;
    }

    /** What the recipient gets from the link in the message: the short link's redirect, then the object. */
    static String download(String link) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(link).openConnection();
        c.setInstanceFollowRedirects(false);
        assertEquals(302, c.getResponseCode());
        HttpURLConnection d = (HttpURLConnection) new URL(c.getHeaderField("Location")).openConnection();
        assertEquals(200, d.getResponseCode());
        try (InputStream in = d.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString("UTF-8");
        }
    }

    /** History as the menu opens it, once it lists the file (the record is written after the send's outcome). */
    static HistoryActivity historyListing(String fileName) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
            TextView info = history.findViewById(R.id.history_info);
            View list = history.findViewById(R.id.history_list);
            AppHost.waitFor("the history", 20000, () -> list.getVisibility() == View.VISIBLE
                    || !info.getText().toString().equals("Processing..."));
            if (rowFor(history.findViewById(R.id.history_list), fileName) != null) {
                return history;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(fileName + " is not in History");
            }
        }
    }

    /** The shown row of a list whose texts include the given one, or null. */
    static View rowFor(ListView list, String text) {
        if (list.getVisibility() != View.VISIBLE || list.getAdapter() == null) {
            return null;
        }
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppHost.shownTexts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void aFileMailedToPickedContactsReachesThemAndHistoryListsIt() throws Exception {
        savedVerifiedSender("me@example.org");
        AppHost.startApp();
        contacts.add(1, "Ann Smith", "+49 151 1234567", null);
        contacts.add(2, "Carol Jones", "+49 152 7654321", "carol@example.org");
        contacts.add(3, "Dan Brown", null, "dan@example.org");
        File plan = AppHost.write(new File(downloads, "mail-plan.txt"), "the plan");

        SendToActivity screen = mailScreen(plan);
        EditText from = screen.findViewById(R.id.input_fromemail);
        AppHost.waitFor("the saved sender", 10000, () -> from.getText().toString().equals("me@example.org"));
        screen.findViewById(R.id.open_contacts_icon).performClick();
        Intent pick = shadowOf(screen).getNextStartedActivity();
        ContactsActivity contactsScreen = Robolectric.buildActivity(ContactsActivity.class, pick).setup().get();
        ListView list = contactsScreen.findViewById(R.id.contacts_list);
        AppHost.waitFor("the contacts", 10000, () -> rowFor(list, "Carol Jones") != null);
        assertNotNull("a contact with an e-mail and no phone number", rowFor(list, "Dan Brown"));
        rowFor(list, "Ann Smith").findViewById(R.id.contactview_cb).performClick();
        rowFor(list, "Carol Jones").findViewById(R.id.contactview_cb).performClick();
        contactsScreen.findViewById(R.id.select_contacts_done_btn).performClick();

        SendToActivity back = Robolectric.buildActivity(SendToActivity.class, shadowOf(contactsScreen).getNextStartedActivity()).setup().get();
        EditText to = back.findViewById(R.id.input_toemails);
        assertEquals("+491511234567, carol@example.org, ", to.getText().toString());
        assertEquals("Successfully sent", send(back, "me@example.org", to.getText().toString()));

        Map<String, String> mail = outbox("email", "carol@example.org").get(0);
        assertEquals("me@example.org", mail.get("from"));
        assertEquals("576", mail.get("expiresIn"));
        assertEquals("the plan", download(mail.get("pre_signed_url")));
        assertEquals("the plan", download(outbox("sms", "+491511234567").get(0).get("pre_signed_url")));
        historyListing("mail-plan.txt");
    }

    @Test
    public void eachBadFieldIsRefusedWithItsMessage() throws Exception {
        SendToActivity screen = mailScreen(AppHost.write(new File(downloads, "mail-checks.txt"), "x"));
        EditText from = screen.findViewById(R.id.input_fromemail);
        EditText to = screen.findViewById(R.id.input_toemails);
        EditText days = screen.findViewById(R.id.expires_in_et);
        int sent = AppServer.outbox().size();

        from.setText("me@");
        to.setText("ann@example.org");
        screen.findViewById(R.id.btn_sendto).performClick();
        assertEquals("enter a valid email address", String.valueOf(from.getError()));

        from.setText("me@example.org");
        to.setText("ann@example.org; 12ab");
        screen.findViewById(R.id.btn_sendto).performClick();
        assertEquals("Please enter valid email(s) or contact number(s): [12ab]", String.valueOf(to.getError()));

        to.setText("ann@example.org, +4915112345");
        screen.findViewById(R.id.expires_in_cb).performClick();
        days.setText("25");
        screen.findViewById(R.id.btn_sendto).performClick();
        assertEquals("Days should be in between 1 to 24", String.valueOf(days.getError()));

        assertTrue(screen.findViewById(R.id.btn_sendto).isEnabled());
        assertEquals("", ((TextView) screen.findViewById(R.id.send_status)).getText().toString());
        assertEquals(sent, AppServer.outbox().size());
    }

    @Test
    public void aFirstTimeSenderIsVerifiedFirstAndThenSendsDirectly() throws Exception {
        AppHost.startApp();
        File notes = AppHost.write(new File(downloads, "mail-first.txt"), "first notes");

        String outcome = send(mailScreen(notes), "first@example.org", "friend@example.org");
        assertTrue(outcome, outcome.startsWith("An email has been sent to the email address in the From field."));
        assertTrue(outbox("email", "friend@example.org").isEmpty());
        String verify = AppServer.verificationLink("first@example.org");
        assertEquals(200, ((HttpURLConnection) new URL(verify).openConnection()).getResponseCode());
        // verifying sends what was held back
        assertEquals("friend@example.org", outbox("email", "friend@example.org").get(0).get("to"));

        SendToActivity again = mailScreen(notes);
        EditText from = again.findViewById(R.id.input_fromemail);
        AppHost.waitFor("the verified sender", 10000, () -> from.getText().toString().equals("first@example.org"));
        assertEquals("Successfully sent", send(again, "first@example.org", "friend@example.org"));
        assertEquals(2, outbox("email", "friend@example.org").size());
    }

    /**
     * Stands in for the phone's contacts provider: one data table (contact_id, display_name,
     * mimetype, data1, data4, has_phone_number) behind the Phone and Email content URIs, queried
     * with the caller's projection, selection and order as the device's provider does. An e-mail
     * row carries the contact's name as its own display name (data4).
     */
    public static class ContactsStandIn extends ContentProvider {
        private SQLiteDatabase db;

        void add(int contactId, String name, String phone, String email) {
            ContentValues row = new ContentValues();
            row.put("contact_id", contactId);
            row.put("display_name", name);
            row.put("has_phone_number", phone == null ? 0 : 1);
            if (phone != null) {
                row.put("mimetype", Phone.CONTENT_ITEM_TYPE);
                row.put("data1", phone);
                db.insert("data", null, row);
            }
            if (email != null) {
                row.put("mimetype", Email.CONTENT_ITEM_TYPE);
                row.put("data1", email);
                row.put("data4", name);
                db.insert("data", null, row);
            }
        }

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE data (contact_id INTEGER, display_name TEXT, mimetype TEXT, data1 TEXT, data4 TEXT, has_phone_number INTEGER)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            String mimetype = uri.equals(Phone.CONTENT_URI) ? Phone.CONTENT_ITEM_TYPE
                    : uri.equals(Email.CONTENT_URI) ? Email.CONTENT_ITEM_TYPE : null;
            if (mimetype == null) {
                return null;
            }
            SQLiteQueryBuilder query = new SQLiteQueryBuilder();
            query.setTables("data");
            query.appendWhere("mimetype = ");
            query.appendWhereEscapeString(mimetype);
            return query.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            throw new UnsupportedOperationException();
        }
    }
}

package ixdeno.client;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import ixdeno.client.service.Common;
import ixdeno.client.utils.Global;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.Aws;
import standin.StandIn;

/** Share as link (SendToWithNoEmailActivity). */
@RunWith(RobolectricTestRunner.class)
public class SendToLinkTest {

    private static final String BUCKET = Global.BUCKET_NAME;

    private File storage;

    @Before
    public void setUp() throws Exception {
        StandIn.startOnce();
        AppHost.setUp();
        AppHost.useDeviceKeyStore();
        Global.UPLOAD_LOGS_TO_SERVER = false;
        Common.SINGLETON.credentialsProvider = null;
        Global.selectedPathsToSendAL = new ArrayList<>();
        Global.copiedPath = null;
        storage = AppHost.internalStorage();
    }

    /**
     * Starts the link screen as the explorers do after their send button: the checked paths in
     * Global.selectedPathsToSendAL, the open folder in Global.copiedPath, and where it came from.
     */
    private static SendToWithNoEmailActivity linkScreen(String comingFrom, File dir, String... names) {
        Global.selectedPathsToSendAL = new ArrayList<>();
        for (String name : names) {
            Global.selectedPathsToSendAL.add(new File(dir, name).getPath());
        }
        Global.copiedPath = dir.getPath();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SendToWithNoEmailActivity.class)
                .putExtra("comingFrom", comingFrom);
        return Robolectric.buildActivity(SendToWithNoEmailActivity.class, intent).setup().get();
    }

    static String waitForLink(SendToWithNoEmailActivity activity) {
        TextView status = activity.findViewById(R.id.upload_status);
        AppHost.waitFor("the link", 60000, () -> status.getText().toString().startsWith("http"));
        return status.getText().toString().trim();
    }

    /** What a recipient gets when opening the link: the short link's redirect, then the object. */
    private static byte[] download(String link) throws Exception {
        HttpURLConnection d = (HttpURLConnection) new URL(presignedUrl(link)).openConnection();
        assertEquals(200, d.getResponseCode());
        try (InputStream in = d.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    /** Where the short link leads: the object's presigned URL. */
    private static String presignedUrl(String link) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(link).openConnection();
        c.setInstanceFollowRedirects(false);
        assertEquals(302, c.getResponseCode());
        return c.getHeaderField("Location");
    }

    /** For how many days a presigned URL is valid, from its signature's query (SigV4 or SigV2). */
    private static long validDays(String presignedUrl) {
        Uri url = Uri.parse(presignedUrl);
        String seconds = url.getQueryParameter("X-Amz-Expires");
        if (seconds != null) {
            return Math.round(Long.parseLong(seconds) / 86400.0);
        }
        return Math.round((Long.parseLong(url.getQueryParameter("Expires")) - System.currentTimeMillis() / 1000) / 86400.0);
    }

    private static String keyEndingWith(String name) {
        for (String key : Aws.keys(BUCKET)) {
            if (key.endsWith("/" + name)) {
                return key;
            }
        }
        return null;
    }

    @Test
    public void aFileSentFromTheExplorerGetsALinkThatDownloadsIt() throws Exception {
        File dir = new File(storage, "Download");
        AppHost.write(new File(dir, "link-report.txt"), "quarterly figures");

        AppHost.startApp();
        SendToWithNoEmailActivity activity = linkScreen("launchExplorerActivity", dir, "link-report.txt");
        String link = waitForLink(activity);

        assertTrue(link, link.startsWith("http://links.example/"));
        assertEquals("quarterly figures", new String(download(link), "UTF-8"));
        String key = keyEndingWith("link-report.txt");
        String uuid = key.substring(0, key.indexOf('/'));
        boolean ruleSet = false;
        for (Map<String, String> rule : Aws.lifecycle(BUCKET)) {
            ruleSet |= uuid.equals(rule.get("prefix")) && "24".equals(rule.get("days"));
        }
        assertTrue("expiry rule of 24 days on " + uuid, ruleSet);
        // the share chooser opens with the link
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(link));
    }

    @Test
    public void sharesFromAnotherAppSendWhatTheMediaStoreResolvesAndSkipTheRest() throws Exception {
        // another app starts the screen in a fresh process: no launch screen ran before
        Global.AMAZON_COGNITO_END_USER_IDENTIFIER = null;
        Global.DEVICEID_OR_SERIAL = null;
        MediaStoreStandIn media = Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        Uri photo = media.add(AppHost.write(new File(storage, "DCIM/Camera/link-photo.jpg"), "jpeg bytes"));
        Uri unresolved = Uri.fromFile(AppHost.write(new File(storage, "Download/link-other.txt"), "other"));

        Intent several = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(List.of(photo, unresolved)));
        SendToWithNoEmailActivity activity = Robolectric.buildActivity(SendToWithNoEmailActivity.class, several).setup().get();
        // the photo goes alone, as a file and not in a zip
        assertEquals("jpeg bytes", new String(download(waitForLink(activity)), "UTF-8"));

        Intent one = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, unresolved);
        Robolectric.buildActivity(SendToWithNoEmailActivity.class, one).setup();
        assertEquals("No file/folder selected to send to", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFolderAndSeveralFilesAreZippedUnderTheirNames() throws Exception {
        AppHost.startApp();
        File docs = new File(storage, "Documents");
        AppHost.write(new File(docs, "link-album/a.txt"), "A");
        AppHost.write(new File(docs, "link-album/sub/b.txt"), "B");
        String link = waitForLink(linkScreen("launchExplorerActivity", docs, "link-album"));
        assertNotNull(keyEndingWith("link-album.zip"));
        assertEquals(List.of("a.txt", "sub/b.txt"), zipEntries(download(link)));

        // several files from the file explorer screen: the zip is named after its open folder
        File trip = new File(docs, "link-trip");
        AppHost.write(new File(trip, "x.txt"), "X");
        AppHost.write(new File(trip, "y.txt"), "Y");
        File openBefore = FileExplorerActivity.currentDir;
        FileExplorerActivity.currentDir = trip;
        try {
            link = waitForLink(linkScreen("fileExplorerActivity", trip, "x.txt", "y.txt"));
        } finally {
            FileExplorerActivity.currentDir = openBefore;
        }
        assertNotNull(keyEndingWith("link-trip.zip"));
        assertEquals(List.of("x.txt", "y.txt"), zipEntries(download(link)));
    }

    @Test
    public void aFailedUploadIsShownAndRetryUploadsForTheChosenDays() throws Exception {
        AppHost.startApp();
        File dir = new File(storage, "Download");
        // the file was moved away after it was picked
        SendToWithNoEmailActivity activity = linkScreen("launchExplorerActivity", dir, "link-moved.txt");
        TextView status = activity.findViewById(R.id.upload_status);
        Button button = activity.findViewById(R.id.btn_upload);
        AppHost.waitFor("the failure", 60000, () -> button.isEnabled());
        assertEquals("Failed to upload the file 'link-moved.txt'", status.getText().toString().trim());
        assertEquals("Retry", button.getText().toString());

        AppHost.write(new File(dir, "link-moved.txt"), "back again");
        activity.findViewById(R.id.expires_in_cb).performClick();
        ((EditText) activity.findViewById(R.id.expires_in_et)).setText("3");
        button.performClick();

        String link = waitForLink(activity);
        assertEquals("back again", new String(download(link), "UTF-8"));
        assertEquals(3, validDays(presignedUrl(link)));
        String key = keyEndingWith("link-moved.txt");
        String uuid = key.substring(0, key.indexOf('/'));
        assertTrue(Aws.lifecycle(BUCKET).stream().anyMatch(r -> uuid.equals(r.get("prefix")) && "3".equals(r.get("days"))));
    }

    private static List<String> zipEntries(byte[] zip) throws Exception {
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                if (!e.isDirectory()) {
                    names.add(e.getName());
                }
            }
        }
        Collections.sort(names);
        return names;
    }

    /**
     * Stands in for the phone's media store: content://media/external/file/<n> rows whose _data
     * column is the file's path, as the sharing apps' URIs resolve on a device.
     */
    public static class MediaStoreStandIn extends ContentProvider {
        private final List<String> paths = new ArrayList<>();

        Uri add(File file) {
            paths.add(file.getPath());
            return Uri.parse("content://media/external/file/" + paths.size());
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            int n = Integer.parseInt(uri.getLastPathSegment());
            if (n >= 1 && n <= paths.size()) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    row[i] = MediaStore.MediaColumns.DATA.equals(projection[i]) ? paths.get(n - 1) : null;
                }
                cursor.addRow(row);
            }
            return cursor;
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

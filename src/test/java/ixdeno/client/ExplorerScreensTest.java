package ixdeno.client;

import static ixdeno.client.FileManagerJobsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import ixdeno.client.utils.Global;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentProvider;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowToast;

/**
 * The storage locations screen and the explorer screen, and a paste onto the SD card. Nothing in the
 * app starts CategorizedActivity; Android starts it (it is registered in the manifest), and its
 * rows lead to FileExplorerActivity.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ExplorerScreensTest.PhoneWithSdCard.class, ExplorerScreensTest.PreOQuery.class})
public class ExplorerScreensTest {

    private File storage;
    private File sdCard;

    @Before
    public void setUp() throws Exception {
        AppHost.setUp();
        resetExplorerGlobals();
        storage = AppHost.internalStorage();
        sdCard = PhoneWithSdCard.sdCard();
        deleteTree(new File(storage, "ScreensJob"));
        deleteTree(sdCard);
        sdCard.mkdirs();
        AppHost.registerDisk(sdCard);
        SdCardDocuments.register(sdCard);
    }

    @After
    public void tearDown() {
        resetExplorerGlobals();
    }

    @Test
    public void locationsBrowseNewFolderRenameDeleteSearchAndSend() throws Exception {
        write(new File(storage, "ScreensJob/a.txt"), 5);
        write(new File(storage, "ScreensJob/b.txt"), 5);
        write(new File(storage, "ScreensJob/Inner/c.txt"), 5);
        write(new File(sdCard, "Music/song.mp3"), 5);
        registerViewer("text/plain");
        boolean indexedBefore = Global.INDEX_FS_INITIALIZED;
        AppHost.startApp(); // the app is open; Android then starts the locations screen

        CategorizedActivity locations = Robolectric.buildActivity(CategorizedActivity.class).setup().get();
        List<String> rows = locationRows(locations);
        assertTrue(rows.toString(), rows.contains("Internal storage|" + count(storage)));
        assertTrue(rows.toString(), rows.contains("SD Card|1 item"));
        assertTrue(rows.toString(), rows.contains("Downloads|" + count(new File(storage, "Download"))));

        FileExplorerActivity explorer = openLocation(locations, "Internal storage");
        tapRow(explorer, R.id.explorer_file_list, "ScreensJob");
        assertEquals(List.of("Inner", "a.txt", "b.txt"), listedNames(explorer, R.id.explorer_file_list));
        tapRow(explorer, R.id.explorer_file_list, "Inner");
        assertEquals(List.of("c.txt"), listedNames(explorer, R.id.explorer_file_list));
        explorer.onBackPressed();
        assertEquals(List.of("Inner", "a.txt", "b.txt"), listedNames(explorer, R.id.explorer_file_list));
        tapRow(explorer, R.id.explorer_file_list, "a.txt");
        assertEquals(Intent.ACTION_VIEW, shadowOf(explorer).getNextStartedActivity().getAction());

        tap(explorer, R.id.explorer_footer_new_folder);
        answerInputDialog("Inner", AlertDialog.BUTTON_POSITIVE);
        assertEquals("Could not create folder \nName already exists", ShadowToast.getTextOfLatestToast());
        tap(explorer, R.id.explorer_footer_new_folder);
        answerInputDialog("Made", AlertDialog.BUTTON_POSITIVE);
        assertEquals(List.of("Inner", "Made", "a.txt", "b.txt"), listedNames(explorer, R.id.explorer_file_list));

        check(explorer, R.id.explorer_file_list, "b.txt");
        tap(explorer, R.id.explorer_footer_rename);
        answerInputDialog("a.txt", AlertDialog.BUTTON_POSITIVE);
        assertEquals("Could not rename \nFile already exists", ShadowToast.getTextOfLatestToast());
        check(explorer, R.id.explorer_file_list, "b.txt");
        tap(explorer, R.id.explorer_footer_rename);
        answerInputDialog("renamed.txt", AlertDialog.BUTTON_POSITIVE);
        assertEquals(List.of("Inner", "Made", "a.txt", "renamed.txt"), listedNames(explorer, R.id.explorer_file_list));

        check(explorer, R.id.explorer_file_list, "Made");
        tap(explorer, R.id.explorer_footer_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.waitFor("delete", 20000, () -> listedNames(explorer, R.id.explorer_file_list).equals(List.of("Inner", "a.txt", "renamed.txt")));

        // send: the checked rows go to the link screen
        check(explorer, R.id.explorer_file_list, "a.txt");
        check(explorer, R.id.explorer_file_list, "Inner");
        assertTrue(explorer.onOptionsItemSelected(menuItem(explorer, R.id.actionsendto)));
        Intent send = shadowOf(explorer).getNextStartedActivity();
        assertEquals(SendToWithNoEmailActivity.class.getName(), send.getComponent().getClassName());
        assertEquals("fileExplorerActivity", send.getStringExtra("comingFrom"));
        assertEquals(2, Global.selectedPathsToSendAL.size());
        assertTrue(Global.selectedPathsToSendAL.get(0).endsWith("/ScreensJob/Inner"));
        assertTrue(Global.selectedPathsToSendAL.get(1).endsWith("/ScreensJob/a.txt"));

        // search in this folder, through the index the app built at its start
        awaitIndexPass(indexedBefore);
        SearchView search = openSearch(explorer);
        search.setQuery("c.txt", true);
        AppHost.waitFor("search results", 30000, () -> !listedNames(explorer, R.id.explorer_search_list).isEmpty());
        assertEquals(List.of("c.txt"), listedNames(explorer, R.id.explorer_search_list));
        tapRow(explorer, R.id.explorer_search_list, "c.txt");
        assertTrue(shadowOf(explorer).getNextStartedActivity().getData().getPath().endsWith("/ScreensJob/Inner/c.txt"));
    }

    @Test
    public void pasteOntoTheSdCardThroughTheDocumentTreeGrant() throws Exception {
        write(new File(storage, "ScreensJob/photo.jpg"), 5);
        write(new File(storage, "ScreensJob/Trip/day1.jpg"), 4);

        CategorizedActivity locations = Robolectric.buildActivity(CategorizedActivity.class).setup().get();
        FileExplorerActivity explorer = openLocation(locations, "Internal storage");
        tapRow(explorer, R.id.explorer_file_list, "ScreensJob");
        check(explorer, R.id.explorer_file_list, "photo.jpg");
        tap(explorer, R.id.explorer_footer_copy);

        new File(sdCard, "Photos").mkdirs();
        FileExplorerActivity onCard = openLocation(Robolectric.buildActivity(CategorizedActivity.class).setup().get(), "SD Card");
        assertEquals(android.view.View.GONE, onCard.findViewById(R.id.explorer_footer_new_folder).getVisibility());
        tapRow(onCard, R.id.explorer_file_list, "Photos");
        tap(onCard, R.id.explorer_footer_paste);

        // the app asks for the card's folder; the user picks the card's root
        AppHost.waitFor("grant dialog", 10000, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains("external SD card"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent picker = shadowOf(onCard).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        Uri tree = DocumentsContract.buildTreeDocumentUri(SdCardDocuments.AUTHORITY, SdCardDocuments.VOLUME + ":");
        shadowOf(onCard).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree));

        AppHost.waitFor("copy onto the card", 20000, () -> !Global.TRANSFER_IN_PROGRESS);
        assertEquals("hello", readText(new FileInputStream(new File(sdCard, "Photos/photo.jpg"))));
        assertEquals("Successfully copied", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("photo.jpg"), listedNames(onCard, R.id.explorer_file_list));
        assertTrue(onCard.getContentResolver().getPersistedUriPermissions().stream().anyMatch(p -> p.getUri().equals(tree)));

        // Back at the card's root leaves the explorer for the launch screen (the file manager tab)
        onCard.onBackPressed();
        assertEquals(List.of("Photos"), listedNames(onCard, R.id.explorer_file_list));
        onCard.onBackPressed();
        assertEquals(LaunchActivity.class.getName(), shadowOf(onCard).getNextStartedActivity().getComponent().getClassName());
    }

    // ---------------------------------------------------------------- the screens

    /** Each row of the locations list: "name|count". */
    static List<String> locationRows(CategorizedActivity activity) {
        ListView list = activity.findViewById(R.id.category_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            android.view.View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.TextView01)).getText() + "|" + ((TextView) row.findViewById(R.id.TextView02)).getText());
        }
        return rows;
    }

    /** Taps the location's row; builds the explorer screen that it starts. */
    static FileExplorerActivity openLocation(CategorizedActivity activity, String name) {
        ListView list = activity.findViewById(R.id.category_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((CategoryItem) list.getAdapter().getItem(i)).getName().equals(name)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                Intent started = shadowOf(activity).getNextStartedActivity();
                assertEquals(FileExplorerActivity.class.getName(), started.getComponent().getClassName());
                ActivityController<FileExplorerActivity> explorer = Robolectric.buildActivity(FileExplorerActivity.class, started).setup();
                return explorer.get();
            }
        }
        throw new AssertionError("no location " + name);
    }

    static android.view.MenuItem menuItem(Activity activity, int id) {
        android.view.Menu menu = new androidx.appcompat.view.menu.MenuBuilder(activity);
        activity.getMenuInflater().inflate(R.menu.menu_explorer, menu);
        return menu.findItem(id);
    }

    static String count(File dir) {
        int n = 0;
        for (File f : dir.listFiles()) {
            if (!f.getName().startsWith(".")) {
                n++;
            }
        }
        return n + (n == 1 ? " item" : " items");
    }

    // ---------------------------------------------------------------- host settings

    /**
     * A phone with an SD card: getExternalFilesDirs names the app's folder on the card as a second
     * volume, "<tmp>/storage/1A2B-3C4D/Android/data/ixdeno.client/files", which is how the app finds
     * the card. Robolectric returns the primary volume only.
     */
    @Implements(className = "android.app.ContextImpl")
    public static class PhoneWithSdCard extends ShadowContextImpl {
        static File sdCard() {
            return new File(AppHost.ROOT, "storage/1A2B-3C4D");
        }

        @Implementation
        protected File[] getExternalFilesDirs(String type) {
            File primary = super.getExternalFilesDirs(type)[0];
            return new File[] {primary, new File(sdCard(), "Android/data/ixdeno.client/files")};
        }
    }

    /**
     * Robolectric's ContentResolver calls a provider's pre-O five-argument query, which DocumentsProvider
     * refuses; the platform's resolver calls the Bundle form, which this passes the query on to.
     */
    @Implements(DocumentsProvider.class)
    public static class PreOQuery extends ShadowContentProvider {
        @RealObject
        private DocumentsProvider provider;

        @Implementation
        protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return provider.query(uri, projection, ContentResolver.createSqlQueryBundle(selection, selectionArgs, sortOrder), null);
        }
    }

    /**
     * The phone's document provider for the SD card (the Storage Access Framework), over the card's
     * folder: document ids are "1A2B-3C4D:" for the card's root and "1A2B-3C4D:Music/a.mp3" below.
     */
    public static class SdCardDocuments extends DocumentsProvider {
        static final String AUTHORITY = "com.android.externalstorage.documents";
        static final String VOLUME = "1A2B-3C4D";
        private static final String[] DOCUMENT_COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
                Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS, Document.COLUMN_SIZE, Document.COLUMN_LAST_MODIFIED};
        private static File root;

        static void register(File card) {
            root = card;
            ProviderInfo info = new ProviderInfo();
            info.authority = AUTHORITY;
            info.exported = true;
            info.grantUriPermissions = true;
            info.readPermission = android.Manifest.permission.MANAGE_DOCUMENTS;
            info.writePermission = android.Manifest.permission.MANAGE_DOCUMENTS;
            SdCardDocuments provider = Robolectric.buildContentProvider(SdCardDocuments.class).create(info).get();
            ShadowContentResolver.registerProviderInternal(AUTHORITY, provider);
        }

        private static File file(String documentId) throws FileNotFoundException {
            if (!documentId.startsWith(VOLUME + ":")) {
                throw new FileNotFoundException(documentId);
            }
            String path = documentId.substring(VOLUME.length() + 1);
            return path.isEmpty() ? root : new File(root, path);
        }

        private static String id(File file) {
            String path = root.toURI().relativize(file.toURI()).getPath();
            return VOLUME + ":" + (path.endsWith("/") ? path.substring(0, path.length() - 1) : path);
        }

        private static void addRow(MatrixCursor cursor, File file) {
            int flags = Document.FLAG_SUPPORTS_DELETE | Document.FLAG_SUPPORTS_RENAME
                    | (file.isDirectory() ? Document.FLAG_DIR_SUPPORTS_CREATE : Document.FLAG_SUPPORTS_WRITE);
            String mime = file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream";
            cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, id(file)).add(Document.COLUMN_DISPLAY_NAME, file.getName())
                    .add(Document.COLUMN_MIME_TYPE, mime).add(Document.COLUMN_FLAGS, flags)
                    .add(Document.COLUMN_SIZE, file.length()).add(Document.COLUMN_LAST_MODIFIED, file.lastModified());
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor queryRoots(String[] projection) {
            MatrixCursor cursor = new MatrixCursor(new String[] {Root.COLUMN_ROOT_ID, Root.COLUMN_DOCUMENT_ID, Root.COLUMN_TITLE, Root.COLUMN_FLAGS});
            cursor.addRow(new Object[] {VOLUME, VOLUME + ":", "SD card", Root.FLAG_SUPPORTS_CREATE | Root.FLAG_SUPPORTS_IS_CHILD});
            return cursor;
        }

        @Override
        public Cursor queryDocument(String documentId, String[] projection) throws FileNotFoundException {
            File file = file(documentId);
            if (!file.exists()) {
                throw new FileNotFoundException(documentId);
            }
            MatrixCursor cursor = new MatrixCursor(projection != null ? projection : DOCUMENT_COLUMNS);
            addRow(cursor, file);
            return cursor;
        }

        @Override
        public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder) throws FileNotFoundException {
            MatrixCursor cursor = new MatrixCursor(projection != null ? projection : DOCUMENT_COLUMNS);
            File[] children = file(parentDocumentId).listFiles();
            for (File child : children != null ? children : new File[0]) {
                addRow(cursor, child);
            }
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal) throws FileNotFoundException {
            return ParcelFileDescriptor.open(file(documentId), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public String createDocument(String parentDocumentId, String mimeType, String displayName) throws FileNotFoundException {
            File file = new File(file(parentDocumentId), displayName);
            try {
                boolean made = Document.MIME_TYPE_DIR.equals(mimeType) ? file.mkdir() : file.createNewFile();
                if (!made) {
                    throw new FileNotFoundException("could not create " + file);
                }
            } catch (IOException e) {
                throw new FileNotFoundException(e.getMessage());
            }
            return id(file);
        }

        @Override
        public String renameDocument(String documentId, String displayName) throws FileNotFoundException {
            File file = file(documentId);
            File renamed = new File(file.getParentFile(), displayName);
            if (!file.renameTo(renamed)) {
                throw new FileNotFoundException("could not rename " + file);
            }
            return id(renamed);
        }

        @Override
        public void deleteDocument(String documentId) throws FileNotFoundException {
            deleteTree(file(documentId));
        }

        @Override
        public boolean isChildDocument(String parentDocumentId, String documentId) {
            return documentId.startsWith(parentDocumentId);
        }
    }
}

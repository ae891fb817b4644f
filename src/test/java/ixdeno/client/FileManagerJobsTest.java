package ixdeno.client;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import ixdeno.client.searchindex.Traverse;
import ixdeno.client.searchindex.UpdateIndexMap;
import ixdeno.client.utils.Global;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The file manager on the launch screen's File Manager tab, as a user drives it. */
@RunWith(RobolectricTestRunner.class)
public class FileManagerJobsTest {

    private File storage;
    private File work;

    @Before
    public void setUp() throws Exception {
        AppHost.setUp();
        resetExplorerGlobals();
        storage = AppHost.internalStorage();
        work = new File(storage, "FmJobs");
        deleteTree(work);
        work.mkdirs();
        MediaStoreStandIn.register();
    }

    @After
    public void tearDown() {
        resetExplorerGlobals();
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void categoriesListTheirItemsFromMediaStoreAndFolders() throws Exception {
        File camera = new File(storage, "DCIM/Camera");
        File photo = write(new File(camera, "holiday.jpg"), 2000);
        File notCamera = write(new File(storage, "Pictures/screenshot.png"), 100);
        File clip = write(new File(work, "clip.mp4"), 3000);
        File song = write(new File(work, "song.mp3"), 1500);
        File pdf = write(new File(work, "report.pdf"), 500);
        File download = write(new File(storage, "Download/fm-setup.bin"), 10);
        File waImage = write(new File(storage, "WhatsApp/Media/WhatsApp Images/IMG-1.jpg"), 10);
        MediaStoreStandIn.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo, "image/jpeg");
        MediaStoreStandIn.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, notCamera, "image/png");
        MediaStoreStandIn.add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, clip, "video/mp4");
        MediaStoreStandIn.add(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song, "audio/mpeg");
        MediaStoreStandIn.add(MediaStore.Files.getContentUri("external"), pdf, "application/pdf");
        installPackage("com.whatsapp");

        LaunchActivity activity = startApp();
        assertTrue(gridNames(activity).contains("WhatsApp"));

        tapCategory(activity, "Gallery");
        assertEquals(List.of("holiday.jpg"), listedNames(activity));
        assertEquals("Gallery", text(activity, R.id.local_explorer_header_text));
        // a rename in a category keeps the media store in step, so the category shows the new name
        check(activity, R.id.local_explorer_file_list, "holiday.jpg");
        tap(activity, R.id.local_explorer_footer_rename);
        answerInputDialog("summer.jpg", AlertDialog.BUTTON_POSITIVE);
        assertEquals(List.of("summer.jpg"), listedNames(activity));
        activity.onBackPressed();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.local_explorer_category_list).getVisibility());

        tapCategory(activity, "Videos");
        assertEquals(List.of("clip.mp4"), listedNames(activity));
        activity.onBackPressed();
        tapCategory(activity, "Music");
        assertEquals(List.of("song.mp3"), listedNames(activity));
        activity.onBackPressed();
        tapCategory(activity, "Documents");
        assertEquals(List.of("report.pdf"), listedNames(activity));
        activity.onBackPressed();
        tapCategory(activity, "Downloads");
        assertTrue(listedNames(activity).contains(download.getName()));
        activity.onBackPressed();
        tapCategory(activity, "WhatsApp");
        assertEquals(List.of("WhatsApp Images"), listedNames(activity));
        tapRow(activity, R.id.local_explorer_file_list, "WhatsApp Images");
        assertEquals(List.of(waImage.getName()), listedNames(activity));
    }

    @Test
    public void storageCardBrowsesFoldersBackGoesUpAndAFileOpensThroughTheFileProvider() throws Exception {
        write(new File(work, "notes.txt"), 5);
        write(new File(work, "Sub/inner.txt"), 5);
        registerViewer("text/plain");
        LaunchActivity activity = startApp();

        activity.findViewById(R.id.card_view_internal_storage).performClick();
        assertTrue(listedNames(activity).contains("FmJobs"));
        tapRow(activity, R.id.local_explorer_file_list, "FmJobs");
        assertEquals(List.of("Sub", "notes.txt"), listedNames(activity));
        tapRow(activity, R.id.local_explorer_file_list, "Sub");
        assertEquals(List.of("inner.txt"), listedNames(activity));

        activity.onBackPressed();
        assertEquals(List.of("Sub", "notes.txt"), listedNames(activity));

        tapRow(activity, R.id.local_explorer_file_list, "notes.txt");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("text/plain", view.getType());
        assertEquals("content", view.getData().getScheme());
        assertEquals("ixdeno.client.fileprovider", view.getData().getAuthority());
        assertTrue(view.getData().getPath().endsWith("/FmJobs/notes.txt"));
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void sortAndFilterChangeTheListing() throws Exception {
        write(new File(work, "Sub/x.txt"), 1);
        File small = write(new File(work, "small.txt"), 5);
        File mid = write(new File(work, "mid.bin"), 11L << 20);
        File big = write(new File(work, "big.bin"), 150L << 20);
        File huge = write(new File(work, "huge.bin"), 1100L << 20);
        long now = System.currentTimeMillis();
        big.setLastModified(now - 4000000);
        small.setLastModified(now - 3000000);
        huge.setLastModified(now - 2000000);
        mid.setLastModified(now - 1000000);
        LaunchActivity activity = openFolder(startApp(), "FmJobs");
        assertEquals(List.of("Sub", "big.bin", "huge.bin", "mid.bin", "small.txt"), listedNames(activity));

        pick(activity, R.menu.fileexplorer_sort_menu, R.id.sort_largefilesfirst);
        assertEquals(List.of("Sub", "huge.bin", "big.bin", "mid.bin", "small.txt"), listedNames(activity));
        assertEquals("Large files first; ", text(activity, R.id.local_explorer_sort_text));
        pick(activity, R.menu.fileexplorer_sort_menu, R.id.sort_smallfilesfirst);
        assertEquals(List.of("Sub", "small.txt", "mid.bin", "big.bin", "huge.bin"), listedNames(activity));
        pick(activity, R.menu.fileexplorer_sort_menu, R.id.sort_latestfilesfirst);
        assertEquals(List.of("Sub", "mid.bin", "huge.bin", "small.txt", "big.bin"), listedNames(activity));
        pick(activity, R.menu.fileexplorer_sort_menu, R.id.sort_oldfilesfirst);
        assertEquals(List.of("Sub", "big.bin", "small.txt", "huge.bin", "mid.bin"), listedNames(activity));

        pick(activity, R.menu.fileexplorer_filter_menu, R.id.filter_above10mb);
        assertEquals(List.of("Sub", "big.bin", "huge.bin", "mid.bin"), listedNames(activity));
        assertEquals("> 10 MB", text(activity, R.id.local_explorer_filter_text));
        pick(activity, R.menu.fileexplorer_filter_menu, R.id.filter_above100mb);
        assertEquals(List.of("Sub", "big.bin", "huge.bin"), listedNames(activity));
        pick(activity, R.menu.fileexplorer_filter_menu, R.id.filter_above1gb);
        assertEquals(List.of("Sub", "huge.bin"), listedNames(activity));

        pick(activity, R.menu.fileexplorer_sort_menu, R.id.clear_sort);
        pick(activity, R.menu.fileexplorer_filter_menu, R.id.clear_filters);
        assertEquals(List.of("Sub", "big.bin", "huge.bin", "mid.bin", "small.txt"), listedNames(activity));
        assertEquals("", text(activity, R.id.local_explorer_sort_text) + text(activity, R.id.local_explorer_filter_text));
    }

    @Test
    public void copyAndCutThenPasteIntoAnotherFolderWithProgress() throws Exception {
        write(new File(work, "notes.txt"), 5);
        write(new File(work, "moveme.txt"), 4);
        write(new File(work, "Album/a.jpg"), 3);
        write(new File(work, "Album/deep/b.jpg"), 2);
        new File(work, "Target").mkdirs();
        LaunchActivity activity = openFolder(startApp(), "FmJobs");

        check(activity, R.id.local_explorer_file_list, "notes.txt");
        check(activity, R.id.local_explorer_file_list, "Album");
        tap(activity, R.id.local_explorer_footer_copy);
        assertEquals(View.GONE, activity.findViewById(R.id.local_explorer_footer_copy).getVisibility());
        tapRow(activity, R.id.local_explorer_file_list, "Target");
        tap(activity, R.id.local_explorer_footer_paste);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof android.app.ProgressDialog);
        AppHost.waitFor("copy", 20000, () -> !Global.TRANSFER_IN_PROGRESS);
        assertFalse(progress.isShowing());
        assertTrue(String.valueOf(shadowOf(progress).getTitle()).matches("Copying [0-9]/3 \\(.*\\)"));
        assertEquals("Successfully copied", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("Album", "notes.txt"), listedNames(activity));
        assertEquals("hello", readText(new java.io.FileInputStream(new File(work, "Target/notes.txt"))));
        assertEquals(2, new File(work, "Target/Album/deep/b.jpg").length());
        assertTrue(new File(work, "notes.txt").exists());

        activity.onBackPressed();
        check(activity, R.id.local_explorer_file_list, "moveme.txt");
        tap(activity, R.id.local_explorer_footer_cut);
        tapRow(activity, R.id.local_explorer_file_list, "Target");
        tap(activity, R.id.local_explorer_footer_paste);
        AppHost.waitFor("move", 20000, () -> new File(work, "Target/moveme.txt").exists());
        AppHost.waitFor("footer back to copy", 20000, () -> Global.EXPLORER_ACTION == null);
        assertFalse(new File(work, "moveme.txt").exists());
        assertEquals(List.of("Album", "moveme.txt", "notes.txt"), listedNames(activity));
    }

    @Test
    public void renameDeleteAndNewFolderWithTheirChecks() throws Exception {
        write(new File(work, "draft.txt"), 5);
        write(new File(work, "taken.txt"), 5);
        write(new File(work, "Old/keep.txt"), 5);
        LaunchActivity activity = openFolder(startApp(), "FmJobs");

        String[][] renames = {{"", "Folder name cannot be empty"}, // the label names what the empty name points at: the folder
                {".hidden", "Could not rename \nFile name cannot start with ' . '"},
                {"draft.txt", "No change in name"},
                {"taken.txt", "Could not rename \nFile already exists"},
                {"final.txt", "Renamed successfully"}};
        for (String[] rename : renames) {
            check(activity, R.id.local_explorer_file_list, "draft.txt");
            tap(activity, R.id.local_explorer_footer_rename);
            answerInputDialog(rename[0], AlertDialog.BUTTON_POSITIVE);
            assertEquals(rename[0], rename[1], ShadowToast.getTextOfLatestToast());
        }
        assertEquals(List.of("Old", "final.txt", "taken.txt"), listedNames(activity));
        assertEquals("hello", readText(new java.io.FileInputStream(new File(work, "final.txt"))));

        String[][] folders = {{"", "Folder name cannot be empty"},
                {".cache", "Could not create folder \nName cannot start with ' . '"},
                {"Old", "Could not create folder \nName already exists"}};
        for (String[] folder : folders) {
            tap(activity, R.id.local_explorer_footer_new_folder);
            answerInputDialog(folder[0], AlertDialog.BUTTON_POSITIVE);
            assertEquals(folder[0], folder[1], ShadowToast.getTextOfLatestToast());
        }
        tap(activity, R.id.local_explorer_footer_new_folder);
        answerInputDialog("Projects", AlertDialog.BUTTON_POSITIVE);
        assertTrue(new File(work, "Projects").isDirectory());
        assertEquals(List.of("Old", "Projects", "final.txt", "taken.txt"), listedNames(activity));

        check(activity, R.id.local_explorer_file_list, "Old");
        check(activity, R.id.local_explorer_file_list, "taken.txt");
        tap(activity, R.id.local_explorer_footer_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(new File(work, "Old/keep.txt").exists());
        check(activity, R.id.local_explorer_file_list, "Old");
        check(activity, R.id.local_explorer_file_list, "taken.txt");
        tap(activity, R.id.local_explorer_footer_delete);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(String.valueOf(shadowOf(confirm).getMessage()).startsWith("Are you sure you want to delete"));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.waitFor("delete", 20000, () -> !new File(work, "Old").exists());
        AppHost.waitFor("listing", 20000, () -> listedNames(activity).equals(List.of("Projects", "final.txt")));
        assertFalse(new File(work, "taken.txt").exists());
    }

    @Test
    public void shareToOtherAppsSendsTheCheckedFiles() throws Exception {
        write(new File(work, "a.txt"), 5);
        write(new File(work, "b.txt"), 5);
        write(new File(work, "c.txt"), 5);
        new File(work, "Folder").mkdirs();
        LaunchActivity activity = openFolder(startApp(), "FmJobs");

        check(activity, R.id.local_explorer_file_list, "a.txt");
        check(activity, R.id.local_explorer_file_list, "c.txt");
        tap(activity, R.id.local_explorer_footer_share_to_other_apps);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        List<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, streams.size());
        assertEquals("ixdeno.client.fileprovider", streams.get(0).getAuthority());
        assertTrue(streams.get(0).getPath().endsWith("/FmJobs/a.txt"));
        assertTrue(streams.get(1).getPath().endsWith("/FmJobs/c.txt"));

        check(activity, R.id.local_explorer_file_list, "Folder");
        tap(activity, R.id.local_explorer_footer_share_to_other_apps);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Folder share is not supported"));
    }

    @Test
    public void searchFindsFilesThroughTheIndexAndAResultOpens() throws Exception {
        write(new File(work, "Reports/Quarterly budget.txt"), 5);
        write(new File(work, "Reports/budget-notes.txt"), 5);
        write(new File(work, "unrelated.txt"), 5);
        registerViewer("text/plain");
        boolean indexedBefore = Global.INDEX_FS_INITIALIZED;
        LaunchActivity activity = openFolder(startApp(), "FmJobs");
        awaitIndexPass(indexedBefore);

        SearchView search = openSearch(activity);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.local_explorer_search_list).getVisibility());
        search.setQuery("budget", true);
        AppHost.waitFor("search results", 30000, () -> !listedNames(activity, R.id.local_explorer_search_list).isEmpty());
        // the folder's own files (unrelated.txt) are not results
        assertEquals(List.of("budget-notes.txt", "Quarterly budget.txt"), listedNames(activity, R.id.local_explorer_search_list));
        assertEquals("Results (budget): 2", ShadowToast.getTextOfLatestToast());

        tapRow(activity, R.id.local_explorer_search_list, "Quarterly budget.txt");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getData().getPath().endsWith("/FmJobs/Reports/Quarterly budget.txt"));
    }

    // ---------------------------------------------------------------- the app's screens, as a user

    static LaunchActivity startApp() {
        LaunchActivity activity = AppHost.startApp().get();
        AppHost.waitFor("category grid", 20000, () -> gridNames(activity).size() >= 6);
        return activity;
    }

    /** Internal storage card, then the folder. */
    static LaunchActivity openFolder(LaunchActivity activity, String folder) {
        activity.findViewById(R.id.card_view_internal_storage).performClick();
        idle();
        tapRow(activity, R.id.local_explorer_file_list, folder);
        return activity;
    }

    /** Taps the sort or filter button and picks the item of its popup menu. */
    static void pick(LaunchActivity activity, int menuRes, int itemId) {
        View button = activity.findViewById(menuRes == R.menu.fileexplorer_sort_menu ? R.id.local_explorer_sort_btn : R.id.local_explorer_filter_btn);
        button.performClick();
        PopupMenu popup = new PopupMenu(activity, button);
        popup.inflate(menuRes);
        assertTrue(activity.onMenuItemClick(popup.getMenu().findItem(itemId)));
        idle();
    }

    /**
     * Waits until an index pass has covered the files the test made: the app's first start in this
     * process indexes the whole storage; after that, the app's next update pass (run now rather than
     * after its delay) picks up what changed since.
     */
    static void awaitIndexPass(boolean indexedBefore) {
        if (indexedBefore) {
            // an index found on disk at the first start is only brought up to date by the app's first
            // update pass, five minutes later
            AppHost.waitFor("earlier index pass", 400000, () -> Traverse.SINGLETON.INDEXING_COMPLETED);
            long delay = Global.INITIAL_DELAY_FOR_UPDATE_FILE_SYSTEM_INDEX;
            Global.INITIAL_DELAY_FOR_UPDATE_FILE_SYSTEM_INDEX = 0;
            UpdateIndexMap.SINGLETON.reIndexFS();
            Global.INITIAL_DELAY_FOR_UPDATE_FILE_SYSTEM_INDEX = delay;
            AppHost.waitFor("update pass start", 30000, () -> !Traverse.SINGLETON.INDEXING_COMPLETED);
        }
        AppHost.waitFor("index pass", 180000, () -> Traverse.SINGLETON.INDEXING_COMPLETED);
    }

    /** Taps the search icon of the action bar; returns the search field it opens. */
    static SearchView openSearch(android.app.Activity activity) {
        View icon = find(activity.getWindow().getDecorView(), v -> v instanceof androidx.appcompat.view.menu.ActionMenuItemView
                && ((androidx.appcompat.view.menu.ActionMenuItemView) v).getItemData().getItemId() == R.id.action_search);
        assertNotNull("search icon in the action bar", icon);
        icon.performClick();
        idle();
        return (SearchView) find(activity.getWindow().getDecorView(), v -> v instanceof SearchView);
    }

    static View find(View view, java.util.function.Predicate<View> test) {
        if (test.test(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static List<String> gridNames(LaunchActivity activity) {
        List<String> names = new ArrayList<>();
        RecyclerView grid = activity.findViewById(R.id.local_explorer_category_list);
        for (int i = 0; i < grid.getChildCount(); i++) {
            names.add(((TextView) grid.getChildAt(i).findViewById(R.id.TextView01)).getText().toString());
        }
        return names;
    }

    static void tapCategory(LaunchActivity activity, String name) {
        AppHost.waitFor("category " + name, 10000, () -> gridNames(activity).contains(name));
        RecyclerView grid = activity.findViewById(R.id.local_explorer_category_list);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            if (((TextView) cell.findViewById(R.id.TextView01)).getText().toString().equals(name)) {
                cell.performClick();
                idle();
                return;
            }
        }
        fail("no category " + name + " in " + gridNames(activity));
    }

    /** The names the list shows, top to bottom. */
    static List<String> listedNames(android.app.Activity activity, int listId) {
        ListView list = activity.findViewById(listId);
        List<String> names = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            names.add(((TextView) row.findViewById(R.id.fileFolderName)).getText().toString());
        }
        return names;
    }

    static List<String> listedNames(LaunchActivity activity) {
        return listedNames(activity, R.id.local_explorer_file_list);
    }

    static int position(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((Item) list.getAdapter().getItem(i)).getName().equals(name)) {
                return i;
            }
        }
        throw new AssertionError("no row " + name);
    }

    static void tapRow(android.app.Activity activity, int listId, String name) {
        ListView list = activity.findViewById(listId);
        int i = position(list, name);
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        idle();
    }

    /** Ticks the row's check box, as a finger on it does. */
    static void check(android.app.Activity activity, int listId, String name) {
        ListView list = activity.findViewById(listId);
        View row = list.getAdapter().getView(position(list, name), null, list);
        CheckBox box = row.findViewById(R.id.checkBox);
        assertEquals(View.VISIBLE, box.getVisibility());
        box.performClick();
    }

    static void tap(android.app.Activity activity, int id) {
        View view = activity.findViewById(id);
        assertEquals("visible: " + activity.getResources().getResourceEntryName(id), View.VISIBLE, view.getVisibility());
        view.performClick();
        idle();
    }

    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Types into the latest input dialog and presses its button. */
    static void answerInputDialog(String input, int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        ((EditText) shadowOf(dialog).getView()).setText(input);
        dialog.getButton(button).performClick();
        idle();
    }

    static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    // ---------------------------------------------------------------- host settings and files

    static void resetExplorerGlobals() {
        Global.TAB_SELECTED_POSITION = Global.TAB_SELECTED_EXPLORER;
        Global.TRANSFER_TYPE = Global.ONLINE;
        Global.SELECTED_SORT = -1;
        Global.SELECTED_FILTER = -1;
        Global.EXPLORER_ACTION = null;
        Global.copiedPath = null;
        Global.selectedPathsForExplorerActionsAL = new ArrayList<>();
        Global.selectedPathsToSendAL = new ArrayList<>();
        Global.SELECTED_ITEM_CNT = 0;
        Global.SDCARD_PATH = null;
        Global.WHATSAPP_PATH = null;
        Global.SDCARD_ACCESS_STATE = 0;
        Global.TRANSFER_IN_PROGRESS = false;
    }

    static File write(File file, long size) throws IOException {
        file.getParentFile().mkdirs();
        if (size <= 5) {
            return AppHost.write(file, "hello".substring(0, (int) size));
        }
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.setLength(size); // sparse: takes no disk space
        }
        return file;
    }

    static String readText(java.io.InputStream in) throws IOException {
        try (java.io.InputStream stream = in) {
            return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    static void installPackage(String name) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Another app on the phone that views files of this type. */
    static void registerViewer(String mimeType) throws Exception {
        ComponentName viewer = new ComponentName("com.example.viewer", "com.example.viewer.ViewActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("content");
        filter.addDataType(mimeType);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    /**
     * The phone's media store (authority "media"): rows inserted through the ContentResolver, queried
     * with the selections the app uses (column LIKE ?, column IN (?, ...), column = ?, joined by AND).
     * The images, video and audio tables are views of the files table, as on a phone.
     */
    public static class MediaStoreStandIn extends ContentProvider {

        private final List<Map<String, Object>> rows = new ArrayList<>();

        static void register() {
            Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        }

        static void add(Uri table, File file, String mimeType) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            assertNotNull(RuntimeEnvironment.getApplication().getContentResolver().insert(table, values));
        }

        private static String table(Uri uri) {
            List<String> path = uri.getPathSegments(); // external/images/media, external/file
            return path.size() > 1 ? path.get(1) : "file";
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public synchronized Uri insert(Uri uri, ContentValues values) {
            Map<String, Object> row = new HashMap<>();
            for (String key : values.keySet()) {
                row.put(key, values.get(key));
            }
            row.put("_id", (long) rows.size() + 1);
            row.put("media_table", table(uri));
            rows.add(row);
            return Uri.withAppendedPath(uri, String.valueOf(rows.size()));
        }

        @Override
        public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Map<String, Object> row : matching(uri, selection, args)) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    values[i] = row.get(projection[i]);
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override
        public synchronized int update(Uri uri, ContentValues values, String selection, String[] args) {
            List<Map<String, Object>> hits = matching(uri, selection, args);
            for (Map<String, Object> row : hits) {
                for (String key : values.keySet()) {
                    row.put(key, values.get(key));
                }
            }
            return hits.size();
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            throw new UnsupportedOperationException("delete");
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        private List<Map<String, Object>> matching(Uri uri, String selection, String[] args) {
            String table = table(uri);
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> row : rows) {
                if ((table.equals("file") || table.equals(row.get("media_table"))) && matches(row, selection, args)) {
                    out.add(row);
                }
            }
            return out;
        }

        private static final Pattern LIKE = Pattern.compile("(\\w+)\\s+LIKE\\s+\\?", Pattern.CASE_INSENSITIVE);
        private static final Pattern IN = Pattern.compile("(\\w+)\\s+IN\\s*\\(([?,\\s]+)\\)", Pattern.CASE_INSENSITIVE);
        private static final Pattern EQUALS = Pattern.compile("(\\w+)\\s*=\\s*\\?");

        private static boolean matches(Map<String, Object> row, String selection, String[] args) {
            if (selection == null) {
                return true;
            }
            int arg = 0;
            for (String clause : selection.split("(?i)\\s+AND\\s+")) {
                clause = clause.trim();
                Matcher m;
                if ((m = LIKE.matcher(clause)).matches()) {
                    String value = String.valueOf(row.get(m.group(1)));
                    String regex = Pattern.quote(args[arg++]).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
                    if (!Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(value).matches()) {
                        return false;
                    }
                } else if ((m = IN.matcher(clause)).matches()) {
                    int n = m.group(2).replaceAll("[^?]", "").length();
                    boolean any = false;
                    for (int i = 0; i < n; i++) {
                        String candidate = args[arg++];
                        any |= candidate != null && candidate.equals(row.get(m.group(1)));
                    }
                    if (!any) {
                        return false;
                    }
                } else if ((m = EQUALS.matcher(clause)).matches()) {
                    if (!args[arg++].equals(row.get(m.group(1)))) {
                        return false;
                    }
                } else {
                    throw new IllegalArgumentException("selection not understood: " + selection.toLowerCase(Locale.US));
                }
            }
            return true;
        }
    }
}

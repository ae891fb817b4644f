package ixdeno.client;

import static ixdeno.client.FileManagerJobsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import ixdeno.client.searchindex.SearchHandler;
import ixdeno.client.utils.FileExplorerActivityUtil;
import ixdeno.client.utils.Global;
import ixdeno.client.utils.ZipUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The rules the file manager jobs rest on: listing, paste, the search index, zip. */
@RunWith(RobolectricTestRunner.class)
public class ExplorerRulesTest {

    private File work;

    @Before
    public void setUp() throws Exception {
        AppHost.setUp();
        resetExplorerGlobals();
        work = new File(AppHost.internalStorage(), "FmRules");
        deleteTree(work);
        work.mkdirs();
    }

    @After
    public void tearDown() {
        resetExplorerGlobals();
    }

    @Test
    public void listingSkipsHiddenEntriesSortsAndFiltersAtTheThresholds() throws Exception {
        File dir = new File(work, "List");
        write(new File(dir, ".hidden.txt"), 5);
        write(new File(dir, "Beta/one.txt"), 1);
        write(new File(dir, "alpha/one.txt"), 1);
        write(new File(dir, "alpha/two.txt"), 1);
        write(new File(dir, "ten-mb.bin"), 10L << 20);
        write(new File(dir, "under-ten-mb.bin"), (10L << 20) - 1);
        write(new File(dir, "hundred-mb.bin"), 100L << 20);
        write(new File(dir, "one-gb.bin"), 1L << 30);
        write(new File(dir, "under-one-gb.bin"), (1L << 30) - 1);

        assertEquals(List.of("alpha", "Beta"), names(list(dir, -1, -1).get(0)));
        assertEquals(List.of("hundred-mb.bin", "one-gb.bin", "ten-mb.bin", "under-one-gb.bin", "under-ten-mb.bin"), names(list(dir, -1, -1).get(1)));
        assertEquals(List.of("alpha", "Beta"), names(list(dir, 0, -1).get(0))); // folders by item count
        assertEquals(List.of("Beta", "alpha"), names(list(dir, 1, -1).get(0)));
        assertEquals(List.of("one-gb.bin", "under-one-gb.bin", "hundred-mb.bin", "ten-mb.bin", "under-ten-mb.bin"), names(list(dir, 0, -1).get(1)));
        assertEquals(List.of("hundred-mb.bin", "one-gb.bin", "ten-mb.bin", "under-one-gb.bin"), names(list(dir, -1, 0).get(1)));
        assertEquals(List.of("hundred-mb.bin", "one-gb.bin", "under-one-gb.bin"), names(list(dir, -1, 1).get(1)));
        assertEquals(List.of("one-gb.bin"), names(list(dir, -1, 2).get(1)));
        // the explorer screen gets folders then files in one list
        assertEquals(List.of("alpha", "Beta", "one-gb.bin"), names(FileExplorerActivity.dir));

        File empty = new File(work, "Empty");
        empty.mkdirs();
        write(new File(empty, ".nomedia"), 0);
        assertEquals(List.of("No files found"), names(list(empty, -1, -1).get(0)));
        assertEquals(List.of("No files found"), names(FileExplorerActivity.dir));
    }

    @Test
    public void pasteNeverOverwritesAndGoesOnOnceWriteAccessIsGranted() throws Exception {
        write(new File(work, "notes.txt"), 5);
        write(new File(work, "moveme.txt"), 5);
        write(new File(work, "later.txt"), 5);
        AppHost.write(new File(work, "Target/notes.txt"), "theirs");
        AppHost.write(new File(work, "Target/moveme.txt"), "theirs");
        LaunchActivity activity = openFolder(startApp(), "FmRules");

        check(activity, R.id.local_explorer_file_list, "notes.txt");
        tap(activity, R.id.local_explorer_footer_copy);
        tapRow(activity, R.id.local_explorer_file_list, "Target");
        tap(activity, R.id.local_explorer_footer_paste);
        AppHost.waitFor("copy", 20000, () -> !Global.TRANSFER_IN_PROGRESS && Global.EXPLORER_ACTION == null);
        assertTrue(ShadowToast.showedToast("Could not copy \n'notes.txt' already exists"));
        assertEquals("theirs", readText(new FileInputStream(new File(work, "Target/notes.txt"))));

        activity.onBackPressed();
        check(activity, R.id.local_explorer_file_list, "moveme.txt");
        tap(activity, R.id.local_explorer_footer_cut);
        tapRow(activity, R.id.local_explorer_file_list, "Target");
        tap(activity, R.id.local_explorer_footer_paste);
        AppHost.waitFor("move", 20000, () -> Global.EXPLORER_ACTION == null);
        AppHost.waitFor("toast", 20000, () -> ShadowToast.showedToast("Could not move \nFile already exists"));
        assertEquals("hello", readText(new FileInputStream(new File(work, "moveme.txt"))));
        assertEquals("theirs", readText(new FileInputStream(new File(work, "Target/moveme.txt"))));

        // without write access the paste asks for it, and copies once it is given
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onBackPressed();
        check(activity, R.id.local_explorer_file_list, "later.txt");
        tap(activity, R.id.local_explorer_footer_copy);
        tapRow(activity, R.id.local_explorer_file_list, "Target");
        tap(activity, R.id.local_explorer_footer_paste);
        assertFalse(new File(work, "Target/later.txt").exists());
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(List.of(Manifest.permission.WRITE_EXTERNAL_STORAGE), List.of(request.requestedPermissions));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        AppHost.waitFor("copy after the grant", 20000, () -> new File(work, "Target/later.txt").length() == 5 && !Global.TRANSFER_IN_PROGRESS);
    }

    @Test
    public void indexFindsNewAndRenamedFilesAfterAnUpdatePassAndListsEachPathOnce() throws Exception {
        File dir = new File(work, "Indexrule");
        write(new File(dir, "original-draft.txt"), 5);
        write(new File(dir, "kept-notes.txt"), 5);
        // a sibling folder whose name starts with the searched folder's name is not inside it
        write(new File(work, "Indexrule2/draft-copy.txt"), 5);
        boolean indexedBefore = Global.INDEX_FS_INITIALIZED;
        AppHost.startApp();
        awaitIndexPass(indexedBefore);
        assertEquals(List.of("original-draft.txt"), search(dir, "draft"));
        // a "?" in the text finds nothing, and the searches after it still run
        assertEquals(List.of(), search(dir, "?draft"));

        assertTrue(FileExplorerActivityUtil.renameSelectedFileOrFolder(new File(dir, "original-draft.txt"), new File(dir, "final-version.txt")));
        write(new File(dir, "added-later.txt"), 5);
        awaitIndexPass(true);

        assertEquals(List.of("final-version.txt"), search(dir, "final"));
        assertEquals(List.of(), search(dir, "draft"));
        assertEquals(List.of("added-later.txt"), search(dir, "added"));
        assertEquals(List.of("kept-notes.txt"), search(dir, "kept"));
        assertEquals(List.of("Indexrule", "Indexrule2"), search(work, "indexrule"));
    }

    @Test
    public void aZipEntryLeavingTheTargetIsRefused() throws Exception {
        File evil = new File(work, "evil.zip");
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(evil))) {
            zos.putNextEntry(new ZipEntry("../escaped.txt"));
            zos.write("x".getBytes());
            zos.closeEntry();
        }
        assertFalse(ZipUtil.unzipUsingStream(evil, new File(work, "Safe")));
        assertFalse(new File(work, "escaped.txt").exists());
        assertTrue("a refused zip is kept", evil.exists());
    }

    // ---------------------------------------------------------------- helpers

    /** Lists dir with the sort and filter set as the popups set them: [folders, files] of the launch screen. */
    private static List<List<Item>> list(File dir, int sort, int filter) {
        Global.SELECTED_SORT = sort;
        Global.SELECTED_FILTER = filter;
        FileExplorerActivityUtil.fillExplorerView(dir);
        return List.of(LaunchActivity.dir, LaunchActivity.fls);
    }

    private static List<String> names(List<Item> items) {
        List<String> names = new ArrayList<>();
        for (Item item : items) {
            names.add(item.getName());
        }
        return names;
    }

    /** The app's index query for a folder, as the search field runs it. */
    private static List<String> search(File dir, String text) {
        SearchHandler.SINGLETON.setNewSearch(true);
        SearchHandler.SINGLETON.search(dir.getAbsolutePath(), text);
        AppHost.waitFor("search " + text, 20000, () -> !Global.SEARCH_IN_PROGRESS);
        List<String> names = new ArrayList<>();
        for (File file : new ArrayList<>(Global.SEARCH_RESULTS)) {
            names.add(file.getName());
        }
        return names;
    }
}

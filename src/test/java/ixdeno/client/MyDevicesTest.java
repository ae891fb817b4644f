package ixdeno.client;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import ixdeno.client.clipboard.ClipboardActivity;
import ixdeno.client.devices.DeviceExplorerActivityUtil;
import ixdeno.client.devices.DevicesItem;
import ixdeno.client.devices.MyDevices;
import ixdeno.client.handler.MyDevicesStatusHandler;
import ixdeno.client.log.Log;
import ixdeno.client.service.Common;
import ixdeno.client.service.RemoteService;
import ixdeno.client.utils.Global;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

import standin.AppServer;
import standin.StandIn;

/**
 * My Devices (and the clipboard between phones) between two instances of the app. This JVM is the
 * phone "Test phone" (the tests drive its screens); the other phones are second instances of the
 * app in their own JVMs (PeerDevice), each with its own MAC, ports, temp and storage folders, all
 * on 127.0.0.1: "Peer phone" on the same LAN, and "Far phone", whose beam meta server port is held
 * by a listener that drops every connection (a LAN this phone cannot reach), so it is reached
 * through the stand-in server's queue and S3 only. The app's state is static and lives on across
 * the tests of this class, like one run of the phone: the tests run in name order, and each
 * first makes sure of what it needs (pairing), so any one also runs alone.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MyDevicesTest {

    private static final String MY_NAME = "Test phone";
    private static final String MY_MAC = AppHost.WlanMac.MAC;

    private static File peersDir;
    private static Peer near;
    private static Peer far;
    private static ServerSocket farLanBlock;

    @BeforeClass
    public static void startTheOtherPhones() throws Exception {
        StandIn.startOnce();
        peersDir = Files.createTempDirectory("ixdeno-peers").toFile();
        // the far phone's beam meta server port: held here, each connection dropped (its own server
        // cannot take the port), so the far phone's LAN is out of this phone's reach
        farLanBlock = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread drop = new Thread(() -> {
            while (!farLanBlock.isClosed()) {
                try {
                    farLanBlock.accept().close();
                } catch (IOException e) {
                    // closed
                }
            }
        });
        drop.setDaemon(true);
        drop.start();
        near = new Peer("Peer phone", "02-00-00-00-bb-02", "7c1d2e3f4a5b6c70");
        far = new Peer("Far phone", "02-00-00-00-cc-03", "3e4f5a6b7c8d9e01");
        near.start();
        far.start("-Dixdeno.beamPort=" + farLanBlock.getLocalPort());
    }

    @AfterClass
    public static void stopTheOtherPhones() throws Exception {
        near.stop();
        far.stop();
        farLanBlock.close();
    }

    @Before
    public void setUp() throws Exception {
        AppHost.setUp();
        AppHost.useDeviceKeyStore();
        ShadowBuild.setModel(MY_NAME);
        PeerDevice.onLoopbackWifi();
        FileManagerJobsTest.resetExplorerGlobals();
    }

    @After
    public void tearDown() {
        FileManagerJobsTest.resetExplorerGlobals();
        Global.MY_USERID = null;
        // every address this phone used is the loopback one
        assertEquals("127.0.0.1", RemoteService.IP);
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void connectWithTheOtherPhonesCodeAndBothSaveEachOther() throws Exception {
        LaunchActivity me = startMe();
        String asked = pair(me, near);

        assertTrue(asked, asked.contains("Name = " + MY_NAME) && asked.contains("IP Address = 127.0.0.1"));
        assertEquals("[\"Peer phone\",\"127.0.0.1\",\"Android\"]", savedDevice(myTempDir(), near.mac));
        assertEquals("[\"Test phone\",\"127.0.0.1\",\"android\"]", savedDevice(near.tempDir, MY_MAC));
        // the port exchange through the queue and the handshake over TCP follow the pairing
        waitForRow(me, "Peer phone (Intranet)");
        near.waitForRow("Test phone (Intranet)");
    }

    @Test
    public void savedDevicesLoadAtStartAndTheHandshakeMarksThemIntranet() throws Exception {
        LaunchActivity me = startMe();
        ensurePaired(me, near);

        // the other phone starts again: it loads this phone from its saved list, asks for its
        // ports through the queue and then shakes hands over TCP
        near.stop();
        near.start();
        near.ready().waitForRow("Test phone (Intranet)");
        AppHost.waitFor("the new ports of the other phone", 30000, () -> Arrays.asList("Peer phone", "127.0.0.1", "Android", "Intranet",
                String.valueOf(near.beamPort), String.valueOf(near.httpdPort)).equals(MyDevices.SINGLETON.myDevicesMap.get(near.mac)));
        assertTrue(deviceRows(me).toString(), deviceRows(me).contains("Peer phone (Intranet)"));
    }

    @Test
    public void browseTheOtherPhonesSharedRootsAndFolders() throws Exception {
        AppHost.write(new File(near.ready().storage, "Shared/notes.txt"), "first line");
        AppHost.write(new File(near.storage, "Shared/Photos/beach.jpg"), "jpeg");
        LaunchActivity me = startMe();
        ensurePaired(me, near);

        openDevice(me, "Peer phone");
        assertEquals(List.of("Internal storage"), waitForList(me, R.id.device_drive_list));
        tapRow(me, R.id.device_drive_list, "Internal storage");
        assertTrue(waitForList(me, R.id.device_explorer_list).contains("Shared"));
        tapRow(me, R.id.device_explorer_list, "Shared");
        AppHost.waitFor("the folder's listing", 20000, () -> List.of("Photos", "notes.txt").equals(shownList(me, R.id.device_explorer_list)));
        assertTrue(FileManagerJobsTest.text(me, R.id.device_header_navigation_path).endsWith("/Shared"));

        // a folder whose listing passes many 1024-byte reads: long non-ASCII names, and names with double quotes
        List<String> names = new ArrayList<>(List.of("the \"best\" of.txt"));
        for (int i = 10; i < 70; i++) {
            names.add("\u00dcn\u00efc\u00f6d\u00e9-" + i + "-" + "\u00e4\u00f6\u00fc".repeat(30) + ".txt");
        }
        for (String name : names) {
            AppHost.write(new File(near.storage, "Names \"60\"/" + name), "x");
        }
        names.sort(Comparator.comparing(String::toLowerCase));
        browse(me, near, "Names \"60\"");
        assertEquals(names, shownList(me, R.id.device_explorer_list));
    }

    @Test
    public void browseAFarPhoneThroughTheQueue() throws Exception {
        AppHost.write(new File(far.ready().storage, "Shared/far-notes.txt"), "far away");
        AppHost.write(new File(far.storage, "Shared/Music/song.mp3"), "mp3");
        LaunchActivity me = startMe();
        ensurePaired(me, far);
        assertTrue(deviceRows(me).toString(), deviceRows(me).contains("Far phone (Internet)"));

        browse(me, far, "Shared");
        assertEquals(List.of("Music", "far-notes.txt"), shownList(me, R.id.device_explorer_list));
    }

    @Test
    public void copyAFileAndAFolderToTheOtherPhoneAndBackOverTheLan() throws Exception {
        File outbox = new File(AppHost.internalStorage(), "Outbox");
        AppHost.write(new File(outbox, "report.txt"), "quarterly numbers");
        AppHost.write(new File(outbox, "Album/one.jpg"), "one");
        AppHost.write(new File(outbox, "Album/Trip/two.jpg"), "two");
        AppHost.write(new File(near.ready().storage, "Shared/notes.txt"), "first line");
        AppHost.write(new File(near.storage, "Shared/Photos/beach.jpg"), "jpeg");
        File inbox = new File(AppHost.internalStorage(), "Inbox");
        FileManagerJobsTest.deleteTree(inbox);
        inbox.mkdirs();
        LaunchActivity me = startMe();
        ensurePaired(me, near);
        List<String> sent = shown(me, R.id.device_explorer_status_bar_txt);
        List<String> received = shown(me, R.id.local_explorer_status_bar_txt);

        // this phone -> the other: Copy here, Paste in its folder
        copyHere(me, "Outbox", "report.txt", "Album");
        browse(me, near, "Shared");
        FileManagerJobsTest.tap(me, R.id.device_explorer_footer_paste);
        waitForFile(new File(near.storage, "Shared/report.txt"), "quarterly numbers");
        waitForFile(new File(near.storage, "Shared/Album/Trip/two.jpg"), "two");
        assertEquals("one", read(new File(near.storage, "Shared/Album/one.jpg")));
        waitForSentAndRefreshed(sent, "Successfully transferred report.txt", "Successfully transferred Album");

        // the other phone -> this one: Copy in its folder, Paste here
        browse(me, near, "Shared");
        checkRow(me, R.id.device_explorer_list, "notes.txt");
        checkRow(me, R.id.device_explorer_list, "Photos");
        FileManagerJobsTest.tap(me, R.id.device_explorer_footer_copy);
        pasteHere(me, "Inbox");
        waitForFile(new File(inbox, "notes.txt"), "first line");
        waitForFile(new File(inbox, "Photos/beach.jpg"), "jpeg");
        waitForShown(received, "Successfully received notes.txt", "Successfully received Photos");
    }

    @Test
    public void copyAFileAndAFolderToAFarPhoneAndBackThroughS3() throws Exception {
        File outbox = new File(AppHost.internalStorage(), "FarOutbox");
        AppHost.write(new File(outbox, "plan.txt"), "the far plan");
        AppHost.write(new File(outbox, "Docs/a.txt"), "a");
        AppHost.write(new File(outbox, "Docs/Old/b.txt"), "b");
        AppHost.write(new File(far.ready().storage, "Shared/far-notes.txt"), "far away");
        AppHost.write(new File(far.storage, "Shared/Music/song.mp3"), "mp3");
        File inbox = new File(AppHost.internalStorage(), "FarInbox");
        FileManagerJobsTest.deleteTree(inbox);
        inbox.mkdirs();
        LaunchActivity me = startMe();
        ensurePaired(me, far);
        List<String> sent = shown(me, R.id.device_explorer_status_bar_txt);
        List<String> received = shown(me, R.id.local_explorer_status_bar_txt);

        copyHere(me, "FarOutbox", "plan.txt", "Docs");
        browse(me, far, "Shared");
        FileManagerJobsTest.tap(me, R.id.device_explorer_footer_paste);
        waitForFile(new File(far.storage, "Shared/plan.txt"), "the far plan");
        waitForFile(new File(far.storage, "Shared/Docs/Old/b.txt"), "b");
        assertEquals("a", read(new File(far.storage, "Shared/Docs/a.txt")));
        waitForSentAndRefreshed(sent, "Successfully transferred plan.txt", "Successfully transferred Docs");

        browse(me, far, "Shared");
        checkRow(me, R.id.device_explorer_list, "far-notes.txt");
        checkRow(me, R.id.device_explorer_list, "Music");
        FileManagerJobsTest.tap(me, R.id.device_explorer_footer_copy);
        pasteHere(me, "FarInbox");
        waitForFile(new File(inbox, "far-notes.txt"), "far away");
        waitForFile(new File(inbox, "Music/song.mp3"), "mp3");
        waitForShown(received, "Successfully received far-notes.txt", "Successfully received Music");
    }

    @Test
    public void editATextFileOfTheOtherPhoneAndSaveIt() throws Exception {
        File list = AppHost.write(new File(near.ready().storage, "Shared/shopping list.txt"), "buy milk\nfix the bike");
        File farList = AppHost.write(new File(far.ready().storage, "Shared/shopping list.txt"), "buy bread");
        LaunchActivity me = startMe();

        edit(me, near, list, "buy milk\nfix the bike", "buy milk");
        // a far phone's file: fetched and saved through the queue
        edit(me, far, farList, "buy bread", "buy bread and jam");
    }

    @Test
    public void theClipboardTextOfOnePhoneReachesTheOther() throws Exception {
        near.ready().ask("clipboard Call the plumber at 5", "CLIPBOARD SET");
        LaunchActivity me = startMe();
        ensurePaired(me, near);
        Global.MY_USERID = PeerDevice.SIGNED_IN_USER;

        ClipboardActivity clipboard = openClipboard(me);
        EditText editor = clipboard.findViewById(R.id.clipboardET);
        AppHost.waitFor("the other phone's text", 30000, () -> "Call the plumber at 5".equals(editor.getText().toString()));

        editor.setText("Plumber booked for 5");
        long end = System.currentTimeMillis() + 30000;
        while (!near.ask("clipboard?", "CLIPBOARD").equals("Plumber booked for 5")) {
            assertTrue("the edit did not reach the other phone", System.currentTimeMillis() < end);
            pause(1000);
        }
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void aPathOutsideTheSharedRootsIsRefused() throws Exception {
        File shared = AppHost.write(new File(near.ready().storage, "Shared/notes.txt"), "first line");
        File secret = new File(near.tempDir, "my_device.props");
        String savedCode = read(secret);
        LaunchActivity me = startMe();
        ensurePaired(me, near);
        browse(me, near, "Shared");

        // a folder request that climbs out of the shared root lists nothing
        DeviceExplorerActivityUtil.SINGLETON.sendRequestForGetFileSystemOfSelectedFolder(near.storage + "/../../..", near.mac, "Android");
        waitForText(me, R.id.device_processing_info, "This folder is empty");

        // the file URL of the editor serves and takes shared files only
        assertEquals(200, http("GET", near, shared, null));
        assertEquals(403, http("GET", near, secret, null));
        assertEquals(403, http("POST", near, secret, "0000"));
        assertEquals(savedCode, read(secret));
    }

    @Test
    public void aSaveWhoseUploadBreaksOffKeepsTheFile() throws Exception {
        File shared = AppHost.write(new File(near.ready().storage, "Shared/notes.txt"), "first line");
        startMe();

        // the editor's save (FileSystemNetwork's POST to the file URL), its connection dropped after 5 of the 40 bytes announced
        try (Socket socket = new Socket("127.0.0.1", near.httpdPort)) {
            socket.getOutputStream().write(("POST /v2/mydevices/file?filepath=" + shared.getAbsolutePath() + "&version=2 HTTP/1.1\r\n"
                    + "Host: 127.0.0.1\r\nContent-Length: 40\r\n\r\nsecon").getBytes(StandardCharsets.UTF_8));
            socket.shutdownOutput();
            // the phone answers once it has read to the end of what came
            String status = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
            assertTrue(status, status.startsWith("HTTP/1.1 400"));
        }
        assertEquals("first line", read(shared));
        assertArrayEquals(new String[0], shared.getParentFile().list((dir, name) -> name.endsWith(".tmp")));
    }

    @Test
    public void anExistingTargetAsksBeforeOverwriting() throws Exception {
        File outbox = new File(AppHost.internalStorage(), "Outbox2");
        AppHost.write(new File(outbox, "list.txt"), "new");
        File theirs = AppHost.write(new File(near.ready().storage, "Shared2/list.txt"), "old list, longer");
        AppHost.write(new File(near.storage, "Shared2/memo.txt"), "memo");
        File mine = AppHost.write(new File(AppHost.internalStorage(), "Inbox2/memo.txt"), "my old memo text");
        LaunchActivity me = startMe();
        ensurePaired(me, near);
        List<String> sent = shown(me, R.id.device_explorer_status_bar_txt);

        // to the other phone: No keeps its file, Yes replaces it
        copyHere(me, "Outbox2", "list.txt");
        browse(me, near, "Shared2");
        FileManagerJobsTest.tap(me, R.id.device_explorer_footer_paste);
        answerOverwrite(me, "'list.txt' already exists. Do you want to overwrite it?", "No");
        assertEquals("old list, longer", read(theirs));
        copyHere(me, "Outbox2", "list.txt");
        browse(me, near, "Shared2");
        FileManagerJobsTest.tap(me, R.id.device_explorer_footer_paste);
        answerOverwrite(me, "'list.txt' already exists. Do you want to overwrite it?", "Yes");
        waitForFile(theirs, "new");
        waitForSentAndRefreshed(sent, "Successfully transferred list.txt");

        // from the other phone: Yes replaces this phone's file
        browse(me, near, "Shared2");
        checkRow(me, R.id.device_explorer_list, "memo.txt");
        FileManagerJobsTest.tap(me, R.id.device_explorer_footer_copy);
        pasteHere(me, "Inbox2");
        answerOverwrite(me, "'memo.txt' already exists. Do you want to overwrite it?", "Yes");
        waitForFile(mine, "memo");

        // from a far phone, through S3, the same
        AppHost.write(new File(far.ready().storage, "Shared2/memo.txt"), "far");
        ensurePaired(me, far);
        browse(me, far, "Shared2");
        checkRow(me, R.id.device_explorer_list, "memo.txt");
        FileManagerJobsTest.tap(me, R.id.device_explorer_footer_copy);
        pasteHere(me, "Inbox2");
        answerOverwrite(me, "'memo.txt' already exists. Do you want to overwrite it?", "Yes");
        waitForFile(mine, "far");
    }

    @Test
    public void aChunkMissingFromS3IsFetchedOnceItIsThere() throws Exception {
        byte[] data = new byte[Common.SINGLETON.AWS_DIRECT_TRANSFER_FILE_SIZE + 1000];
        new Random(7).nextBytes(data);
        File big = new File(far.ready().storage, "Outbox/big.bin");
        big.getParentFile().mkdirs();
        Files.write(big.toPath(), data);
        File inbox = new File(AppHost.internalStorage(), "BigInbox");
        inbox.mkdirs();
        LaunchActivity me = startMe();
        ensurePaired(me, far);
        showFileManager(me);
        List<String> received = shown(me, R.id.local_explorer_status_bar_txt);
        String uuid = UUID.randomUUID().toString();
        int logged = Log.getLogWithoutClear().length();

        // the far phone has put the first of the two chunks in S3 when it tells this phone
        far.ask("s3put " + uuid + " 0 " + big, "S3PUT");
        far.ask("offer " + uuid + " " + big + " " + inbox + " " + MY_MAC, "OFFERED");
        waitForShown(received, "Receiving big.bin - 50%");
        // this phone looks in S3 again, finds one chunk of the two, and goes on waiting
        AppHost.waitFor("a look in S3 that finds one chunk", 30000,
                () -> Log.getLogWithoutClear().indexOf("Successfully downloaded 1/2 buffer sets", logged) >= 0);
        assertFalse(new File(inbox, "big.bin").exists());

        far.ask("s3put " + uuid + " 1 " + big, "S3PUT");
        waitForShown(received, "Successfully received big.bin");
        assertArrayEquals(data, Files.readAllBytes(new File(inbox, "big.bin").toPath()));
        big.delete();
        new File(inbox, "big.bin").delete();
    }

    @Test
    public void z_aPhoneSilentPast70sShowsOfflineAndDeleteRemovesIt() throws Exception {
        LaunchActivity me = startMe();
        ensurePaired(me, near);
        waitForRow(me, "Peer phone (Intranet)");

        // the other phone goes away; its last ping is now 71 s old
        near.stop();
        heardLast(near.mac, System.currentTimeMillis() - 71000);
        waitForRow(me, "Peer phone (Offline)");

        ListView list = me.findViewById(R.id.tab_mydevices_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(R.id.deviceName)).getText().toString().startsWith("Peer phone")) {
                ((CheckBox) row.findViewById(R.id.device_checkbox)).performClick();
            }
        }
        FileManagerJobsTest.tap(me, R.id.delete_device_btn);
        AlertDialog delete = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to delete selected devices?", shadowOf(delete).getMessage().toString());
        delete.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        FileManagerJobsTest.idle();
        assertFalse(deviceRows(me).toString(), deviceRows(me).stream().anyMatch(row -> row.startsWith("Peer phone")));
        assertNull(MyDevices.SINGLETON.myDevicesMap.get(near.mac));
        assertNull(savedDevice(myTempDir(), near.mac));
        near.paired = false;
    }

    // ---------------------------------------------------------------- this phone, as its user drives it

    private static LaunchActivity startMe() {
        LaunchActivity me = AppHost.startApp().get();
        PeerDevice.runRemoteService(me);
        AppHost.waitFor("this phone's address", 20000, () -> "127.0.0.1".equals(RemoteService.IP));
        AppHost.waitFor("the category grid", 20000, () -> FileManagerJobsTest.gridNames(me).size() >= 6);
        return me;
    }

    private static void showMyDevices(LaunchActivity me) {
        ((TabLayout) me.findViewById(R.id.tabs)).getTabAt(Global.TAB_SELECTED_DEVICES).select();
        FileManagerJobsTest.idle();
    }

    /**
     * Connect, with the other phone's code; its user says Yes to the confirmation. Returns the
     * confirmation's message.
     */
    private static String pair(LaunchActivity me, Peer peer) {
        peer.ready();
        showMyDevices(me);
        FileManagerJobsTest.tap(me, R.id.connect_device_btn);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(peer.code);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        FileManagerJobsTest.idle();
        String asked = peer.ask("answer Add Device Confirm?|OK", "ANSWERED");
        waitForRow(me, peer.name + " (Intranet)", peer.name + " (Internet)");
        peer.paired = true;
        return asked;
    }

    private static void ensurePaired(LaunchActivity me, Peer peer) {
        if (!peer.paired) {
            pair(me, peer);
        }
        showMyDevices(me);
    }

    /** The rows of My Devices, "name (connection type)". */
    private static List<String> deviceRows(LaunchActivity me) {
        ListView list = me.findViewById(R.id.tab_mydevices_list);
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            rows.add(((TextView) adapter.getView(i, null, list).findViewById(R.id.deviceName)).getText().toString());
        }
        return rows;
    }

    private static void waitForRow(LaunchActivity me, String... anyOf) {
        AppHost.waitFor("a row " + Arrays.toString(anyOf), 60000, () -> {
            List<String> rows = deviceRows(me);
            return Arrays.stream(anyOf).anyMatch(rows::contains);
        });
    }

    private static void openDevice(LaunchActivity me, String name) {
        showMyDevices(me);
        ListView list = me.findViewById(R.id.tab_mydevices_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((DevicesItem) list.getAdapter().getItem(i)).getDeviceName().equals(name)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                FileManagerJobsTest.idle();
                return;
            }
        }
        fail("no device " + name + " in " + deviceRows(me));
    }

    /** The names a device list (drives or folder) shows once it is on screen. */
    private static List<String> waitForList(LaunchActivity me, int listId) {
        AppHost.waitFor("the list on screen", 20000, () -> me.findViewById(listId).getVisibility() == View.VISIBLE);
        return shownList(me, listId);
    }

    private static List<String> shownList(LaunchActivity me, int listId) {
        return me.findViewById(listId).getVisibility() == View.VISIBLE ? FileManagerJobsTest.listedNames(me, listId) : List.of();
    }

    private static int position(LaunchActivity me, int listId, String name) {
        int i = FileManagerJobsTest.listedNames(me, listId).indexOf(name);
        assertTrue("no row " + name + " in " + FileManagerJobsTest.listedNames(me, listId), i >= 0);
        return i;
    }

    private static void tapRow(LaunchActivity me, int listId, String name) {
        ListView list = me.findViewById(listId);
        int i = position(me, listId, name);
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        FileManagerJobsTest.idle();
    }

    /** Ticks the row's check box, as a finger on it does. */
    private static void checkRow(LaunchActivity me, int listId, String name) {
        ListView list = me.findViewById(listId);
        list.getAdapter().getView(position(me, listId, name), null, list).findViewById(R.id.device_explorer_checkbox).performClick();
    }

    private static void showFileManager(LaunchActivity me) {
        ((TabLayout) me.findViewById(R.id.tabs)).getTabAt(Global.TAB_SELECTED_EXPLORER).select();
        FileManagerJobsTest.idle();
    }

    /** File Manager: internal storage, the folder, tick the names, Copy. */
    private static void copyHere(LaunchActivity me, String folder, String... names) {
        showFileManager(me);
        FileManagerJobsTest.openFolder(me, folder);
        for (String name : names) {
            FileManagerJobsTest.check(me, R.id.local_explorer_file_list, name);
        }
        FileManagerJobsTest.tap(me, R.id.local_explorer_footer_copy);
    }

    /** File Manager: internal storage, the folder, Paste. */
    private static void pasteHere(LaunchActivity me, String folder) {
        showFileManager(me);
        FileManagerJobsTest.openFolder(me, folder);
        FileManagerJobsTest.tap(me, R.id.local_explorer_footer_paste);
    }

    /** My Devices: the device, its internal storage, then the folder, until its listing shows. */
    private static void browse(LaunchActivity me, Peer peer, String folder) {
        openDevice(me, peer.name);
        waitForList(me, R.id.device_drive_list);
        tapRow(me, R.id.device_drive_list, "Internal storage");
        waitForList(me, R.id.device_explorer_list);
        tapRow(me, R.id.device_explorer_list, folder);
        waitForList(me, R.id.device_explorer_list);
    }

    /** My Devices: opens the device's file from its folder Shared, then saves it with the new text. */
    private static void edit(LaunchActivity me, Peer peer, File file, String text, String newText) {
        ensurePaired(me, peer);
        browse(me, peer, "Shared");
        tapRow(me, R.id.device_explorer_list, file.getName());
        EditText editor = me.findViewById(R.id.device_remote_file_content_et);
        AppHost.waitFor("the file's text", 30000, () -> text.equals(editor.getText().toString()));
        editor.setText(newText);
        FileManagerJobsTest.tap(me, R.id.device_explorer_footer_save);
        waitForFile(file, newText);
    }

    private static void answerOverwrite(LaunchActivity me, String message, String button) {
        AppHost.waitFor("the overwrite question", 30000, () -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog.isShowing() && message.equals(String.valueOf(shadowOf(dialog).getMessage()));
        });
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        int which = dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString().equals(button) ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE;
        assertEquals(button, dialog.getButton(which).getText().toString());
        dialog.getButton(which).performClick();
        FileManagerJobsTest.idle();
    }

    /** Picks Clipboard in the launch screen's menu and opens the screen it starts. */
    private static ClipboardActivity openClipboard(LaunchActivity me) {
        MenuItem item = ((Toolbar) me.findViewById(R.id.action_bar)).getMenu().findItem(R.id.action_clipboard);
        me.onOptionsItemSelected(item);
        return Robolectric.buildActivity(ClipboardActivity.class, shadowOf(me).getNextStartedActivity()).setup().get();
    }

    private static void waitForText(LaunchActivity me, int id, String start) {
        AppHost.waitFor("\"" + start + "\" on screen", 60000, () -> FileManagerJobsTest.text(me, id).startsWith(start));
    }

    /** Every text the view shows from now on, in turn (the status bars change fast). */
    private static List<String> shown(LaunchActivity me, int id) {
        List<String> texts = Collections.synchronizedList(new ArrayList<>());
        ((TextView) me.findViewById(id)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                texts.add(s.toString());
            }
        });
        return texts;
    }

    private static void waitForShown(List<String> texts, String... expected) {
        AppHost.waitFor(Arrays.toString(expected) + " shown", 60000, () -> texts.containsAll(Arrays.asList(expected)));
    }

    /**
     * Waits for the statuses of sends, and for the folder listing that each success asks for again
     * to come back (showing it clears the status bar), so that the next taps act on what stays.
     */
    private static void waitForSentAndRefreshed(List<String> sent, String... statuses) {
        AppHost.waitFor(Arrays.toString(statuses) + " and the listings again", 60000, () -> {
            List<String> texts = new ArrayList<>(sent);
            if (!texts.containsAll(Arrays.asList(statuses))) {
                return false;
            }
            int first = texts.size();
            for (String status : statuses) {
                first = Math.min(first, texts.indexOf(status));
            }
            return Collections.frequency(texts.subList(first, texts.size()), "") >= statuses.length;
        });
    }

    private static void waitForFile(File file, String text) {
        AppHost.waitFor(file + " holding \"" + text + "\"", 60000, () -> {
            try {
                return file.isFile() && read(file).equals(text);
            } catch (IOException e) {
                return false;
            }
        });
    }

    /** When this phone last heard from the device (MyDevicesStatusHandler keeps it privately). */
    @SuppressWarnings("unchecked")
    private static void heardLast(String mac, long millis) throws Exception {
        Field lastPings = MyDevicesStatusHandler.class.getDeclaredField("DEVICES_WITH_LAST_PING_REQUEST_TIME");
        lastPings.setAccessible(true);
        ((Map<String, Long>) lastPings.get(MyDevicesStatusHandler.SINGLETON)).put(mac, millis);
    }

    /** The status of a request to the device's file URL (the one the remote editor uses). */
    private static int http(String method, Peer peer, File file, String body) throws IOException {
        URL url = new URL("http://127.0.0.1:" + peer.httpdPort + "/v2/mydevices/file?filepath=" + file.getAbsolutePath() + "&version=2");
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            connection.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(bytes);
            }
        }
        int status = connection.getResponseCode();
        connection.disconnect();
        return status;
    }

    // ---------------------------------------------------------------- files

    private static File myTempDir() {
        return new File(Common.SINGLETON.USER_TEMP_DIR_FOR_FILE);
    }

    /** The saved list's entry for the MAC, as JSON, or null. */
    private static String savedDevice(File tempDir, String mac) throws IOException {
        File saved = new File(tempDir, "my_devices_list.props");
        if (!saved.exists()) {
            return null;
        }
        JsonElement entry = JsonParser.parseString(read(saved)).getAsJsonObject().get(mac);
        return entry == null ? null : entry.toString();
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    // ---------------------------------------------------------------- the other phones

    /** A second instance of the app in its own JVM (PeerDevice), and what it says. */
    static final class Peer {
        final String name;
        final String mac;
        final String androidId;
        final File tempDir;
        final File log;
        boolean paired;

        String code;
        File storage;
        int beamPort;
        int httpdPort;
        private Process process;
        private PrintStream commands;
        private final BlockingQueue<String> said = new LinkedBlockingQueue<>();

        Peer(String name, String mac, String androidId) {
            this.name = name;
            this.mac = mac;
            this.androidId = androidId;
            File home = new File(peersDir, name.replace(' ', '-'));
            this.tempDir = new File(home, "apptemp");
            this.log = new File(home, "output.log");
            tempDir.mkdirs();
        }

        /** Starts the phone's JVM with the test JVM's host settings and the phone's own. */
        void start(String... settings) throws IOException {
            List<String> command = new ArrayList<>();
            command.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
            command.add("-Xmx1g");
            for (String key : System.getProperties().stringPropertyNames()) {
                if (key.startsWith("robolectric.") || key.startsWith("javax.net.ssl.") || key.equals("jdk.net.hosts.file")) {
                    command.add("-D" + key + "=" + System.getProperty(key));
                }
            }
            command.add("-Dpeer.name=" + name);
            command.add("-Dpeer.tempDir=" + tempDir.getAbsolutePath());
            command.add("-Dixdeno.mac=" + mac);
            command.add("-Dixdeno.androidId=" + androidId);
            command.addAll(Arrays.asList(settings));
            command.add("-cp");
            command.add(System.getProperty("java.class.path"));
            command.add("org.junit.runner.JUnitCore");
            command.add(PeerDevice.class.getName());
            process = new ProcessBuilder(command).redirectErrorStream(true).start();
            commands = new PrintStream(process.getOutputStream(), true, "UTF-8");
            said.clear();
            Process started = process;
            Thread reader = new Thread(() -> {
                try (InputStream in = started.getInputStream(); OutputStream out = new FileOutputStream(log, true)) {
                    BufferedReader lines = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                    for (String line; (line = lines.readLine()) != null; ) {
                        out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                        if (line.startsWith("PEER ")) {
                            said.add(line.substring("PEER ".length()));
                        }
                    }
                } catch (IOException e) {
                    // the phone ended
                }
            });
            reader.setDaemon(true);
            reader.start();
            code = null;
        }

        /** Waits until the started phone is up (once), and returns it. */
        Peer ready() {
            if (code == null) {
                String[] ready = await("READY", 180000).split(" ");
                code = ready[0].substring("code=".length());
                storage = new File(ready[1].substring("storage=".length()));
                beamPort = Integer.parseInt(ready[2].substring("beam=".length()));
                httpdPort = Integer.parseInt(ready[3].substring("httpd=".length()));
                // its message loop has asked the server for its queue, which tells the server its code
                AppHost.waitFor(name + "'s first poll", 30000, () -> mac.equals(AppServer.macOfCode(code)));
            }
            return this;
        }

        /** Ends the phone (its stdin closes, then it is ended if it does not go). */
        void stop() throws InterruptedException {
            if (process == null) {
                return;
            }
            commands.close();
            if (!process.waitFor(20, TimeUnit.SECONDS)) {
                process.destroyForcibly().waitFor();
            }
            process = null;
        }

        String ask(String command, String answer) {
            commands.println(command);
            return await(answer, 60000);
        }

        /** The first line the phone says that starts with the word; this phone's screens go on meanwhile. */
        String await(String word, long timeoutMs) {
            String[] found = new String[1];
            AppHost.waitFor(name + " saying " + word + " (see " + log + ")", timeoutMs, () -> {
                for (String line; (line = said.poll()) != null; ) {
                    if (line.startsWith("FAILED")) {
                        throw new AssertionError(name + ": " + line);
                    }
                    if (line.startsWith(word)) {
                        found[0] = line.substring(word.length()).trim();
                        return true;
                    }
                }
                return false;
            });
            return found[0];
        }

        void waitForRow(String row) {
            long end = System.currentTimeMillis() + 60000;
            while (true) {
                String rows = ask("devices", "DEVICES");
                if (Arrays.asList(rows.split(";")).contains(row)) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    fail(name + " shows " + rows + ", not " + row);
                }
                pause(1000);
            }
        }
    }

    /** Lets the time pass, this phone's screens going on. */
    private static void pause(long ms) {
        long until = System.currentTimeMillis() + ms;
        AppHost.waitFor("a pause", ms + 10000, () -> System.currentTimeMillis() >= until);
    }
}

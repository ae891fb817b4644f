package ixdeno.client.breezit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.client.android.Intents;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import ixdeno.client.AppHost;
import ixdeno.client.LaunchActivity;
import ixdeno.client.R;
import ixdeno.client.service.RemoteService;
import ixdeno.client.utils.FreePorts;
import ixdeno.client.utils.QRCodeGenerator;
import ixdeno.client.utils.QRCodeParser;
import ixdeno.client.utils.Global;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

/**
 * "Share files" over a hotspot, the Send card's screen against the Receive card's
 * screen, both in this JVM. The hotspot, joining it and the camera are stand-ins (below); the
 * HTTP transfer is real, over 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShareFilesTest.StandInHotspot.class, ShareFilesTest.StandInJoin.class})
public class ShareFilesTest {

    private File storage;
    private File downloads;
    private String downloadToBefore;
    private String myIpBefore;

    @Before
    public void setUp() throws Exception {
        // each test starts from an empty phone storage
        storage = AppHost.internalStorage();
        deleteTree(storage);
        AppHost.setUp();
        downloads = new File(storage, "Download");
        downloads.mkdirs();
        downloadToBefore = Global.DOWNLOAD_TO;
        myIpBefore = Global.MY_IP;
        // The data partition has the free space of the disk the phone's storage lies on (this
        // host has no /data, whose figures would read as 0 bytes free).
        setDataPartitionFree(storage.getUsableSpace());

        Global.selectedPathsToSendShareFilesAL = new HashMap<>();
        Global.SELECTED_ITEM_CNT = 0;
        Global.TAB_SELECTED_POSITION = 0;
        Global.TRANSFER_IN_PROGRESS_BREEZIT = false;
        Global.HOTSPOT_IP = null;
        Global.currentNetwork = null;
        Global.currentNetworkPwd = null;
        Global.MY_IP = null;
        Global.MY_PREVIOUS_IP = null;
        ShareFilesControllerReceiver.SINGLETON.qrCodeParser = null;
        StandInHotspot.on = false;
        StandInJoin.joined = null;

        // The phone's Wi-Fi on this host: its own address, and the DHCP server of the network it
        // joins (the sender's hotspot), are both 127.0.0.1.
        WifiManager wifi = RuntimeEnvironment.getApplication().getSystemService(WifiManager.class);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.serverAddress = 0x0100007F;
        dhcp.ipAddress = 0x0100007F;
        shadowOf(wifi).setDhcpInfo(dhcp);
        wifi.setWifiEnabled(true);
        // the user allows the app to change system settings (needed for the hotspot)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_SETTINGS);

        Robolectric.setupContentProvider(StandInMediaStore.class, "media");
        StandInMediaStore.rows.clear();
    }

    @After
    public void tearDown() {
        Global.DOWNLOAD_TO = downloadToBefore;
        Global.MY_IP = myIpBefore;
        Global.selectedPathsToSendShareFilesAL = new HashMap<>();
        Global.SELECTED_ITEM_CNT = 0;
        Global.TAB_SELECTED_POSITION = 0;
        Global.TRANSFER_IN_PROGRESS_BREEZIT = false;
    }

    @Test
    public void senderPicksInTheTabsShowsTheCodeAndFollowsTheReceiverToTheEnd() throws Exception {
        media("image", "DCIM/Camera/beach.jpg", "image/jpeg", "sand and sea");
        media("file", "Documents/report.pdf", "application/pdf", "%PDF quarterly figures");
        media("audio", "Music/song.mp3", "audio/mpeg", "la la la");
        media("video", "Movies/clip.mp4", "video/mp4", "frames");
        AppHost.write(new File(storage, "DCIM/Trip/a.jpg"), "first day");
        AppHost.write(new File(storage, "DCIM/Trip/notes/b.txt"), "second day");

        LaunchActivity launch = AppHost.startApp().get();
        runRemoteService();
        ShareFilesActivitySender sender = openFromCard(launch, R.id.card_view_send, ShareFilesActivitySender.class);
        // the screen's setup ends by showing the categories
        AppHost.waitFor("the screen's setup", 10000, () -> sender.findViewById(R.id.breezit_category_view).getVisibility() == View.VISIBLE);
        TabLayout tabs = sender.findViewById(R.id.sharefiles_tablayout);
        List<String> tabNames = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            tabNames.add(tabs.getTabAt(i).getText().toString());
        }
        assertEquals(List.of("Files", "Photos", "Music", "Videos", "Documents", "Apps"), tabNames);
        TextView footer = sender.findViewById(R.id.share_files_tablayout_footer_selected_info);

        // Photos: the camera photo, grouped by year
        selectTab(tabs, 1);
        ExpandableListView photos = sender.findViewById(R.id.sharefiles_photos_tab_list);
        View group = rowWithText(photos, "Camera - Year ", 10000);
        photos.performItemClick(group, photos.getPositionForView(group), group.getId());
        tick(rowWithText(photos, "beach.jpg", 10000), R.id.sharefiles_photos_checkbox);
        waitForText(footer, "Selected (1)");

        selectTab(tabs, 2);
        assertNotNull(rowWithText(sender.findViewById(R.id.sharefiles_music_tab_list), "song.mp3", 10000));
        selectTab(tabs, 3);
        assertNotNull(rowWithText(sender.findViewById(R.id.sharefiles_videos_tab_list), "clip.mp4", 10000));

        selectTab(tabs, 4);
        ListView documents = sender.findViewById(R.id.sharefiles_documents_tab_list);
        tick(rowWithText(documents, "report.pdf", 10000), R.id.sharefiles_documents_checkbox);
        waitForText(footer, "Selected (2)");

        // Files: DCIM, then the Trip folder
        selectTab(tabs, 0);
        pickInFilesTab(sender, "DCIM", "Trip");
        waitForText(footer, "Selected (3)");

        // Next: the hotspot starts and its code is shown
        String code = startSharing(sender);
        assertEquals("Pwd: " + StandInHotspot.PASSPHRASE, text(sender, R.id.qrcode_wifi_preSharedKey));
        assertEquals("BRZ:S:" + StandInHotspot.SSID + ";T:WPA;P:" + StandInHotspot.PASSPHRASE + ";PO:"
                + FreePorts.SINGLETON.httpdCommunicationPort + ";", code);

        // the receiver scans it and pulls the two files and the folder
        ShareFilesActivityReceiver receiver = openFromCard(launch, R.id.card_view_receive, ShareFilesActivityReceiver.class);
        scan(receiver, code);
        List<String> received = List.of("Received a.jpg", "Received b.txt", "Received beach.jpg", "Received report.pdf");
        waitForHistory(receiver.findViewById(R.id.receiver_transfers_list), received);
        assertEquals("sand and sea", read(new File(downloads, "beach.jpg")));
        assertEquals("%PDF quarterly figures", read(new File(downloads, "report.pdf")));
        assertEquals("first day", read(new File(downloads, "Trip/a.jpg")));
        assertEquals("second day", read(new File(downloads, "Trip/notes/b.txt")));
        waitForText(receiver.findViewById(R.id.receiver_progressbar_perc), "100%");
        AppHost.waitFor("the receiver's status", 10000, () -> text(receiver, R.id.receiver_status).startsWith("Received: \n"));

        // the sender's screen follows the receiver's reports
        waitForHistory(sender.findViewById(R.id.breezit_sender_transfers_list), List.of("Transfer complete a.jpg",
                "Transfer complete b.txt", "Transfer complete beach.jpg", "Transfer complete report.pdf"));
        waitForText(sender.findViewById(R.id.sendProgressbarPerc), "100%");
        AppHost.waitFor("the sender's status", 10000, () -> text(sender, R.id.wifidirect_send_status).startsWith("Transfer complete: \n"));
        AppHost.waitFor("the transfer to end", 20000, () -> !Global.TRANSFER_IN_PROGRESS_BREEZIT);

        // Send more: the tabs again, nothing picked; the song goes on the same network
        sender.findViewById(R.id.share_files_sender_footer_sendmore_rl).performClick();
        waitForText(footer, "Selected (0)");
        assertEquals(View.VISIBLE, sender.findViewById(R.id.share_files_tablayout_ll).getVisibility());
        selectTab(tabs, 1);
        group = rowWithText(photos, "Camera - Year ", 10000);
        photos.performItemClick(group, photos.getPositionForView(group), group.getId());
        assertFalse(((CheckBox) rowWithText(photos, "beach.jpg", 10000).findViewById(R.id.sharefiles_photos_checkbox)).isChecked());
        selectTab(tabs, 2);
        tick(rowWithText(sender.findViewById(R.id.sharefiles_music_tab_list), "song.mp3", 10000), R.id.sharefiles_music_checkbox);
        waitForText(footer, "Selected (1)");
        sender.findViewById(R.id.share_files_tablayout_footer_send_rl).performClick();
        waitForText(sender.findViewById(R.id.wifidirect_send_status), "Please click on Receive More @receiver");
        receiver.findViewById(R.id.receiver_footer_receivemore_btn).performClick();
        List<String> withSong = new ArrayList<>(received);
        withSong.add("Received song.mp3");
        waitForHistory(receiver.findViewById(R.id.receiver_transfers_list), withSong);
        assertEquals("la la la", read(new File(downloads, "song.mp3")));
        AppHost.waitFor("the song in the sender's history", 20000,
                () -> history(sender.findViewById(R.id.breezit_sender_transfers_list)).contains("Transfer complete song.mp3"));

        // Disconnect: confirmed in the dialog, the hotspot goes off and the start screen opens
        AppHost.waitFor("the transfer to end", 20000, () -> !Global.TRANSFER_IN_PROGRESS_BREEZIT);
        sender.findViewById(R.id.share_files_sender_footer_disconnect_rl).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("After disconnecting, all active transfers will be cancelled",
                ((TextView) dialog.findViewById(R.id.receiver_disconnect_message_body)).getText().toString());
        dialog.findViewById(R.id.receiver_disconnect_disconnect_btn).performClick();
        AppHost.waitFor("the hotspot off", 10000, () -> !StandInHotspot.on);
        assertEquals(LaunchActivity.class.getName(), shadowOf(sender).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void receiverJoinsFromTheCodeRetriesWhatFailedAndDisconnects() throws Exception {
        AppHost.write(new File(storage, "DCIM/report.pdf"), "%PDF quarterly figures");
        AppHost.write(new File(storage, "DCIM/plan.txt"), "the plan");
        AppHost.write(new File(storage, "DCIM/Trip/a.jpg"), "first day");
        AppHost.write(new File(storage, "DCIM/Trip/notes/b.txt"), "second day");
        // the receiving phone's Downloads already hold a file named like the folder
        File oldTrip = AppHost.write(new File(downloads, "Trip"), "an old file");

        LaunchActivity launch = AppHost.startApp().get();
        runRemoteService();
        ShareFilesActivitySender sender = openFromCard(launch, R.id.card_view_send, ShareFilesActivitySender.class);
        pickInFilesTab(sender, "DCIM", "report.pdf", "plan.txt", "Trip");
        String code = startSharing(sender);

        // Wi-Fi is off: the scan sends the user to the Wi-Fi settings, who turns it on and comes back
        WifiManager wifi = RuntimeEnvironment.getApplication().getSystemService(WifiManager.class);
        wifi.setWifiEnabled(false);
        ShareFilesActivityReceiver receiver = openFromCard(launch, R.id.card_view_receive, ShareFilesActivityReceiver.class);
        scan(receiver, code);
        ShadowActivity.IntentForResult settings = waitForRequest(receiver, "android.settings.WIFI_SETTINGS");
        wifi.setWifiEnabled(true);
        shadowOf(receiver).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);

        // the files arrive in Downloads; the folder can't be made there, and the rest still comes
        ListView receiverHistory = receiver.findViewById(R.id.receiver_transfers_list);
        waitForHistory(receiverHistory, List.of("Receive failed a.jpg", "Receive failed b.txt", "Received plan.txt", "Received report.pdf"));
        assertEquals("%PDF quarterly figures", read(new File(downloads, "report.pdf")));
        assertEquals("the plan", read(new File(downloads, "plan.txt")));
        assertEquals("an old file", read(oldTrip));
        waitForHistory(sender.findViewById(R.id.breezit_sender_transfers_list), List.of("Transfer complete plan.txt",
                "Transfer complete report.pdf", "Transfer failed a.jpg", "Transfer failed b.txt"));
        AppHost.waitFor("the transfer to end", 20000, () -> !Global.TRANSFER_IN_PROGRESS_BREEZIT);
        View retry = receiver.findViewById(R.id.receiver_footer_retry_btn);
        assertEquals(View.VISIBLE, retry.getVisibility());

        // the old file goes; the sender picks the folder again and the receiver retries
        assertTrue(oldTrip.delete());
        sender.findViewById(R.id.share_files_sender_footer_sendmore_rl).performClick();
        waitForText(sender.findViewById(R.id.share_files_tablayout_footer_selected_info), "Selected (0)");
        tick(rowWithText(sender.findViewById(R.id.explorer_file_list), "Trip", 10000), R.id.checkBox);
        sender.findViewById(R.id.share_files_tablayout_footer_send_rl).performClick();
        waitForText(sender.findViewById(R.id.wifidirect_send_status), "Please click on Receive More @receiver");
        retry.performClick();
        assertEquals(View.GONE, retry.getVisibility());
        waitForHistory(receiverHistory, List.of("Receive failed a.jpg", "Receive failed b.txt", "Received a.jpg",
                "Received b.txt", "Received plan.txt", "Received report.pdf"));
        assertEquals("first day", read(new File(downloads, "Trip/a.jpg")));
        assertEquals("second day", read(new File(downloads, "Trip/notes/b.txt")));
        assertEquals(View.GONE, retry.getVisibility());

        // Disconnect, confirmed: the sender's network is let go and the start screen opens
        AppHost.waitFor("the transfer to end", 20000, () -> !Global.TRANSFER_IN_PROGRESS_BREEZIT);
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().contains(StandInJoin.joined));
        assertNotNull(connectivity.getBoundNetworkForProcess());
        receiver.findViewById(R.id.receiver_footer_disconnect_btn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.receiver_disconnect_disconnect_btn).performClick();
        AppHost.waitFor("the network let go", 10000, () -> !shadowOf(connectivity).getNetworkCallbacks().contains(StandInJoin.joined));
        // the app's sockets no longer go over the released network
        assertNull(connectivity.getBoundNetworkForProcess());
        assertEquals(LaunchActivity.class.getName(), shadowOf(receiver).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void senderServesItsListAndOnlyTheSelectedFiles() throws Exception {
        File report = AppHost.write(new File(storage, "Documents/report.pdf"), "%PDF quarterly figures");
        File secret = AppHost.write(new File(storage, "Documents/secret.txt"), "not picked");
        File trip = new File(storage, "DCIM/Trip");
        AppHost.write(new File(trip, "a.jpg"), "first day");
        File b = AppHost.write(new File(trip, "notes/b.txt"), "second day");
        File sibling = AppHost.write(new File(storage, "DCIM/Trip2/c.txt"), "next door");
        Global.selectedPathsToSendShareFilesAL.put(report.getPath(), "report.pdf");
        Global.selectedPathsToSendShareFilesAL.put(trip.getPath(), "Trip");

        int port = startSenderServer();
        javax.json.JsonObject list = javax.json.Json.createReader(new java.io.StringReader(
                get(port, "action=selected_files"))).readObject();
        List<String> entries = new ArrayList<>();
        list.getJsonArray("fileList").forEach(v -> entries.add(((javax.json.JsonString) v).getString()));
        java.util.Collections.sort(entries);
        String dcim = trip.getParent();
        assertEquals(List.of(dcim + "||Trip/a.jpg||a.jpg||9", dcim + "||Trip/notes/b.txt||b.txt||10",
                report.getParent() + "||report.pdf||report.pdf||22"), entries);
        assertEquals("41", list.getString("dataSize"));

        assertEquals("%PDF quarterly figures", getFile(port, report.getPath()));
        assertEquals("second day", getFile(port, b.getPath()));
        assertEquals("ERROR", getFile(port, secret.getPath()));
        assertEquals("ERROR", getFile(port, sibling.getPath()));
        assertEquals("ERROR", getFile(port, trip.getPath() + "/../Trip2/c.txt"));
    }

    @Test
    public void receiverRefusesANameLeadingOutOfItsDownloadFolderAndGoesOnWithTheRest() throws Exception {
        File report = AppHost.write(new File(storage, "Documents/report.pdf"), "%PDF quarterly figures");
        File other = AppHost.write(new File(storage, "Documents/other.txt"), "escaping");
        Global.selectedPathsToSendShareFilesAL.put(report.getPath(), "report.pdf");
        // the sender gives this file a name that climbs out of the receiver's folder
        Global.selectedPathsToSendShareFilesAL.put(other.getPath(), "../../outside.txt");

        int port = startSenderServer();
        ShareFilesActivityReceiver receiver = receiverJoinedTo(port);
        waitForHistory(receiver.findViewById(R.id.receiver_transfers_list), List.of("Receive failed outside.txt", "Received report.pdf"));
        assertEquals("%PDF quarterly figures", read(new File(downloads, "report.pdf")));
        assertFalse(new File(storage.getParentFile(), "outside.txt").exists());
        // the sender heard the end of the transfer
        AppHost.waitFor("the sender's selection cleared", 20000, () -> Global.selectedPathsToSendShareFilesAL.isEmpty());
    }

    @Test
    public void lowStorageAtTheReceiverIsShownOnBothScreens() throws Exception {
        File report = AppHost.write(new File(storage, "Documents/report.pdf"), "%PDF quarterly figures");
        ShareFilesActivitySender sender = Robolectric.buildActivity(ShareFilesActivitySender.class).setup().get();
        AppHost.waitFor("the sender's screen", 10000, () -> sender.shareFilesProgressListenerImpl != null);
        Global.selectedPathsToSendShareFilesAL.put(report.getPath(), "report.pdf");
        // 50 MB free: less than the 100 MB the receiver keeps
        setDataPartitionFree(50L * 1024 * 1024);

        int port = startSenderServer();
        ShareFilesActivityReceiver receiver = receiverJoinedTo(port);
        waitForText(receiver.findViewById(R.id.receiver_status), "Receive failed \n(Insufficient storage on this device)");
        waitForText(sender.findViewById(R.id.wifidirect_send_status), "Transfer failed \n(Insufficient storage on target device)");
        assertFalse(new File(downloads, "report.pdf").exists());
    }

    @Test
    public void qrCodeTextCarriesNetworkPasswordAndPortToTheParser() throws Exception {
        // up to Android 7.1 the hotspot is an open network (Android 8 and later: the first test)
        Bitmap code = new QRCodeGenerator().generateQRCodeForWiFi("Breezit-5a1e0c3b9d7f2468", "", "None", "2001");
        QRCodeParser parser = new QRCodeParser();
        parser.parseQRCodeRawValue(decodeQRCode(code));
        assertEquals(List.of("Breezit-5a1e0c3b9d7f2468", "", "None", "2001"), List.of(parser.selectedHotspot,
                parser.selectedHotspotPwd, parser.selectedHotspotType, parser.communicationPort));
        // a password with colons in it comes through whole
        parser.parseQRCodeRawValue(decodeQRCode(new QRCodeGenerator().generateQRCodeForWiFi("Breezit-5a1e0c3b9d7f2468", "pa:ss:1", "WPA", "2001")));
        assertEquals(List.of("Breezit-5a1e0c3b9d7f2468", "pa:ss:1", "WPA", "2001"), List.of(parser.selectedHotspot,
                parser.selectedHotspotPwd, parser.selectedHotspotType, parser.communicationPort));
    }

    private static void setDataPartitionFree(long bytes) {
        ShadowStatFs.registerStats(Environment.getDataDirectory(), (int) Math.min(Integer.MAX_VALUE, bytes / 4096 + 1),
                (int) Math.min(Integer.MAX_VALUE, bytes / 4096), (int) Math.min(Integer.MAX_VALUE, bytes / 4096));
    }

    /** This phone's sharing server, started as LaunchActivity starts it (once per process). */
    private static int startSenderServer() {
        if (!Global.FREE_PORTS_INITIALIZED) {
            FreePorts.SINGLETON.getFreePortsAndStartNanoHTTPDServer();
        }
        int port = FreePorts.SINGLETON.httpdCommunicationPort;
        AppHost.waitFor("the sharing server", 10000, () -> {
            try (java.net.Socket socket = new java.net.Socket("127.0.0.1", port)) {
                return true;
            } catch (java.io.IOException e) {
                return false;
            }
        });
        return port;
    }

    /** The receive screen, having scanned the code of the sender's hotspot with this server's port. */
    private static ShareFilesActivityReceiver receiverJoinedTo(int port) {
        Global.DOWNLOADS_PATH = new File(AppHost.internalStorage(), "Download"); // found at start
        ShareFilesActivityReceiver receiver = Robolectric.buildActivity(ShareFilesActivityReceiver.class).setup().get();
        StandInHotspot.on = true;
        scan(receiver, "BRZ:S:" + StandInHotspot.SSID + ";T:WPA;P:" + StandInHotspot.PASSPHRASE + ";PO:" + port + ";");
        return receiver;
    }

    private static String get(int port, String query) throws Exception {
        try (java.io.InputStream in = new java.net.URL("http://127.0.0.1:" + port + "/breezit/file?" + query).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** What the receiver gets when it asks for one file. */
    private static String getFile(int port, String path) throws Exception {
        return get(port, "uuid=u1&filePath=" + java.net.URLEncoder.encode(path, "UTF-8") + "&displayName=x");
    }

    // ---- driving the screens ----

    /** In the Files tab: a category, then ticks the named rows of its listing. */
    private static void pickInFilesTab(ShareFilesActivitySender sender, String category, String... names) {
        ListView categories = sender.findViewById(R.id.breezit_category_list);
        View row = rowWithText(categories, category, 10000);
        categories.performItemClick(row, categories.getPositionForView(row), row.getId());
        for (String name : names) {
            tick(rowWithText(sender.findViewById(R.id.explorer_file_list), name, 10000), R.id.checkBox);
        }
    }

    /** Next: the hotspot starts and the screen shows its network; returns the text of its QR code. */
    private static String startSharing(ShareFilesActivitySender sender) throws Exception {
        sender.findViewById(R.id.share_files_tablayout_footer_send_rl).performClick();
        waitForText(sender.findViewById(R.id.current_network), "Your network: " + StandInHotspot.SSID);
        return scanQRCode(sender.findViewById(R.id.qrcode_wifi));
    }

    private <T extends Activity> T openFromCard(LaunchActivity launch, int cardId, Class<T> screen) {
        launch.findViewById(cardId).performClick();
        Intent started = shadowOf(launch).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(screen, started).setup().get();
    }

    /** The scanner returns the code it read for the receiver's scan request. */
    private static void scan(ShareFilesActivityReceiver receiver, String code) {
        receiver.findViewById(R.id.receiver_scan_btn).performClick();
        ShadowActivity.IntentForResult request = waitForRequest(receiver, Intents.Scan.ACTION);
        assertEquals("com.journeyapps.barcodescanner.CaptureActivity", request.intent.getComponent().getClassName());
        Intent result = new Intent().putExtra(Intents.Scan.RESULT, code).putExtra(Intents.Scan.RESULT_FORMAT, "QR_CODE");
        shadowOf(receiver).receiveResult(request.intent, Activity.RESULT_OK, result);
    }

    /** Waits for the screen to ask for a result from an activity with the given action. */
    private static ShadowActivity.IntentForResult waitForRequest(Activity activity, String action) {
        ShadowActivity.IntentForResult[] found = new ShadowActivity.IntentForResult[1];
        AppHost.waitFor(action, 10000, () -> {
            ShadowActivity.IntentForResult next;
            while ((next = shadowOf(activity).getNextStartedActivityForResult()) != null) {
                if (action.equals(next.intent.getAction())) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** The rows of a transfer history list, as "status name", sorted. */
    private static List<String> history(ListView list) {
        List<String> rows = new ArrayList<>();
        Adapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.sharefiles_transfer_history_transfer_status)).getText() + " "
                    + ((TextView) row.findViewById(R.id.sharefiles_transfer_history_childname)).getText());
        }
        java.util.Collections.sort(rows);
        return rows;
    }

    private static void waitForHistory(ListView list, List<String> expected) {
        try {
            AppHost.waitFor("history " + expected, 30000, () -> expected.equals(history(list)));
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + ", shown: " + history(list));
        }
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            deleteTree(children[i]);
        }
        file.delete();
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** Android starts the service LaunchActivity asked for; it finds this phone's address. */
    private void runRemoteService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent[] service = new Intent[1];
        AppHost.waitFor("the start of RemoteService", 10000, () -> {
            Intent next;
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                if (RemoteService.class.getName().equals(next.getComponent().getClassName())) {
                    service[0] = next;
                    return true;
                }
            }
            return false;
        });
        Robolectric.buildService(RemoteService.class, service[0]).create().startCommand(0, 1);
        AppHost.waitFor("this phone's address", 10000, () -> "127.0.0.1".equals(Global.MY_IP));
    }

    private void selectTab(TabLayout tabs, int index) {
        tabs.getTabAt(index).view.performClick();
        AppHost.waitFor("tab " + index, 5000, () -> tabs.getSelectedTabPosition() == index);
    }

    private static void tick(View row, int checkBoxId) {
        row.findViewById(checkBoxId).performClick();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void waitForText(TextView view, String expected) {
        AppHost.waitFor("\"" + expected + "\"", 20000, () -> expected.equals(view.getText().toString()));
    }

    /** The shown row of a list whose texts include one starting with the given text. */
    private static View rowWithText(ViewGroup list, String prefix, long timeoutMs) {
        View[] found = new View[1];
        AppHost.waitFor("row " + prefix, timeoutMs, () -> {
            for (int i = 0; list.isShown() && i < list.getChildCount(); i++) {
                for (String t : AppHost.shownTexts(list.getChildAt(i))) {
                    if (t.startsWith(prefix)) {
                        found[0] = list.getChildAt(i);
                        return true;
                    }
                }
            }
            return false;
        });
        return found[0];
    }

    /** The camera: reads the QR code shown in the view, as the scanner would. */
    private static String scanQRCode(ImageView view) throws Exception {
        return decodeQRCode(((BitmapDrawable) view.getDrawable()).getBitmap());
    }

    private static String decodeQRCode(Bitmap bitmap) throws Exception {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }

    /** A file on the phone's storage, indexed by the media store as the given kind. */
    private void media(String kind, String relativePath, String mime, String content) throws Exception {
        File file = AppHost.write(new File(storage, relativePath), content);
        StandInMediaStore.rows.add(new String[] {kind, file.getAbsolutePath(), mime});
    }

    // ---- device stand-ins ----

    /**
     * The phone's Wi-Fi hardware for a local-only hotspot: started, it reports a fixed network and
     * password to the callback on the caller's handler; closing the reservation turns it off.
     */
    @Implements(WifiManager.class)
    public static class StandInHotspot extends ShadowWifiManager {
        static final String SSID = "AndroidShare_4711";
        static final String PASSPHRASE = "k7Qm2xW9p";
        static volatile boolean on;

        @RealObject
        WifiManager realWifiManager;

        @Implementation
        protected void startLocalOnlyHotspot(WifiManager.LocalOnlyHotspotCallback callback, Handler handler) {
            SoftApConfiguration config = new SoftApConfiguration.Builder().setSsid(SSID)
                    .setPassphrase(PASSPHRASE, SoftApConfiguration.SECURITY_TYPE_WPA2_PSK).build();
            WifiManager.LocalOnlyHotspotReservation reservation = realWifiManager.new LocalOnlyHotspotReservation(config);
            on = true;
            (handler != null ? handler : new Handler(Looper.getMainLooper())).post(() -> callback.onStarted(reservation));
        }

        @Implementation
        protected void stopLocalOnlyHotspot() {
            on = false;
        }
    }

    /**
     * Joining a Wi-Fi network on request: a request for the stand-in hotspot, with its password,
     * while it is on, connects (the phone's Wi-Fi then reports that network); any other Wi-Fi
     * request is unavailable.
     */
    @Implements(ConnectivityManager.class)
    public static class StandInJoin extends ShadowConnectivityManager {
        /** The callback of the last network joined. */
        static volatile ConnectivityManager.NetworkCallback joined;

        @Implementation
        protected void requestNetwork(NetworkRequest request, ConnectivityManager.NetworkCallback callback) {
            super.requestNetwork(request, callback);
            if (!(request.getNetworkSpecifier() instanceof WifiNetworkSpecifier)) {
                return;
            }
            WifiNetworkSpecifier wanted = (WifiNetworkSpecifier) request.getNetworkSpecifier();
            boolean joins = StandInHotspot.on && wanted.ssidPatternMatcher.match(StandInHotspot.SSID)
                    && ("\"" + StandInHotspot.PASSPHRASE + "\"").equals(wanted.wifiConfiguration.preSharedKey);
            new Handler(Looper.getMainLooper()).post(() -> {
                if (joins) {
                    joined = callback;
                    WifiManager wifi = RuntimeEnvironment.getApplication().getSystemService(WifiManager.class);
                    WifiInfo info = wifi.getConnectionInfo();
                    ((ShadowWifiInfo) Shadow.extract(info)).setSSID(StandInHotspot.SSID);
                    ((ShadowWifiManager) Shadow.extract(wifi)).setConnectionInfo(info);
                    callback.onAvailable(ShadowNetwork.newInstance(4711));
                } else {
                    callback.onUnavailable();
                }
            });
        }
    }

    /**
     * The media store's index over the files a test put on storage: rows of kind (image, audio,
     * video, file), path and MIME type, answering the selections the app makes (path LIKE / NOT
     * LIKE, MIME type IN).
     */
    public static class StandInMediaStore extends ContentProvider {
        static final List<String[]> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            String path = uri.getPath();
            String kind = path.contains("/images/") ? "image" : path.contains("/audio/") ? "audio"
                    : path.contains("/video/") ? "video" : null;
            MatrixCursor cursor = new MatrixCursor(projection);
            for (String[] row : rows) {
                if (kind != null && !kind.equals(row[0]) || !matches(selection, args, row)) {
                    continue;
                }
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    switch (projection[i]) {
                        case "_data": values[i] = row[1]; break;
                        case "_display_name": values[i] = new File(row[1]).getName(); break;
                        case "mime_type": values[i] = row[2]; break;
                        case "datetaken":
                        case "album_id": values[i] = 0L; break;
                        default: values[i] = "";
                    }
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        private static boolean matches(String selection, String[] args, String[] row) {
            if (selection == null) {
                return true;
            }
            if (selection.contains(" IN (")) {
                return java.util.Arrays.asList(args).contains(row[2]);
            }
            boolean like = Pattern.compile(Pattern.quote(args[0]).replace("%", "\\E.*\\Q")).matcher(row[1]).matches();
            return selection.contains("NOT LIKE") ? !like : like;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}

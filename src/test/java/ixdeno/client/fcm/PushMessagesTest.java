package ixdeno.client.fcm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import ixdeno.client.AppHost;
import ixdeno.client.account.ReferActivity;
import ixdeno.client.utils.EncryptionUtil;
import ixdeno.client.utils.Global;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.AppServer;
import standin.StandIn;

/** The FCM token reaches the stand-in server; incoming data messages give their notification or reply. */
@RunWith(RobolectricTestRunner.class)
public class PushMessagesTest {

    private static final String PLAY_PAGE = "https://play.google.com/store/apps/details?id=ixdeno.client";

    private MyFirebaseMessagingService service;
    private String ipBefore;
    private ExecutorService executorBefore;

    @Before
    public void setUp() throws Exception {
        StandIn.startOnce();
        AppHost.setUp();
        ipBefore = Global.MY_IP;
        executorBefore = Global.executor;
        // the phone's Wi-Fi address on this host
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        Global.UPLOAD_LOGS_TO_SERVER = false;
        Global.FCM_REG_TOKEN_SENT_TO_SERVER = false;
        Global.MY_USERID = null;
        FirebaseInstanceId.setToken(null);
    }

    @After
    public void tearDown() {
        Global.MY_IP = ipBefore;
        Global.executor = executorBefore;
        Global.MY_USERID = null;
        FirebaseInstanceId.setToken(null);
    }

    /** FCM starts the process for its service alone: nothing a screen sets up is there yet. */
    private static void freshProcess() {
        Global.executor = null;
        Global.DEVICEID_OR_SERIAL = null;
        Global.MY_IP = null;
    }

    private void receive(Map<String, String> data) {
        receive(new RemoteMessage("fcm-sender", data, null));
    }

    /** FCM hands the message to the service (started alone the first time); earlier notifications are gone. */
    private void receive(RemoteMessage message) {
        if (service == null) {
            freshProcess();
            service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        }
        manager().cancelAll();
        service.onMessageReceived(message);
    }

    private static NotificationManager manager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static List<Notification> notifications() {
        return shadowOf(manager()).getAllNotifications();
    }

    /** The one notification shown, and the intent it opens. */
    private static Intent shown(String title, String text) {
        List<Notification> shown = notifications();
        assertEquals(1, shown.size());
        Notification n = shown.get(0);
        assertEquals(title, String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals(text, String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    private static void assertOpens(Intent opened, String url) {
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(url, opened.getDataString());
    }

    @Test
    public void theTokenReachesTheServerAtStart() {
        String token = "start-token-" + System.nanoTime();
        FirebaseInstanceId.setToken(token);

        AppHost.startApp();

        AppHost.waitFor("the token on the server", 20000, () -> token.equals(AppServer.fcmToken(Global.DEVICEID_OR_SERIAL)));
    }

    @Test
    public void aRefreshedTokenReachesTheServerWhenFcmStartsTheServiceAlone() {
        String token = "refreshed-token-" + System.nanoTime();
        FirebaseInstanceId.setToken(token);
        freshProcess();

        Robolectric.buildService(MyFirebaseInstanceIDService.class).create().get().onTokenRefresh();

        AppHost.waitFor("the token on the server", 20000, () -> token.equals(AppServer.fcmToken(Global.DEVICEID_OR_SERIAL)));
    }

    @Test
    public void eachDataMessageGivesItsNotificationOrReply() throws Exception {
        receive(Map.of("refernearn", "info", "title", "Refer and earn", "body", "Invite your friends"));
        Intent refer = shown("Refer and earn", "Invite your friends");
        assertEquals(ReferActivity.class.getName(), refer.getComponent().getClassName());
        assertEquals("FCM", refer.getStringExtra("comingFrom"));

        receive(Map.of("update", "app", "title", "Update", "body", "A new version is out"));
        assertOpens(shown("Update", "A new version is out"), PLAY_PAGE);

        receive(Map.of("sendto", "download", "title", "A file for you", "body", "Tap to download",
                "click_action", "http://links.example/abc1234"));
        assertOpens(shown("A file for you", "Tap to download"), "http://links.example/abc1234");

        // a signed-in user with one referral (50 points) is told how far the next coupon is
        String user = "friend" + System.nanoTime() + "@mail.example";
        post("http://referral-api.example:8080/ixdeno/insert_referral_details?referrer="
                + URLEncoder.encode(EncryptionUtil.encode(user), "UTF-8") + "&device_serial=other-phone&os_version_release=15");
        Global.MY_USERID = user;
        receive(Map.of("refernearn", "redeem", "title", "Your points"));
        AppHost.waitFor("the points notification", 20000, () -> !notifications().isEmpty()
                && "You are 100 installs away from your Level 1 coupon".equals(
                        String.valueOf(notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT))));
        assertEquals(ReferActivity.class.getName(), shown("Your points", "You are 100 installs away from your Level 1 coupon")
                .getComponent().getClassName());

        // another device asks whether this one is there: it gets this device's status through the queue;
        // a request that is not name|host|mac gets none (replies go out in order: it would be there first)
        String peer = "aa-bb-cc-" + (System.nanoTime() % 100), other = "aa-bb-dd-" + (System.nanoTime() % 100);
        receive(Map.of("mydevices", "Peer Laptop|peer-laptop|" + other + "|x"));
        receive(Map.of("mydevices", "Peer Laptop|peer-laptop|" + peer));
        List<String> replies = new ArrayList<>();
        AppHost.waitFor("the reply in the peer's queue", 20000, () -> replies.addAll(queueOf(peer)));
        assertEquals(1, replies.size());
        assertEquals(List.of(), queueOf(other));
        String reply = replies.get(0);
        assertTrue(reply, reply.contains("\"type\":\"response\"") && reply.contains("\"action\":\"deviceStatusThroughFCM\"")
                && reply.contains("\"statusMsg\":\"in sleep mode\"") && reply.contains("\"ipAddress\":\"127.0.0.1\""));
    }

    @Test
    public void theLastMatchingKeyDecidesTheKind() throws Exception {
        // two kinds in one message: the one that comes last in the data payload decides
        Map<String, String> both = new LinkedHashMap<>(Map.of("click_action", "http://links.example/both", "title", "Two kinds", "body", "b"));
        both.put("sendto", "download");
        both.put("update", "app");
        receive(both);
        assertOpens(shown("Two kinds", "b"), PLAY_PAGE);

        // keys and values match in any case; a value of no kind decides nothing
        receive(Map.of("refernearn", "other", "UPDATE", "App", "Title", "Update", "Body", "b"));
        assertOpens(shown("Update", "b"), PLAY_PAGE);

        // a download without click_action in its data opens the one of the notification payload
        receive(new RemoteMessage("fcm-sender", Map.of("sendto", "download", "title", "File", "body", "b"),
                new RemoteMessage.Notification("n", "n", "http://links.example/fromnotification")));
        assertOpens(shown("File", "b"), "http://links.example/fromnotification");

        // redeem with no known user: the refer-and-earn note as sent
        receive(Map.of("refernearn", "redeem", "title", "Refer", "body", "Invite your friends"));
        assertEquals(ReferActivity.class.getName(), shown("Refer", "Invite your friends").getComponent().getClassName());

        // redeem for the user kept signed in on this phone: his points (none yet) decide the text
        String user = "kept" + System.nanoTime() + "@mail.example";
        RuntimeEnvironment.getApplication().getSharedPreferences(Global.MY_SHARED_PREFERENCES, Context.MODE_PRIVATE)
                .edit().putString(Global.SP_STAY_SIGNED_IN_KEY, user).commit();
        receive(Map.of("refernearn", "redeem", "title", "Your points"));
        AppHost.waitFor("the points notification", 20000, () -> !notifications().isEmpty());
        shown("Your points", "Start inviting your friends to earn coupons");

        // a message of no kind: nothing
        receive(Map.of("title", "Hello", "body", "b"));
        assertTrue(notifications().isEmpty());
    }

    /** The queued messages the server holds for a device, taken as that device takes them. */
    private static List<String> queueOf(String mac) {
        String reply = post("http://ixdeno-rest.example:8080/ixdeno/get_messages_of_device?macAddress=" + mac + "&priority=high");
        com.google.gson.JsonArray out = com.google.gson.JsonParser.parseString(reply).getAsJsonObject().getAsJsonArray("output");
        List<String> messages = new ArrayList<>();
        out.forEach(m -> messages.add(m.getAsString()));
        return messages;
    }

    private static String post(String url) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                return out.toString("UTF-8");
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}

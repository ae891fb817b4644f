package ixdeno.client.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import ixdeno.client.AppHost;
import ixdeno.client.service.RemoteService;

import java.net.InetAddress;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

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

/** When the phone's address changes, the app takes the new one and uploads its explorer key. */
@RunWith(RobolectricTestRunner.class)
public class NetworkChangeTest {

    private String user;
    private String[] addressBefore;

    @Before
    public void setUp() throws Exception {
        StandIn.startOnce();
        AppHost.setUp();
        Global.UPLOAD_LOGS_TO_SERVER = false;
        addressBefore = new String[] {RemoteService.IP, Global.MY_IP, RemoteService.MY_HOSTNAME};
        // a signed-in user: explorer keys are kept per user
        user = "walker" + System.nanoTime() + "@mail.example";
        Global.MY_USERID = user;
        setWifiAddress("127.0.0.2");
    }

    @After
    public void tearDown() throws Exception {
        Global.MY_USERID = null;
        RemoteService.IP = addressBefore[0];
        Global.MY_IP = addressBefore[1];
        RemoteService.MY_HOSTNAME = addressBefore[2];
        // the address the check takes for "no network": the check started here stays idle from now on
        setWifiAddress("127.0.0.1");
    }

    /** The phone's Wi-Fi address, as the Wi-Fi manager reports it. */
    private static void setWifiAddress(String address) throws Exception {
        WifiManager wifi = RuntimeEnvironment.getApplication().getSystemService(WifiManager.class);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(address));
        shadowOf(wifi).setConnectionInfo(info);
    }

    @Test
    public void aChangedAddressIsTakenAndTheExplorerKeyUploaded() throws Exception {
        AppHost.startApp();
        // Android starts the service LaunchActivity asked for
        Application app = RuntimeEnvironment.getApplication();
        AtomicReference<Intent> service = new AtomicReference<>();
        AppHost.waitFor("the start of RemoteService", 10000, () -> {
            for (Intent started : shadowOf(app).getAllStartedServices()) {
                if (RemoteService.class.getName().equals(started.getComponent().getClassName())) {
                    service.set(started);
                }
            }
            return service.get() != null;
        });
        Robolectric.buildService(RemoteService.class, service.get()).create().startCommand(0, 1);
        AppHost.waitFor("the first address", 10000, () -> "127.0.0.2".equals(RemoteService.IP));

        setWifiAddress("127.0.0.3");

        AtomicReference<Map<String, String>> key = new AtomicReference<>();
        AppHost.waitFor("the explorer key with the new address", 90000, () -> {
            for (Map<String, String> k : AppServer.explorerKeys(user).values()) {
                if ("127.0.0.3".equals(k.get("hostName"))) {
                    key.set(k);
                }
            }
            return key.get() != null;
        });
        assertEquals(Global.MODEL, key.get().get("deviceName"));
        assertEquals(Global.MAC_ADDRESS, key.get().get("macAddress"));
        assertEquals("127.0.0.3", Global.MY_IP);
        assertEquals(RemoteService.DEVICE + "-127.0.0.3", RemoteService.MY_HOSTNAME);
    }
}

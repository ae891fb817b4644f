package ixdeno.client;

import static org.junit.Assert.*;

import android.widget.TextView;

import ixdeno.client.service.Common;
import ixdeno.client.utils.FreePorts;
import ixdeno.client.utils.Global;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the start rests on: the device code, and the two local servers on free ports. */
@RunWith(RobolectricTestRunner.class)
public class StartRulesTest {

    @Before
    public void setUp() {
        AppHost.setUp();
    }

    private static String shownCode(LaunchActivity activity) {
        return ((TextView) activity.findViewById(R.id.my_code)).getText().toString();
    }

    @Test
    public void firstStartMakesAndSavesTheDeviceCodeAndLaterStartsReuseIt() throws Exception {
        File saved = new File(Common.SINGLETON.USER_TEMP_DIR_FOR_FILE, "my_device.props");
        saved.delete();
        Global.MY_DEVICE_SECURE_CODE = null;

        String first = shownCode(AppHost.startApp().get());
        assertTrue(first, first.matches("Device Code: [A-Z0-9]{4}"));
        String code = first.substring("Device Code: ".length());
        assertTrue(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8).contains(code));

        Global.MY_DEVICE_SECURE_CODE = null; // as after the app's process ends
        assertEquals(first, shownCode(AppHost.startApp().get()));
    }

    @Test
    public void theServersListenOnTheFreePortsThatWerePicked() throws Exception {
        AppHost.startApp();
        int httpd = FreePorts.SINGLETON.httpdCommunicationPort;
        int beam = FreePorts.SINGLETON.beamMetaServerPort;
        assertNotEquals(httpd, beam);

        HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + httpd + "/breezit/file?action=selected_files").openConnection();
        assertEquals(200, http.getResponseCode());
        http.disconnect();

        AppHost.waitFor("beam meta server", 10000, () -> {
            try (Socket ignored = new Socket("127.0.0.1", beam)) {
                return true;
            } catch (Exception e) {
                return false;
            }
        });
        try (Socket socket = new Socket("127.0.0.1", beam)) {
            StringBuilder request = new StringBuilder("{\"type\":\"request\",\"action\":\"getFileSystemOfDevice\",\"nodeUUID\":\"n1\"}");
            while (request.length() < 1000) {
                request.append(' ');
            }
            OutputStream out = socket.getOutputStream();
            out.write(request.toString().getBytes(StandardCharsets.UTF_8));
            out.flush();
            String reply = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
            assertTrue(reply, reply.contains(AppHost.internalStorage().getAbsolutePath()));
        }
        // a request that comes in two packets, the second a moment after the first, is read whole
        try (Socket socket = new Socket("127.0.0.1", beam)) {
            socket.setSoTimeout(10000);
            OutputStream out = socket.getOutputStream();
            out.write("{\"type\":\"request\",\"action\":".getBytes(StandardCharsets.UTF_8));
            out.flush();
            Thread.sleep(20);
            out.write("\"getFileSystemOfDevice\",\"nodeUUID\":\"n2\"}".getBytes(StandardCharsets.UTF_8));
            out.flush();
            String reply = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
            assertTrue(reply, reply.contains(AppHost.internalStorage().getAbsolutePath()));
        }
    }
}

package ixdeno.client.clipboard;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import ixdeno.client.AppHost;
import ixdeno.client.LaunchActivity;
import ixdeno.client.R;
import ixdeno.client.devices.MyDevices;
import ixdeno.client.service.Common;
import ixdeno.client.utils.EncryptionUtil;
import ixdeno.client.utils.Global;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.json.Json;
import javax.json.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J12: the clipboard screen, from the launch screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class ClipboardTest {

    private static final String OTHER_PHONE_MAC = "02-00-00-00-0c-1b";

    @Before
    public void setUp() {
        AppHost.setUp();
        // a fresh start: nothing in memory, no saved text, nobody signed in
        ClipboardImpl.SINGLETON.clipboardTextFromMemory = null;
        clipboardFile().delete();
        Global.MY_USERID = null;
    }

    @After
    public void tearDown() {
        MyDevices.SINGLETON.myDevicesMap.remove(OTHER_PHONE_MAC);
        Global.MY_USERID = null;
    }

    @Test
    public void menuOpensTheClipboardWhichWorksWithTheSystemClipboardAndKeepsItsTextAcrossStarts() throws Exception {
        LaunchActivity launch = AppHost.startApp().get();
        ClipboardActivity screen = openFromMenu(launch);
        EditText editor = screen.findViewById(R.id.clipboardET);
        assertEquals("", editor.getText().toString());

        editor.setText("Buy milk");
        screen.findViewById(R.id.clipboardSelectallRL).performClick();
        assertEquals(Arrays.asList(0, 8), Arrays.asList(editor.getSelectionStart(), editor.getSelectionEnd()));
        screen.findViewById(R.id.clipboardCopyRL).performClick();
        ClipboardManager system = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Buy milk", system.getPrimaryClip().getItemAt(0).getText().toString());

        // text another app copied is pasted at the cursor
        system.setPrimaryClip(ClipData.newPlainText("other app", " and eggs"));
        editor.setSelection(editor.length());
        screen.findViewById(R.id.clipboardPasteRL).performClick();
        assertEquals("Buy milk and eggs", editor.getText().toString());

        AppHost.waitFor("the text saved", 20000, () -> "Buy milk and eggs".equals(savedText()));
        screen.onBackPressed();
        assertEquals(LaunchActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // the app's next start has nothing in memory: the screen shows the saved text
        ClipboardImpl.SINGLETON.clipboardTextFromMemory = null;
        ClipboardActivity again = openFromMenu(launch);
        assertEquals("Buy milk and eggs", ((EditText) again.findViewById(R.id.clipboardET)).getText().toString());
        again.onBackPressed();
    }

    @Test
    public void myPairedDeviceIsAskedForItsTextAndGetsMyEdits() throws Exception {
        LaunchActivity launch = AppHost.startApp().get();
        try (ServerSocket otherPhone = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"))) {
            BlockingQueue<String> arrived = new LinkedBlockingQueue<>();
            Thread listener = new Thread(() -> answerAsOtherPhone(otherPhone, arrived, "From the other phone"));
            listener.setDaemon(true);
            listener.start();
            // paired over the LAN: name, IP, OS, connection type, meta server port, HTTP port
            MyDevices.SINGLETON.myDevicesMap.put(OTHER_PHONE_MAC, new ArrayList<>(Arrays.asList(
                    "Other phone", "127.0.0.1", "Android", "Intranet", String.valueOf(otherPhone.getLocalPort()), "0")));
            Global.MY_USERID = "user@mail.example";

            ClipboardActivity screen = openFromMenu(launch);
            EditText editor = screen.findViewById(R.id.clipboardET);
            AppHost.waitFor("the request", 20000, () -> !arrived.isEmpty());
            String request = arrived.take();
            assertEquals(1000, request.length()); // space-padded frame
            JsonObject asked = json(request);
            assertEquals("request", asked.getString("type"));
            assertEquals("getClipboardText", asked.getString("action"));
            assertEquals(Global.MODEL, asked.getString("deviceName"));
            AppHost.waitFor("the other phone's text", 20000, () -> "From the other phone".equals(editor.getText().toString()));

            editor.setText("From the other phone, edited here");
            AppHost.waitFor("the edit pushed", 20000, () -> !arrived.isEmpty());
            JsonObject pushed = json(arrived.take());
            assertEquals("response", pushed.getString("type"));
            assertEquals("getClipboardText", pushed.getString("action"));
            assertEquals("From the other phone, edited here", EncryptionUtil.decode(pushed.getString("clipboardText")));
            assertEquals("From the other phone, edited here", savedText());
            screen.onBackPressed();
        }
    }

    @Test
    public void savedTextReadsBackWithItsLinesAndCaseEdits() {
        String[] shown = new String[1];
        ClipboardImpl.SINGLETON.addClipboardListener((text, remote) -> shown[0] = text);

        ClipboardImpl.SINGLETON.clipboardTextFromMemory = "milk\neggs";
        ClipboardImpl.SINGLETON.writeToClipboardPropertiesFileAndBroadcast();
        assertEquals("milk\neggs", readBackAfterRestart(shown));

        // an edit that only changes case is saved too
        ClipboardImpl.SINGLETON.clipboardTextFromMemory = "Milk\nEggs";
        ClipboardImpl.SINGLETON.writeToClipboardPropertiesFileAndBroadcast();
        assertEquals("Milk\nEggs", readBackAfterRestart(shown));
        ClipboardImpl.SINGLETON.removeClipboardListener(null);
    }

    private static String readBackAfterRestart(String[] shown) {
        ClipboardImpl.SINGLETON.clipboardTextFromMemory = null;
        ClipboardImpl.SINGLETON.readClipboardFromMemoryOrPropertiesFileAndDisplayInUI();
        return shown[0];
    }

    /** Picks Clipboard in the launch screen's menu and opens the screen it starts, with its text loaded. */
    private static ClipboardActivity openFromMenu(LaunchActivity launch) {
        Toolbar bar = launch.findViewById(R.id.action_bar);
        MenuItem item = bar.getMenu().findItem(R.id.action_clipboard);
        assertTrue("Clipboard is in the menu", item.isVisible());
        launch.onOptionsItemSelected(item);
        Intent intent = shadowOf(launch).getNextStartedActivity();
        assertEquals(ClipboardActivity.class.getName(), intent.getComponent().getClassName());
        ClipboardActivity screen = Robolectric.buildActivity(ClipboardActivity.class, intent).setup().get();
        AppHost.waitFor("the clipboard text", 20000, () -> screen.findViewById(R.id.clipboardSV).getVisibility() == View.VISIBLE);
        return screen;
    }

    private static File clipboardFile() {
        return new File(Common.SINGLETON.createTempDirToSaveTempFile("ixdeno"), "ixdeno_clipboard");
    }

    private static String savedText() {
        try {
            return new String(Files.readAllBytes(clipboardFile().toPath()));
        } catch (IOException e) {
            return null;
        }
    }

    private static JsonObject json(String frame) {
        return Json.createReader(new StringReader(frame.trim())).readObject();
    }

    /**
     * The other phone's meta server: answers a request for its clipboard text with the given text,
     * and queues every clipboard frame that arrives (other traffic, such as status pings, is dropped).
     */
    private static void answerAsOtherPhone(ServerSocket server, BlockingQueue<String> arrived, String myText) {
        while (!server.isClosed()) {
            Socket socket;
            try {
                socket = server.accept();
            } catch (IOException e) {
                return;
            }
            Thread connection = new Thread(() -> {
                try (Socket s = socket) {
                    InputStream in = s.getInputStream();
                    byte[] head = new byte[1000];
                    new DataInputStream(in).readFully(head);
                    String frame = new String(head, StandardCharsets.UTF_8);
                    if (!frame.contains("getClipboardText")) {
                        return;
                    }
                    if (json(frame).getString("type").equals("request")) {
                        OutputStream out = s.getOutputStream();
                        out.write(("{\"type\":\"response\",\"action\":\"getClipboardText\",\"clipboardText\":\""
                                + EncryptionUtil.encode(myText) + "\"}").getBytes(StandardCharsets.UTF_8));
                        out.flush();
                    } else {
                        frame += new String(in.readAllBytes(), StandardCharsets.UTF_8);
                    }
                    arrived.add(frame);
                } catch (IOException e) {
                    // not a clipboard frame
                }
            });
            connection.setDaemon(true);
            connection.start();
        }
    }
}

package ixdeno.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.EditText;

import ixdeno.client.beam.transfer.aws.AwsUpload;
import ixdeno.client.clipboard.ClipboardActivity;
import ixdeno.client.devices.DevicesItem;
import ixdeno.client.service.Common;
import ixdeno.client.service.RemoteService;
import ixdeno.client.service.transfer.HugeFileTransfer;
import ixdeno.client.utils.FreePorts;
import ixdeno.client.utils.Global;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The other phone of the My Devices jobs: a second instance of the app in its own JVM, which
 * MyDevicesTest starts with `java ... org.junit.runner.JUnitCore ixdeno.client.PeerDevice` (the
 * name does not end in Test, so surefire does not run it by itself). It starts LaunchActivity with
 * the phone's own settings (system properties: peer.name, peer.tempDir for its saved state,
 * ixdeno.mac, ixdeno.androidId, ixdeno.httpdPort/beamPort), then does what its user is told on
 * stdin, one command a line, and answers on stdout with lines that start with "PEER ":
 * <ul>
 * <li>READY code=&lt;device code&gt; storage=&lt;internal storage&gt; beam=&lt;port&gt; httpd=&lt;port&gt; (once started)</li>
 * <li>"answer &lt;title&gt;|&lt;button&gt;": waits for the dialog with that title and presses the button → ANSWERED &lt;message&gt;</li>
 * <li>"devices": the My Devices rows → DEVICES &lt;name (type)&gt;;...</li>
 * <li>"clipboard &lt;text&gt;": the signed-in user opens the Clipboard screen and types the text → CLIPBOARD SET</li>
 * <li>"clipboard?": the text the Clipboard screen shows → CLIPBOARD &lt;text&gt;</li>
 * <li>"s3put &lt;uuid&gt; &lt;n&gt; &lt;file&gt;": puts chunk n of the file in S3 through AwsUpload → S3PUT</li>
 * <li>"offer &lt;uuid&gt; &lt;file&gt; &lt;folder&gt; &lt;mac&gt;": tells that phone of a file coming through S3 into its folder → OFFERED</li>
 * </ul>
 * End of stdin ends the phone.
 */
@RunWith(RobolectricTestRunner.class)
public class PeerDevice {

    /** The user signed in on both phones (the app has no sign-in screen of its own). */
    static final String SIGNED_IN_USER = "owner@mail.example";

    private ClipboardActivity clipboard;

    @Test
    public void actAsTheOtherPhone() throws Exception {
        AppHost.setUp();
        // the phone's saved state (device code, saved devices) stays in one folder across its restarts
        System.setProperty("ixdeno.tempDir", System.getProperty("peer.tempDir"));
        AppHost.useDeviceKeyStore();
        ShadowBuild.setModel(System.getProperty("peer.name"));
        onLoopbackWifi();

        LaunchActivity activity = AppHost.startApp().get();
        runRemoteService(activity);
        AppHost.waitFor("the service's address", 20000, () -> "127.0.0.1".equals(RemoteService.IP));
        say("READY code=" + Global.MY_DEVICE_SECURE_CODE + " storage=" + AppHost.internalStorage().getAbsolutePath()
                + " beam=" + FreePorts.SINGLETON.beamMetaServerPort + " httpd=" + FreePorts.SINGLETON.httpdCommunicationPort);

        BlockingQueue<String> commands = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    commands.add(line);
                }
            } catch (Exception e) {
                // stdin closed
            }
            commands.add("quit");
        });
        reader.setDaemon(true);
        reader.start();

        while (true) {
            idle();
            String command = commands.poll(50, TimeUnit.MILLISECONDS);
            if (command == null) {
                continue;
            }
            if (command.equals("quit")) {
                return;
            }
            try {
                act(command);
            } catch (Throwable t) {
                say("FAILED " + command + ": " + t);
            }
        }
    }

    private void act(String command) throws Exception {
        if (command.startsWith("answer ")) {
            String[] titleAndButton = command.substring("answer ".length()).split("\\|");
            AppHost.waitFor("the dialog " + titleAndButton[0], 30000, () -> {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                return dialog != null && dialog.isShowing()
                        && titleAndButton[0].equals(String.valueOf(shadowOf(dialog).getTitle()));
            });
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            String message = String.valueOf(shadowOf(dialog).getMessage());
            for (int button : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
                if (titleAndButton[1].equals(dialog.getButton(button).getText().toString())) {
                    dialog.getButton(button).performClick();
                    idle();
                    say("ANSWERED " + message.replace('\n', ' '));
                    return;
                }
            }
            say("FAILED no button " + titleAndButton[1]);
        } else if (command.equals("devices")) {
            List<String> rows = new ArrayList<>();
            for (DevicesItem device : new ArrayList<>(LaunchActivity.deviceItemList)) {
                rows.add(device.getDeviceName() + " (" + device.getConnectionType() + ")");
            }
            say("DEVICES " + String.join(";", rows));
        } else if (command.startsWith("clipboard ")) {
            String text = command.substring("clipboard ".length());
            Global.MY_USERID = SIGNED_IN_USER;
            clipboard = Robolectric.buildActivity(ClipboardActivity.class).setup().get();
            EditText editor = clipboard.findViewById(R.id.clipboardET);
            editor.setText(text);
            // kept, and sent to the phone's devices (the clipboard saves it, then sends it)
            File saved = new File(Common.SINGLETON.createTempDirToSaveTempFile("ixdeno"), "ixdeno_clipboard");
            AppHost.waitFor("the typed text sent", 20000, () -> {
                // the screen shows the other phone's text when it comes, as asked for on opening:
                // the user types theirs again
                if (!text.equals(editor.getText().toString())) {
                    editor.setText(text);
                }
                try {
                    return text.equals(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
                } catch (IOException e) {
                    return false;
                }
            });
            idle();
            say("CLIPBOARD SET");
        } else if (command.equals("clipboard?")) {
            say("CLIPBOARD " + ((EditText) clipboard.findViewById(R.id.clipboardET)).getText());
        } else if (command.startsWith("s3put ")) {
            String[] uuidChunkFile = command.split(" ");
            putChunk(uuidChunkFile[1], Integer.parseInt(uuidChunkFile[2]), new File(uuidChunkFile[3]));
            say("S3PUT");
        } else if (command.startsWith("offer ")) {
            // what AwsUpload tells the receiver before the chunks: size, chunk count, where to put it
            String[] uuidFileDirMac = command.split(" ");
            File file = new File(uuidFileDirMac[2]);
            int chunkSize = Common.SINGLETON.AWS_DIRECT_TRANSFER_FILE_SIZE;
            HugeFileTransfer.SINGLETON.sendMetaDataToRemoteUserAWS(uuidFileDirMac[1], file.length(), (int) ((file.length() + chunkSize - 1) / chunkSize),
                    uuidFileDirMac[3], file.getName(), "file", "insecure", "127.0.0.1", "the other phone", uuidFileDirMac[4]);
            say("OFFERED");
        } else {
            say("FAILED unknown command " + command);
        }
    }

    /** Puts chunk n of the file in S3 through AwsUpload, as it puts again a chunk that S3 lacks. */
    private static void putChunk(String uuid, int n, File file) throws Exception {
        AwsUpload upload = new AwsUpload();
        Field path = AwsUpload.class.getDeclaredField("COPY_FILE_PATH_WITH_FILE_NAME");
        path.setAccessible(true);
        path.set(upload, file.getPath());
        Method putAgain = AwsUpload.class.getDeclaredMethod("reUploadBuffersetstoS3AWS", String.class, ArrayList.class);
        putAgain.setAccessible(true);
        putAgain.invoke(upload, uuid, new ArrayList<>(List.of(n)));
    }

    private static void say(String line) {
        System.out.println("PEER " + line);
        System.out.flush();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** The phone's Wi-Fi connection has the address 127.0.0.1 (what RemoteService reads). */
    static void onLoopbackWifi() throws Exception {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf(wifi).setConnectionInfo(info);
    }

    /** Android runs the service LaunchActivity asked for (RemoteService: the address, the saved devices). */
    static void runRemoteService(LaunchActivity activity) {
        Intent service;
        while ((service = shadowOf(activity.getApplication()).getNextStartedService()) != null) {
            if (RemoteService.class.getName().equals(service.getComponent().getClassName())) {
                Robolectric.buildService(RemoteService.class, service).create().startCommand(0, 1);
            }
        }
    }
}

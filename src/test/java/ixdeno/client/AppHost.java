package ixdeno.client;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** The settings the app needs on this host: storage folders under a temp dir, and a start helper. */
public final class AppHost {

    /**
     * One temp root per JVM for the phone's storage. The app's temp dir (Common, Global) is the
     * system property ixdeno.tempDir, which the pom sets for each run; below ROOT when unset.
     */
    public static final File ROOT;

    static {
        try {
            ROOT = Files.createTempDirectory("ixdeno-host").toFile();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        if (System.getProperty("ixdeno.tempDir") == null) {
            System.setProperty("ixdeno.tempDir", new File(ROOT, "apptemp").getAbsolutePath());
        }
    }

    private AppHost() {
    }

    /** The phone's internal storage, as the app finds it through getExternalFilesDirs. */
    public static File internalStorage() {
        return new File(ROOT, "storage/emulated/0");
    }

    /**
     * The host's settings for one test: the external storage at ROOT/storage/emulated/0 (what the
     * app reads as internal storage), with the real disk's figures; the permissions granted; an
     * ANDROID_ID.
     */
    public static void setUp() {
        File internal = internalStorage();
        internal.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(internal.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(internal.toPath());
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        registerDisk(internal, internal);
        // the phone's data partition lies on the same disk here
        registerDisk(android.os.Environment.getDataDirectory(), internal);
        // what the phone's MIME table says for the types of the tests' files (Robolectric's is empty)
        String[][] types = {{"doc", "application/msword"},
                {"docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"},
                {"xls", "application/vnd.ms-excel"},
                {"xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"},
                {"pdf", "application/pdf"}, {"txt", "text/plain"}, {"html", "text/html"}, {"xml", "text/xml"},
                {"jpg", "image/jpeg"}, {"png", "image/png"}, {"mp4", "video/mp4"}, {"mp3", "audio/mpeg"}};
        for (String[] type : types) {
            shadowOf(android.webkit.MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping(type[0], type[1]);
        }
        // the user has allowed what the app asks for
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.READ_CONTACTS, android.Manifest.permission.ACCESS_FINE_LOCATION);
        // a phone always has an ANDROID_ID; Robolectric's settings start without one
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, System.getProperty("ixdeno.androidId", "5a1e0c3b9d7f2468"));
    }

    /**
     * The device's key store ("AndroidKeyStore"), which Robolectric lacks: stands in for it so the
     * AWS SDK's CognitoCachingCredentialsProvider can keep the Cognito identity and credentials.
     * Call before the app builds its credentials provider.
     */
    public static void useDeviceKeyStore() {
        DeviceKeyStore.install();
    }

    /**
     * The phone's Wi-Fi MAC address, for every instance of the app (robolectric.properties):
     * Util.getMacAddress reads the wlan0 interface, which this machine lacks. It is the system
     * property ixdeno.mac of the instance (PeerDevice's phones are given theirs), else MAC.
     */
    @org.robolectric.annotation.Implements(value = ixdeno.client.utils.Util.class, isInAndroidSdk = false)
    public static class WlanMac {
        public static final String MAC = "02-00-00-00-aa-01";

        @org.robolectric.annotation.Implementation
        protected static String getMacAddress() {
            return System.getProperty("ixdeno.mac", MAC);
        }
    }

    /** StatFs of a folder reports the figures of the real disk it lies on. */
    public static void registerDisk(File dir) {
        registerDisk(dir, dir);
    }

    /** StatFs of a folder reports the figures of the real disk that disk lies on (Robolectric reports 0 bytes otherwise). */
    public static void registerDisk(File dir, File disk) {
        int block = 4096;
        ShadowStatFs.registerStats(dir, (int) Math.min(Integer.MAX_VALUE, disk.getTotalSpace() / block),
                (int) Math.min(Integer.MAX_VALUE, disk.getFreeSpace() / block),
                (int) Math.min(Integer.MAX_VALUE, disk.getUsableSpace() / block));
    }

    public static File write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
        return file;
    }

    /** Runs the main looper until the condition holds, or fails after the timeout. */
    public static void waitFor(String what, long timeoutMs, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The texts of the shown TextViews below the view, in layout order (what a user reads). */
    public static java.util.List<String> shownTexts(android.view.View view) {
        java.util.List<String> out = new java.util.ArrayList<>();
        collectTexts(view, out);
        return out;
    }

    private static void collectTexts(android.view.View view, java.util.List<String> out) {
        if (view.getVisibility() != android.view.View.VISIBLE) {
            return;
        }
        if (view instanceof android.widget.TextView) {
            CharSequence text = ((android.widget.TextView) view).getText();
            if (text != null && text.length() > 0) {
                out.add(text.toString());
            }
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), out);
            }
        }
    }

    /** Starts LaunchActivity as the launcher does, and waits until both tabs are set up. */
    public static ActivityController<LaunchActivity> startApp() {
        ActivityController<LaunchActivity> controller = Robolectric.buildActivity(LaunchActivity.class).setup();
        waitFor("both tabs", 20000, () -> controller.get().findViewById(R.id.my_code) != null
                && ((android.widget.TextView) controller.get().findViewById(R.id.my_code)).getText().length() > 0);
        return controller;
    }
}

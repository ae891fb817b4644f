package ixdeno.client.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

import ixdeno.client.AppHost;
import ixdeno.client.LaunchActivity;
import ixdeno.client.utils.Global;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandIn;

/** The install referrer reaches the referral stand-in, which credits the inviter. */
@RunWith(RobolectricTestRunner.class)
public class InstallReferralTest {

    private Application app;
    private String deviceBefore;

    @Before
    public void setUp() throws Exception {
        StandIn.startOnce();
        AppHost.setUp();
        app = RuntimeEnvironment.getApplication();
        deviceBefore = Global.DEVICEID_OR_SERIAL;
        // each test is a new phone (the stand-in credits one install per device), in a process
        // that has not yet read its device id
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "referred" + System.nanoTime());
        Global.DEVICEID_OR_SERIAL = null;
        Global.UPLOAD_LOGS_TO_SERVER = false;
    }

    @After
    public void tearDown() {
        Global.DEVICEID_OR_SERIAL = deviceBefore;
    }

    @Test
    public void theInstallReferrerBroadcastCreditsTheInviter() throws Exception {
        String inviter = "inviter-broadcast-" + System.nanoTime();
        broadcastReferrer(inviter);

        AppHost.waitFor("the inviter's points", 20000, () -> availablePoints(inviter) == 50);
    }

    @Test
    public void theReferrerCheckAtStartCreditsTheInviter() throws Exception {
        String inviter = "inviter-play-" + System.nanoTime();
        playStoreAnswers(inviter);

        AppHost.startApp();

        AppHost.waitFor("the inviter's points", 20000, () -> availablePoints(inviter) == 50);
    }

    @Test
    public void aMissingReferrerPostsNothingAndLeavesTheInstallToBeCredited() throws Exception {
        Intent noReferrer = new Intent("com.android.vending.INSTALL_REFERRER");
        app.sendBroadcast(noReferrer);
        shadowOf(Looper.getMainLooper()).idle();
        // Play answers without a referrer
        playStoreAnswers(null);
        LaunchActivity launch = AppHost.startApp().get();
        AppHost.waitFor("the referrer check", 20000, () -> launch.getPreferences(Context.MODE_PRIVATE)
                .getBoolean("checkedIxdenoInstallReferrer", false));
        shadowOf(Looper.getMainLooper()).idle();

        // the device's one credited install is still free for a real referrer
        String inviter = "inviter-late-" + System.nanoTime();
        broadcastReferrer(inviter);
        AppHost.waitFor("the inviter's points", 20000, () -> availablePoints(inviter) == 50);
    }

    private void broadcastReferrer(String referrer) {
        Intent intent = new Intent("com.android.vending.INSTALL_REFERRER");
        intent.putExtra("referrer", referrer);
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The Play Store on this phone: installed, and its referrer service answers with the referrer. */
    private void playStoreAnswers(final String referrer) throws Exception {
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        store.versionCode = 80837300;
        shadowOf(app.getPackageManager()).installPackage(store);
        ComponentName service = new ComponentName("com.android.vending",
                "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        IntentFilter filter = new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE");
        shadowOf(app.getPackageManager()).addIntentFilterForService(service, filter);
        Intent bind = new Intent("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE").setComponent(service);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, service,
                new IGetInstallReferrerService.Stub() {
                    @Override
                    public Bundle c(Bundle request) {
                        Bundle details = new Bundle();
                        details.putString("install_referrer", referrer);
                        return details;
                    }
                });
    }

    /** The inviter's points to redeem, as the referral stand-in reports them. */
    private static int availablePoints(String referrer) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(
                    "http://referral-api.example:8080/ixdeno/get_referral_points?referrer=" + referrer).openConnection();
            conn.setRequestMethod("POST");
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                String reply = out.toString("UTF-8");
                java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"availablePointsToRedeem\":(\\d+)").matcher(reply);
                return m.find() ? Integer.parseInt(m.group(1)) : -1;
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}

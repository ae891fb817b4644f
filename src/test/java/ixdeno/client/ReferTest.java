package ixdeno.client;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

import ixdeno.client.account.ReferActivity;
import ixdeno.client.utils.Global;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandIn;

/** Refer and earn (ReferActivity). */
@RunWith(RobolectricTestRunner.class)
public class ReferTest {

    @Before
    public void setUp() throws Exception {
        StandIn.startOnce();
        AppHost.setUp();
        Global.UPLOAD_LOGS_TO_SERVER = false;
        Global.REFERRAL_ACCESS = null;
        // a phone of its own, so its points start at none
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID,
                UUID.randomUUID().toString().replace("-", "").substring(0, 16));
    }

    /** Friends install the app through this phone's link: each friend's app posts its referrer at first start. */
    private static void friendsInstalledThrough(String referrer, int friends) throws Exception {
        for (int i = 0; i < friends; i++) {
            String url = "http://referral-api.example:8080/ixdeno/insert_referral_details?referrer=" + URLEncoder.encode(referrer, "UTF-8")
                    + "&device_serial=" + UUID.randomUUID() + "&os_version_release=15";
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestMethod("POST");
            assertEquals(200, c.getResponseCode());
        }
    }

    private static ReferActivity referScreen(String points) {
        ReferActivity screen = Robolectric.buildActivity(ReferActivity.class).setup().get();
        AppHost.waitFor("the points", 10000, () -> text(screen, R.id.my_available_points_to_redeem).equals(points));
        return screen;
    }

    /** Picks the mobile recharge voucher and submits it; returns the dialog's message. */
    private static String redeemMobileRecharge(ReferActivity screen) {
        screen.findViewById(R.id.rewards_explore_btn_rl).performClick();
        screen.findViewById(R.id.mobile_voucher_cv_1).performClick();
        assertEquals("Mobile recharge", text(screen, R.id.selected_voucher_label));
        assertEquals("(150 points)", text(screen, R.id.voucher_points_label));
        ((EditText) screen.findViewById(R.id.input_fromemail)).setText("me@example.org");
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        screen.findViewById(R.id.redeem_submit_btn_ll).performClick();
        AppHost.waitFor("the redeem answer", 10000, () -> ShadowAlertDialog.getLatestAlertDialog() != before);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static String text(ReferActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void pointsFromTheMenuRedeemInviteAndTerms() throws Exception {
        LaunchActivity launch = AppHost.startApp().get();
        String me = Global.DEVICEID_OR_SERIAL;
        friendsInstalledThrough(me, 3);

        MenuBuilder menu = new MenuBuilder(launch);
        launch.onCreateOptionsMenu(menu);
        MenuItem refer = menu.findItem(R.id.action_refer);
        AppHost.waitFor("Refer in the menu", 10000, refer::isVisible);
        launch.onOptionsItemSelected(refer);
        assertEquals(ReferActivity.class.getName(), shadowOf(launch).getNextStartedActivity().getComponent().getClassName());

        ReferActivity screen = referScreen("150");
        assertTrue(redeemMobileRecharge(screen).contains("Received your Redeem request"));
        assertEquals("0", text(screen, R.id.my_available_points_to_redeem));
        assertEquals("* Redeemed points = 150", text(screen, R.id.redeemed_points));

        screen.findViewById(R.id.rewards_invite_btn_rl).performClick();
        Intent invite = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://play.google.com/store/apps/details?id=ixdeno.client&referrer=" + me,
                invite.getStringExtra(Intent.EXTRA_TEXT));

        screen.findViewById(R.id.terms_and_conditions_btn).performClick();
        assertEquals("Terms and conditions", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void vouchersBeyondThePointsAreRefusedHereOrByTheServer() throws Exception {
        AppHost.startApp();
        friendsInstalledThrough(Global.DEVICEID_OR_SERIAL, 4);
        ReferActivity first = referScreen("200");
        ReferActivity second = referScreen("200");

        assertTrue(redeemMobileRecharge(first).contains("Received your Redeem request"));
        assertEquals("50", text(first, R.id.my_available_points_to_redeem));
        // submitting the same voucher again from its form is refused here too
        first.findViewById(R.id.redeem_submit_btn_ll).performClick();
        assertEquals("You do not have enough points to redeem mobile recharge", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        first.findViewById(R.id.mobile_voucher_cv_1).performClick();
        assertEquals("You do not have enough points to redeem mobile recharge", ShadowToast.getTextOfLatestToast());

        // the other screen still shows 200: the server refuses, and the screen says so
        assertTrue(redeemMobileRecharge(second).contains("Could not receive your Redeem request"));
        assertEquals("200", text(second, R.id.my_available_points_to_redeem));
    }
}

package ixdeno.client;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuItem;

import androidx.appcompat.view.menu.MenuBuilder;

import ixdeno.client.clipboard.ClipboardActivity;
import ixdeno.client.duplicatemedia.DuplicateImagesActivity;
import ixdeno.client.service.RemoteService;
import ixdeno.client.utils.Global;

import java.security.Permission;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The launch screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class LaunchMenuTest {

    private LaunchActivity activity;
    private MenuBuilder menu;

    @Before
    public void setUp() {
        AppHost.setUp();
        Global.UPLOAD_LOGS_TO_SERVER = false;
        activity = AppHost.startApp().get();
        menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
    }

    private Intent select(int id) {
        MenuItem item = menu.findItem(id);
        assertTrue(item.getTitle() + " is shown", item.isVisible());
        activity.onOptionsItemSelected(item);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void itemsOpenThePolicyTheShareSheetAndTheScreens() {
        Intent policy = select(R.id.action_privacy_policy);
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        assertEquals("http://vendor.example/collab/privacy_policy/privacy_policy.html", policy.getDataString());

        Intent chooser = select(R.id.action_share_ixdeno);
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(Global.shareIxdenoText, share.getStringExtra(Intent.EXTRA_TEXT));

        assertEquals(DuplicateImagesActivity.class.getName(), select(R.id.action_duplicateimages).getComponent().getClassName());
        assertEquals(HistoryActivity.class.getName(), select(R.id.action_history).getComponent().getClassName());
        assertEquals(ClipboardActivity.class.getName(), select(R.id.action_clipboard).getComponent().getClassName());
    }

    @Test
    public void exitAsksThenStopsTheServiceAndLeaves() {
        select(R.id.action_exit);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertNull(shadowOf(activity.getApplication()).getNextStoppedService());

        select(R.id.action_exit);
        dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(Permission perm) {
            }
        });
        try {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            fail("the app did not leave");
        } catch (SecurityException left) {
            assertEquals("exit 1", left.getMessage());
        } finally {
            System.setSecurityManager(before);
        }
        assertEquals(RemoteService.class.getName(),
                shadowOf(activity.getApplication()).getNextStoppedService().getComponent().getClassName());
    }
}

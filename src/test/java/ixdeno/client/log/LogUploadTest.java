package ixdeno.client.log;

import static org.junit.Assert.*;

import android.view.MenuItem;

import androidx.appcompat.view.menu.MenuBuilder;

import ixdeno.client.AppHost;
import ixdeno.client.LaunchActivity;
import ixdeno.client.R;
import ixdeno.client.utils.Global;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.AppServer;
import standin.StandIn;

/** Upload logs: with the item ticked, the app's log entries reach the log server. */
@RunWith(RobolectricTestRunner.class)
public class LogUploadTest {

    @Before
    public void setUp() throws Exception {
        StandIn.startOnce();
        AppHost.setUp();
        Global.UPLOAD_LOGS_TO_SERVER = false;
    }

    @After
    public void tearDown() {
        Global.UPLOAD_LOGS_TO_SERVER = false;
    }

    @Test
    public void tickedUploadLogsSendsTheLogToTheLogServer() {
        LaunchActivity activity = AppHost.startApp().get();
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        MenuItem uploadLogs = menu.findItem(R.id.action_upload_logs_to_server);
        activity.onOptionsItemSelected(uploadLogs);
        assertTrue(uploadLogs.isChecked());

        String entry = "log entry " + System.nanoTime();
        Log.addLogEntryWithSysout(entry);

        // the log server files each upload under brand_model_android_release_deviceid
        String device = Global.BRAND.toLowerCase() + "_" + Global.MODEL.toLowerCase() + "_android_"
                + Global.VERSIONRELEASE + "_" + Global.DEVICEID_OR_SERIAL;
        AppHost.waitFor("the entry on the log server", 60000, () -> {
            String uploaded = AppServer.uploadedLog(device);
            return uploaded != null && uploaded.contains(entry);
        });
    }
}

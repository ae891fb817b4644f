package ixdeno.client;

import static org.junit.Assert.*;

import android.widget.TextView;

import com.amazonaws.auth.AWSSessionCredentials;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;

import ixdeno.client.service.Common;
import ixdeno.client.service.comm.DataSendUtil;
import ixdeno.client.utils.Global;
import ixdeno.client.utils.PropertiesFile;
import ixdeno.client.utils.Util;
import ixdeno.client.utils.UtilRestApi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandIn;

/**
 * Issue 8: the app's own calls reach the stand-in server. (The S3 upload and the listing by prefix
 * that decides it are driven by SendToLinkTest.)
 */
@RunWith(RobolectricTestRunner.class)
public class StandInCallsTest {

    @Before
    public void setUp() throws Exception {
        StandIn.startOnce();
        AppHost.setUp();
        AppHost.useDeviceKeyStore();
        Global.UPLOAD_LOGS_TO_SERVER = false;
        // the provider LaunchActivity builds at start, as on a fresh process
        Common.SINGLETON.credentialsProvider = null;
    }

    @Test
    public void theLaunchProviderGetsAnIdentityAndSessionCredentials() {
        AppHost.startApp();
        CognitoCachingCredentialsProvider provider = Common.SINGLETON.credentialsProvider;

        AWSSessionCredentials credentials = provider.getCredentials();
        assertTrue(credentials.getAWSAccessKeyId().startsWith("ASIA"));
        assertNotNull(credentials.getSessionToken());
        // the identity is the one the app's back end gives this device, and the provider keeps it
        String identity = Util.requestForAmazonCognitoIdentityAndToken(Common.SINGLETON.cognitoIdentityPoolId,
                "auth.provider.example", Global.AMAZON_COGNITO_END_USER_IDENTIFIER).get(0);
        assertEquals(identity, provider.getIdentityId());
        assertEquals(identity, provider.getCachedIdentityId());
    }

    @Test
    public void aMessageSentToAnotherDeviceReachesItsMessageHandler() {
        // this app is device B; device A sends to B's MAC through the server's queue
        boolean startClearsQueue = !Global.CLEAR_MESSAGES_INITIATED && PropertiesFile.SINGLETON.fetchSecureCodeFromDevicePropsFile() != null;
        LaunchActivity deviceB = AppHost.startApp().get();
        if (startClearsQueue) {
            AppHost.waitFor("the start's clearing of old messages", 20000, () -> Global.CLEAR_MESSAGES_INITIATED);
        }
        // the explorer's status bar, where B shows status messages, is set up after the tabs
        AppHost.waitFor("the explorer", 20000, () -> !AppHost.shownTexts(deviceB.findViewById(R.id.local_explorer_category_list)).isEmpty());
        String macB = Global.MAC_ADDRESS;
        TextView statusBar = deviceB.findViewById(R.id.local_explorer_status_bar_txt);

        UtilRestApi.sendHighPriorityRequestToPeerWithIP(DataSendUtil.getStringFor_sendStatusMsg("u-1", "Hello from A"), "B", "127.0.0.1", macB);

        // B's poll takes its queue from the server and hands each message to MessageHandler
        AppHost.waitFor("the message on B's status bar", 20000, () -> {
            UtilRestApi.checkForHighPriorityMsgAndImplement();
            return statusBar.getText().toString().equals("Hello from A");
        });
    }
}

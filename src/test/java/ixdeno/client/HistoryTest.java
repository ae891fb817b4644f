package ixdeno.client;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

import ixdeno.client.history.HistoryItems;
import ixdeno.client.utils.Global;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.StandIn;

/** History lists this device's sends from the server; preview, Send (the link screen), Resend (by e-mail and SMS again), Clear. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    @Before
    public void setUp() throws Exception {
        StandIn.startOnce();
        AppHost.setUp();
        AppHost.useDeviceKeyStore();
        SendToMailTest.resetGlobals();
        Robolectric.setupContentProvider(SendToMailTest.ContactsStandIn.class, ContactsContract.AUTHORITY);
    }

    @Test
    public void aSendIsListedPreviewedSentAgainResentAndCleared() throws Exception {
        SendToMailTest.savedVerifiedSender("me@example.org");
        LaunchActivity launch = AppHost.startApp().get();
        File notes = AppHost.write(new File(AppHost.internalStorage(), "Download/history-notes.txt"), "meeting notes");
        assertEquals("Successfully sent",
                SendToMailTest.send(SendToMailTest.mailScreen(notes), "me@example.org", "ann@example.org, +4915112345"));

        MenuBuilder menu = new MenuBuilder(launch);
        launch.onCreateOptionsMenu(menu);
        launch.onOptionsItemSelected(menu.findItem(R.id.action_history));
        assertEquals(HistoryActivity.class.getName(), shadowOf(launch).getNextStartedActivity().getComponent().getClassName());
        HistoryActivity history = SendToMailTest.historyListing("history-notes.txt");
        ListView list = history.findViewById(R.id.history_list);

        // preview
        View row = SendToMailTest.rowFor(list, "history-notes.txt");
        int position = list.getFirstVisiblePosition() + list.indexOfChild(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        String uuid = ((HistoryItems) list.getItemAtPosition(position)).getUUID();
        assertEquals("ann@example.org,+4915112345", text(history, R.id.history_preview_sentto));
        assertEquals("24 days", text(history, R.id.history_preview_expiresin));

        // Resend reaches both recipients again
        row.findViewById(R.id.historyview_cb).performClick();
        int mails = SendToMailTest.outbox("email", "ann@example.org").size();
        int texts = SendToMailTest.outbox("sms", "+4915112345").size();
        history.findViewById(R.id.history_footer_resend).performClick();
        AppHost.waitFor("the resend", 60000, () -> SendToMailTest.outbox("email", "ann@example.org").size() == mails + 1
                && SendToMailTest.outbox("sms", "+4915112345").size() == texts + 1);

        // Send opens the link screen with the file
        history.findViewById(R.id.history_footer_send).performClick();
        Intent send = shadowOf(history).getNextStartedActivity();
        assertEquals("historyActivity", send.getStringExtra("comingFrom"));
        assertEquals(List.of(notes.getPath()), Global.selectedPathsToSendAL);
        SendToWithNoEmailActivity linkScreen = Robolectric.buildActivity(SendToWithNoEmailActivity.class, send).setup().get();
        assertEquals("meeting notes", SendToMailTest.download(SendToLinkTest.waitForLink(linkScreen)));

        // Clear takes the send off the list (the resend is a send of its own and stays)
        history.findViewById(R.id.history_footer_clear).performClick();
        AppHost.waitFor("the list without the send", 20000, () -> "Successfully cleared the selected history".equals(ShadowToast.getTextOfLatestToast())
                && (list.getVisibility() == View.VISIBLE || text(history, R.id.history_info).equals("No records found"))
                && Global.myHistory.stream().noneMatch(h -> h.getUUID().equals(uuid)));
    }

    private static String text(HistoryActivity history, int id) {
        return ((TextView) history.findViewById(id)).getText().toString();
    }
}

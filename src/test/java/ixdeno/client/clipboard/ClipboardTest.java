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
import ixdeno.client.service.Common;
import ixdeno.client.utils.Global;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The clipboard screen, from the launch screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class ClipboardTest {

    @Before
    public void setUp() {
        AppHost.setUp();
        // a fresh start: nothing in memory, no saved text, nobody signed in
        ClipboardImpl.SINGLETON.clipboardTextFromMemory = null;
        clipboardFile().delete();
        Global.MY_USERID = null;
    }

    @Test
    public void menuOpensTheClipboardWhichWorksWithTheSystemClipboardAndKeepsItsTextAcrossStarts() throws Exception {
        LaunchActivity launch = AppHost.startApp().get();
        ClipboardActivity screen = openFromMenu(launch).get();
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
        ActivityController<ClipboardActivity> again = openFromMenu(launch);
        assertEquals("Buy milk and eggs", ((EditText) again.get().findViewById(R.id.clipboardET)).getText().toString());
        again.get().onBackPressed();

        // the screen, once gone, no longer gets the clipboard's text
        again.pause().stop().destroy();
        assertNull(ClipboardImpl.SINGLETON.clipboardListener);
    }

    @Test
    public void savedTextReadsBackWithItsLinesAndCaseEdits() {
        String[] shown = new String[1];
        ClipboardListener listener = (text, remote) -> shown[0] = text;
        ClipboardImpl.SINGLETON.addClipboardListener(listener);

        ClipboardImpl.SINGLETON.clipboardTextFromMemory = "milk\neggs";
        ClipboardImpl.SINGLETON.writeToClipboardPropertiesFileAndBroadcast();
        assertEquals("milk\neggs", readBackAfterRestart(shown));

        // an edit that only changes case is saved too
        ClipboardImpl.SINGLETON.clipboardTextFromMemory = "Milk\nEggs";
        ClipboardImpl.SINGLETON.writeToClipboardPropertiesFileAndBroadcast();
        assertEquals("Milk\nEggs", readBackAfterRestart(shown));
        ClipboardImpl.SINGLETON.removeClipboardListener(listener);
    }

    private static String readBackAfterRestart(String[] shown) {
        ClipboardImpl.SINGLETON.clipboardTextFromMemory = null;
        ClipboardImpl.SINGLETON.readClipboardFromMemoryOrPropertiesFileAndDisplayInUI();
        return shown[0];
    }

    /** Picks Clipboard in the launch screen's menu and opens the screen it starts, with its text loaded. */
    private static ActivityController<ClipboardActivity> openFromMenu(LaunchActivity launch) {
        Toolbar bar = launch.findViewById(R.id.action_bar);
        MenuItem item = bar.getMenu().findItem(R.id.action_clipboard);
        assertTrue("Clipboard is in the menu", item.isVisible());
        launch.onOptionsItemSelected(item);
        Intent intent = shadowOf(launch).getNextStartedActivity();
        assertEquals(ClipboardActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<ClipboardActivity> screen = Robolectric.buildActivity(ClipboardActivity.class, intent).setup();
        AppHost.waitFor("the clipboard text", 20000, () -> screen.get().findViewById(R.id.clipboardSV).getVisibility() == View.VISIBLE);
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
}

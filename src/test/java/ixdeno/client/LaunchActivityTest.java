package ixdeno.client;

import static org.junit.Assert.*;

import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start, as the launcher opens the app. */
@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

    @Before
    public void setUp() throws Exception {
        AppHost.setUp();
        AppHost.write(new File(AppHost.internalStorage(), "Download/readme.txt"), "hello");
    }

    @Test
    public void startShowsBothTabsWithCategoriesStorageAndDeviceCode() {
        LaunchActivity activity = AppHost.startApp().get();
        AppHost.waitFor("category grid", 10000, () -> AppHost.shownTexts(activity.findViewById(R.id.local_explorer_category_list)).size() >= 6);

        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals("File Manager", tabs.getTabAt(0).getText().toString());
        assertEquals("My Devices", tabs.getTabAt(1).getText().toString());

        List<String> grid = AppHost.shownTexts(activity.findViewById(R.id.local_explorer_category_list));
        assertEquals(List.of("Gallery", "Videos", "Music", "Documents", "Downloads", "Apps"), grid);

        String storage = ((TextView) activity.findViewById(R.id.card_view_internal_storage_details)).getText().toString();
        assertTrue(storage, storage.matches("[0-9.]+ [KMGT]?B / [0-9.]+ [KMGT]?B"));

        String code = ((TextView) activity.findViewById(R.id.my_code)).getText().toString();
        assertTrue(code, code.matches("Device Code: [A-Z0-9]{4}"));
    }
}

package ixdeno.client.duplicatemedia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import ixdeno.client.AppHost;
import ixdeno.client.LaunchActivity;
import ixdeno.client.R;
import ixdeno.client.utils.Global;
import ixdeno.client.utils.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Duplicate images, from the launch screen's menu. Robolectric's default (legacy) graphics
 * decode the PNGs that Bitmap.compress writes with their real pixels, so sameAs tells images apart.
 */
@RunWith(RobolectricTestRunner.class)
public class DuplicateImagesTest {

    @Before
    public void setUp() {
        AppHost.setUp();
        // the scan covers all of internal storage: start from no images there
        deleteImages(AppHost.internalStorage());
    }

    @Test
    public void menuFindsTheEqualImagesDeletesTheCopyAndShowsTheFinishScreen() throws Exception {
        File storage = AppHost.internalStorage();
        File a = png(new File(storage, "DCIM/Camera/IMG_1.png"), 64, 48, Color.RED, 3);
        File b = png(new File(storage, "Pictures/copy of IMG_1.png"), 64, 48, Color.RED, 3);
        File other = png(new File(storage, "Pictures/other.png"), 40, 40, Color.BLUE, 3);

        LaunchActivity launch = AppHost.startApp().get();
        Intent open = pick(launch, R.id.action_duplicateimages);
        assertEquals(DuplicateImagesActivity.class.getName(), open.getComponent().getClassName());
        DuplicateImagesActivity screen = Robolectric.buildActivity(DuplicateImagesActivity.class, open).setup().get();
        ListView list = screen.findViewById(R.id.duplicateimages_list);
        AppHost.waitFor("the groups", 20000, () -> list.getVisibility() == View.VISIBLE);

        // one group, ticked, with both copies' thumbnails
        assertEquals(1, list.getAdapter().getCount());
        DuplicateImagesItem group = (DuplicateImagesItem) list.getAdapter().getItem(0);
        assertEquals(new HashSet<>(Arrays.asList(a, b)), new HashSet<>(group.getDuplicateImagesList()));
        View row = list.getAdapter().getView(0, null, list);
        assertTrue(((CheckBox) row.findViewById(R.id.duplicate_images_checkbox)).isChecked());
        assertTrue(((TextView) row.findViewById(R.id.duplicate_images_group_info)).getText().toString().startsWith("2 identical images"));
        LinearLayout thumbnails = row.findViewById(R.id.duplicate_images_thumbnails);
        assertEquals(2, thumbnails.getChildCount());
        AppHost.waitFor("the thumbnails", 20000, () -> ((ImageView) thumbnails.getChildAt(0)).getDrawable() != null
                && ((ImageView) thumbnails.getChildAt(1)).getDrawable() != null);

        String freed = Util.humanReadableByteCount(a.length(), true);
        screen.findViewById(R.id.deleteduplicateimages_btn).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(confirm).getMessage().toString().startsWith("1 duplicate images will be deleted out of 2 (" + freed + ")"));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // the first of the group stays, its copy is gone, the other image stays
        File kept = group.getDuplicateImagesList().get(0);
        File deleted = group.getDuplicateImagesList().get(1);
        assertTrue(kept.exists());
        assertFalse(deleted.exists());
        assertTrue(other.exists());

        Intent finish = shadowOf(screen).getNextStartedActivity();
        assertEquals(DuplicateImagesFinishActivity.class.getName(), finish.getComponent().getClassName());
        DuplicateImagesFinishActivity done = Robolectric.buildActivity(DuplicateImagesFinishActivity.class, finish).setup().get();
        assertEquals("Duplicate images deleted: 1\nSpace recovered: " + freed,
                ((TextView) done.findViewById(R.id.duplicateimage_deleteinfo)).getText().toString());

        done.findViewById(R.id.duplicateimage_home_btn).performClick();
        assertEquals(LaunchActivity.class.getName(), shadowOf(done).getNextStartedActivity().getComponent().getClassName());

        // Find again scans anew: nothing is left to group
        done.findViewById(R.id.duplicateimage_find_again_btn).performClick();
        Intent again = shadowOf(done).getNextStartedActivity();
        assertEquals(DuplicateImagesActivity.class.getName(), again.getComponent().getClassName());
        assertEquals("No duplicate images found", scanResult(Robolectric.buildActivity(DuplicateImagesActivity.class, again).setup().get()));
    }

    @Test
    public void onlyImagesOfEqualSizeAndEqualPixelsAreDuplicates() throws Exception {
        File storage = AppHost.internalStorage();
        // equal size, one pixel differs
        File x1 = png(new File(storage, "Pictures/x1.png"), 64, 48, Color.GREEN, 3);
        File x2 = png(new File(storage, "Pictures/x2.png"), 64, 48, Color.GREEN, 4);
        assertEquals(x1.length(), x2.length());
        // equal pixels, other size (bytes after the image's end)
        File y1 = png(new File(storage, "Pictures/y1.png"), 40, 40, Color.YELLOW, 3);
        File y2 = new File(storage, "Pictures/y2.png");
        byte[] bytes = Files.readAllBytes(y1.toPath());
        Files.write(y2.toPath(), Arrays.copyOf(bytes, bytes.length + 16));

        // and a true pair, so the scan is seen to run
        File z1 = png(new File(storage, "DCIM/z1.png"), 50, 50, Color.GRAY, 3);
        File z2 = png(new File(storage, "Pictures/z2.png"), 50, 50, Color.GRAY, 3);

        Global.INTERNAL_STORAGE_PATH = storage; // as the start sets it
        DuplicateImagesActivity screen = Robolectric.buildActivity(DuplicateImagesActivity.class).setup().get();
        assertEquals("groups shown", scanResult(screen));
        assertEquals(1, DuplicateImagesActivity.dil.size());
        assertEquals(new HashSet<>(Arrays.asList(z1, z2)), new HashSet<>(DuplicateImagesActivity.dil.get(0).getDuplicateImagesList()));
    }

    /** Waits for the scan to end and returns the info line it leaves shown. */
    private static String scanResult(DuplicateImagesActivity screen) {
        TextView info = screen.findViewById(R.id.noduplicateimages_info);
        ListView list = screen.findViewById(R.id.duplicateimages_list);
        AppHost.waitFor("the scan", 20000, () -> list.getVisibility() == View.VISIBLE
                || !info.getText().toString().equals("Processing..."));
        return list.getVisibility() == View.VISIBLE ? "groups shown" : info.getText().toString();
    }

    /** Picks the shown menu item in the activity's action bar, as a user does. */
    static Intent pick(Activity activity, int itemId) {
        Toolbar bar = activity.findViewById(R.id.action_bar);
        MenuItem item = bar.getMenu().findItem(itemId);
        assertTrue(item.getTitle() + " is shown", item.isVisible());
        activity.onOptionsItemSelected(item);
        return shadowOf(activity).getNextStartedActivity();
    }

    private static File png(File file, int width, int height, int color, int dotX) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        bitmap.setPixel(dotX, 5, Color.BLACK);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static void deleteImages(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        List<String> kinds = Arrays.asList(".bmp", ".jpg", ".jpeg", ".gif", ".png");
        for (File f : files) {
            if (f.isDirectory()) {
                deleteImages(f);
            } else if (kinds.stream().anyMatch(k -> f.getName().toLowerCase().endsWith(k))) {
                f.delete();
            }
        }
    }
}

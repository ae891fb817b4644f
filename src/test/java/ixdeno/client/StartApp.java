package ixdeno.client;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandIn;

/**
 * Starts the app the way its host would (the README's start command):
 * {@code mvn -o -q test -Dtest=StartApp}. LaunchActivity comes up on storage folders under a temp
 * dir with a few sample files, with the stand-in servers running; it prints what the launch
 * screen shows and saves a picture of it as target/launch-screen.png.
 * Not a test: its name doesn't end in Test, so the test command leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        StandIn.startOnce();
        AppHost.setUp();
        File storage = AppHost.internalStorage();
        AppHost.write(new File(storage, "Download/welcome.txt"), "Sample file");
        AppHost.write(new File(storage, "Documents/notes.txt"), "Notes");
        AppHost.write(new File(storage, "DCIM/Camera/IMG_0001.jpg"), "not really a picture");

        LaunchActivity activity = AppHost.startApp().get();
        AppHost.waitFor("category grid", 20000, () -> !AppHost.shownTexts(activity.findViewById(R.id.local_explorer_category_list)).isEmpty());

        System.out.println("==== Launch screen ====");
        System.out.println("Tabs and explorer: " + AppHost.shownTexts(activity.findViewById(R.id.tabs))
                + " " + AppHost.shownTexts(activity.findViewById(R.id.local_explorer_category_list)));
        System.out.println("Storage: " + AppHost.shownTexts(activity.findViewById(R.id.card_view_storage_hsv)));
        System.out.println("My Devices: " + AppHost.shownTexts(activity.findViewById(R.id.my_code))
                + " " + AppHost.shownTexts(activity.findViewById(R.id.device_instructions_cv)));

        View screen = activity.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        File out = new File("target/launch-screen.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Picture: " + out.getAbsolutePath());
    }
}

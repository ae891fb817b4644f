package ixdeno.client;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * Stands in for the phone's toast: a text toast keeps its view (a TextView android.R.id.message)
 * while the app targets Q or lower, as ours does (targetSdkVersion 29); the app's toast helpers
 * centre that text. Robolectric's toast has no view at all, so this host setting gives it the
 * phone's. Registered for every test in robolectric.properties.
 */
@Implements(Toast.class)
public class PhoneToast extends ShadowToast {
    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        Toast toast = ShadowToast.makeText(context, text, duration);
        if (context.getApplicationInfo().targetSdkVersion <= android.os.Build.VERSION_CODES.Q) {
            LinearLayout layout = new LinearLayout(context);
            TextView message = new TextView(context);
            message.setId(android.R.id.message);
            message.setText(text);
            layout.addView(message);
            toast.setView(layout);
        }
        return toast;
    }
}

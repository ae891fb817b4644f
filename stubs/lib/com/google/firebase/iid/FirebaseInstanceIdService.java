// Stand-in for Firebase Instance ID's FirebaseInstanceIdService: a plain android.app.Service whose
// onTokenRefresh a subclass overrides. No token is ever issued by a server here; onTokenRefresh runs
// only when code (a test, for instance) calls it.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    /**
     * Called when the registration token has changed. The default does nothing.
     */
    public void onTokenRefresh() {
    }

    /**
     * The service is started, never bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

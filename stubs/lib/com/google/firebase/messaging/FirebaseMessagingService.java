// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: a plain android.app.Service
// whose onMessageReceived a subclass overrides. Nothing connects to a messaging server; a message
// reaches the service only when code (a test, for instance) calls onMessageReceived with a
// RemoteMessage it built.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {

    /**
     * Called for each incoming message. The default does nothing.
     */
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    /**
     * The service is started, never bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

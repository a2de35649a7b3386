// Stand-in for the Firebase Cloud Messaging client library (not served here whole): only the
// members the app calls. The messaging service delivers nothing by itself; a test or a try hands
// the subclass a RemoteMessage as the messaging service would.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage message) {}

    public void onNewToken(String token) {}

    @Override public IBinder onBind(Intent intent) {
        // Null here, while the library's messaging service hands out its own binder.
        return null;
    }
}

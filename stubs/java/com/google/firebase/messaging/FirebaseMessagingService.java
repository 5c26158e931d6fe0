/*
 * Stand-in for FirebaseMessagingService of Firebase Cloud Messaging (com.google.firebase:firebase-messaging).
 * The served firebase-messaging 22.0.0 runs here, but its AAR also holds its own FirebaseMessaging, which
 * this build unpacks over the token stand-in beside this file, and that one cannot hand out a token
 * without Google Play services. So this stand-in keeps what the app's messaging service uses: the
 * service that Firebase starts with a com.google.firebase.MESSAGING_EVENT intent for each push it
 * delivers, handing the push to onMessageReceived. Here the push's data travels as that intent's
 * extras; the service stops once the push is handled.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {

    static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_MESSAGING_EVENT.equals(intent.getAction())) {
            Bundle extras = intent.getExtras();
            onMessageReceived(new RemoteMessage(extras != null ? extras : new Bundle()));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * A push arrived.
     */
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }
}

// Stand-in for com.google.firebase.messaging.FirebaseMessagingService of Firebase Cloud Messaging
// (not served here): a Service that, as the push host does, hands each delivered intent to
// handleIntent, which makes a RemoteMessage from the intent's extras and calls onMessageReceived
// on the main thread.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            handleIntent(intent);
        }
        stopSelfResult(startId);
        return START_NOT_STICKY;
    }

    public void handleIntent(Intent intent) {
        final RemoteMessage message = new RemoteMessage(intent.getExtras());
        // Here onMessageReceived runs on the main thread, while the library calls it on a
        // background thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            onMessageReceived(message);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    onMessageReceived(message);
                }
            });
        }
    }

    public void onMessageReceived(RemoteMessage message) {
    }
}

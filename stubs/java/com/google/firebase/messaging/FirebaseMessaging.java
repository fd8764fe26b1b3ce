// Stand-in for com.google.firebase.messaging.FirebaseMessaging of Firebase Cloud Messaging (not
// served here): there is no push server, so a topic subscription is only written to the log.
package com.google.firebase.messaging;

import android.util.Log;

public class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public void subscribeToTopic(String topic) {
        Log.d("FirebaseMessaging", "subscribe to topic " + topic);
    }
}

/*
 * Turns incoming Firebase data messages into local notifications. handleIntent copies the raw
 * intent's extras into a string map, showNotification filters that map, and createClickIntent
 * decides what a tap opens. A notification appears only when the payload's action is
 * "notification" and it carries a non-empty title and body.
 */
package ir.melnovio.services;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import ir.melnovio.ui.activities.SplashScreenActivity;
import ir.melnovio.ui.component.NotificationHelper;

import java.util.HashMap;
import java.util.Map;

public class MyAndroidFirebaseMessagingService extends FirebaseMessagingService {

    private static Intent createClickIntent(Context context, Map<String, String> payload, String action) {
        Intent intent;
        // A click_action of "link" opens the payload's link entry as an ACTION_VIEW URI. Any other
        // value, including null, reopens the splash screen and clears the activities above it if
        // it is already in the task.
        if (action != null && action.equals("link")) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(payload.get("link")));
        } else {
            intent = new Intent(context, SplashScreenActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        return intent;
    }

    private void showNotification(Map<String, String> payload) {
        if (payload == null) {
            return;
        }
        String action = payload.get("action");
        if (action == null || !action.equals("notification")) {
            return;
        }

        String title = payload.get("title");
        String message = payload.get("body");
        String clickAction = payload.get("click_action");

        // A missing or empty title or body drops the message without any notification.
        if (title == null || title.isEmpty() || message == null || message.isEmpty()) {
            return;
        }

        NotificationHelper notificationHelper = new NotificationHelper(this);
        Intent clickIntent = createClickIntent(this, payload, clickAction);
        notificationHelper.showMessageWithIntent(title, message, clickIntent);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Payload is handled in handleIntent.
    }

    @Override
    public void handleIntent(Intent intent) {
        // The library's own handling runs first, and the payload is then read again from the same
        // intent's extras.
        super.handleIntent(intent);
        if (intent.getExtras() == null) {
            return;
        }

        Map<String, String> payload = new HashMap<>();
        for (String key : intent.getExtras().keySet()) {
            // getString returns null for extras that aren't strings, so such keys map to null in
            // the payload.
            payload.put(key, intent.getExtras().getString(key));
        }

        showNotification(payload);
    }
}

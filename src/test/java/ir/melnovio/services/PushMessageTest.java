/*
 * Checks how MyAndroidFirebaseMessagingService handles a data message, started by hand with the
 * payload as extras. A message with a title and body posts one notification, and tapping it opens
 * the link as an ACTION_VIEW intent. A message without a body posts nothing. The posted
 * notifications are read back from the shadow NotificationManager.
 */
package ir.melnovio.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import ir.melnovio.AppTestBase;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;

public class PushMessageTest extends AppTestBase {

    /** A data message as the push host delivers it: the service started with the payload as extras. */
    private static void push(String... keyValues) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").setClass(app(), MyAndroidFirebaseMessagingService.class);
        // Takes the arguments as key and value pairs. An odd count runs past the end of the array.
        for (int k = 0; k < keyValues.length; k += 2) {
            intent.putExtra(keyValues[k], keyValues[k + 1]);
        }
        intent.putExtra("from", "/topics/all");
        // Creates and starts a fresh service for each message, as a real delivery would.
        Robolectric.buildService(MyAndroidFirebaseMessagingService.class, intent).create().startCommand(0, 1);
        // The 100 ms idle lets the posting finish before the test reads the notifications.
        idleFor(100);
    }

    private static List<Notification> posted() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void notificationMessageIsPostedAndItsTapOpensTheLink() throws Exception {
        // click_action "link" makes the notification's tap open the URL given under "link".
        push("action", "notification", "title", "Weekend bonus", "body", "Double pay on Friday",
                "click_action", "link", "link", "http://rideshare.example/bonus");
        assertEquals(1, posted().size());
        Notification n = posted().get(0);
        assertEquals("Weekend bonus", shadowOf(n).getContentTitle().toString());
        assertEquals("Double pay on Friday", shadowOf(n).getContentText().toString());

        // Sending the content intent stands in for the tap. The next started activity must be a
        // view of that URL.
        n.contentIntent.send();
        Intent opened = nextStarted();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://rideshare.example/bonus", opened.getDataString());
    }

    @Test
    public void messageWithoutBodyPostsNothing() {
        // A title alone is not enough; the notification needs its body.
        push("action", "notification", "title", "Weekend bonus");
        assertEquals(0, posted().size());
    }
}

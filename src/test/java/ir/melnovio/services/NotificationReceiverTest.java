/*
 * Checks the buttons of the order and status notifications by sending their PendingIntents
 * directly, as a tap outside the app would. Order buttons must act on their own order even when
 * another order's notification was posted later. Each answer removes that order's notification.
 * The status notification's buttons must make the server send an XMPP message to the driver, or
 * restart the service with its reconnect action. Results are read from the test server's state and
 * from the started services and activities.
 */
package ir.melnovio.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import ir.melnovio.ui.activities.OrderTestBase;
import ir.melnovio.ui.activities.SplashScreenActivity;
import ir.melnovio.ui.component.NotificationHelper;
import java.util.List;
import java.util.Map;
import org.junit.Test;

/** The buttons of the order and status notifications, handled by NotificationReceiver outside the app. */
public class NotificationReceiverTest extends OrderTestBase {

    private static void press(Notification n, int action) throws PendingIntent.CanceledException {
        // Sends the button's PendingIntent by its index in the notification's action list.
        n.actions[action].actionIntent.send();
    }

    @Test
    public void orderNotificationButtonsAnswerTheirOwnOrder() throws Exception {
        startService(5);
        NotificationHelper helper = new NotificationHelper(service);
        // Both orders are shown, 1001 last, so a button that acted on the latest order would hit
        // the wrong one.
        helper.showOrderNotification(fetch(1002));
        helper.showOrderNotification(fetch(1001));
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);

        // Button 1 of order 1002 records a decline by driver 5 on that order and removes its
        // notification.
        press(shadowOf(nm).getNotification(1002), 1);
        waitUntil("the decline of 1002", () -> order(1002).get("_declinedBy") != null);
        assertEquals("[5]", String.valueOf(order(1002).get("_declinedBy")));
        assertNull(shadowOf(nm).getNotification(1002));

        // Button 0 of order 1001 opens SplashScreenActivity and assigns the order to driver 5
        // without recording a decline.
        press(shadowOf(nm).getNotification(1001), 0);
        waitForStart(SplashScreenActivity.class);
        assertEquals(5, orderNum(1001, "MotoID"));
        assertNull(order(1001).get("_declinedBy"));
        assertNull(shadowOf(nm).getNotification(1001));
    }

    @SuppressWarnings("unchecked")
    @Test
    public void statusNotificationTestsTheServerAndReconnects() throws Exception {
        startService(6);
        // A start with no action still brings up the status notification read below.
        service.onStartCommand(new Intent(app(), SpeedService.class), 0, 1);
        Notification status = shadowOf(service).getLastForegroundNotification();

        press(status, 0);
        // Passes only when the server's log holds an outgoing message of type 15 to a JID starting
        // with "6@" that was delivered.
        waitUntil("the server's answer over XMPP", () -> {
            for (Object m : (List<Object>) server.state().get("xmpp")) {
                Map<String, Object> x = (Map<String, Object>) m;
                if ("out".equals(x.get("direction")) && "15".equals(String.valueOf(x.get("msgType")))
                        && String.valueOf(x.get("to")).startsWith("6@") && Boolean.TRUE.equals(x.get("delivered"))) return true;
            }
            return false;
        });

        press(status, 1);
        waitUntil("the service restart", () -> {
            Intent started = shadowOf(app()).getNextStartedService();
            // The reconnect button must start the service with this exact action string.
            return started != null && "2342535awidnaws".equals(started.getAction());
        });
    }
}

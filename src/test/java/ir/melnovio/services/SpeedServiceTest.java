/*
 * Drives SpeedService through Robolectric the way Android would. The app's startService calls are
 * queued, and deliverStarts feeds each one to a single ServiceController. The service is created
 * on the first start, and its binder is registered for later binds. Each test logs a driver in,
 * brings the service online, and uses server.call to make the server push offers, cancellations,
 * alerts or pushed orders. It then checks notifications, started activities, alarms and
 * DebugFragment labels. The controller, service and startId fields carry that one service through
 * a test, and clean and stopService reset the XmppManager screens and the AppData tracker, which
 * outlive a test.
 */
package ir.melnovio.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Vibrator;
import android.support.v4.view.ViewPager;
import android.widget.TextView;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import ir.melnovio.AppTestBase;
import ir.melnovio.api.AnswerOrder;
import ir.melnovio.model.AppData;
import ir.melnovio.model.DriverProfile;
import ir.melnovio.model.OrderRequest;
import ir.melnovio.services.xmpp.ConnectionBase.State;
import ir.melnovio.services.xmpp.XmppManager;
import ir.melnovio.ui.activities.MainActivity;
import ir.melnovio.ui.activities.MessageActivity;
import ir.melnovio.ui.activities.NewOrderActivity;
import ir.melnovio.ui.activities.SplashScreenActivity;
import ir.melnovio.ui.fragments.BaseFragment;
import ir.melnovio.ui.fragments.DebugFragment;
import ir.melnovio.ui.fragments.NewOrderFragment;
import ir.speedapp.driver.R;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

/** SpeedService and its receivers against the replacement and its XMPP server (stubs/xmpp). */
public class SpeedServiceTest extends AppTestBase {
    // The service actions as the app's callers send them (SplashScreenActivity, MainActivity, receivers).
    private static final String ONLINE = "isodufn24seufosind245245fo";
    /**
     * Passed to SpeedService.stopService rather than to a start, and still delivered through the
     * same start queue.
     */
    private static final String OFFLINE = "adwi2342uniauyaiuwdb";

    /**
     * Stays null until created() builds the service. A test that destroys the service itself sets
     * it back to null, so teardown does not destroy it twice.
     */
    private ServiceController<SpeedService> controller;
    private SpeedService service;
    /**
     * Counts up with every delivered start, so each onStartCommand gets a new id, beginning at 1
     * in each test.
     */
    private int startId;

    @Before
    public void clean() throws Exception {
        // chat messages prosody kept for driver 6 while no session was online (earlier tests) go to a throwaway session
        XMPPTCPConnection drain = session("drain");
        // The login alone takes the stored messages. With no listener attached, they are dropped
        // when the session disconnects.
        drain.connect().login();
        drain.disconnect();
        // XmppManager's screens outlive a test, so screens registered earlier would otherwise
        // still receive the next test's connection events.
        for (BaseFragment screen : XmppManager.getScreens()) XmppManager.unregister(screen);
        // The tracked order is cleared too, because openOffer and the alarm tick test set or read
        // it through the AppData singleton.
        AppData.getInstance(app()).setTracker(null);
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // GPS starts enabled in every test. The first test turns it off to see the GPS-unavailable
        // status text.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // the phone can play every sound the app names
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    @After
    public void stopService() {
        for (BaseFragment screen : XmppManager.getScreens()) XmppManager.unregister(screen);
        AppData.getInstance(app()).setTracker(null);
        // Only a service this test created is destroyed, and created() builds at most one per
        // test.
        if (controller != null) controller.destroy();
    }

    private static XMPPTCPConnection session(String resource) throws Exception {
        // A second login as driver 6 on the local test server, without TLS. Integer.getInteger
        // returns null when xmpp.port is unset, and unboxing that null throws.
        return new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setXmppDomain("localhost").setHost("127.0.0.1").setPort(Integer.getInteger("xmpp.port"))
                .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled)
                .setUsernameAndPassword("6", "xp6-secret").setResource(resource).build());
    }

    /** The service as Android creates it for the first start or bind; binding then hands out its binder. */
    private SpeedService created() {
        if (controller == null) {
            // Only the first call creates. Later starts reuse the same instance, as Android does
            // with a running service.
            controller = Robolectric.buildService(SpeedService.class).create();
            service = controller.get();
            // The app's bindService calls for SpeedService receive this instance's binder from now
            // on.
            shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), SpeedService.class), service.onBind(null));
        }
        return service;
    }

    /** Hands the service starts the app asked for to the service, as Android does. */
    private SpeedService deliverStarts() {
        Intent intent;
        // Takes queued starts in order until none is left. Each one must target SpeedService.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            assertEquals(SpeedService.class.getName(), intent.getComponent().getClassName());
            created();
            // withIntent sets the intent that onStartCommand reads for this start.
            controller.withIntent(intent).startCommand(0, ++startId);
        }
        return service;
    }

    private SpeedService online() {
        // Uses the app's own entry point, so the start goes through the same queue as real
        // callers, then delivers it without waiting for its effects.
        SpeedService.startServiceWithAction(app(), ONLINE);
        return deliverStarts();
    }

    /** The online start has done its work: the profile reloaded, the status shown, the driver logged in. */
    private void goOnline() {
        online();
        // The notification and the AUTHENTICATED state finish asynchronously, and waiting for both
        // covers the whole online start.
        waitUntil("the status notification", () -> shadowOf(service).getLastForegroundNotification() != null);
        waitForState(State.AUTHENTICATED);
    }

    private void waitForState(State state) {
        waitUntil("XMPP " + state, () -> service.getConnectionState() == state);
    }

    private static Notification notification(int id) {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    private static String text(Notification n, String key) {
        // Returns null when the notification is missing. A missing extra comes back as the string
        // "null" through String.valueOf.
        return n == null ? null : String.valueOf(n.extras.getCharSequence(key));
    }

    /** MainActivity bound to the running service with DebugFragment shown, as the tools tab opens it. */
    private DebugFragment debugScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DebugFragment debug = DebugFragment.show(main.getSupportFragmentManager(), R.id.frame, false);
        // The screen counts as open only once it has a view and is registered with XmppManager, so
        // it hears state changes from then on.
        waitUntil("the debug screen", () -> debug.getView() != null && XmppManager.getScreens().contains(debug));
        return debug;
    }

    private static String label(BaseFragment screen, int id) {
        // Throws if the screen has no view yet, which is why callers wait for getView first.
        return ((TextView) screen.getView().findViewById(id)).getText().toString();
    }

    @Test
    public void onlineStartLogsInSchedulesTickAndShowsStatusNotification() throws Exception {
        loginAs(6);
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // Turning GPS off after clean turned it on makes the status notification show the
        // GPS-unavailable text.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        goOnline();

        AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        // The scheduled alarm must fire MyAlarmReceiver and repeat every 30000 ms (30 s).
        assertEquals(MyAlarmReceiver.class.getName(),
                shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());
        assertEquals(30000L, shadowOf(alarms).peekNextScheduledAlarm().interval);

        Notification status = shadowOf(service).getLastForegroundNotification();
        assertEquals(app().getString(R.string.gps_not_available), text(status, Notification.EXTRA_TEXT));
        // Tapping the status notification opens SplashScreenActivity, and its first button is the
        // server test.
        assertEquals(SplashScreenActivity.class.getName(), shadowOf(status.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(app().getString(R.string.server_test), status.actions[0].title.toString());

        // "Server test": the receiver asks the server, which answers over XMPP; the phone vibrates 500 ms.
        status.actions[0].actionIntent.send();
        Vibrator vibrator = (Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE);
        waitUntil("the server's answer to the test", () -> shadowOf(vibrator).getMilliseconds() == 500);

        // "Reconnect": the receiver restarts the service with its reconnect action, which logs in again.
        int[] logins = new int[1];
        // This screen is registered after the first login, so it counts only the logins that the
        // reconnect causes.
        XmppManager.register(new BaseFragment() {
            @Override public String getTitle() { return ""; }
            @Override public void onAuthenticated() { logins[0]++; }
        });
        status.actions[1].actionIntent.send();
        idleFor(100);
        // Peeking leaves the start queued, so deliverStarts then hands it to the running service.
        assertEquals("2342535awidnaws", shadowOf(app()).peekNextStartedService().getAction());
        deliverStarts();
        // Exactly one new login is expected.
        waitUntil("the new login", () -> logins[0] == 1);
    }

    @Test
    public void offlineActionDisconnectsStopsTickAndNotification() {
        loginAs(6);
        goOnline();
        // The offline request is queued like a start and takes effect only once it is delivered.
        SpeedService.stopService(app(), OFFLINE);
        deliverStarts();
        waitForState(State.DISCONNECTED);
        // The service must stop itself, leave the foreground and remove its notification.
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).getNotificationShouldRemoved());
        // The repeating tick alarm is cancelled along with the connection.
        assertNull(shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
        controller.destroy();
        // The field is cleared because the service is already destroyed here, so teardown must not
        // destroy it again.
        controller = null;
        // After destroy, no receiver for "sendmessage" stays registered.
        assertTrue(shadowOf(app()).getReceiversForIntent(new Intent("sendmessage")).isEmpty());
    }

    @Test
    public void onlineActionStopsForDriverWithoutAccess() {
        // Driver 5's login has no access, so the online start ends in stopSelf and never schedules
        // the tick.
        loginAs(5);
        online();
        waitUntil("the service to stop", () -> shadowOf(service).isStoppedBySelf());
        assertNull(shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
    }

    @Test
    public void screenHearsNotAuthorizedThenAuthenticated() {
        // The service is created first, so it is registered for binding before debugScreen opens
        // MainActivity.
        created();
        DebugFragment debug = debugScreen();
        JsonObject stale = new Gson().toJsonTree(loginAs(6)).getAsJsonObject();
        stale.addProperty("XmppPass", "wrong");
        // The current profile is set to driver 6's profile with a wrong XmppPass, so the first
        // online start is refused.
        DriverProfile.setCurrent(app(), new Gson().fromJson(stale, DriverProfile.class));

        online();
        waitUntil("not authorized on the screen", () -> label(debug, R.id.socketStateTextView).equals(app().getString(R.string.not_authorized)));
        assertEquals(State.NOT_AUTHORIZED, service.getConnectionState());

        // Logging in again restores the right profile, and a second online start on the same
        // service succeeds.
        loginAs(6);
        online();
        waitUntil("connected on the screen", () -> label(debug, R.id.socketStateTextView).equals(app().getString(R.string.connected)));
        assertEquals(State.AUTHENTICATED, service.getConnectionState());
    }

    /** Starts with driver 6 online and the offer of an order, and opens the screen the service asks for. */
    private NewOrderActivity openOffer(int orderId) {
        loginAs(6);
        goOnline();
        // The server offers the order to driver 6 over XMPP, and the service reacts by opening the
        // offer screen.
        server.call("offer", "orderId", String.valueOf(orderId), "driverId", "6");
        Intent[] opened = new Intent[1];
        // Started activities are taken one by one until a NewOrderActivity for this order appears.
        // Any others are consumed and skipped.
        waitUntil("NewOrderActivity for " + orderId, () -> (opened[0] = nextStarted()) != null
                && NewOrderActivity.class.getName().equals(opened[0].getComponent().getClassName())
                && ((OrderRequest) opened[0].getParcelableExtra("aldkjhawioeufaoiwdaw125")).getId() == orderId);
        // The flags must be exactly NEW_TASK and CLEAR_TASK, with no others.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, opened[0].getFlags());
        assertEquals(orderId, AppData.getInstance(app()).getTracker().getId());
        // The offer's notification uses the order id as its id, and its title ends with "#" and
        // the id, for example "#1003".
        assertTrue(text(notification(orderId), Notification.EXTRA_TITLE).endsWith("#" + orderId));
        // The activity is built from the very intent the service started.
        return Robolectric.buildActivity(NewOrderActivity.class, opened[0]).setup().get();
    }

    @Test
    public void newOrderMessageOpensOfferAndReachesOpenOfferScreen() throws Exception {
        NewOrderActivity offers = openOffer(1003);
        ViewPager pager = (ViewPager) offers.findViewById(R.id.viewPager);
        waitUntil("the first page", () -> pager.getAdapter() != null && pager.getAdapter().getCount() == 1);

        // A second offer while the screen is open must add a page, raising the count from 1 to 2,
        // instead of opening another screen.
        server.call("offer", "orderId", "1004", "driverId", "6");
        waitUntil("a page for order 1004", () -> pager.getAdapter().getCount() == 2);
        assertNotNull(notification(1004));
        // The earlier notifications stay tappable.
        shadowOf(service).getLastForegroundNotification().contentIntent.send();
        notification(1003).contentIntent.send();
        Intent next;
        // Drains every activity started by the two taps and fails if any of them is a
        // NewOrderActivity.
        while ((next = nextStarted()) != null) {
            assertFalse("no second offer screen", NewOrderActivity.class.getName().equals(next.getComponent().getClassName()));
        }
    }

    @Test
    public void customerCancelShowsOnOfferScreen() {
        NewOrderActivity offers = openOffer(1003);
        NewOrderFragment page = findFragment(offers, NewOrderFragment.class);
        waitUntil("the offer page", () -> page.getView() != null);

        server.call("cancel", "orderId", "1003");
        // The expected text fills the order "#1003" and the customer label into the cancellation
        // format.
        String shown = app().getString(R.string.the_order_of_s_canceled_by_s, "#1003", app().getString(R.string.user));
        waitUntil("the cancellation on the offer", () -> label(page, R.id.errorTextView).equals(shown));
        // A cancelled offer can no longer be accepted.
        assertFalse(page.getView().findViewById(R.id.acceptButton).isEnabled());
        // The cancellation also posts the order-cancelled text on the notification with id 65416.
        assertEquals(app().getString(R.string.your_order_caceled_by_admin_or_bike), text(notification(65416), Notification.EXTRA_TEXT));
    }

    @Test
    public void alertMessageShowsMessageNotification() {
        loginAs(6);
        goOnline();
        // The alert text is shown as the text of the notification with id 65416.
        server.call("alert", "driverId", "6", "text", "Please call the office");
        waitUntil("the alert", () -> "Please call the office".equals(text(notification(65416), Notification.EXTRA_TEXT)));
        Notification n = notification(65416);
        assertEquals("پیغام", text(n, Notification.EXTRA_TITLE));
        // The content intent may hold a stack of intents, and the last one, the screen on top,
        // must be MessageActivity.
        Intent[] opens = shadowOf(n.contentIntent).getSavedIntents();
        assertEquals(MessageActivity.class.getName(), opens[opens.length - 1].getComponent().getClassName());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void alarmTickReconnectsDroppedLinkRetriesUploadsAndChecksCurrentOrder() throws Exception {
        loginAs(6);
        boolean[] accepted = new boolean[1];
        // The order is accepted through the API before the service starts, so it is driver 6's
        // current order.
        new AnswerOrder(app()).answerOrder(1003, 6, 2, 7, new AnswerOrder.AnswerOrderListener() {
            @Override public void onSent() { }
            @Override public void onAccepted() { accepted[0] = true; }
            @Override public void onDeclined() { }
            @Override public void onUnknownResponse() { }
        }, QUIET).execute();
        waitUntil("order 1003 accepted", () -> accepted[0]);
        loginAs(6);
        // The service is told to track order 1003 before it goes online.
        AppData.getInstance(app()).setTracker(new Gson().fromJson("{\"ID\":1003}", OrderRequest.class));
        goOnline();
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        // A tiny picture named for goods id 1 is left in Pictures for the tick to find and upload.
        Files.write(new File(pictures, "speed_1.jpg").toPath(), new byte[] {(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xd9});

        // The server drops the app's session: another login with the same resource replaces it
        // and gets the cancellation the customer makes meanwhile.
        XMPPTCPConnection other = session("android");
        boolean[] taken = new boolean[1];
        // The listener flags any chat stanza whose body ends with ">1003</msg>", which is how this
        // test tells the cancellation was delivered here.
        other.addAsyncStanzaListener(stanza -> taken[0] |= stanza.toXML().toString().contains(">1003</msg>"), MessageTypeFilter.CHAT);
        other.connect().login();
        // Logging in with the app's resource replaces the app's session, so the service drops to
        // DISCONNECTED.
        waitForState(State.DISCONNECTED);
        server.call("cancel", "orderId", "1003");
        waitUntil("the cancellation taken by the other session", () -> taken[0]);
        // The app never received the cancellation, so only the tick's check of the current order
        // can bring it back.
        other.disconnect();

        AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        // Firing the tick by hand must log in again, upload the pending picture and find the order
        // cancelled.
        shadowOf(alarms).peekNextScheduledAlarm().operation.send();
        waitForState(State.AUTHENTICATED);
        waitUntil("the pending picture uploaded", () -> ((List<Object>) server.state().get("uploads")).size() == 1);
        // The single upload carries goodsId "1", the number in the picture's file name.
        assertEquals("1", ((Map<String, Object>) ((List<Object>) server.state().get("uploads")).get(0)).get("goodsId"));
        waitUntil("the cancelled notice", () -> app().getString(R.string.your_order_caceled_by_admin_or_bike)
                .equals(text(notification(65416), Notification.EXTRA_TEXT)));
        // the tick's binding was let go once the reconnect was scheduled
        assertTrue(shadowOf(app()).getBoundServiceConnections().stream()
                .noneMatch(c -> c.getClass().getName().startsWith(MyAlarmReceiver.class.getName())));
    }

    @Test
    public void pushedOrdersMessageOpensServiceTab() {
        loginAs(6);
        goOnline();
        // The server tells driver 6 about a pushed order, and the service opens MainActivity.
        server.call("pushed", "driverId", "6", "orderId", "1002");
        Intent[] opened = new Intent[1];
        waitUntil("MainActivity", () -> (opened[0] = nextStarted()) != null
                && MainActivity.class.getName().equals(opened[0].getComponent().getClassName()));
        // The extra chooses the service tab; 0 is the default when the extra is missing.
        assertEquals(R.id.menu_service, opened[0].getIntExtra("faiowualksd9ikksk", 0));
        // The pushed-order text goes to the notification with id 5477.
        assertEquals(app().getString(R.string.new_pushed_order_message), text(notification(5477), Notification.EXTRA_TEXT));
        // the channel is loud enough to play the notification's sound
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, ((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel("6874684").getImportance());
    }

    @Test
    public void networkChangeReachesScreenAndStatus() {
        loginAs(6);
        goOnline();
        DebugFragment debug = debugScreen();
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is saved so it can be restored after the outage.
        NetworkInfo wifi = cm.getActiveNetworkInfo();

        shadowOf(cm).setActiveNetworkInfo(null);
        // The connectivity broadcast is handed to the receiver directly. The service start it
        // requests is then delivered by deliverStarts.
        new NetworkChangeReceiver().onReceive(app(), new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        deliverStarts();
        // A short idle lets the screen and the notification update before they are read.
        idleFor(100);
        assertEquals(app().getString(R.string.disconnected), label(debug, R.id.internetConnectivityTextView));
        assertEquals(app().getString(R.string.internet_not_available),
                text(shadowOf(service).getLastForegroundNotification(), Notification.EXTRA_TEXT));

        shadowOf(cm).setActiveNetworkInfo(wifi);
        new NetworkChangeReceiver().onReceive(app(), new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        deliverStarts();
        idleFor(100);
        assertEquals(app().getString(R.string.connected), label(debug, R.id.internetConnectivityTextView));
        // With the network back, both the screen label and the status text return to their
        // connected values.
        assertEquals(app().getString(R.string.driver_activation_status),
                text(shadowOf(service).getLastForegroundNotification(), Notification.EXTRA_TEXT));
    }
}

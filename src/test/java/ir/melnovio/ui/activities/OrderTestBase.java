/*
 * Shared setup for the order-flow tests. Each test starts with no tracker and no registered
 * screens. startService logs a driver in, creates SpeedService and registers its binder, so any
 * activity that binds to SpeedService gets that same instance. fetch and answer run the app's own
 * request classes and block in waitUntil until their callbacks fire, while order and orderNum read
 * the test server's state map to check what reached the server. Calling startService again
 * replaces the service field, so teardown only disconnects the service created last.
 */
package ir.melnovio.ui.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import ir.melnovio.AppTestBase;
import ir.melnovio.api.AnswerOrder;
import ir.melnovio.api.OrderInfoV2;
import ir.melnovio.model.AppData;
import ir.melnovio.model.OrderRequest;
import ir.melnovio.services.SpeedService;
import ir.melnovio.services.xmpp.ConnectionBase;
import ir.melnovio.services.xmpp.XmppManager;
import ir.melnovio.ui.fragments.BaseFragment;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** What the order jobs' tests share: SpeedService bound as Android binds it, orders of the replacement. */
public abstract class OrderTestBase extends AppTestBase {
    /**
     * Stays null until startService runs. stopService checks for null, so tests that never start
     * the service still tear down.
     */
    protected SpeedService service;

    /** The alert sound is a raw resource Robolectric's player must be told about; process singletons start empty. */
    @Before
    public void freshProcessState() {
        // Every media source reports a 1000 ms duration and no preparation delay, so playing the
        // alert never fails on an unknown source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        AppData.getInstance(app()).setTracker(null);
        // The screen list in XmppManager is static and outlives a single test, so it is emptied
        // both before and after each test.
        leaveScreens();
    }

    @After
    public void stopService() {
        if (service != null) service.disconnect();
        leaveScreens();
    }

    /** Screens stay registered with the service until they stop; this test's screens do not outlive it. */
    private static void leaveScreens() {
        for (BaseFragment screen : XmppManager.getScreens()) {
            XmppManager.unregister(screen);
        }
    }

    /** Logs the driver in and creates SpeedService; an online driver's service logs in to XMPP. */
    protected void startService(int driverId) {
        loginAs(driverId);
        // The service is only created, not started with a command; the binder registered below is
        // what activities reach.
        service = Robolectric.buildService(SpeedService.class).create().get();
        // Without this registration, a bindService call from an activity under test would not
        // connect to this instance.
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), SpeedService.class), service.onBind(null));
        // Only a driver with access goes online; waiting for AUTHENTICATED for any other driver
        // would just time out.
        if (ir.melnovio.model.DriverProfile.getCurrent(app()).hasAccess()) {
            waitUntil("the XMPP login", () -> service.getConnectionState() == ConnectionBase.State.AUTHENTICATED);
        }
    }

    /** The next started activity of the given class (null: of another app); other starts are skipped. */
    protected static Intent waitForStart(Class<?> type) {
        // A one-element array lets the lambda store the intent it pulled, because lambdas can only
        // capture effectively final locals.
        final Intent[] next = new Intent[1];
        // Each poll consumes one started intent, and a non-matching one is dropped for good. For
        // example, a queued MainActivity start is lost while waiting for NewOrderActivity. A null
        // type matches an intent with no component, which is how an implicit start appears.
        waitUntil((type == null ? "an outside app" : type.getSimpleName()) + " to start", () -> (next[0] = nextStarted()) != null
                && (type == null ? next[0].getComponent() == null
                : next[0].getComponent() != null && next[0].getComponent().getClassName().equals(type.getName())));
        return next[0];
    }

    /** The order as the app reads it (V2/moto/GetOrderInfo). */
    protected OrderRequest fetch(int id) {
        final OrderRequest[] got = new OrderRequest[1];
        // The callback fills got[0]; the wait below polls until that has happened.
        new OrderInfoV2(app()).fetchOrderInfo(id, o -> got[0] = o, QUIET).execute();
        waitUntil("order " + id, () -> got[0] != null);
        return got[0];
    }

    /** The driver's answer as the app sends it (service/setAnswerToOrder). */
    protected void answer(int orderId, int driverId, int answer) {
        final boolean[] sent = new boolean[1];
        // Only onSent is recorded, so the wait ends once the answer is sent, whatever the server's
        // verdict.
        new AnswerOrder(app()).answerOrder(orderId, driverId, answer, 7, new AnswerOrder.AnswerOrderListener() {
            @Override public void onSent() { sent[0] = true; }
            @Override public void onAccepted() { }
            @Override public void onDeclined() { }
            @Override public void onUnknownResponse() { }
        }, QUIET).execute();
        waitUntil("the answer", () -> sent[0]);
    }

    @SuppressWarnings("unchecked")
    protected Map<String, Object> order(int id) {
        // Finds the order by ID in the server's "orders" list. The ID is read through Number, so
        // any numeric type compares by its int value. An unknown ID fails the test with an
        // AssertionError instead of returning null.
        for (Object o : (List<Object>) server.state().get("orders")) {
            if (((Number) ((Map<String, Object>) o).get("ID")).intValue() == id) return (Map<String, Object>) o;
        }
        throw new AssertionError("no order " + id);
    }

    protected int orderNum(int id, String key) {
        // A key the order lacks gives null, and calling intValue on it throws
        // NullPointerException.
        return ((Number) order(id).get(key)).intValue();
    }

    protected static String text(View root, int id) {
        // The view must be a TextView under root; any other view type throws ClassCastException.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The message of the alert shown last (progress dialogs aside), once one shows. */
    protected static String dialogMessage() {
        // The latest dialog must be a support AlertDialog and also be showing. An earlier alert
        // that was already dismissed does not end the wait.
        waitUntil("a dialog", () -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog d = ShadowDialog.getLatestDialog();
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /** Presses the dialog's positive button. */
    protected static void confirmDialog() {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
    }
}

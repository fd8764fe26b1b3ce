/*
 * Shared setup and readers for tests of a logged-in driver's main screen. openMain logs in and
 * gives GPS a fix. It then creates SpeedService by hand and registers that service's binder, so
 * the app's bindService reaches this real instance, and opens MainActivity on the chosen tab. The
 * created service is kept in a field so the @After hook can destroy it. The other helpers read the
 * test server's state maps (drivers, events) and the UI: the latest alert dialog, a drawable's
 * resource id, a TextView's text, and the one activity a click starts.
 */
package ir.melnovio.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import ir.melnovio.AppTestBase;
import ir.melnovio.model.DriverProfile;
import ir.melnovio.services.SpeedService;
import ir.melnovio.ui.activities.MainActivity;
import ir.speedapp.driver.R;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/** The main screen of a logged-in driver, opened as the splash opens it, and what the tests read on it. */
public abstract class MainScreenTestBase extends AppTestBase {
    /**
     * Set only by openMain, so it stays null in tests that never open the main screen, and the
     * teardown checks for that.
     */
    private ServiceController<SpeedService> service;

    @After
    public void stopService() {
        // Destroys only the service instance this class created.
        if (service != null) service.destroy();
    }

    /**
     * Logs in, turns GPS on with a fix, lets SpeedService bind for real, opens MainActivity and, once
     * an offline driver's profile is reloaded (it selects a tab), taps the given tab.
     */
    protected MainActivity openMain(int driverId, int tab) {
        DriverProfile loaded = loginAs(driverId);
        gpsFix(35.7, 51.4);
        service = Robolectric.buildService(SpeedService.class).create();
        // Maps the SpeedService component to this instance's binder, so a bind from MainActivity
        // is answered by the service created just above.
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), SpeedService.class), service.get().onBind(null));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Ends once the loaded profile is no longer in state 3, or the stored current profile is a
        // different object, meaning it was reloaded. A profile that was not in state 3 passes at
        // once.
        waitUntil("the profile", () -> loaded.getState() != 3 || DriverProfile.getCurrent(app()) != loaded);
        main.findViewById(tab).performClick();
        // Gives the tab click 100 ms to settle.
        idleFor(100);
        // Drains every started-activity intent queued so far, so a later nextStarted or startedBy
        // only sees intents from the test's own clicks.
        while (nextStarted() != null) { }
        return main;
    }

    @SuppressWarnings("unchecked")
    protected Map<String, Object> driverOnServer(int id) {
        for (Object d : (List<Object>) server.state().get("drivers")) {
            // Compares through Number.intValue, so the id matches whatever numeric type the server
            // state holds; the first match is returned.
            if (((Number) ((Map<String, Object>) d).get("id")).intValue() == id) return (Map<String, Object>) d;
        }
        // A missing driver surfaces as a test failure naming the id.
        throw new AssertionError("no driver " + id);
    }

    /** Whether the app has logged an event of this type to the server (POST /Log/LogXmpp). */
    @SuppressWarnings("unchecked")
    protected boolean eventLogged(String type) {
        // Entries without a map under "entry" are skipped; the type must equal that map's "type"
        // exactly.
        return ((List<Map<String, Object>>) server.state().get("events")).stream()
                .anyMatch(e -> e.get("entry") instanceof Map && type.equals(((Map<String, Object>) e.get("entry")).get("type")));
    }

    /** The alert dialog on screen, or null. */
    protected static AlertDialog shownDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Only the latest dialog counts: if it is not an AlertDialog, or it is no longer showing,
        // the result is null even when an older alert is still up.
        return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
    }

    protected static boolean dialogSays(String text) {
        AlertDialog d = shownDialog();
        // Compares the whole message text exactly, read from the standard android.R.id.message
        // view.
        return d != null && text.equals(((TextView) d.findViewById(android.R.id.message)).getText().toString());
    }

    protected static int icon(ImageView v) {
        // Returns the resource id the view's drawable was created from, so tests can compare it
        // with R.drawable constants.
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Clicks the view and answers the activity it started. */
    protected static Intent startedBy(View v) {
        // Drains older started intents first, so the one read after the click belongs to this
        // click.
        while (nextStarted() != null) { }
        v.performClick();
        idleFor(100);
        // If the click started several activities, only the first is returned.
        Intent i = nextStarted();
        if (i == null) throw new AssertionError("nothing started");
        return i;
    }
}

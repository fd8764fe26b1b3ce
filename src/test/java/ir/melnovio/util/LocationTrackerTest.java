/*
 * Checks what LocationTracker sends to the test server for a logged-in driver (6 online, 5
 * offline, as the test names say). GPS fixes are injected through Robolectric's shadow
 * LocationManager, and alarm ticks are sent as a broadcast to MyAlarmReceiver. The test then reads
 * the driver's _lat back from the server's state. @Before grants both location permissions and
 * binds the real services before any test logs in. A third test feeds a mock fix while
 * MainActivity is up and waits for the dialog asking to turn mock locations off.
 */
package ir.melnovio.util;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.widget.TextView;
import ir.melnovio.AppTestBase;
import ir.melnovio.services.MyAlarmReceiver;
import ir.melnovio.ui.activities.MainActivity;
import ir.melnovio.ui.fragments.ProfileFragment;
import ir.speedapp.driver.R;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class LocationTrackerTest extends AppTestBase {

    @Before
    public void freshTracker() {
        // Permissions are granted before bindRealServices, so nothing that starts during binding
        // runs without location permission.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        bindRealServices();
    }

    /** A GPS fix as the phone reports it, secondsLater after now. */
    private static Location fix(double lat, double lng, int secondsLater) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(8);
        // Wall time and elapsed realtime are shifted by the same seconds, so fix(..., 11) reads as
        // 11 s after fix(..., 0) on either clock.
        l.setTime(System.currentTimeMillis() + secondsLater * 1000L);
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() + secondsLater * 1000000000L);
        return l;
    }

    private static void move(Location l) {
        // Hands the fix to whatever listens on the shadow LocationManager, as a real GPS update
        // would.
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
    }

    /** The alarm's tick, as the repeating alarm delivers it. */
    private static void tick() {
        // An explicit intent to MyAlarmReceiver carrying the action string the repeating alarm
        // uses, sent at once instead of waiting for the alarm.
        app().sendBroadcast(new Intent(app(), MyAlarmReceiver.class).setAction("awdawmdpaowimdpoawid"));
    }

    @SuppressWarnings("unchecked")
    private Object serverLat(int driverId) {
        // Finds the driver in the server's drivers list by numeric id; an unknown id fails the
        // test instead of returning null, while a known driver with no position yields null.
        for (Map<String, Object> d : (List<Map<String, Object>>) server.state().get("drivers")) {
            // Comparing through Number.intValue avoids depending on whether the parsed state holds
            // the id as Integer, Long or Double.
            if (((Number) d.get("id")).intValue() == driverId) {
                return d.get("_lat");
            }
        }
        throw new AssertionError("no driver " + driverId);
    }

    @Test
    public void onlineDriverReportsMovesAndTicks() {
        loginAs(6);
        LocationTracker tracker = LocationTracker.getInstance(app());
        move(fix(35.75, 51.41, 0));
        // Double.valueOf(...).equals keeps the wait false while _lat is null, and only matches
        // once the server holds the value as a Double.
        waitUntil("the first position at the replacement", () -> Double.valueOf(35.75).equals(serverLat(6)));
        // getCalendar turning non-null marks that the tracker has received the server time.
        waitUntil("the server time", () -> tracker.getCalendar() != null);

        // the next fix (the system hands them on 10 s apart) waits for the app's own 10 s, or a tick
        move(fix(35.76, 51.42, 11));
        tick();
        waitUntil("the moved position at the replacement", () -> Double.valueOf(35.76).equals(serverLat(6)));
    }

    @Test
    public void offlineDriverSendsNothing() {
        loginAs(5);
        LocationTracker.getInstance(app());
        move(fix(35.75, 51.41, 0));
        tick();
        // A send that must never happen gives nothing to wait on, so the test waits a fixed 1.5 s
        // and then checks that no position arrived.
        long until = System.currentTimeMillis() + 1500;
        waitUntil("a moment", () -> System.currentTimeMillis() > until);
        assertNull(serverLat(5));
    }

    @Test
    public void mockFixMakesTheProfileTabAskToTurnItOff() {
        loginAs(6);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits for both the fragment and its view, so the mock fix is not delivered before the
        // profile tab can react to it.
        waitUntil("the profile tab", () -> findFragment(main, ProfileFragment.class) != null
                && findFragment(main, ProfileFragment.class).getView() != null);
        Location mock = fix(35.75, 51.41, 0);
        mock.setMock(true);
        move(mock);
        // Identifies the dialog by its message text, read from android.R.id.message of the latest
        // dialog.
        waitUntil("the mock-location question", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && app().getString(R.string.please_disable_mock_location).equals(
                        ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()));
    }
}

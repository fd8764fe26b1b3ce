/*
 * Base for Robolectric tests that run the app against a stub HTTP server. Before each test it
 * starts a fresh StubServer on a free port, points the app's settings, gateway and update URLs and
 * the XMPP properties at local addresses, and clears static state left by earlier tests; after
 * each test it stops the server. Subclasses log in with loginAs, fake a GPS fix with gpsFix and
 * advance the paused main looper with waitUntil, runFor or idleFor, because in PAUSED mode posted
 * work runs only when the looper is idled.
 */
package ir.melnovio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import ir.melnovio.api.ApiRequest;
import ir.melnovio.api.MotoInfo;
import ir.melnovio.model.DriverProfile;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import stubs.server.StubServer;

/**
 * Runs the app in Robolectric against the replacement of its servers (stubs/server), started for
 * each test on a free local port with the seed, and the settings pointed at it. XMPP goes to the
 * prosody of stubs/xmpp when it runs on this machine.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTestBase {
    /**
     * Created for each test in startServers and stopped in stopServers.
     */
    protected StubServer server;

    @Before
    public void startServers() throws IOException {
        // xmpp.port keeps a value given on the command line, else 5222, and the same port goes to
        // the server below.
        System.setProperty("xmpp.host", "127.0.0.1");
        System.setProperty("xmpp.port", System.getProperty("xmpp.port", "5222"));
        System.setProperty("xmpp.service", "localhost");
        // Port 0 lets the system pick a free port; the XMPP host is passed only when something
        // accepts connections on the XMPP port, otherwise null.
        server = StubServer.start(0, Paths.get("stubs/server/seed.json"),
                xmppRunning() ? "127.0.0.1" : null, Integer.parseInt(System.getProperty("xmpp.port")), "localhost");
        // Boolean.getBoolean reads the system property test.verbose and is true only for "true";
        // it also sends Robolectric's log output to stdout.
        if (Boolean.getBoolean("test.verbose")) {
            server.setVerbose(true);
            org.robolectric.shadows.ShadowLog.stream = System.out;
        }
        // These URLs depend on the port picked above, so they are set after the start and change
        // with each test.
        System.setProperty("app.settingsUrl", server.baseUrl() + "/wp-json/globalsettings/v1/get");
        System.setProperty("app.gatewayUrl", server.baseUrl());
        System.setProperty("app.updateUrl", server.baseUrl() + "/app/test/update_for_speed_bike.php");
    }

    /**
     * The profile cache, the location tracker and the upload queue are static and outlive each
     * test's application (the tracker would keep the first test's LocationManager).
     */
    @Before
    public void forgetProfile() {
        // The static fields are named as strings, so renaming instance or uploaders in those
        // classes makes every test fail at setup.
        DriverProfile.setCurrent(app(), null);
        org.robolectric.util.ReflectionHelpers.setStaticField(ir.melnovio.util.LocationTracker.class, "instance", null);
        org.robolectric.util.ReflectionHelpers.setStaticField(ir.melnovio.api.PictureUploader.class, "uploaders", null);
    }

    /**
     * What the SMS login leaves behind, through the app's own request: the base URL the settings
     * call answers and the driver's profile from GetMotoInfo.
     */
    protected DriverProfile loginAs(int driverId) {
        // The base URL is pointed straight at the stub server instead of being fetched first.
        ApiRequest.setBaseUrl(server.baseUrl());
        // A one-element array lets the anonymous listener hand the profile back, since captured
        // locals must be effectively final.
        final DriverProfile[] loaded = new DriverProfile[1];
        new MotoInfo(app()).fetchMotoInfo(driverId, new MotoInfo.MotoInfoListener() {
            @Override
            public void onInfoLoaded(DriverProfile profile) {
                DriverProfile.setCurrent(app(), profile);
                loaded[0] = profile;
            }

            @Override
            public void onInfoError(String msg) {
                // An error reply raises an AssertionError that carries its message.
                throw new AssertionError(msg);
            }
        }, QUIET).execute();
        // The profile is looked for while waitUntil drives the main looper, and the wait fails
        // after 15 seconds without one.
        waitUntil("the profile of driver " + driverId, () -> loaded[0] != null);
        return loaded[0];
    }

    /** Location permission granted and GPS on, with a fresh fix at the given position. */
    protected static void gpsFix(double latitude, double longitude) {
        // Both location permissions are granted on the shadow application, so permission checks
        // pass without a prompt.
        shadowOf(app()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        android.location.LocationManager lm = (android.location.LocationManager) app().getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // The fix is stamped with the moment gpsFix is called and ages with the real clock from
        // then on.
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER, fix);
    }

    /** A request callback for requests a test makes itself. */
    protected static final ApiRequest.RequestCallback QUIET = new ApiRequest.RequestCallback() {
        // Exceptions and server errors become AssertionErrors, while retry prompts, messages,
        // refreshes and unauthorized replies are ignored.
        @Override public void onException(Exception ex) { throw new AssertionError(ex); }
        @Override public void showRetryDialog(android.view.View.OnClickListener retry) { }
        @Override public void onRefreshed(ApiRequest request) { }
        @Override public void onServerError(String body, int code, String url) { throw new AssertionError(code + " " + url); }
        @Override public void showMessage(android.view.View.OnClickListener retry) { }
        @Override public void onUnauthorized() { }
    };

    @After
    public void stopServers() {
        // server stays null when startServers threw before assigning it.
        if (server != null) {
            server.stop();
        }
        // Clearing the property here keeps bindRealServices from carrying over into the next test.
        System.clearProperty("robolectric.bindRealServices");
    }

    /** Binding creates the real SpeedService, as on a phone, until the test ends. */
    protected static void bindRealServices() {
        // It only takes effect for bindings made after this call, and stopServers clears it when
        // the test ends.
        System.setProperty("robolectric.bindRealServices", "true");
    }

    protected static boolean xmppRunning() {
        // A TCP connect to the XMPP port decides whether a local XMPP server is up, and
        // try-with-resources closes the socket at once.
        try (Socket s = new Socket("127.0.0.1", Integer.parseInt(System.getProperty("xmpp.port", "5222")))) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Runs the main looper until the condition holds, while the app's requests go on; the looper's
     * clock moves on with the real time, so delayed posts run as they would on a phone.
     */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        // The 15-second deadline is measured in wall time, not looper time.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Idling 20 ms moves the paused looper's clock forward and runs what is due; with the
            // real sleep below, looper time roughly follows the wall clock while request threads
            // work.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            // The condition is tested after every idle step, so one that already holds returns
            // after a single 20 ms step.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Holds a finger on the view past the long-press time, then lifts it. */
    protected static void longPress(android.view.View view) {
        long down = android.os.SystemClock.uptimeMillis();
        // Down and up share one downTime so they form a single gesture at (1, 1) in the view's
        // coordinates.
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
        // Holding for the long-press timeout plus 100 ms lets the view's delayed long-click check
        // run before the finger lifts.
        idleFor(android.view.ViewConfiguration.getLongPressTimeout() + 100);
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(), android.view.MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** Runs the main looper for the given real time while the app's requests go on. */
    protected static void runFor(long millis) {
        // 20 ms of looper time alternates with 20 ms of real sleep until the wall-clock time is
        // up, so looper time also advances by about millis.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            idleFor(20);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets posted work (and delayed posts within the given time) run. */
    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    /** The next activity the app started from this one, or null. */
    protected static Intent nextStarted() {
        // Each call takes the next intent from Robolectric's record of started activities, so a
        // second call returns the one after.
        return shadowOf(app()).getNextStartedActivity();
    }

    protected static <T extends Fragment> T findFragment(FragmentManager fm, Class<T> type) {
        // Depth-first: each fragment is matched before its children are searched, and the first
        // match in list order wins.
        for (Fragment f : fm.getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
            // Null entries in the list are skipped, and only fragments that are added have their
            // child manager searched.
            if (f != null && f.isAdded()) {
                T inner = findFragment(f.getChildFragmentManager(), type);
                if (inner != null) {
                    return inner;
                }
            }
        }
        return null;
    }

    protected static <T extends Fragment> T findFragment(Activity activity, Class<T> type) {
        // The activity must be a FragmentActivity; any other kind throws ClassCastException.
        return findFragment(((FragmentActivity) activity).getSupportFragmentManager(), type);
    }
}

/*
 * Covers the splash screen's start flow and where it leads. A new user goes to login with the base
 * URL the server returned. A logged-in driver goes to main, or to the trip screen when an order is
 * current. Denied permissions keep the splash open, an old package asks to be uninstalled, and a
 * missing network opens settings. Starts of a logged-in driver also show update offers. startApp
 * starts the app as the launcher does, grants the permission prompt if one appears and returns the
 * next started intent. next skips the permission prompt's own starts, and launch builds whichever
 * activity an intent names so a test can follow the chain.
 */
package ir.melnovio.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;
import ir.melnovio.AppTestBase;
import ir.melnovio.api.AnswerOrder;
import ir.melnovio.api.ApiRequest;
import ir.melnovio.model.AppData;
import ir.melnovio.services.SpeedService;
import ir.melnovio.ui.fragments.ProfileFragment;
import ir.speedapp.driver.R;
import java.util.Locale;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

public class StartTest extends AppTestBase {
    /**
     * The four permissions the splash asks for. The asList comparison below is order-sensitive, so
     * this order must match the request.
     */
    private static final String[] ASKED = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /** The host's part: binding SpeedService gives the running service, as Android would. */
    private void hostService() {
        // The service is created and started, and its binder is registered, so screens that bind
        // to SpeedService get this running instance.
        SpeedService service = Robolectric.setupService(SpeedService.class);
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), SpeedService.class), service.onBind(null));
    }

    /** Starts the app as the launcher does, answers the permission prompt and returns the screen the splash opens. */
    private Intent startApp() {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        ShadowActivity.PermissionsRequest[] asked = new ShadowActivity.PermissionsRequest[1];
        Intent[] next = new Intent[1];
        // Either outcome ends the wait, because when permissions are already granted no prompt
        // appears. Each poll consumes started intents through next.
        waitUntil("the permission prompt or the next screen", () -> (asked[0] = shadowOf(splash).getLastRequestedPermission()) != null
                || (next[0] = next()) != null);
        if (asked[0] != null) {
            // The splash must use request code 1, and the same code is passed back below.
            assertEquals(1, asked[0].requestCode);
            // Permissions are granted in the shadow app before the result arrives, so later
            // permission checks pass as well.
            shadowOf(app()).grantPermissions(asked[0].requestedPermissions);
            // Four zeros, one per permission, are PERMISSION_GRANTED values; the array length
            // matches the four requested permissions.
            splash.onRequestPermissionsResult(1, asked[0].requestedPermissions, new int[]{0, 0, 0, 0});
            waitUntil("the next screen", () -> (next[0] = next()) != null);
        }
        // The splash finishes once it has handed off to the next screen.
        assertTrue(splash.isFinishing());
        return next[0];
    }

    /** The next activity started, past the permission prompt's own activity. */
    private static Intent next() {
        Intent i;
        // The body is empty on purpose. The loop discards starts whose action is Android's
        // REQUEST_PERMISSIONS and returns the first other intent, or null when none is queued.
        while ((i = nextStarted()) != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(i.getAction())) {
        }
        return i;
    }

    private static String screen(Intent intent) {
        // Needs an explicit intent; an intent with no component throws NullPointerException here.
        return intent.getComponent().getClassName();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Activity> T launch(Intent intent) throws ClassNotFoundException {
        // Loads the activity class named in the intent and builds it with that same intent, so its
        // extras arrive. The cast is unchecked, so a mismatched T fails with ClassCastException at
        // the caller's assignment.
        return (T) Robolectric.buildActivity((Class<T>) Class.forName(screen(intent)), intent).setup().get();
    }

    private static AlertDialog dialog() {
        // Null unless the latest dialog is a support AlertDialog that is still showing.
        return ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                ? (AlertDialog) ShadowDialog.getLatestDialog() : null;
    }

    @Test
    public void newUserStartReachesLoginWithTheServersBaseUrl() {
        // These checks run before any screen starts, so they see only what the app's own setup
        // produced.
        assertEquals(2, ShadowLog.getLogsForTag("FirebaseMessaging").size());
        assertEquals("fa", Locale.getDefault().getLanguage());
        // Sets a different URL first, so the final assertion can only pass if the start flow
        // replaced it.
        ApiRequest.setBaseUrl("http://127.0.0.1:1");
        assertEquals(RegisterAndLoginActivity.class.getName(), screen(startApp()));
        assertEquals(server.baseUrl(), ApiRequest.getBaseUrl());
    }

    @Test
    public void splashShowsVersionAndAsksForPermissions() {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        // The version text must start with "Speed v".
        assertTrue(((TextView) splash.findViewById(R.id.versionTextView)).getText().toString().startsWith("Speed v"));
        waitUntil("the permission prompt", () -> shadowOf(splash).getLastRequestedPermission() != null);
        // The requested permissions must match ASKED exactly, including their order.
        assertEquals(java.util.Arrays.asList(ASKED), java.util.Arrays.asList(shadowOf(splash).getLastRequestedPermission().requestedPermissions));
        // denied: the splash stays
        splash.onRequestPermissionsResult(1, ASKED, new int[]{-1, -1, -1, -1});
        // The four results of -1 are PERMISSION_DENIED; after 100 ms of idling the splash must not
        // have started anything.
        idleFor(100);
        assertEquals(null, next());
    }

    @Test
    public void oldPackageAsksToUninstallThenGoesOn() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ResolveInfo old = new ResolveInfo();
        old.activityInfo = new ActivityInfo();
        old.activityInfo.packageName = old.activityInfo.processName = "ir.speedbike";
        old.activityInfo.name = "ir.speedbike.Main";
        // Registering a launcher activity for another package makes the package manager report
        // that older package as installed, which makes the splash show the uninstall dialog.
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(launcher, old);
        ActivityController<SplashScreenActivity> c = Robolectric.buildActivity(SplashScreenActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        waitUntil("the uninstall dialog", () -> dialog() != null);
        // The dialog cannot be cancelled, so the flow cannot continue without uninstalling.
        assertTrue(!shadowOf(dialog()).isCancelable());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleFor(0);
        // Confirming starts ACTION_DELETE with a package: URI for that package.
        Intent delete = next();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:ir.speedbike", delete.getDataString());
        // Removing the resolve info has the same effect as the uninstall. Granting ASKED up front
        // means no prompt appears, and the pause/resume makes the splash check again and continue
        // to login.
        shadowOf(app().getPackageManager()).removeResolveInfosForIntent(launcher, "ir.speedbike");
        shadowOf(app()).grantPermissions(ASKED);
        c.pause().resume();
        Intent[] login = new Intent[1];
        waitUntil("the login screen", () -> (login[0] = next()) != null);
        assertEquals(RegisterAndLoginActivity.class.getName(), screen(login[0]));
        // a later resume does not run the flow again
        c.pause().resume();
        // After a full second, no new start means the second resume did not run the flow again.
        runFor(1000);
        assertNull(next());
    }

    @Test
    public void noNetworkShowsTheDialogWithItsTwoButtons() {
        // With a null active network the device has no connection.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        waitUntil("the no-internet dialog", () -> dialog() != null);
        // The negative button opens the data roaming settings and finishes the splash.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idleFor(0);
        assertEquals("android.settings.DATA_ROAMING_SETTINGS", next().getAction());
        assertTrue(splash.isFinishing());
        // The first splash has finished, so a fresh one is needed to try the positive button.
        Robolectric.buildActivity(SplashScreenActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        waitUntil("the no-internet dialog", () -> dialog() != null);
        // The positive button opens the Wi-Fi settings instead.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleFor(0);
        assertEquals("android.settings.WIFI_SETTINGS", next().getAction());
    }

    @Test
    public void loggedInStartWithoutOrderReachesMain() {
        // Driver 5 has no current order on the server.
        loginAs(5);
        assertEquals(MainActivity.class.getName(), screen(startApp()));
        // With no current order the tracker id is -999. In the next test it becomes the current
        // order's id.
        assertEquals(-999, AppData.getInstance(app()).getTracker().getId());
    }

    @Test
    public void loggedInStartWithCurrentOrderReachesOnService() {
        loginAs(5);
        boolean[] accepted = new boolean[1];
        // The wait is on onAccepted, not onSent, so order 1001 is current on the server before the
        // app starts.
        new AnswerOrder(app()).answerOrder(1001, 5, 2, 7, new AnswerOrder.AnswerOrderListener() {
            @Override public void onSent() { }
            @Override public void onAccepted() { accepted[0] = true; }
            @Override public void onDeclined() { }
            @Override public void onUnknownResponse() { }
        }, QUIET).execute();
        waitUntil("the accepted order", () -> accepted[0]);
        assertEquals(OnServiceActivity.class.getName(), screen(startApp()));
        assertEquals(1001, AppData.getInstance(app()).getTracker().getId());
    }

    /** As a new user: login with the code the replacement sent, later starts skip login until logout. */
    @Test
    public void loginThenLaterStartSkipsLoginUntilLogout() throws Exception {
        // The login screen binds SpeedService, so the host service is registered before launch.
        hostService();
        // The generic launch assigns whatever startApp returned; any screen other than
        // RegisterAndLoginActivity fails here with ClassCastException.
        RegisterAndLoginActivity login = launch(startApp());
        ((TextView) login.findViewById(R.id.edtPhoneNumber)).setText("09120000005");
        login.findViewById(R.id.getVerificationCodeButton).performClick();
        waitUntil("the code step", () -> login.findViewById(R.id.continueButton).getVisibility() == android.view.View.VISIBLE);
        ((TextView) login.findViewById(R.id.verificationCodeEditText)).setText(server.lastCode("09120000005"));
        Intent[] main = new Intent[1];
        // Typing the code completes the login with no further tap, and the main screen is started.
        waitUntil("the main screen", () -> (main[0] = next()) != null);
        assertEquals(MainActivity.class.getName(), screen(main[0]));
        // FLAG_ACTIVITY_CLEAR_TASK removes login from the back stack.
        assertTrue((main[0].getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);

        // The driver is now logged in, so the next start skips login.
        MainActivity home = launch(startApp());
        assertEquals(MainActivity.class, home.getClass());
        ProfileFragment profile = findFragment(home, ProfileFragment.class);
        // Logging out from the profile asks for confirmation. Afterwards both the logout itself
        // and a fresh start lead to login.
        profile.getView().findViewById(R.id.exitButton).performClick();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleFor(0);
        assertEquals(RegisterAndLoginActivity.class.getName(), screen(next()));
        assertEquals(RegisterAndLoginActivity.class.getName(), screen(startApp()));
    }

    /** Each start of a logged-in driver runs the update check and opens the update screen as the offer asks. */
    @Test
    public void startOpensTheUpdateScreenUnlessThatOptionalReleaseWasDismissed() throws Exception {
        loginAs(5);
        hostService();
        // The server now offers an optional release.
        server.call("update", "lastAhead", "1");
        launch(startApp());
        Intent[] update = new Intent[1];
        waitUntil("the optional update", () -> (update[0] = next()) != null);
        UpdateActivity optional = launch(update[0]);
        // Only the optional update shows "do not show"; ticking it and cancelling dismisses that
        // release.
        assertEquals(android.view.View.VISIBLE, optional.findViewById(R.id.chkDoNotShow).getVisibility());
        optional.findViewById(R.id.chkDoNotShow).performClick();
        optional.findViewById(R.id.btnCancel).performClick();

        launch(startApp());
        // When nothing opens there is no event to wait for, so the test waits 1.5 s of wall-clock
        // time for the check to run before asserting that nothing started.
        long checked = System.currentTimeMillis() + 1500;
        waitUntil("the update check", () -> System.currentTimeMillis() > checked);
        assertEquals("a dismissed release opens again", null, next());

        // A required release opens even after the dismissal, and it hides the "do not show" box so
        // it cannot be dismissed.
        server.call("update", "minAhead", "1");
        launch(startApp());
        waitUntil("the required update", () -> (update[0] = next()) != null);
        UpdateActivity required = launch(update[0]);
        assertEquals(android.view.View.GONE, required.findViewById(R.id.chkDoNotShow).getVisibility());
    }
}

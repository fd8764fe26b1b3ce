/*
 * A single method holds the whole run: properties and the bound service are set up first, then
 * each start has a polling loop. The loop's local state is the last permission request answered,
 * the last dialog printed, how far login typing has got and the idle deadline, and it makes each
 * event handled only once.
 */
package ir.melnovio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import ir.melnovio.services.SpeedService;
import ir.melnovio.ui.activities.RegisterAndLoginActivity;
import ir.melnovio.ui.activities.SplashScreenActivity;
import ir.speedapp.driver.R;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs the app in its host here, Robolectric, against the servers of stubs/start (not a test: the
 * name keeps it out of `mvn test`; run it with -Dtest=RunApp). It does the host's part only: the
 * runner builds the Application, this starts SplashScreenActivity with the launcher intent, binds
 * SpeedService, opens each activity the app starts, answers the permission prompt with "allow" and
 * runs the main looper in real time, printing each screen and dialog. Properties: app.base (the
 * replacement, default http://127.0.0.1:8480), app.phone (typed on the login screen), app.code
 * (default: the code the replacement sent, from its /stub/code entry), app.starts (starts, default
 * 1), app.wait (seconds without a new screen before the run ends, default 10).
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class RunApp {
    private static void say(String s) {
        System.out.println("app: " + s);
    }

    private static void setDefault(String name, String value) {
        // A value given with -D is kept and the default is used otherwise, so the app sees a value
        // either way.
        System.setProperty(name, System.getProperty(name, value));
    }

    private static Activity open(Intent intent) throws ClassNotFoundException {
        // The intent must name an explicit component whose class loads by name and is an Activity,
        // else ClassCastException.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        say("screen " + type.getSimpleName());
        // setup takes the activity through create, start, resume and visible, so the returned
        // screen is on display.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void run() throws Exception {
        String base = System.getProperty("app.base", "http://127.0.0.1:8480");
        setDefault("app.settingsUrl", base + "/wp-json/globalsettings/v1/get");
        setDefault("app.gatewayUrl", base);
        setDefault("app.updateUrl", base + "/app/test/update_for_speed_bike.php");
        setDefault("xmpp.host", "127.0.0.1");
        setDefault("xmpp.service", "localhost");
        String phone = System.getProperty("app.phone");
        Application app = RuntimeEnvironment.getApplication();
        SpeedService service = Robolectric.setupService(SpeedService.class);
        // Every bindService to this component now receives this one service's binder, so all
        // starts share the same SpeedService.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SpeedService.class), service.onBind(null));
        for (int n = 1; n <= Integer.getInteger("app.starts", 1); n++) {
            say("start " + n);
            Activity screen = open(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, SplashScreenActivity.class));
            // typed is 0 before the phone is entered, 1 after it and 2 once the code is in.
            ShadowActivity.PermissionsRequest answered = null;
            Dialog shown = null;
            int typed = 0;
            // A wall-clock deadline that moves later whenever a new screen opens.
            long end = System.currentTimeMillis() + 1000L * Integer.getInteger("app.wait", 10);
            while (System.currentTimeMillis() < end) {
                // The looper clock moves 50 ms and the thread sleeps 50 ms, so delayed posts fire
                // close to real time while background requests run.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(50);
                ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
                // A request stays the latest until the app asks again, so only one not yet
                // answered is granted.
                if (asked != null && asked != answered) {
                    say("permission prompt: allowed");
                    answered = asked;
                    shadowOf(app).grantPermissions(asked.requestedPermissions);
                    // A new int array is all zeros and 0 is PackageManager.PERMISSION_GRANTED, so
                    // every permission is reported to the activity as granted.
                    int[] granted = new int[asked.requestedPermissions.length];
                    screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
                }
                Dialog d = ShadowDialog.getLatestDialog();
                // Only a dialog not seen before and still showing is printed, from the
                // android.R.id.message view, and an empty message is skipped.
                if (d != null && d != shown && d.isShowing()) {
                    shown = d;
                    View message = d.findViewById(android.R.id.message);
                    if (message instanceof TextView && ((TextView) message).length() > 0) {
                        say("dialog: " + ((TextView) message).getText());
                    }
                }
                Intent next = shadowOf(app).getNextStartedActivity();
                // Only activities in the app's own package are opened; any other started intent is
                // just printed.
                if (next != null && next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
                    screen = open(next);
                    // A new screen restarts login typing and the deadline, so a start ends
                    // app.wait seconds after the last screen change.
                    typed = 0;
                    end = System.currentTimeMillis() + 1000L * Integer.getInteger("app.wait", 10);
                } else if (next != null && !"android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction())) {
                    say("started " + next);
                }
                // Login is typed only when app.phone is set; otherwise the run stays on the login
                // screen until the wait runs out.
                if (screen instanceof RegisterAndLoginActivity && phone != null && !screen.isFinishing()) {
                    if (typed == 0) {
                        say("typing " + phone);
                        ((TextView) screen.findViewById(R.id.edtPhoneNumber)).setText(phone);
                        // After the click, step 1 waits until the continue button is visible
                        // before it enters the code.
                        screen.findViewById(R.id.getVerificationCodeButton).performClick();
                        typed = 1;
                    } else if (typed == 1 && screen.findViewById(R.id.continueButton).getVisibility() == View.VISIBLE) {
                        String code = System.getProperty("app.code");
                        // Without app.code, the code is read from the server's /stub/code reply as
                        // the JSON string field code.
                        if (code == null) {
                            try (InputStream in = new URL(base + "/stub/code?phone=" + phone).openStream()) {
                                code = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getString("code");
                            }
                        }
                        say("typing the code " + code);
                        ((TextView) screen.findViewById(R.id.verificationCodeEditText)).setText(code);
                        typed = 2;
                    }
                }
            }
            say("showing " + screen.getClass().getSimpleName());
        }
    }
}

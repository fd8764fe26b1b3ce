package ir.melnovio.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import ir.melnovio.AppTestBase;
import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTestBase {

    /** Starts the app as the launcher does and returns the screen the splash opens. */
    private String startApp() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.buildActivity(SplashScreenActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        final Intent[] next = new Intent[1];
        waitUntil("the next screen", () -> (next[0] = nextStarted()) != null && next[0].getComponent() != null
                && next[0].getComponent().getClassName().contains(".activities."));
        return next[0].getComponent().getClassName();
    }

    @Test
    public void newUserStartReachesLogin() {
        assertEquals(RegisterAndLoginActivity.class.getName(), startApp());
    }

    @Test
    public void loggedInStartWithoutOrderReachesMain() {
        loginAs(5);
        assertEquals(MainActivity.class.getName(), startApp());
    }
}

package ir.melnovio.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import ir.melnovio.AppTestBase;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class StartTest extends AppTestBase {

    @Test
    public void newUserStartReachesLogin() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup();
        final Intent[] next = new Intent[1];
        waitUntil("the login screen", () -> (next[0] = nextStarted()) != null
                && !next[0].getComponent().getClassName().endsWith("SpeedService"));
        assertEquals(RegisterAndLoginActivity.class.getName(), next[0].getComponent().getClassName());
    }
}

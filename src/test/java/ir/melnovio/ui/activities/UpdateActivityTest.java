/*
 * Drives UpdateActivity against the test server through Robolectric and checks what the user sees
 * and where they can go. Each test first sets the server's "update" answer, giving how far the
 * minimum and latest versions are ahead, or leaves the default answer. It then opens the screen
 * with open, which binds a real SpeedService. Next it polls the message view until the check has
 * answered. Finally it acts on the buttons, on back and on touches outside the window. The
 * controller of the opened screen is kept so a test can recreate or destroy that same activity.
 */
package ir.melnovio.ui.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import ir.melnovio.AppTestBase;
import ir.melnovio.services.SpeedService;
import ir.speedapp.driver.R;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

public class UpdateActivityTest extends AppTestBase {
    /**
     * Controller of the screen most recently built by open. The rotation test recreates it, and
     * the service-release test pauses, stops and destroys it.
     */
    private org.robolectric.android.controller.ActivityController<UpdateActivity> screen;

    /** Opens the update screen as Android would after UpdateActivity.start, with SpeedService bound. */
    private UpdateActivity open(boolean flag) {
        // The service's binder is registered for the SpeedService component so the screen's
        // bindService connects to it. A screen without it would never see the service connect,
        // which the last part of the service-release test relies on.
        SpeedService service = Robolectric.buildService(SpeedService.class).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), SpeedService.class), service.onBind(new Intent()));
        UpdateActivity.start(Robolectric.buildActivity(Activity.class).setup().get(), flag);
        screen = Robolectric.buildActivity(UpdateActivity.class, nextStarted()).setup();
        return screen.get();
    }

    private static String text(UpdateActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * The message view stays empty until the check answers. Its first non-empty text is therefore
     * the check's result.
     */
    private static String waitForMessage(UpdateActivity a) {
        waitUntil("the check's result", () -> !text(a, R.id.tvMessages).isEmpty());
        return text(a, R.id.tvMessages);
    }

    @Test
    public void newerMinimumVersionRequiresTheUpdate() {
        // With the minimum version ahead, the message reads the required-update line, then the
        // current version 1.0 and the new version 1.0.3, in red.
        server.call("update", "minAhead", "1", "lastAhead", "2");
        UpdateActivity a = open(false);
        assertEquals(a.getString(R.string.this_update_is_require) + "\n" + a.getString(R.string.current_version) + " : 1.0\n"
                + a.getString(R.string.new_version) + " : 1.0.3", waitForMessage(a));
        assertEquals(Color.RED, ((TextView) a.findViewById(R.id.tvMessages)).getCurrentTextColor());
        assertTrue(text(a, R.id.tvWhatIsNew).endsWith("Stand-in release for local runs."));
        // A touch outside the window and back are both ignored while the update is required. Only
        // cancel leaves, and it starts MainActivity rather than finishing.
        a.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, -10, -10, 0));
        a.onBackPressed();
        assertFalse(a.isFinishing());
        a.findViewById(R.id.btnCancel).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void newerLastVersionOffersTheUpdateAndCanBeDismissed() {
        // Only the latest version is ahead, so the update is optional: a regular-update message
        // whose new version ends in 1.0.2, and a store button.
        server.call("update", "lastAhead", "1", "googlePlay", "true");
        UpdateActivity a = open(true);
        assertTrue(waitForMessage(a).startsWith(a.getString(R.string.regular_update)));
        assertTrue(waitForMessage(a).endsWith(" : 1.0.2"));
        a.findViewById(R.id.btnUpdateFromGooglePlay).performClick();
        // The started intent carries the store intent as its EXTRA_INTENT, which is read here.
        Intent store = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("market://details?id=ir.speedapp.driver", store.getDataString());
        // Cancel with "do not show" ticked finishes the screen and stores 2 under the do-not-show
        // key. The -1 default proves the value was written.
        a.findViewById(R.id.chkDoNotShow).performClick();
        a.findViewById(R.id.btnCancel).performClick();
        assertTrue(a.isFinishing());
        assertEquals(2L, PreferenceManager.getDefaultSharedPreferences(app()).getLong("UpdateModel:doNotShow", -1));
    }

    @Test
    public void requiredDownloadStillRunningKeepsTheRecreatedScreenRequired() throws Exception {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The storage root is set and both storage permissions are granted up front, so the update
        // button starts the download without asking for permissions.
        ShadowEnvironment.setExternalStorageDirectory(downloads.getParentFile().toPath());
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        server.call("update", "minAhead", "1");
        UpdateActivity first = open(false);
        waitUntil("the update button", () -> first.findViewById(R.id.btnUpdate).getVisibility() == View.VISIBLE);
        synchronized (server) { // the download waits for the server while the screen is rotated
            first.findViewById(R.id.btnUpdate).performClick();
            // Recreation happens while the server's monitor is held, so the download cannot finish
            // first. The new screen must still refuse the outside touch and send cancel on to
            // MainActivity.
            UpdateActivity again = screen.recreate().get();
            waitForMessage(again); // of the running download
            again.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, -10, -10, 0));
            assertFalse(again.isFinishing());
            again.findViewById(R.id.btnCancel).performClick();
            assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        }
    }

    @Test
    public void leavingTheScreenReleasesTheServiceAndCancelBeforeItConnectsCloses() {
        waitForMessage(open(false));
        // Tearing the screen down fully must leave no bound service connection behind.
        screen.pause().stop().destroy();
        assertTrue(shadowOf(app()).getBoundServiceConnections().isEmpty());

        // Once the component is unbindable, the service never connects. Cancel pressed in that
        // state must still finish the screen.
        shadowOf(app()).declareComponentUnbindable(new ComponentName(app(), SpeedService.class));
        UpdateActivity.start(Robolectric.buildActivity(Activity.class).setup().get(), true);
        UpdateActivity waiting = Robolectric.buildActivity(UpdateActivity.class, nextStarted()).setup().get();
        waiting.findViewById(R.id.btnCancel).performClick();
        assertTrue(waiting.isFinishing());
    }

    @Test
    public void sameVersionIsUpToDateAndBackCloses() {
        // No update answer is set, so the server reports the same version. The screen says it is
        // up to date, shows an OK button, hides the update button and closes on back.
        UpdateActivity a = open(false);
        assertEquals(a.getString(R.string.app_is_up_to_date), waitForMessage(a));
        assertEquals(a.getString(R.string.ok), text(a, R.id.btnCancel));
        assertEquals(View.GONE, a.findViewById(R.id.btnUpdate).getVisibility());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void updateAsksForStorageThenDownloadsAndStartsTheInstaller() throws Exception {
        // As on a phone, the public Download directory lies in the external storage (FileProvider's external-path).
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        ShadowEnvironment.setExternalStorageDirectory(downloads.getParentFile().toPath());
        server.call("update", "lastAhead", "1");
        UpdateActivity a = open(false);
        waitUntil("the update button", () -> a.findViewById(R.id.btnUpdate).getVisibility() == View.VISIBLE);
        a.findViewById(R.id.btnUpdate).performClick();
        // With no storage permission granted, the update button first requests both storage
        // permissions.
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                asked.requestedPermissions);
        shadowOf(app()).grantPermissions(asked.requestedPermissions);
        // The grant is applied to the app and then fed to the activity by hand, because the
        // callback is not delivered on its own here.
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Intent[] install = new Intent[1];
        // Each started intent is stored in install[0] until a VIEW intent appears. Any other
        // started intents are skipped.
        waitUntil("the installer", () -> (install[0] = nextStarted()) != null && Intent.ACTION_VIEW.equals(install[0].getAction()));
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        // The package is offered through a content URI under the provider's download path, with
        // read permission granted to the installer.
        assertEquals("content://ir.speedapp.driver.provider/download/app-update-2.apk", install[0].getDataString());
        assertTrue((install[0].getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("100%", text(a, R.id.tvProgress));
        // An APK is a zip archive, so the downloaded file must begin with 'P'.
        assertEquals('P', (char) Files.readAllBytes(new File(downloads, "app-update-2.apk").toPath())[0]);
    }
}

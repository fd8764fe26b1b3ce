/*
 * Tests the main screen's online toggle, the toggle's local offline path without a network, and
 * the logo's ping and long press. Each test opens the screen through openMain and reads the
 * driver's State from the test server. It reads started-service intents from the application
 * shadow, draining them before acting so each later read belongs to one step. The asserts expect
 * State 2 after going online and 3 after going offline; while the driver holds an accepted order
 * the state is 1 and the toggle is refused.
 */
package ir.melnovio.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ImageView;
import ir.melnovio.model.DriverProfile;
import ir.melnovio.ui.MainScreenTestBase;
import ir.melnovio.ui.fragments.DebugFragment;
import ir.melnovio.ui.fragments.LogoFragment;
import ir.speedapp.driver.R;
import java.net.URL;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import stubs.server.StubServer;

public class MainActivityTest extends MainScreenTestBase {

    private int stateOnServer(int id) {
        // State is read as a Number, so any numeric representation in the server state works.
        return ((Number) driverOnServer(id).get("State")).intValue();
    }

    private static String nextServiceAction() {
        // Pops the next started-service intent from Robolectric's queue. It answers that intent's
        // action, or null once the queue is empty, which is why callers loop on it to drain.
        Intent i = shadowOf(app()).getNextStartedService();
        return i == null ? null : i.getAction();
    }

    @Test
    public void goingOnlineAsksForTheBoxAndGoingOfflineStopsTheService() {
        MainActivity main = openMain(5, R.id.menu_profile);
        ImageView toggle = main.findViewById(R.id.toggleImageView);
        assertEquals(R.drawable.ic_toggle_off, icon(toggle));
        // Drops the service starts left over from opening the screen, so the later asserts see
        // only the toggle's own starts.
        while (nextServiceAction() != null) { }
        LocationManager gps = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        // With GPS off, the tap only shows the GPS warning. That dialog is dismissed before GPS
        // comes back, so the next check sees the box question and not this message.
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        toggle.performClick();
        assertTrue(dialogSays(main.getString(R.string.your_gps_is_off_or_is_on_low_accuracy)));
        shownDialog().dismiss();
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        toggle.performClick();
        waitUntil("the box question", () -> dialogSays(main.getString(R.string.are_you_have_a_box)));
        // By the time the box question shows, the server already holds State 2.
        assertEquals(2, stateOnServer(5));
        // Going online starts the service with this action; going offline later starts it with a
        // different action.
        assertEquals("isodufn24seufosind245245fo", nextServiceAction());
        assertEquals(R.drawable.ic_toggle_on, icon(toggle));

        // Answering yes to the box question makes the server set _hasBox to true, and the app logs
        // an event of the has-box type.
        shownDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the box toast", () -> main.getString(R.string.having_box_submit_succressfully).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(true, driverOnServer(5).get("_hasBox"));
        waitUntil("the box event", () -> eventLogged(main.getString(R.string.server_log_has_box)));

        toggle.performClick();
        // The server state and the toggle icon are awaited together, since they change
        // asynchronously.
        waitUntil("offline", () -> stateOnServer(5) == 3 && icon(toggle) == R.drawable.ic_toggle_off);
        assertEquals("adwi2342uniauyaiuwdb", nextServiceAction());
    }

    @Test
    public void toggleGoesOfflineLocallyWithoutNetworkAndIsRefusedOnAMission() throws Exception {
        MainActivity main = openMain(6, R.id.menu_profile);
        ImageView toggle = main.findViewById(R.id.toggleImageView);
        while (nextServiceAction() != null) { }
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // Clearing the active network makes the connectivity manager report no connection. The
        // original NetworkInfo is kept for restoring it later.
        shadowOf(cm).setActiveNetworkInfo(null);
        toggle.performClick();
        // Without a network the toggle goes offline locally: it starts the service with the
        // offline action and shows the off icon, while the server still holds State 2.
        assertEquals("adwi2342uniauyaiuwdb", nextServiceAction());
        assertEquals(R.drawable.ic_toggle_off, icon(toggle));
        assertEquals(2, stateOnServer(6));

        shadowOf(cm).setActiveNetworkInfo(network);
        // driver 6 has taken order 1003 meanwhile: going online reloads the profile, and then the toggle is refused
        new URL(server.baseUrl() + "/service/setAnswerToOrder?orderId=1003&answerNumber=2&motoID=6&estimatedtime=7").openStream().close();
        // The first tap after the network returns reloads the profile, which now holds State 1.
        // The second tap is the one refused.
        toggle.performClick();
        waitUntil("the reloaded profile", () -> DriverProfile.getCurrent(main).getState() == 1);
        toggle.performClick();
        waitUntil("the mission message", () -> dialogSays(main.getString(R.string.you_are_on_a_mission)));
        // The refusal leaves the server's State at 1.
        assertEquals(1, stateOnServer(6));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void logoPingsTheServerAndItsLongPressOpensAboutWithTheDebugScreen() {
        MainActivity main = openMain(5, R.id.menu_profile);
        main.findViewById(R.id.speedLogoImageView).performClick();
        // The ping shows up as an outgoing XMPP message to "5@localhost" carrying StubServer.PING.
        waitUntil("the ping answered over XMPP", () -> ((List<Map<String, Object>>) server.state().get("xmpp")).stream()
                .anyMatch(m -> "out".equals(m.get("direction")) && "5@localhost".equals(m.get("to")) && StubServer.PING.equals(m.get("msg"))));

        // the long press opens About and sends no second ping
        longPress(main.findViewById(R.id.speedLogoImageView));
        // After 1.5 s of simulated time there is still exactly one outgoing ping overall, so the
        // long press added none.
        runFor(1500);
        assertEquals(1, ((List<Map<String, Object>>) server.state().get("xmpp")).stream()
                .filter(m -> "out".equals(m.get("direction")) && StubServer.PING.equals(m.get("msg"))).count());
        View about = findFragment(main, LogoFragment.class).getView();
        assertEquals("v1.0", text(about, R.id.versionTextView));
        assertEquals("http://rideshare.example", startedBy(about.findViewById(R.id.termsAndConditionsInSpeed)).getDataString());
        assertEquals(Intent.ACTION_DIAL, startedBy(about.findViewById(R.id.contactToSupportButton)).getAction());
        // Tapping the logo inside About opens the debug fragment.
        about.findViewById(R.id.speedLogoImageView).performClick();
        idleFor(100);
        assertNotNull(findFragment(main, DebugFragment.class));
    }
}

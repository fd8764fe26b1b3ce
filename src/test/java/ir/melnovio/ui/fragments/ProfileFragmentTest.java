/*
 * Drives the profile tab of the main screen for driver 5 through MainScreenTestBase, checking each
 * field's rendered text and each status icon by its drawable id. It then changes the driver's
 * state through the test server's HTTP endpoint and fires the pull-to-refresh listener to see the
 * reload. Finally it walks the sign-out dialog through both of its buttons. Each test opens its
 * own MainActivity and reads views straight from the fragment's root, and waitUntil covers work
 * that finishes off the main thread, such as the photo load and the reload.
 */
package ir.melnovio.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageView;
import ir.melnovio.ui.MainScreenTestBase;
import ir.melnovio.ui.activities.MainActivity;
import ir.melnovio.ui.activities.RegisterAndLoginActivity;
import ir.speedapp.driver.R;
import java.lang.reflect.Field;
import java.net.URL;
import org.junit.Test;

public class ProfileFragmentTest extends MainScreenTestBase {

    /** What the layout does when the driver pulls the list down. */
    private static void pullToRefresh(View root) throws Exception {
        // SwipeRefreshLayout has no public way to fire its listener without a touch gesture, so
        // the private mListener field is read by reflection and its onRefresh is called directly;
        // if that field is renamed in the support library, this throws NoSuchFieldException.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(root.findViewById(R.id.swipeRefreshLayout))).onRefresh();
    }

    @Test
    public void profileShowsTheStoredDriverAndPullToRefreshReloadsIt() throws Exception {
        MainActivity main = openMain(5, R.id.menu_profile);
        View p = findFragment(main, ProfileFragment.class).getView();
        assertEquals("علی رضایی", text(p, R.id.driverNameTextView));
        assertEquals("09120000005", text(p, R.id.mobileTextView));
        // Credit uses Persian digits with a comma group separator, followed by the currency word
        // taken from resources.
        assertEquals("۱۲۵,۰۰۰ " + main.getString(R.string.toman), text(p, R.id.creditTextView));
        assertEquals(main.getString(R.string.creditor), text(p, R.id.priceStateTextView));
        assertEquals("۴٫۵", text(p, R.id.rateTextView));
        assertEquals("۳۰ اسفند ۸", text(p, R.id.insuranceDateTextView));
        assertEquals(main.getString(R.string.idle), text(p, R.id.serviceStateTextView));
        // The two status dots are compared by drawable resource id: green for internetImageView
        // and red for xmppImageView in this set-up.
        assertEquals(R.drawable.circle_green_glow, icon(p.findViewById(R.id.internetImageView)));
        assertEquals(R.drawable.circle_red_glow, icon(p.findViewById(R.id.xmppImageView)));
        // The photo arrives asynchronously through Glide, so the test polls until the ImageView
        // holds a GlideBitmapDrawable instead of whatever it showed before.
        waitUntil("the photo from the server", () -> ((ImageView) p.findViewById(R.id.userPhotoImageView)).getDrawable()
                instanceof com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable);

        // the driver takes order 1001 elsewhere; pulling the profile down shows the mission and turns the toggle on
        new URL(server.baseUrl() + "/service/setAnswerToOrder?orderId=1001&answerNumber=2&motoID=5&estimatedtime=7").openStream().close();
        // Fires the refresh without a gesture; the answer posted just before is what the reloaded
        // profile has to show.
        pullToRefresh(p);
        waitUntil("the reloaded profile", () -> text(p, R.id.serviceStateTextView).equals(main.getString(R.string.on_service)));
        // The toggle belongs to the activity, not the fragment, so it is looked up on main; one
        // refresh has to update both.
        assertEquals(R.drawable.ic_toggle_on, icon(main.findViewById(R.id.toggleImageView)));

        // idleFor lets the fragment transaction run before DebugFragment is looked up.
        p.findViewById(R.id.stateBarLayout).performClick();
        idleFor(100);
        assertNotNull(findFragment(main, DebugFragment.class));
    }

    @Test
    public void exitAsksAndThenLogsOut() {
        MainActivity main = openMain(5, R.id.menu_profile);
        View p = findFragment(main, ProfileFragment.class).getView();
        // First pass: the negative button only closes the dialog, so no activity may be started
        // after it.
        p.findViewById(R.id.exitButton).performClick();
        assertTrue(dialogSays(main.getString(R.string.do_you_want_to_signout)));
        shownDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idleFor(100);
        assertEquals(null, nextStarted());

        // Second pass confirms: the login screen starts and MainActivity finishes.
        p.findViewById(R.id.exitButton).performClick();
        shownDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(100);
        Intent login = nextStarted();
        assertEquals(RegisterAndLoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(main.isFinishing());
        Intent stop = null;
        // Drains every started service intent and keeps only the last one. If none was started,
        // stop stays null and getAction throws instead of the assertion failing.
        for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; ) stop = i;
        assertEquals("adwi2342uniauyaiuwdb", stop.getAction());
    }
}

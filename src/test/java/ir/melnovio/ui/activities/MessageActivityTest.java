/*
 * Opens the special-messages screen the way the profile tab does and checks its list. startedBy
 * returns the intent the profile button launched, and MessageActivity is then built from that
 * intent. Driver 5's archive shows two rows with Persian text and dates, and driver 6's shows the
 * empty text.
 */
package ir.melnovio.ui.activities;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import ir.melnovio.ui.MainScreenTestBase;
import ir.melnovio.ui.fragments.ProfileFragment;
import ir.speedapp.driver.R;
import org.junit.Test;
import org.robolectric.Robolectric;

public class MessageActivityTest extends MainScreenTestBase {

    private MessageActivity openFromProfile(int driverId) {
        MainActivity main = openMain(driverId, R.id.menu_profile);
        View profile = findFragment(main, ProfileFragment.class).getView();
        // Robolectric does not launch started activities itself, so the screen is built from the
        // captured intent.
        return Robolectric.buildActivity(MessageActivity.class, startedBy(profile.findViewById(R.id.spacialMessagesButton))).setup().get();
    }

    @Test
    public void specialMessagesListTheArchiveWithDates() {
        MessageActivity messages = openFromProfile(5);
        RecyclerView list = messages.findViewById(R.id.Message_RecyclerView);
        // Counts laid-out child views, not adapter items, so both rows must be on screen.
        waitUntil("the archive", () -> list.getAdapter() != null && list.getChildCount() == 2);
        View first = list.getChildAt(0);
        assertEquals("به سامانه خوش آمدید.", text(first, R.id.Message_Body));
        // The date shows in Persian digits with dashes.
        assertEquals("۱۴۰۳-۰۲-۰۱", text(first, R.id.Message_Date));
        // With messages present, the empty text is GONE.
        assertEquals(View.GONE, messages.findViewById(R.id.emptyTextView).getVisibility());
    }

    @Test
    public void specialMessagesShowTheEmptyTextWithoutMessages() {
        MessageActivity messages = openFromProfile(6);
        waitUntil("the empty text", () -> messages.findViewById(R.id.emptyTextView).getVisibility() == View.VISIBLE);
    }
}

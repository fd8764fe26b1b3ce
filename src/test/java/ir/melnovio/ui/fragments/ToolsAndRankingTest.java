/*
 * Walks the tools and ranking tabs of the main screen for driver 5. Each tools entry is clicked
 * through startedBy, and the data of the resulting intent is checked. The online chat intent is
 * fed to a real WebViewActivity to see which URL it loads. The filled-areas heatmap has to load
 * without a dialog and must swallow taps instead of passing them to the tools list below. The
 * gateway is then pointed at an unreachable port to force the timeout dialog. The ranking tab
 * shows the invitation code, shared through a chooser, along with the driver's score and photo.
 */
package ir.melnovio.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RatingBar;
import ir.melnovio.ui.MainScreenTestBase;
import ir.melnovio.ui.activities.MainActivity;
import ir.melnovio.ui.activities.WebViewActivity;
import ir.speedapp.driver.R;
import org.junit.Test;
import org.robolectric.Robolectric;

public class ToolsAndRankingTest extends MainScreenTestBase {

    @Test
    public void toolsEntriesOpenWhatTheyName() {
        MainActivity main = openMain(5, R.id.menu_tools);
        View tools = findFragment(main, ToolsFragment.class).getView();
        assertEquals("http://maps.google.com/maps", startedBy(tools.findViewById(R.id.mapText)).getDataString());
        assertEquals("tel:02155501234", startedBy(tools.findViewById(R.id.call_supportText)).getDataString());
        assertEquals("http://www.service.example/tlgrm/channel", startedBy(tools.findViewById(R.id.telegram_chanelText)).getDataString());
        // The chat entry's intent is started in a built WebViewActivity, because the URL only
        // shows up once that activity's WebView loads it.
        WebViewActivity chat = Robolectric.buildActivity(WebViewActivity.class, startedBy(tools.findViewById(R.id.online_chatText))).setup().get();
        // The WebView is taken as the first child of the content frame, so this relies on it being
        // the activity's content view directly.
        WebView page = (WebView) ((ViewGroup) chat.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://service.example/onlineChat.html", shadowOf(page).getLastLoadedUrl());

        tools.findViewById(R.id.debugText).performClick();
        idleFor(100);
        assertNotNull(findFragment(main, DebugFragment.class));
        // Back pops DebugFragment, so the tools list is on top again for the next click.
        main.onBackPressed();
        idleFor(100);

        tools.findViewById(R.id.areas_requestText).performClick();
        idleFor(100);
        View areas = findFragment(main, FilledAreasFragment.class).getView();
        // The heatmap image comes over the network; the loading view turning GONE marks the end of
        // the load.
        waitUntil("the heatmap from the gateway's host", () -> areas.findViewById(R.id.loadingView).getVisibility() == View.GONE);
        assertTrue(((ImageView) areas.findViewById(R.id.filledAreasImageView)).getDrawable() != null);
        assertEquals(null, shownDialog());
        // Touches go to the decor view at a point 5 px inside the call-support entry, which lies
        // under the heatmap; a down followed by an up makes one tap.
        int[] under = new int[2];
        tools.findViewById(R.id.call_supportText).getLocationInWindow(under);
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            main.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, under[0] + 5, under[1] + 5, 0));
        }
        idleFor(100);
        assertEquals("a tap on the heatmap reaches the tools below", null, nextStarted());
        areas.findViewById(R.id.goBackButton).performClick();
        idleFor(100);

        // Port 1 on loopback gives the app no gateway to reach, so the next request ends in the
        // timeout error; the property is not cleared afterwards, so it holds for any later test in
        // the same JVM.
        System.setProperty("app.gatewayUrl", "http://127.0.0.1:1");
        tools.findViewById(R.id.areas_requestText).performClick();
        waitUntil("the timeout dialog", () -> dialogSays(main.getString(R.string.server_timeout_error)));
    }

    @Test
    public void rankingTabSharesTheInvitationCodeAndShowsTheScore() {
        MainActivity main = openMain(5, R.id.menu_ranking);
        View invitation = findFragment(main, InvitationFragment.class).getView();
        assertEquals("ALI5", text(invitation, R.id.invitationCodeTextView));
        // The share intent is wrapped in a chooser; the ACTION_SEND intent itself sits in
        // EXTRA_INTENT.
        Intent chooser = startedBy(invitation.findViewById(R.id.shareButton));
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The expected text is the resource format filled with the code first and the rider link
        // second.
        assertEquals(String.format(main.getString(R.string.invite_friends_share_dirver_text), "ALI5", "http://www.rideshare.example/rider"),
                share.getStringExtra(Intent.EXTRA_TEXT));

        // BikeRankFragment lives in the same tab, so its view is read from the same activity with
        // no further navigation.
        View rank = findFragment(main, BikeRankFragment.class).getView();
        assertEquals("علی رضایی", text(rank, R.id.driverNameTextView));
        // The rating bar and the text show the same 4.5: one as a float with a 0.01 tolerance, the
        // other in Persian digits with the Persian decimal separator.
        assertEquals(4.5f, ((RatingBar) rank.findViewById(R.id.ratingBar)).getRating(), 0.01f);
        assertEquals("۴٫۵", text(rank, R.id.totalScoreTextView));
        waitUntil("the photo from the server", () -> ((ImageView) rank.findViewById(R.id.avatarImageView)).getDrawable()
                instanceof com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable);
    }
}

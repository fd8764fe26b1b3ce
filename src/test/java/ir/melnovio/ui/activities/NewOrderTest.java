/*
 * Tests the new-order offer screen against the test server. Offers and cancellations are sent with
 * server.call and reach the app over XMPP through the running service. Each offered order becomes
 * a NewOrderFragment page inside OrderPagerFragment. pages() indexes the created pages by order
 * id, and accepting, declining or letting an offer expire is checked against the server's order
 * record through the OrderTestBase helpers. A customer's cancel removes a page, while an admin's
 * or user's cancel keeps it and shows a notice.
 */
package ir.melnovio.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import ir.melnovio.model.OrderRequest;
import ir.melnovio.ui.fragments.NewOrderFragment;
import ir.melnovio.ui.fragments.OrderPagerFragment;
import ir.speedapp.driver.R;
import java.util.Map;
import java.util.TreeMap;
import org.junit.Test;
import org.robolectric.Robolectric;

/** New-order offer: NewOrderActivity, OrderPagerFragment, NewOrderFragment against the replacement. */
public class NewOrderTest extends OrderTestBase {

    /** The shown pages by order id. */
    private static Map<Integer, View> pages(NewOrderActivity a) {
        // The TreeMap keeps ids ascending, so 1001 comes before 1003 whatever order the fragments
        // are in. A second page with the same id overwrites the first.
        Map<Integer, View> pages = new TreeMap<>();
        for (android.support.v4.app.Fragment f : findFragment(a, OrderPagerFragment.class).getChildFragmentManager().getFragments()) {
            // Fragments whose view is not created yet are skipped.
            if (f instanceof NewOrderFragment && f.getView() != null) pages.put(((NewOrderFragment) f).getOrder().getId(), f.getView());
        }
        return pages;
    }

    /** The offer screen as the service opens it. */
    private NewOrderActivity offerScreen(int orderId) {
        // The order comes from the server through fetch and is put under the key the activity
        // reads.
        Intent offer = new Intent(app(), NewOrderActivity.class).putExtra("aldkjhawioeufaoiwdaw125", fetch(orderId));
        return Robolectric.buildActivity(NewOrderActivity.class, offer).setup().get();
    }

    @Test
    public void offerOverXmppShowsPagesAndAcceptStartsTheTrip() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        startService(6);
        // The offer makes the service start NewOrderActivity and post a notification under the
        // order id, which has two actions.
        server.call("offer", "orderId", "1001", "driverId", "6");
        Intent offer = waitForStart(NewOrderActivity.class);
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(2, shadowOf(nm).getNotification(1001).actions.length);

        NewOrderActivity a = Robolectric.buildActivity(NewOrderActivity.class, offer).setup().get();
        // A one-element array lets the async map callback store the map for the waits below.
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) a.findViewById(R.id.mapView)).getMapAsync(m -> map[0] = m);
        // Two markers mean order 1001's route has been drawn.
        waitUntil("the route of 1001", () -> map[0] != null && map[0].getMarkers().size() == 2);
        LatLng camera = map[0].getCameraPosition().target;
        // The camera targets the midpoint of the route's two points: for example the latitude is
        // (35.7006 + 35.7219) / 2 = 35.71125.
        assertEquals((35.7006 + 35.7219) / 2, camera.latitude, 1e-6);
        assertEquals((51.3910 + 51.4215) / 2, camera.longitude, 1e-6);

        View page = pages(a).get(1001);
        assertEquals("۵۰,۰۰۰ toman", text(page, R.id.priceTextView));
        assertTrue(text(page, R.id.sourceTextView).contains("خیابان انقلاب"));
        assertTrue(text(page, R.id.destinationTextView).contains("خیابان شریعتی"));
        assertEquals("Insurance: No", text(page, R.id.insuranceTextView));
        assertEquals("Return to origin: No", text(page, R.id.sweepTextView));
        assertTrue(text(page, R.id.expressTypeTextView).endsWith("Goods"));
        assertEquals("Credit", text(page, R.id.payTypeTextView));
        // The countdown shows in Persian digits, and the pattern accepts 20 to 29 because some
        // time has already passed.
        assertTrue(text(page, R.id.acceptButton).matches("Accept \\(۲[۰-۹]\\)"));
        // Tapping the price area mutes the offer, so the sound icon switches to the off drawable.
        page.findViewById(R.id.priceLayout).performClick();
        assertEquals(R.drawable.ic_sound_off, shadowOf(((ImageView) page.findViewById(R.id.soundImageView)).getDrawable()).getCreatedFromResId());

        server.call("offer", "orderId", "1003", "driverId", "6");
        waitUntil("a second page", () -> pages(a).size() == 2);
        // Every page shows the total number of pending offers.
        for (View p : pages(a).values()) assertEquals("۲ new orders", text(p, R.id.orderCountTextView));
        ((ViewPager) a.findViewById(R.id.viewPager)).setCurrentItem(1);
        // Moving to the second page draws 1003's route as well, bringing the marker count to four.
        waitUntil("the route of 1003", () -> map[0].getMarkers().size() == 4);
        server.call("cancel", "orderId", "1003", "by", "customer");
        // A customer's cancel removes the page, and the remaining page's count drops to one.
        waitUntil("the cancelled page gone", () -> pages(a).size() == 1);
        assertEquals("۱ new orders", text(pages(a).get(1001), R.id.orderCountTextView));

        pages(a).get(1001).findViewById(R.id.acceptButton).performClick();
        Intent trip = waitForStart(OnServiceActivity.class);
        assertEquals(1001, ((OrderRequest) trip.getParcelableExtra("awlkudnaow87iuads73w")).getId());
        // On accept, the server records MotoID 6 and OrderState 2 for the order.
        assertEquals(6, orderNum(1001, "MotoID"));
        assertEquals(2, orderNum(1001, "OrderState"));
    }

    @Test
    public void declineAnswersEightAndGoesHome() {
        startService(5);
        NewOrderActivity a = offerScreen(1002);
        pages(a).get(1002).findViewById(R.id.cancelButton).performClick();
        waitForStart(MainActivity.class);
        // The decline records driver 5 in _declinedBy, while OrderState stays 1.
        assertEquals("[5]", String.valueOf(order(1002).get("_declinedBy")));
        assertEquals(1, orderNum(1002, "OrderState"));
    }

    @Test
    public void expiredOfferClosesAcceptAndGoesHomeWithoutAnswer() {
        startService(5);
        View page = pages(offerScreen(1001)).get(1001);
        // 31 s of idle time runs the countdown out, leaving accept disabled at zero.
        idleFor(31000);
        assertFalse(page.findViewById(R.id.acceptButton).isEnabled());
        assertEquals("Accept (۰)", text(page, R.id.acceptButton));
        page.findViewById(R.id.cancelButton).performClick();
        waitForStart(MainActivity.class);
        // _declinedBy stays null, so closing an expired offer sent no decline.
        assertEquals(null, order(1001).get("_declinedBy"));
    }

    @Test
    public void cancellationOverXmppShowsNoticeOnItsPage() {
        startService(6);
        View page = pages(offerScreen(1003)).get(1003);
        // Unlike a customer's cancel, an admin's cancel keeps the page, shows the notice and
        // disables accept.
        server.call("cancel", "orderId", "1003", "by", "admin");
        waitUntil("the notice", () -> page.findViewById(R.id.errorTextView).getVisibility() == View.VISIBLE);
        assertEquals("Order #1003 was canceled by the admin officer", text(page, R.id.errorTextView));
        assertFalse(page.findViewById(R.id.acceptButton).isEnabled());
    }

    @Test
    public void cancellationOfAnOrderGivenToTheDriverShowsNoticeOnItsPage() {
        // The server marks 1003 as pushed to driver 6 before the service starts. The order is then
        // fetched through PushOrders instead of arriving as an offer.
        server.call("pushed", "driverId", "6", "orderId", "1003");
        startService(6);
        java.util.List<OrderRequest> given = new java.util.ArrayList<>();
        new ir.melnovio.api.PushOrders(app()).fetchPushOrders(6, given::addAll, QUIET).execute();
        waitUntil("the given order", () -> !given.isEmpty());
        Intent intent = new Intent(app(), NewOrderActivity.class).putExtra("aldkjhawioeufaoiwdaw125", given.get(0));
        View page = pages(Robolectric.buildActivity(NewOrderActivity.class, intent).setup().get()).get(1003);
        // A cancel with no "by" is reported as made by the user.
        server.call("cancel", "orderId", "1003");
        waitUntil("the notice", () -> page.findViewById(R.id.errorTextView).getVisibility() == View.VISIBLE);
        assertEquals("Order #1003 was canceled by the user", text(page, R.id.errorTextView));
    }

    @Test
    public void chosenPageStaysWhenTheScreenComesBack() {
        startService(6);
        Intent offer = new Intent(app(), NewOrderActivity.class).putExtra("aldkjhawioeufaoiwdaw125", fetch(1001));
        org.robolectric.android.controller.ActivityController<NewOrderActivity> c = Robolectric.buildActivity(NewOrderActivity.class, offer).setup();
        server.call("offer", "orderId", "1003", "driverId", "6");
        waitUntil("a second page", () -> pages(c.get()).size() == 2);
        ViewPager pager = (ViewPager) c.get().findViewById(R.id.viewPager);
        pager.setCurrentItem(1);
        // A full pause, stop, start and resume cycle, after which the pager must still be on page
        // 1.
        c.pause().stop().start().resume();
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void acceptOfOfferCancelledMeanwhileSaysByWhom() {
        startService(5);
        View page = pages(offerScreen(1002)).get(1002);
        server.call("cancel", "orderId", "1002");
        // Accepting after the cancel shows who cancelled, and the server's MotoID stays 0.
        page.findViewById(R.id.acceptButton).performClick();
        assertEquals("The order was canceled by the user", dialogMessage());
        assertEquals(0, orderNum(1002, "MotoID"));
    }
}

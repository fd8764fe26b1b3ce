/*
 * Checks the service tab. Orders pushed to a driver show as current services under a bottom-bar
 * badge, and one of them can run through the offer and trip screens until the server records the
 * pickup. Orders the driver answered show in the history, and a row opens its detail dialog. Each
 * test uses the test server's calls to place orders before the main screen opens on this tab.
 */
package ir.melnovio.ui.activities;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import ir.melnovio.model.OrderRequest;
import ir.melnovio.ui.dialogs.TripDetailDialog;
import ir.melnovio.ui.fragments.HistoryFragment;
import ir.melnovio.ui.fragments.ServiceListFragment;
import ir.speedapp.driver.R;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The service tab: current services (pushed orders) with the bottom bar's badge, and the history. */
@Config(qualifiers = "h1200dp")
public class ServiceTabTest extends OrderTestBase {

    /** The main screen on the service tab, as the pushed-orders notification opens it. */
    private MainActivity serviceTab(int driverId) {
        // Logs in and waits for the XMPP login when the driver is online.
        startService(driverId);
        // The extra carries the service tab's menu item id, so the main screen opens on that tab.
        Intent intent = new Intent(app(), MainActivity.class).putExtra("faiowualksd9ikksk", R.id.menu_service);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private static View row(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition returns null until that row is laid out and bound, so
        // the wait covers that delay.
        waitUntil("row " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void currentServicesListPushedOrdersUnderABadgeAndRunTheTrip() {
        // Both orders are pushed before the screen exists, so the list must contain them once it
        // loads.
        server.call("pushed", "driverId", "6", "orderId", "1002");
        server.call("pushed", "driverId", "6", "orderId", "1003");
        MainActivity a = serviceTab(6);
        RecyclerView list = (RecyclerView) findFragment(a, ServiceListFragment.class).getView().findViewById(R.id.recyclerView);
        waitUntil("the pushed orders", () -> list.getAdapter().getItemCount() == 2);
        // The badge view is looked up through the activity, and the wait ends once it can be
        // found.
        waitUntil("the badge", () -> a.findViewById(R.id.notifications_badge) != null);
        // The count 2 is shown in Persian digits.
        assertEquals("۲", text(a.getWindow().getDecorView(), R.id.notifications_badge));
        View passenger = row(list, 0);
        assertEquals("#1002", text(passenger, R.id.orderCodeTextView));
        assertEquals("Service type : Passenger transfer", text(passenger, R.id.serviceTypeTextView));
        assertEquals("Service type : Goods transfer", text(row(list, 1), R.id.serviceTypeTextView));

        passenger.findViewById(R.id.chooseAsDestinationButton).performClick();
        Intent offer = waitForStart(NewOrderActivity.class);
        // The offer screen receives the tapped row's order as a parcelable; its id ties it back to
        // the row.
        assertEquals(1002, ((OrderRequest) offer.getParcelableExtra("aldkjhawioeufaoiwdaw125")).getId());

        // Given to the driver already: accept opens the trip without answering, and the pickup is taken.
        Robolectric.buildActivity(NewOrderActivity.class, offer).setup().get().findViewById(R.id.acceptButton).performClick();
        // Accepting an order already given to the driver starts OnServiceActivity directly.
        OnServiceActivity trip = Robolectric.buildActivity(OnServiceActivity.class, waitForStart(OnServiceActivity.class)).setup().get();
        RecyclerView stops = (RecyclerView) trip.findViewById(R.id.recyclerView);
        // Row 1 of the stop list carries the sign button that takes the pickup; signing asks for
        // confirmation first.
        row(stops, 1).findViewById(R.id.signButton).performClick();
        confirmDialog();
        // The server's CurrentOrderState for 1002 moves to 4 once the pickup is confirmed.
        waitUntil("the pickup on the server", () -> orderNum(1002, "CurrentOrderState") == 4);
    }

    @Test
    public void historyListsPastOrdersAndARowOpensItsDetail() {
        // The service is started first so the offer and answer happen for a logged-in driver;
        // serviceTab then starts it again.
        startService(5);
        server.call("offer", "orderId", "1004", "driverId", "5");
        answer(1004, 5, 2);
        MainActivity a = serviceTab(5);
        RecyclerView list = (RecyclerView) findFragment(a, HistoryFragment.class).getView().findViewById(R.id.histrory_rcy_history);
        // The answered 1004 joins the server's existing history: it is row 0, and #905 is row 2.
        waitUntil("the history", () -> list.getAdapter().getItemCount() == 3);
        View sweep = row(list, 0);
        assertEquals("Trip code : #۱۰۰۴", text(sweep, R.id.orderCodeTextView));
        assertEquals("Trip code : #۹۰۵", text(row(list, 2), R.id.orderCodeTextView));
        // a row that comes without a price costs 0
        assertEquals(0, new com.google.gson.Gson().fromJson("{\"Id\":906}", ir.melnovio.model.Order.class).getPrice());

        sweep.findViewById(R.id.chooseAsDestinationButton).performClick();
        // The dialog is ready once its package options are visible, not merely once it is shown.
        waitUntil("the trip detail", () -> ShadowDialog.getLatestDialog() instanceof TripDetailDialog
                && ShadowDialog.getLatestDialog().findViewById(R.id.morePackageOptionsLayout).getVisibility() == View.VISIBLE);
        View detail = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("Sender", text(detail, R.id.payerTextView));
        assertEquals("Yes", text(detail, R.id.sweepTextView));
        assertEquals("No", text(detail, R.id.insuranceTextView));
        assertEquals("No", text(detail, R.id.spacialPackageTextView));
        detail.findViewById(R.id.continueButton).performClick();
        // continue only closes the dialog.
        assertEquals(false, ShadowDialog.getLatestDialog().isShowing());
    }
}

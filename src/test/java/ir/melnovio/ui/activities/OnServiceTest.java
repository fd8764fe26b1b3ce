/*
 * Tests the current-trip screen for an accepted order. trip() starts the service, answers the
 * order on the server with 2, and opens OnServiceActivity carrying only the order id. It then
 * waits for the rows. The RecyclerView holds an info row at position 0 and then one row per stop,
 * so stop i sits at adapter position i + 1. A stop counts as current when both its sign button and
 * its content are visible. Destinations that need a signature go through SignatureActivity, whose
 * result is handed back with receiveResult. The h1600dp qualifier gives a tall screen, so more
 * rows are laid out at once, since row() only finds laid-out holders.
 */
package ir.melnovio.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import com.williamww.silkysignature.views.SignaturePad;
import ir.melnovio.api.PackageRequest;
import ir.melnovio.model.OrderRequest;
import ir.melnovio.ui.fragments.CancelOrderFragment;
import ir.speedapp.driver.R;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** The current trip (OnServiceActivity, OnServiceFragment, ServiceAdapter), signatures, end of trip, cancel. */
@Config(qualifiers = "h1600dp")
public class OnServiceTest extends OrderTestBase {
    /**
     * Set by trip(), so tests can drive that screen's lifecycle (pause, resume, recreate).
     */
    private org.robolectric.android.controller.ActivityController<OnServiceActivity> tripScreen;

    /** The trip screen as the app opens it once the order is accepted; waits for its rows. */
    private OnServiceActivity trip(int orderId, int driverId) {
        startService(driverId);
        answer(orderId, driverId, 2);
        // Only the id is set; the screen loads the rest of the order itself.
        OrderRequest order = new OrderRequest();
        order.setId(orderId);
        Intent intent = new Intent(app(), OnServiceActivity.class).putExtra("awlkudnaow87iuads73w", order);
        tripScreen = Robolectric.buildActivity(OnServiceActivity.class, intent).setup();
        OnServiceActivity a = tripScreen.get();
        // More than two items means the info row plus at least two stops. A non-null row 0 means
        // the first stop's holder is laid out.
        waitUntil("the stops", () -> list(a).getAdapter().getItemCount() > 2 && row(a, 0) != null);
        return a;
    }

    private static RecyclerView list(OnServiceActivity a) {
        return (RecyclerView) a.findViewById(R.id.recyclerView);
    }

    /** Stop i's row (the info row is above them). */
    private static View row(OnServiceActivity a, int stop) {
        // Null while that position has no laid-out holder.
        RecyclerView.ViewHolder h = list(a).findViewHolderForAdapterPosition(stop + 1);
        return h == null ? null : h.itemView;
    }

    private static View info(OnServiceActivity a) {
        // Assumes the info row is laid out; otherwise findViewHolderForAdapterPosition returns
        // null and this throws.
        return list(a).findViewHolderForAdapterPosition(0).itemView;
    }

    private static boolean isCurrent(OnServiceActivity a, int stop) {
        View r = row(a, stop);
        return r != null && r.findViewById(R.id.signButton).getVisibility() == View.VISIBLE
                && r.findViewById(R.id.contentLayout).getVisibility() == View.VISIBLE;
    }

    private void pickUp(OnServiceActivity a, int orderId) {
        // The origin's sign button asks about arrival. Confirming it makes stop 1 current and sets
        // CurrentOrderState to 4 on the server.
        row(a, 0).findViewById(R.id.signButton).performClick();
        assertEquals("Have you arrived at the origin?", dialogMessage());
        confirmDialog();
        waitUntil("the first destination", () -> isCurrent(a, 1));
        assertEquals(4, orderNum(orderId, "CurrentOrderState"));
    }

    /** Signs (once cleared) on the pad of the SignatureActivity the stop's sign button opened; hands its result back. */
    private void sign(OnServiceActivity a, int stop, String receiver) {
        row(a, stop).findViewById(R.id.signButton).performClick();
        // The sign button starts SignatureActivity for a result. The request is taken from the
        // shadow's queue and the activity is built from its intent.
        ShadowActivity.IntentForResult request = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(SignatureActivity.class.getName(), request.intent.getComponent().getClassName());
        SignatureActivity s = Robolectric.buildActivity(SignatureActivity.class, request.intent).setup().get();
        assertEquals(receiver, text(s.getWindow().getDecorView(), R.id.signatoryFullNameTextView));
        SignaturePad pad = (SignaturePad) s.findViewById(R.id.signaturePad);
        // The first stroke is cleared with the refresh button, so the submitted signature is the
        // second stroke. This checks both clearing and a non-empty pad.
        stroke(pad);
        s.findViewById(R.id.refreshButton).performClick();
        assertTrue(pad.isEmpty());
        stroke(pad);
        assertFalse(pad.isEmpty());
        s.findViewById(R.id.submitSignature).performClick();
        assertTrue(s.isFinishing());
        // Hands the finished signature screen's result code and intent back to the trip screen, as
        // the system would.
        shadowOf(a).receiveResult(request.intent, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
    }

    private static void stroke(SignaturePad pad) {
        // The gesture goes down at (20,20), then makes five moves 20 ms apart, each stepping +30
        // in x and +25 in y to reach (170,145) at k = 5. It lifts there at t + 120 ms.
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        for (int k = 1; k <= 5; k++) {
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * k, MotionEvent.ACTION_MOVE, 20 + 30 * k, 20 + 25 * k, 0));
        }
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 170, 145, 0));
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> signatures(int orderId) {
        List<Map<String, Object>> l = (List<Map<String, Object>>) order(orderId).get("_signatures");
        // A missing field reads as an empty list, so size checks work before any signature exists.
        return l == null ? java.util.Collections.emptyList() : l;
    }

    @Test
    public void tripShowsTheOrderAndTheCurrentStopsActions() {
        OnServiceActivity a = trip(1001, 5);
        View info = info(a);
        assertEquals("۴۵,۰۰۰ toman", text(info, R.id.costTextView));
        assertEquals("Credit", text(info, R.id.payTypeTextView));
        assertEquals("Insurance: No", text(info, R.id.insuranceTextView));
        assertEquals("Return to origin: No", text(info, R.id.sweepTextView));
        assertEquals("Trip code : #1001", text(info, R.id.orderCodeTextView));
        assertEquals("Service type : Goods", text(info, R.id.expressTypeTextView));
        assertEquals("Do not take any money from the user", text(info, R.id.warningMessageTextView));
        assertEquals(View.VISIBLE, info.findViewById(R.id.warningMessageTextView).getVisibility());
        // Three items: the info row plus order 1001's two stops.
        assertEquals(3, list(a).getAdapter().getItemCount());
        assertTrue(isCurrent(a, 0));
        assertFalse(isCurrent(a, 1));

        row(a, 0).findViewById(R.id.callButton).performClick();
        // The call button dials the stop's phone number.
        assertEquals("tel:09350000101", waitForStart(null).getDataString());
        row(a, 0).findViewById(R.id.viewMapButton).performClick();
        assertTrue(nextStarted().getDataString().startsWith("http://maps.google.com/maps?saddr="));
        info.findViewById(R.id.contactToSupportButton).performClick();
        assertEquals("tel:02155501234", nextStarted().getDataString());
    }

    @Test
    public void answersReachingARotatedTripScreenAreDropped() {
        trip(1001, 5);
        OrderRequest finished = fetch(905);
        // The requests fired by pause/resume and by the insurance fragment for finished order 905
        // go out while this block holds the server's lock. Their answers can therefore only come
        // after recreate.
        synchronized (server) { // the trip and a finished order's goods list are answered after the rotation
            tripScreen.pause().resume();
            ir.melnovio.ui.fragments.InsuranceFragment.show(tripScreen.get().getSupportFragmentManager(), R.id.frame, finished);
            idleFor(100);
            tripScreen.recreate();
        }
        waitForStart(EndOfTripActivity.class);
        runFor(300);
        // Passes only if nothing was logged under the Crashlytics tag once the late answers
        // arrived.
        assertTrue(org.robolectric.shadows.ShadowLog.getLogsForTag("Crashlytics").isEmpty());
    }

    @Test
    public void insuredGoodsPhotoTheServerRefusesIsReported() {
        shadowOf(app()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Creates the pictures directory before the photo flow runs.
        android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES).mkdirs();
        OnServiceActivity a = trip(1001, 5);
        ir.melnovio.ui.fragments.InsuranceFragment.show(a.getSupportFragmentManager(), R.id.frame, fetch(1001));
        waitUntil("the goods", () -> row(a, 0) != null && row(a, 0).findViewById(R.id.pictureImageView1) != null);
        row(a, 0).findViewById(R.id.pictureImageView1).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // From here on, API calls go under "/down", which the server answers with Not Found. That
        // reason is what the dialog shows.
        ir.melnovio.api.ApiRequest.setBaseUrl(server.baseUrl() + "/down");
        // The camera result carries a 640x480 bitmap under "data".
        shadowOf(a).receiveResult(camera.intent, android.app.Activity.RESULT_OK,
                new Intent().putExtra("data", android.graphics.Bitmap.createBitmap(640, 480, android.graphics.Bitmap.Config.ARGB_8888)));
        assertEquals("Not Found", dialogMessage());
    }

    @Test
    public void pickupThenSignatureAtEachDestinationEndsTheTrip() {
        OnServiceActivity a = trip(1003, 6);
        pickUp(a, 1003);
        // After pickup the cancel button is disabled.
        assertFalse(info(a).findViewById(R.id.cancelRequestButton).isEnabled());
        String[] receivers = {"گیرنده یک", "گیرنده دو", "گیرنده سه"};
        // states[stop - 1] is the expected CurrentOrderState after signing a stop: 12 after stop 1
        // and 10 after stop 2. After stop 3 only OrderState 5 is checked.
        int[] states = {12, 10};
        for (int stop = 1; stop <= 3; stop++) {
            sign(a, stop, receivers[stop - 1]);
            // A final copy of the loop variable, so the lambdas can capture it.
            final int signed = stop;
            waitUntil("signature " + stop, () -> signatures(1003).size() == signed);
            if (stop < 3) {
                waitUntil("stop " + (stop + 1), () -> isCurrent(a, signed + 1));
                assertEquals(states[stop - 1], orderNum(1003, "CurrentOrderState"));
            }
        }
        // Signatures are recorded in order: the first is of kind "signaturereciverimg" and the
        // third "signaturereciver3".
        assertEquals("signaturereciverimg", signatures(1003).get(0).get("kind"));
        assertEquals("signaturereciver3", signatures(1003).get(2).get("kind"));
        assertEquals(5, orderNum(1003, "OrderState"));

        Intent end = waitForStart(EndOfTripActivity.class);
        EndOfTripActivity e = Robolectric.buildActivity(EndOfTripActivity.class, end).setup().get();
        View v = e.getWindow().getDecorView();
        assertEquals("۱۳۵,۰۰۰ toman", text(v, R.id.priceTextView));
        assertEquals("The amount will be deposited to your account", text(v, R.id.subtitleOfPriceTextView));
        assertEquals("Service ۱۰۰۳ has ended successfully", text(v, R.id.orderIdTextView));
        v.findViewById(R.id.continueButton).performClick();
        waitForStart(MainActivity.class);
    }

    @Test
    public void passengerDestinationIsConfirmedWithoutSignature() {
        OnServiceActivity a = trip(1002, 5);
        boolean[] picked = new boolean[1];
        // The pickup is done directly through PackageRequest, not through the UI, so the screen
        // only learns of it on refresh.
        new PackageRequest(app()).requestPackage(1002, 5, () -> picked[0] = true, QUIET).execute();
        waitUntil("the pickup", () -> picked[0]);
        // the trip reloads as a pull-to-refresh reloads it
        findFragment(a, ir.melnovio.ui.fragments.OnServiceFragment.class).onRefresh();
        waitUntil("the destination", () -> isCurrent(a, 1));
        // For this order the destination's sign button ends the trip directly. No signature is
        // recorded, and OrderState becomes 5.
        row(a, 1).findViewById(R.id.signButton).performClick();
        Intent end = waitForStart(EndOfTripActivity.class);
        assertEquals(5, orderNum(1002, "OrderState"));
        assertTrue(signatures(1002).isEmpty());
        EndOfTripActivity e = Robolectric.buildActivity(EndOfTripActivity.class, end).setup().get();
        // Cash payment gives this subtitle, unlike the deposit message shown for a credit order.
        assertEquals("The cash must be taken from the Passenger", text(e.getWindow().getDecorView(), R.id.subtitleOfPriceTextView));
    }

    @Test
    public void cancelBeforePickupSendsCancelOrderAndGoesHome() {
        OnServiceActivity a = trip(1001, 5);
        info(a).findViewById(R.id.cancelRequestButton).performClick();
        idleFor(100);
        CancelOrderFragment cancel = findFragment(a, CancelOrderFragment.class);
        assertNotNull(cancel);
        cancel.getView().findViewById(R.id.cancelServiceButton).performClick();
        assertEquals("Are you sure you want to cancel the request?", dialogMessage());
        confirmDialog();
        waitForStart(MainActivity.class);
        // A cancel before pickup leaves the order in OrderState 9 on the server.
        assertEquals(9, orderNum(1001, "OrderState"));
    }

    @Test
    public void orderCancelledByTheCustomerShowsTheNoticeAndGoesHome() {
        startService(5);
        answer(1001, 5, 2);
        // The cancel happens before the screen is built, so the notice shows as soon as it opens.
        server.call("cancel", "orderId", "1001");
        OrderRequest order = new OrderRequest();
        order.setId(1001);
        Robolectric.buildActivity(OnServiceActivity.class, new Intent(app(), OnServiceActivity.class)
                .putExtra("awlkudnaow87iuads73w", order)).setup();
        assertEquals("Order #1001 was canceled by the user", dialogMessage());
        confirmDialog();
        waitForStart(MainActivity.class);
    }
}

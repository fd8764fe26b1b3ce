/*
 * Walks a driver through the distribution flow of the service tab against the test gateway. The
 * steps are SMS login, the plan list, sorting an order list by drag or on the map, starting it,
 * and then the delivery pages, which lead to delivered with a signature or not delivered with a
 * reason. Assertions mostly read the gateway's own state from server.state(): plans with their
 * orders, tokens, and drivers. This shows what the app actually sent. Every screen opened is
 * tracked and destroyed after the test. Some tests hold the server's monitor to keep a request
 * pending across a rotation, or point app.gatewayUrl at a "/down" path to make calls fail.
 */
package ir.melnovio.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import ir.melnovio.AppTestBase;
import ir.melnovio.api.ApiRequest;
import ir.melnovio.api.MotoActiveRequest;
import ir.melnovio.api.VerificationCodeRequest;
import ir.melnovio.model.DriverProfile;
import ir.melnovio.model2.Location2;
import ir.melnovio.model2.Session;
import ir.melnovio.order.api.ServiceStatusRequest;
import ir.melnovio.services.SpeedService;
import ir.melnovio.ui.activities.MainActivity;
import ir.melnovio.ui.activities.OnDistributionActivity;
import ir.melnovio.ui.activities.SignatureActivity;
import ir.speedapp.driver.R;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The distribution flow of the service tab against the replacement's gateway, as a new user goes through it. */
@SuppressWarnings("unchecked")
@Config(qualifiers = "w400dp-h1600dp")
public class DistributionTest extends AppTestBase {
    /**
     * Holds every controller built by open, plus those added by hand, in the order they were
     * built. In the map-rotation test, index 0 is the main screen because it is opened first.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void freshSession() {
        // the gateway session is process-wide and outlives each test's application
        Session.getInstance(app()).clearSession(app());
        // This fix's latitude, 35.76, is the one later asserted as the location of a delivered
        // order.
        gpsFix(35.76, 51.41);
    }

    /** Pagers listen to status changes through a static list: close the screens so none outlives the test. */
    @After
    public void closeScreens() {
        for (ActivityController<?> c : opened) {
            // Screens go through pause, stop and destroy, so their listeners are removed as they
            // would be on a device.
            c.pause().stop().destroy();
        }
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        opened.add(c);
        return c.get();
    }

    /** What the SMS login leaves: the driver's profile, and phone and code in the auth store without a token. */
    private String smsLogin(int driverId) {
        String phone = loginAs(driverId).getTell();
        // The code stays 0 until the callback fires, so waitUntil polls for a non-zero value. A
        // missing code or an invalid response fails the test from inside the callback.
        final int[] code = {0};
        new VerificationCodeRequest(app()).requestCode(phone, new VerificationCodeRequest.VerificationCodeCallback() {
            @Override public void onNoCode() { throw new AssertionError("no code"); }
            @Override public void onCodeReceived(int c) { code[0] = c; }
            @Override public void onInvalidResponse(String r) { throw new AssertionError(r); }
        }, QUIET).execute();
        waitUntil("the SMS code", () -> code[0] != 0);
        // An empty token is stored with the phone and code, so the app's first gateway call has to
        // obtain a token itself.
        ApiRequest.saveAuth(app(), "", phone, "" + code[0]);
        return phone;
    }

    /** Opens the service tab of the main screen and waits for the distribution page's plans. */
    private MainActivity openPlans(int plans) {
        SpeedService service = Robolectric.buildService(SpeedService.class).create().get();
        // The screen binds SpeedService through this registered binder instead of a real bind.
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), SpeedService.class), service.onBind(null));
        DriverProfile loaded = DriverProfile.getCurrent(app());
        MainActivity main = open(MainActivity.class, null);
        // The wait ends once the loaded profile leaves state 3 or another profile becomes current,
        // which means the driver's profile has been loaded.
        waitUntil("an offline driver's profile, which selects its tab", () -> loaded.getState() != 3 || DriverProfile.getCurrent(app()) != loaded);
        main.findViewById(R.id.menu_service).performClick();
        waitUntil("the distribution page", () -> planList(main) != null);
        ServicePagerFragment pager = findFragment(main, ServicePagerFragment.class);
        ((android.support.design.widget.TabLayout) pager.getView().findViewById(R.id.tab_layout)).getTabAt(2).select();
        // Plans are shown as rows of the list, so two plans mean two laid-out children.
        waitUntil("the plans", () -> planList(main).getChildCount() == plans);
        return main;
    }

    private static RecyclerView planList(MainActivity main) {
        DistributionsServiceFragment f = findFragment(main, DistributionsServiceFragment.class);
        // Returns null until the fragment exists and has a view. This lets waitUntil poll it
        // without throwing.
        return f == null || f.getView() == null ? null : f.recyclerView;
    }

    private static View planRow(MainActivity main, int row) {
        // A row that is not laid out has no view holder, so callers only ask for rows that are on
        // screen.
        return planList(main).findViewHolderForAdapterPosition(row).itemView;
    }

    /** Taps the plan's button and waits for its orders on the sorting screen. */
    private SortingDistributionFragment openPlan(MainActivity main, int row) {
        planRow(main, row).findViewById(R.id.chooseAsDestinationButton).performClick();
        waitUntil("the sorting screen", () -> {
            SortingDistributionFragment f = findFragment(main, SortingDistributionFragment.class);
            // Waits for both the laid-out rows and the adapter's items, since either can arrive
            // first.
            return f != null && f.recyclerView != null && f.recyclerView.getChildCount() > 0 && !f.adapter.getItems().isEmpty();
        });
        return findFragment(main, SortingDistributionFragment.class);
    }

    /** Presses start and opens the delivery screen the app asks for. */
    private OnDistributionActivity start(SortingDistributionFragment sorting) {
        sorting.getView().findViewById(R.id.startDistributionButton).performClick();
        return open(OnDistributionActivity.class, nextScreen(OnDistributionActivity.class));
    }

    /** The intent of the next screen the app starts, which must be of the given type. */
    private static Intent nextScreen(Class<? extends Activity> type) {
        Intent[] next = new Intent[1];
        waitUntil("the next screen", () -> (next[0] = nextStarted()) != null);
        // A null type skips the class check. The dial intent uses this, because it has no
        // component.
        if (type != null) assertEquals(type.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    private Map<String, Object> plan(int id) {
        for (Object p : (List<Object>) server.state().get("plans")) {
            // Ids in the gateway state are read as Number and compared with intValue, so any
            // numeric type parsed from JSON matches.
            if (((Number) ((Map<String, Object>) p).get("id")).intValue() == id) return (Map<String, Object>) p;
        }
        throw new AssertionError("no plan " + id);
    }

    private Map<String, Object> order(int id) {
        for (Object p : (List<Object>) server.state().get("plans")) {
            for (Object o : (List<Object>) ((Map<String, Object>) p).get("orders")) {
                if (((Number) ((Map<String, Object>) o).get("id")).intValue() == id) return (Map<String, Object>) o;
            }
        }
        throw new AssertionError("no order " + id);
    }

    private int status(int orderId) {
        return ((Number) order(orderId).get("status")).intValue();
    }

    private List<Integer> rows(int planId) {
        List<Integer> ids = new ArrayList<>();
        // Order ids in the order the gateway stores them for the plan. Tests compare this list to
        // check that a new sort reached the gateway.
        for (Object o : (List<Object>) plan(planId).get("orders")) ids.add(((Number) ((Map<String, Object>) o).get("id")).intValue());
        return ids;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
        // Idling briefly after each event lets the drag's callbacks and layout run before the next
        // one.
        idleFor(20);
    }

    @Test
    public void gatewayLoginAddsDistributionPageWithPlans() {
        String phone = smsLogin(5);
        MainActivity main = openPlans(2);
        // The gateway login created session 101, and the token it issued maps to the driver's
        // phone.
        assertEquals(101, Session.getInstance(app()).getId());
        assertEquals(phone, ((Map<String, Object>) server.state().get("tokens")).get(ApiRequest.loadAuth(app()).getToken()));

        View first = planRow(main, 0);
        assertEquals("توزیع صبح منطقه ۳", text(first, R.id.orderCodeTextView));
        assertTrue(text(first, R.id.aroundOfDistribution).endsWith(": ونک، جردن"));
        assertTrue(text(first, R.id.senderTextView).endsWith(": فروشگاه نمونه"));
        assertTrue(text(first, R.id.countOfAddressTextView).endsWith(": ۳"));
        assertEquals(main.getString(R.string.distribution_detail), text(first, R.id.chooseAsDestinationButton));

        // the gateway cancels plan 502 and the token expires; a pull renews the token and shows the plan cancelled
        boolean[] done = {false};
        // The done flag is set only from the success callback, so the wait ends when the status
        // change is applied.
        new ServiceStatusRequest(app()).updateServiceStatus(502, 2, () -> done[0] = true, QUIET).execute();
        waitUntil("the cancel", () -> done[0]);
        ApiRequest.saveAuth(app(), "expired", phone, ApiRequest.loadAuth(app()).getVerificationCode());
        SwipeRefreshLayout pull = findFragment(main, DistributionsServiceFragment.class).getView().findViewById(R.id.swipeRefreshLayout);
        // the end of a pull: the layout's listener (view animations do not run here)
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(pull, "mListener")).onRefresh();
        // Plan 502 is the second row, and its button then reads "cancelled".
        waitUntil("the cancelled plan", () -> text(planRow(main, 1), R.id.chooseAsDestinationButton)
                .equals(main.getString(R.string.canceled)));
        assertEquals(phone, ((Map<String, Object>) server.state().get("tokens")).get(ApiRequest.loadAuth(app()).getToken()));
    }

    @Test
    public void draggedOrderReachesTheGateway() {
        smsLogin(5);
        MainActivity main = openPlans(2);
        SortingDistributionFragment sorting = openPlan(main, 0);
        RecyclerView list = sorting.recyclerView;
        View row = list.getChildAt(0), handle = row.findViewById(R.id.handleView);
        // The touch starts at the centre of the first row's handle, in list coordinates.
        float x = row.getLeft() + handle.getLeft() + handle.getWidth() / 2f;
        float y = row.getTop() + handle.getTop() + handle.getHeight() / 2f;
        touch(list, MotionEvent.ACTION_DOWN, x, y);
        // The finger moves down 1.4 row heights in 8 steps. For a 100px row the steps are 17.5px
        // each, ending 140px lower, past the second row, so 5012 becomes first.
        for (int step = 1; step <= 8; step++) touch(list, MotionEvent.ACTION_MOVE, x, y + step * row.getHeight() * 1.4f / 8);
        touch(list, MotionEvent.ACTION_UP, x, y + row.getHeight() * 1.4f);
        assertEquals(5012, sorting.adapter.getItems().get(0).getId());

        start(sorting);
        // After start, the gateway stores the dragged order: 5012, 5011, 5013.
        waitUntil("the new order at the gateway", () -> rows(501).equals(java.util.Arrays.asList(5012, 5011, 5013)));
    }

    @Test
    public void startSetsPlanStatusAndTakesOnlineDriverOffline() {
        smsLogin(5);
        boolean[] online = {false};
        new MotoActiveRequest(app()).setActive(5, true, r -> online[0] = r, QUIET).execute();
        waitUntil("the driver online", () -> online[0]);
        loginAs(5);
        MainActivity main = openPlans(2);
        start(openPlan(main, 1));
        // Plan 502 is the second row. Starting it sets its status to 1 and takes the driver to
        // State 3.
        assertEquals(1, ((Number) plan(502).get("status")).intValue());
        waitUntil("the driver offline", () -> {
            for (Object d : (List<Object>) server.state().get("drivers")) {
                Map<String, Object> m = (Map<String, Object>) d;
                if (((Number) m.get("id")).intValue() == 5) return ((Number) m.get("State")).intValue() == 3;
            }
            return false;
        });
    }

    /** The page the delivery screen shows now. */
    private static OnDistributionFragment page(OnDistributionActivity a) {
        ViewPager pager = findFragment(a, DistributionPagerFragment.class).getView().findViewById(R.id.viewPager);
        // The shown page is the adapter's item at the pager's current position.
        return pager(a).getItem(pager.getCurrentItem());
    }

    private static DistributionPagerFragment.DistributionPagerAdapter pager(OnDistributionActivity a) {
        ViewPager pager = findFragment(a, DistributionPagerFragment.class).getView().findViewById(R.id.viewPager);
        return (DistributionPagerFragment.DistributionPagerAdapter) pager.getAdapter();
    }

    private static void click(OnDistributionActivity a, int id) {
        // Waits until the page has a view and the button is enabled before clicking it.
        waitUntil("the page's buttons", () -> page(a).getView() != null && page(a).getView().findViewById(id).isEnabled());
        page(a).getView().findViewById(id).performClick();
    }

    private static Dialog shownDialog() {
        waitUntil("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static String message(Dialog dialog) {
        // The message view is looked up again from its root so that text reads it from the whole
        // dialog.
        return text(dialog.findViewById(android.R.id.message).getRootView(), android.R.id.message);
    }

    private static void sign(View pad) {
        float w = pad.getWidth(), h = pad.getHeight();
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * .2f, h * .5f, 0));
        // A zigzag stroke runs left to right. x moves from 0.26 to 0.8 of the width in steps of
        // 0.06. y alternates between 0.6 of the height on odd steps and 0.5 on even steps, with
        // events 20ms apart.
        for (int k = 1; k <= 10; k++) pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * k, MotionEvent.ACTION_MOVE, w * (.2f + .06f * k), h * (.5f + (k % 2) * .1f), 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 240, MotionEvent.ACTION_UP, w * .8f, h * .5f, 0));
    }

    @Test
    public void deliveredWithReceiverSignatureThenNextOrderStarts() {
        smsLogin(5);
        SortingDistributionFragment sorting = openPlan(openPlans(2), 0);
        // Tapping an order row shows a dialog naming its code. Its negative button opens the
        // delivery screen on that order.
        sorting.recyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
        android.support.v7.app.AlertDialog rowDialog = (android.support.v7.app.AlertDialog) shownDialog();
        assertTrue(message(rowDialog).contains("D-5011"));
        rowDialog.getButton(Dialog.BUTTON_NEGATIVE).performClick();
        OnDistributionActivity screen = open(OnDistributionActivity.class, nextScreen(OnDistributionActivity.class));
        assertEquals(5011, page(screen).getDistribution().getId());
        assertTrue(text(page(screen).getView(), R.id.senderCodeTextView).endsWith(": فروشگاه نمونه"));

        click(screen, R.id.doThisServiceButton);
        // Status 20 marks the order in progress at the gateway. Later, 30 marks it delivered and
        // 80 marks it failed.
        waitUntil("order 5011 in progress", () -> status(5011) == 20);
        click(screen, R.id.deliveryButton);
        Intent toSign = nextScreen(SignatureActivity.class);
        SignatureActivity signature = open(SignatureActivity.class, toSign);
        signature.findViewById(R.id.submitSignature).performClick();
        // The signature screen refuses an empty name first, then an empty pad, each time with its
        // own dialog.
        assertEquals(signature.getString(R.string.receiver_name_is_empty), message(shownDialog()));
        ((EditText) signature.findViewById(R.id.nameFamilyEditText)).setText("رضا کریمی");
        signature.findViewById(R.id.submitSignature).performClick();
        assertEquals(signature.getString(R.string.signature_is_empty), message(shownDialog()));
        sign(signature.findViewById(R.id.signaturePad));
        signature.findViewById(R.id.submitSignature).performClick();
        waitUntil("the receiver at the gateway", signature::isFinishing);
        assertEquals("رضا کریمی", order(5011).get("receiver"));
        // The signature's result is handed to the delivery screen by hand, because it is not
        // delivered on its own here.
        shadowOf(screen).receiveResult(toSign, shadowOf(signature).getResultCode(), null);

        // After delivery, the next order, 5012, is started and its page becomes current.
        waitUntil("the next order in progress", () -> status(5012) == 20 && page(screen).getDistribution().getId() == 5012);
        assertEquals(30, status(5011));
        assertEquals(35.76, ((Number) ((Map<String, Object>) order(5011).get("location")).get("latitude")).doubleValue(), 1e-6);

        // a location the gateway sent without coordinates goes through a parcel as it came
        android.os.Parcel parcel = android.os.Parcel.obtain();
        new com.google.gson.Gson().fromJson("{\"address\":\"ونک\"}", Location2.class).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // The parcel is rewound before reading. A location without coordinates must come back with
        // a null latitude.
        assertEquals(null, Location2.CREATOR.createFromParcel(parcel).getLatitude());
    }

    @Test
    public void notDeliveredWithTypedReason() {
        smsLogin(5);
        OnDistributionActivity screen = start(openPlan(openPlans(2), 0));
        click(screen, R.id.doThisServiceButton);
        waitUntil("order 5011 in progress", () -> status(5011) == 20);
        click(screen, R.id.notDeliveryButton);
        shownDialog().findViewById(R.id.othersRadioButton).performClick();
        Dialog reason = shownDialog();
        reason.findViewById(R.id.submitButton).performClick();
        assertTrue(reason.isShowing()); // an empty reason is refused
        ((EditText) reason.findViewById(R.id.editText)).setText("مغازه بسته بود");
        reason.findViewById(R.id.submitButton).performClick();
        // A failed order is stored with status 80 and the driver's location.
        waitUntil("the failure at the gateway", () -> status(5011) == 80 && order(5011).get("location") != null);
        assertEquals("مغازه بسته بود", order(5011).get("why"));
    }

    /** Sends a typed not-delivered reason from the page the delivery screen shows. */
    private static void sendReason(OnDistributionActivity screen, String why) {
        click(screen, R.id.notDeliveryButton);
        shownDialog().findViewById(R.id.othersRadioButton).performClick();
        Dialog reason = shownDialog();
        ((EditText) reason.findViewById(R.id.editText)).setText(why);
        reason.findViewById(R.id.submitButton).performClick();
    }

    @Test
    public void answersReachingARotatedDeliveryScreenAreDropped() {
        smsLogin(5);
        Intent delivery = start(openPlan(openPlans(2), 0)).getIntent();
        ActivityController<OnDistributionActivity> c = Robolectric.buildActivity(OnDistributionActivity.class, delivery).setup();
        opened.add(c);
        // a failure seen without network asks the rotated-away page for a retry
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) app().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        // Calls to the "/down" path fail. With the network also removed while the request is held,
        // the failure comes back after the page has been recreated.
        System.setProperty("app.gatewayUrl", server.baseUrl() + "/down");
        synchronized (server) {
            click(c.get(), R.id.doThisServiceButton);
            shadowOf(cm).setActiveNetworkInfo(null);
            c.recreate();
        }
        // Running the looper lets the failure reach the destroyed page before the URL and network
        // are restored.
        runFor(300);
        shadowOf(cm).setActiveNetworkInfo(network);
        System.setProperty("app.gatewayUrl", server.baseUrl());

        // A fresh screen on the same delivery intent is used for the second half.
        c = Robolectric.buildActivity(OnDistributionActivity.class, delivery).setup();
        opened.add(c);
        click(c.get(), R.id.doThisServiceButton);
        waitUntil("order 5011 in progress", () -> status(5011) == 20);
        synchronized (server) { // the reason is answered after the rotation
            sendReason(c.get(), "مغازه بسته بود");
            c.recreate();
        }
        waitUntil("the reason at the gateway", () -> "مغازه بسته بود".equals(order(5011).get("why")));
        runFor(300);
        // No Crashlytics log entries means neither late answer raised a logged error on the
        // destroyed pages.
        assertTrue(org.robolectric.shadows.ShadowLog.getLogsForTag("Crashlytics").isEmpty());
    }

    /** The map screen's map once its pins are placed. */
    private static com.google.android.gms.maps.GoogleMap pinnedMap(MainActivity main) {
        waitUntil("the map", () -> findFragment(main, DistributionMapFragment.class) != null
                && findFragment(main, DistributionMapFragment.class).getView() != null);
        DistributionMapFragment mapScreen = findFragment(main, DistributionMapFragment.class);
        com.google.android.gms.maps.GoogleMap[] map = {null};
        ((com.google.android.gms.maps.SupportMapFragment) mapScreen.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        // The map is ready for the test once it holds four markers.
        waitUntil("the pins", () -> map[0] != null && map[0].getMarkers().size() == 4);
        return map[0];
    }

    private static com.google.android.gms.maps.model.Marker pin(com.google.android.gms.maps.GoogleMap map, int id) {
        for (com.google.android.gms.maps.model.Marker m : map.getMarkers()) {
            // Order pins carry their Order as the tag, and that tag is how pins are matched by id.
            if (m.getTag() instanceof ir.melnovio.model2.Order && ((ir.melnovio.model2.Order) m.getTag()).getId() == id) return m;
        }
        throw new AssertionError("no pin " + id);
    }

    @Test
    public void mapSortGoesOnAfterRotationAndAGatewayRefusalIsShown() {
        smsLogin(5);
        MainActivity main = openPlans(2);
        openPlan(main, 0).getView().findViewById(R.id.priceDescriptionTextView).performClick();
        com.google.android.gms.maps.GoogleMap before = pinnedMap(main);
        findFragment(main, DistributionMapFragment.class).getView().findViewById(R.id.sortModeButton).performClick();
        before.performMarkerClick(pin(before, 5013));
        // opened.get(0) is the main screen's controller because it was the first opened in this
        // test.
        MainActivity rotated = (MainActivity) opened.get(0).recreate().get();
        com.google.android.gms.maps.GoogleMap map = pinnedMap(rotated);
        // The pick made before rotation survives it: 5013 is hidden as already sorted, while 5011
        // is still offered.
        assertTrue(!pin(map, 5013).isVisible() && pin(map, 5011).isVisible());
        map.performMarkerClick(pin(map, 5011));
        map.performMarkerClick(pin(map, 5012));
        // The gateway is pointed at "/down" before the sort is confirmed, so the saved sort is
        // refused and the dialog shows "Not Found".
        System.setProperty("app.gatewayUrl", server.baseUrl() + "/down");
        ((android.support.v7.app.AlertDialog) shownDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        waitUntil("the refusal", () -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && "Not Found".equals(message(ShadowDialog.getLatestDialog())));
    }

    @Test
    public void mapSortIsSavedAndDeliveryScreenOpensOnTappedOrder() {
        smsLogin(5);
        MainActivity main = openPlans(2);
        openPlan(main, 0).getView().findViewById(R.id.priceDescriptionTextView).performClick();
        com.google.android.gms.maps.GoogleMap[] map = {pinnedMap(main)};
        DistributionMapFragment mapScreen = findFragment(main, DistributionMapFragment.class);
        java.util.function.IntFunction<com.google.android.gms.maps.model.Marker> pin = id -> pin(map[0], id);

        mapScreen.getView().findViewById(R.id.sortModeButton).performClick();
        // Picks 5013 and 5012, then undo restores 5012. Picking 5011 and 5012 completes the three,
        // which brings up the confirm dialog, and the result is stored as 5013, 5011, 5012.
        map[0].performMarkerClick(pin.apply(5013));
        map[0].performMarkerClick(pin.apply(5012));
        mapScreen.getView().findViewById(R.id.undoSortButton).performClick();
        assertTrue(pin.apply(5012).isVisible());
        map[0].performMarkerClick(pin.apply(5011));
        map[0].performMarkerClick(pin.apply(5012));
        ((android.support.v7.app.AlertDialog) shownDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        waitUntil("the map's order at the gateway", () -> rows(501).equals(java.util.Arrays.asList(5013, 5011, 5012)));

        // Tapping a pin after sorting asks to open the delivery screen on that order.
        map[0].performMarkerClick(pin.apply(5013));
        ((android.support.v7.app.AlertDialog) shownDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // the pages follow the order stored by the map, and the tapped order's page opens as the first of three
        OnDistributionActivity screen = open(OnDistributionActivity.class, nextScreen(OnDistributionActivity.class));
        List<Integer> pages = new ArrayList<>();
        for (OnDistributionFragment f : pager(screen).getItems()) pages.add(f.getDistribution().getId());
        assertEquals(java.util.Arrays.asList(5013, 5011, 5012), pages);
        assertEquals(5013, page(screen).getDistribution().getId());
        // The counter reads page 1 of 3, formatted in the Persian locale.
        assertEquals(String.format(new java.util.Locale("fa"), screen.getString(R.string.d_from_d), 1, 3),
                text(findFragment(screen, DistributionPagerFragment.class).getView(), R.id.progressCounterTextView));
    }

    @Test
    public void pageDialsReceiverAndItsMenuOpensSorting() {
        smsLogin(5);
        OnDistributionActivity screen = start(openPlan(openPlans(2), 0));
        click(screen, R.id.phoneButton);
        // The phone button dials the receiver's number in a tel: URI.
        assertEquals("tel:09350005011", nextScreen(null).getDataString());
        click(screen, R.id.moreButton);
        // The page's popup menu item opens the sorting screen with the plan's three orders.
        org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.menu_addresses_sorting, 0);
        waitUntil("the sorting screen with the plan's orders", () -> {
            SortingDistributionFragment f = findFragment(screen, SortingDistributionFragment.class);
            return f != null && f.adapter != null && f.adapter.getItems().size() == 3;
        });
    }
}

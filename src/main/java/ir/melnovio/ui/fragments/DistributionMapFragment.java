/*
 * Shows a delivery plan's orders as pins on a Google map, and lets the rider filter them, get
 * directions and set a delivery order by tapping pins. The plan and the current pin mode live in
 * the fragment arguments, while the orders picked so far are kept in a list that is saved with the
 * instance state. onMapReady builds the markers once through refreshMarkers, and every button and
 * marker tap afterwards works on that same marker list. The sort is finished by a dialog or the
 * submit button, which store the picked ids locally, send them to the server, and return to
 * showing all pins.
 */
package ir.melnovio.ui.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import ir.melnovio.api.ApiRequest;
import ir.melnovio.order.api.OrderRowRequest;
import ir.melnovio.model.Address2;
import ir.melnovio.model.FavoriteAddressDb;
import ir.melnovio.model2.Order;
import ir.melnovio.model2.Plan;
import ir.melnovio.ui.AppHelper;
import ir.melnovio.ui.activities.OnDistributionActivity;
import ir.melnovio.util.LocationTracker;
import ir.speedapp.driver.R;

import java.util.ArrayList;
import java.util.List;

public class DistributionMapFragment extends BaseFragment implements OnMapReadyCallback {
    private static final String ARGUMENT_DISTRIBUTION_DATA = "awd8ubodsg";
    private static final String ARGUMENT_PIN_MODE = "pinMode";
    private static final String ARGUMENT_SORTED_ORDERS = "mSortedOrders";
    /**
     * Pin modes stored in the arguments: every pin shown, only pending or in-progress pins shown,
     * or sort mode where tapping a pin appends its order to sortedOrders.
     */
    private static final int PIN_MODE_SHOW_ALL_PINS = 0;
    private static final int PIN_MODE_SHOW_PENDING_PINS = 1;
    private static final int PIN_MODE_SORT = 2;
    private GoogleMap googleMap;
    /**
     * One marker per order whose latitude and longitude are both nonzero, each tagged with its
     * Order. The rider-position marker is not in this list, so its size is the number of orders a
     * full sort must cover.
     */
    private ArrayList<Marker> markers;
    /**
     * Orders in the sequence the rider tapped them in sort mode; the last entry is the one undo
     * removes.
     */
    private ArrayList<Order> sortedOrders;
    /**
     * Rider icon bitmap, built once on first use and reused on later rebuilds.
     */
    private BitmapDescriptor pinIcon;
    private LocationTracker locationTracker;
    private TextView errorTextView;
    private FloatingActionButton undoSortButton;
    private FloatingActionButton routeButton;
    private FloatingActionButton cancelSortButton;
    private FloatingActionButton submitSortButton;
    private FloatingActionButton sortModeButton;
    private TextView messageTextView;
    private FloatingActionButton cropButton;
    private FloatingActionButton togglePinsButton;
    private FloatingActionButton goBackButton;

    private Marker addOrderMarker(LatLng latLng, int status) {
        // The icon depends only on the order status, so orders with the same status share a pin
        // style.
        MarkerOptions markerOptions = new MarkerOptions().position(latLng).icon(Order.getMarkerIcon(getActivity(), status));
        return this.googleMap.addMarker(markerOptions);
    }

    public static DistributionMapFragment show(FragmentManager supportFragmentManager, int containerId,
                                                boolean addToBackStack, Plan distributionData) {

        // The class name is the tag, so the lookup and replace below find the same single
        // instance.
        final String tag = DistributionMapFragment.class.getSimpleName();
        DistributionMapFragment fragment = (DistributionMapFragment) supportFragmentManager.findFragmentByTag(tag);
        // If a fragment with this tag already exists, it is returned unchanged and the given plan
        // is not applied to it.
        if (fragment == null) {
            FragmentTransaction ft = supportFragmentManager.beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            fragment = DistributionMapFragment.newInstance(distributionData);
            if (addToBackStack) {
                ft.addToBackStack(tag);
            }
            ft.replace(containerId, fragment, tag);
            ft.commit();
        }
        return fragment;
    }

    public static DistributionMapFragment newInstance(Plan distributionData) {
        DistributionMapFragment fragment = new DistributionMapFragment();
        Bundle args = new Bundle();
        // The plan travels in the arguments, which lets getDistributionData read it back after the
        // fragment is recreated.
        args.putParcelable(ARGUMENT_DISTRIBUTION_DATA, distributionData);
        fragment.setArguments(args);
        return fragment;
    }

    private void addSortedOrder(final Order order, Marker marker) {
        sortedOrders.add(order);
        // Once every marker has been picked (for example 5 of 5), the rider must save the sequence
        // or cancel. The dialog cannot be dismissed another way.
        if (markers.size() == sortedOrders.size()) {
            android.support.v7.app.AlertDialog dialog = getMainActivity().createDialog("", getString(R.string.finished_sorting_orders), getString(R.string.save_sorted_orders), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    saveSortedOrders();
                }
            }, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Cancelling returns to all pins, which shows every marker again, but
                    // sortedOrders keeps its entries until sort mode is entered again.
                    setPinMode(PIN_MODE_SHOW_ALL_PINS);
                    updateSortButtons();
                }
            });
            dialog.setCancelable(false);
            dialog.show();

        }
        // Hiding the picked pin takes it off the map, so the remaining visible pins are the ones
        // still to be sorted.
        marker.setVisible(false);
    }

    /**
     * Builds the markers on the first call only, and later calls just gather positions for the
     * zoom. focus adds the rider position to the bounds, and onlySelectedPins keeps hidden markers
     * out of the bounds.
     */
    private void refreshMarkers(boolean focus, boolean onlySelectedPins) {
        // Markers can only be added after onMapReady has supplied the map.
        if (googleMap == null) {
            return;
        }
        LatLng curLoc = LocationTracker.getInstance(getMainActivity()).getLatLng();
        List<LatLng> points = new ArrayList<>();
        if (markers.isEmpty()) {
            int i = 0;
            for (Order order : getDistributionData().getOrders()) {
                // An order with a zero latitude or a zero longitude gets no marker and is not
                // counted in markers.
                if (order.getLatitude() == 0.0)
                    continue;
                if (order.getLongitude() == 0.0)
                    continue;
                // shift the pin slightly while it overlaps an earlier pin
                int j;
                // Each time this order matches an earlier pin, both coordinates move by 0.00003
                // and the scan restarts, until nothing matches. A third order at the same point as
                // two others ends up at +0.00006.
                do {
                    // Only the i markers added in this pass are compared, because i counts markers
                    // actually added, not orders read.
                    for (j = 0; j < i; j++) {
                        if (order.getLatLng().equals(markers.get(j).getPosition())) {
                            // The Order object itself is moved, so later reads of its position,
                            // such as directions and the route button, use the shifted point.
                            order.setLatitude(order.getLatitude() + 0.00003);
                            order.setLongitude(order.getLongitude() + 0.00003);
                            j = -1;
                        }
                    }
                } while (j < i);

                Marker marker = addOrderMarker(order.getLatLng(), order.getStatus());
                // Pending and in-progress orders are fully opaque, and any other status is drawn
                // at half opacity.
                marker.setAlpha(order.isProgressing() || order.isPending() ? 1 : 0.5f);
                markers.add(marker);
                // The tag is how marker taps, undo, counting and routing get back from a marker to
                // its order.
                marker.setTag(order);
                // A sort restored after recreation keeps its chosen orders hidden.
                for (Order sorted : sortedOrders) {
                    if (getPinMode() == PIN_MODE_SORT && sorted.getId() == order.getId())
                        marker.setVisible(false);
                }
                points.add(order.getLatLng());
                i++;
            }
            if (pinIcon == null) {
                pinIcon = BitmapDescriptorFactory.fromBitmap(ir.melnovio.util.AppHelper.loadDrawableAsBitmap(getActivity(), R.drawable.ic_motor));
            }
            // The rider marker has no tag, so the click listener and the loops that check for an
            // Order tag skip it.
            MarkerOptions markerTaxi = new MarkerOptions().position(curLoc).icon(pinIcon);
            googleMap.addMarker(markerTaxi);
        } else {
            for (Marker marker : markers) {
                // With onlySelectedPins, markers for which isVisible() is false are left out of the
                // bounds.
                if (onlySelectedPins && !marker.isVisible()) {
                    continue;
                }
                points.add(marker.getPosition());
            }
        }

        if (focus)
            points.add(curLoc);

        // Zooms so that every collected point fits on screen.
        AppHelper.getInstance().zoomToBounds(getMainActivity(), googleMap, points);
    }

    private void updateSortButtons() {
        // Sort mode hides the normal buttons and shows submit, undo and cancel plus a prompt.
        // Every other mode does the opposite and clears the prompt.
        if (getPinMode() == PIN_MODE_SORT) {
            setMessage(getString(R.string.choose_you_pin_for_sort));
            sortModeButton.setVisibility(View.GONE);
            togglePinsButton.setVisibility(View.GONE);
            cropButton.setVisibility(View.GONE);
            goBackButton.setVisibility(View.GONE);
            routeButton.setVisibility(View.GONE);
            submitSortButton.setVisibility(View.VISIBLE);
            undoSortButton.setVisibility(View.VISIBLE);
            cancelSortButton.setVisibility(View.VISIBLE);
        } else {
            setMessage(null);
            sortModeButton.setVisibility(View.VISIBLE);
            togglePinsButton.setVisibility(View.VISIBLE);
            cropButton.setVisibility(View.VISIBLE);
            goBackButton.setVisibility(View.VISIBLE);
            routeButton.setVisibility(View.VISIBLE);
            undoSortButton.setVisibility(View.GONE);
            submitSortButton.setVisibility(View.GONE);
            cancelSortButton.setVisibility(View.GONE);
        }
    }

    /**
     * Counts tagged orders that are pending or in progress, but only while the mode is
     * PIN_MODE_SHOW_PENDING_PINS. In any other mode it returns 0, so callers set that mode first.
     */
    private int countPendingPins() {
        int count = 0;
        for (Marker marker : markers) {
            if (!(marker.getTag() instanceof Order)) {
                continue;
            }
            Order order = (Order) marker.getTag();
            switch (this.getPinMode()) {
                case DistributionMapFragment.PIN_MODE_SHOW_PENDING_PINS:
                    boolean isVisible = order.isPending() || order.isProgressing();
                    if (!isVisible) {
                        break;
                    }
                    count++;
                    break;
            }

        }

        return count;
    }

    private int getPinMode() {
        // The mode lives in the Bundle from getArguments(), not in a field, and defaults to
        // PIN_MODE_SHOW_ALL_PINS.
        return getArguments().getInt(ARGUMENT_PIN_MODE, PIN_MODE_SHOW_ALL_PINS);
    }

    private Plan getDistributionData() {
        // Returns the plan stored by newInstance.
        return getArguments().getParcelable(ARGUMENT_DISTRIBUTION_DATA);
    }

    /**
     * Zooms to all markers plus the rider position, and on the first call also creates the
     * markers.
     */
    private void reloadMap() {
        refreshMarkers(true, false);
    }

    private void saveSortedOrders() {
        // The ids keep the tap order, so index 0 is the first stop the rider chose.
        ArrayList<Integer> orderIds = new ArrayList<>();
        for (Order order : sortedOrders) {
            orderIds.add(order.getId());
        }
        // The full Order list is stored locally before the ids are sent.
        FavoriteAddressDb.create(getMainActivity()).saveOrderIds(sortedOrders);

        // Server failures, retries, messages and unauthorized responses go to the fragment's own
        // handlers. Success and refresh do nothing here.
        new OrderRowRequest(getMainActivity()).updateRow(orderIds, new OrderRowRequest.SuccessCallback() {
            @Override
            public void onSuccess() {

            }
        }, new ApiRequest.RequestCallback() {
            @Override
            public void showRetryDialog(View.OnClickListener listener) {
                DistributionMapFragment.this.showRetryDialog(listener);
            }

            @Override
            public void onRefreshed(ApiRequest request) {

            }

            @Override
            public void onException(Exception e) {
                DistributionMapFragment.this.onException(e);
            }

            @Override
            public void onServerError(String url, int status, String message) {
                DistributionMapFragment.this.onServerError(url, status, message);
            }

            @Override
            public void showMessage(View.OnClickListener listener) {
                DistributionMapFragment.this.showMessage(listener);
            }

            @Override
            public void onUnauthorized() {
                DistributionMapFragment.this.onUnauthorized();
            }
        }).execute();

        // The mode is reset as soon as execute returns, without waiting for any of the callbacks
        // above.
        setPinMode(PIN_MODE_SHOW_ALL_PINS);
        updateSortButtons();

    }

    private void bindErrorView(View view) {
        errorTextView = view.findViewById(R.id.errorTextView);
        errorTextView.setVisibility(View.GONE);
        errorTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                errorTextView.setVisibility(View.GONE);
            }
        });
    }

    private void setPinMode(int pinMode) {
        // The mode is written to the arguments first, so the getPinMode call inside the loop reads
        // the new value.
        getArguments().putInt(ARGUMENT_PIN_MODE, pinMode);
        // Only the two display modes change visibility. PIN_MODE_SORT leaves every marker as it
        // is.
        switch (pinMode) {
            case PIN_MODE_SHOW_ALL_PINS:
            case PIN_MODE_SHOW_PENDING_PINS:
                for (Marker marker : markers) {
                    if (!(marker.getTag() instanceof Order)) {
                        continue;
                    }
                    Order order = (Order) marker.getTag();
                    switch (this.getPinMode()) {
                        case PIN_MODE_SHOW_PENDING_PINS:
                            // In pending mode a marker is visible only for a pending or
                            // in-progress order. For example, a delivered order is hidden and an
                            // in-progress one is shown.
                            boolean isVisible = order.isPending() || order.isProgressing();
                            marker.setVisible(isVisible);
                            break;
                        case PIN_MODE_SHOW_ALL_PINS:
                            marker.setVisible(true);
                            break;
                    }
                }
                break;

        }
    }

    private void bindUndoButton(View view) {
        undoSortButton = view.findViewById(R.id.undoSortButton);
        undoSortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Undo does nothing outside sort mode, with nothing picked, or with more picks
                // than markers.
                if (getPinMode() != PIN_MODE_SORT)
                    return;
                if (sortedOrders.size() <= 0)
                    return;
                if (sortedOrders.size() > markers.size())
                    return;
                Order lastSortedOrder = sortedOrders.get(sortedOrders.size() - 1);
                for (Marker marker : markers) {
                    if (!(marker.getTag() instanceof Order))
                        continue;
                    Order order = (Order) marker.getTag();
                    // Markers are matched to the last pick by order id, not by object identity.
                    if (order.getId() != lastSortedOrder.getId())
                        continue;
                    marker.setVisible(true);
                    // The pick is dropped only once its marker is found and shown again, so the
                    // list and the hidden pins stay in step.
                    sortedOrders.remove(sortedOrders.size() - 1);
                    break;
                }
            }
        });
    }

    private void showError(String message) {
        errorTextView.setVisibility(View.VISIBLE);
        errorTextView.setText(message);
        // The error hides itself after 3000 ms, and tapping it hides it sooner.
        errorTextView.postDelayed(new Runnable() {
            @Override
            public void run() {
                errorTextView.setVisibility(View.GONE);
            }
        }, 3000);
    }

    private void bindMessageView(View view) {
        messageTextView = view.findViewById(R.id.messageTextView);
        setMessage(null);
    }

    private void setMessage(String message) {
        // A null or empty message hides the view instead of showing blank text.
        if (message == null || message.isEmpty()) {
            messageTextView.setVisibility(View.GONE);
        } else {
            messageTextView.setText(message);
            messageTextView.setVisibility(View.VISIBLE);
        }
    }

    private void bindSubmitButton(View view) {
        submitSortButton = view.findViewById(R.id.submitSortButton);
        submitSortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Saves only when every marker has been picked. Otherwise it zooms to the
                // still-visible pins, which in sort mode are the ones not yet picked.
                if (sortedOrders.size() == markers.size()) {
                    saveSortedOrders();
                } else {
                    showError(getString(R.string.not_all_addresses_have_been_stored_yet));
                    refreshMarkers(false, true);
                }
            }
        });
    }

    private void bindCancelButton(View view) {
        cancelSortButton = view.findViewById(R.id.cancelSortButton);
        cancelSortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Showing all pins makes every picked marker visible again.
                setPinMode(PIN_MODE_SHOW_ALL_PINS);
                updateSortButtons();
            }
        });
    }

    private void bindSortModeButton(View view) {
        sortModeButton = view.findViewById(R.id.sortModeButton);
        sortModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setPinMode(PIN_MODE_SORT);
                // Each sort starts from an empty list, and the map zooms to all markers without
                // the rider position.
                sortedOrders.clear();
                refreshMap(false);
                updateSortButtons();
            }
        });
    }

    private void bindRouteButton(View view) {
        routeButton = view.findViewById(R.id.routeButton);
        routeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The route starts at the rider position and ends at one in-progress order.
                ArrayList<Address2> places = new ArrayList<>();
                Address2 address = new Address2();
                address.setPosition(LocationTracker.getInstance(getContext()).getLatLng());
                places.add(address);
                Order lastProgressOrder = null;
                // When several orders are in progress, the last one in marker order wins. For
                // example, with A in progress, B pending and C in progress, C is the destination.
                for (Marker marker : markers) {
                    if (!(marker.getTag() instanceof Order))
                        continue;

                    Order order = (Order) marker.getTag();
                    if (order.isProgressing()) {
                        lastProgressOrder = order;
                    }
                }

                if (lastProgressOrder != null) {
                    address = new Address2();
                    address.setPosition(lastProgressOrder.getLatLng());
                    places.add(address);
                    AppHelper.getInstance().openDirections(getMainActivity(), places);

                } else {
                    showError(getString(R.string.no_any_order_on_processing));
                }
            }
        });
    }

    private void bindTogglePinsButton(View view) {
        togglePinsButton = view.findViewById(R.id.togglePinsButton);
        togglePinsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Switches between all pins and pending pins. Entering pending mode reports how
                // many orders are left, or that none are.
                if (getPinMode() == PIN_MODE_SHOW_ALL_PINS) {
                    setPinMode(PIN_MODE_SHOW_PENDING_PINS);
                    int count = countPendingPins();
                    if (count == 0) {
                        showError(getString(R.string.any_order_no_remined));
                    } else {
                        showError(String.format(getString(R.string.d_order_remined), count));
                    }
                } else {
                    setPinMode(PIN_MODE_SHOW_ALL_PINS);
                }
            }
        });
    }

    private void bindGoBackButton(View view) {
        goBackButton = view.findViewById(R.id.goBackButton);
        goBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getMainActivity().onBackPressed();
            }
        });
    }

    private void bindCropButton(View view) {
        cropButton = view.findViewById(R.id.cropButton);
        cropButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reloadMap();
            }
        });
    }

    private void refreshMap(boolean focus) {
        refreshMarkers(focus, false);
    }


    /**
     * Binds the views, then calls updateSortButtons last because it needs every button and the
     * message view. A sort-mode value kept in the arguments after recreation is shown again here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_map_distribution, container, false);
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
                .findFragmentById(R.id.map);
        // The map arrives later through onMapReady, which is where the markers are built.
        mapFragment.getMapAsync(this);
        // floating action buttons
        bindGoBackButton(v);
        bindCropButton(v);
        bindTogglePinsButton(v);
        bindRouteButton(v);
        bindSortModeButton(v);
        bindCancelButton(v);
        bindSubmitButton(v);
        bindMessageView(v);
        bindErrorView(v);
        bindUndoButton(v);
        updateSortButtons();
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The tracker is fetched before the superclass call.
        locationTracker = LocationTracker.getInstance(getContext());
        super.onCreate(savedInstanceState);
        markers = new ArrayList<>();
        // sortedOrders comes back from the list onSaveInstanceState(Bundle) saves under ARGUMENT_SORTED_ORDERS, and
        // is otherwise empty. markers always starts empty, so the map rebuilds them.
        if (savedInstanceState != null) {
            sortedOrders = savedInstanceState.getParcelableArrayList(ARGUMENT_SORTED_ORDERS);
        }
        if (sortedOrders == null)
            sortedOrders = new ArrayList<>();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        // The camera starts at a fixed point and moves once reloadMap zooms to the orders.
        LatLng latLng = new LatLng(35.796105, 51.476146);
        this.googleMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));

        this.googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                if (!(marker.getTag() instanceof Order)) {
                    return false;
                }
                final Order order = (Order) marker.getTag();
                // In sort mode the tap records the order and returns true, which consumes the
                // event so the map does not run its default marker behavior.
                if (getPinMode() == PIN_MODE_SORT) {
                    addSortedOrder(order, marker);
                    return true;
                }
                // The dialog text is the order id, its address and its status, separated by blank
                // lines.
                String message = "#" + order.getId();
                message += "\r\n\r\n" + getString(R.string.address) + " : " + order.getAddress();
                message += "\r\n\r\n" + getString(R.string.state_q) + order.getStatusText(getContext());
                android.support.v7.app.AlertDialog dialog = getMainActivity().createDialog("", message, getString(R.string.more_details),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(getMainActivity(), OnDistributionActivity.class);
                                // The detail screen gets both the whole plan and the tapped order.
                                intent.putExtra("wuidhuwa78", getDistributionData());
                                intent.putExtra("awiudnoa34798poi", order);
                                startActivity(intent);
                                dialog.dismiss();

                            }
                        }, getString(R.string.view_the_map), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Directions go from the rider position to this order's position,
                                // which may be the shifted point.
                                ArrayList<Address2> places = new ArrayList<>();
                                Address2 address = new Address2();
                                address.setPosition(LocationTracker.getInstance(getContext()).getLatLng());
                                places.add(address);
                                address = new Address2();
                                address.setPosition(order.getLatLng());
                                places.add(address);
                                AppHelper.getInstance().openDirections(getMainActivity(), places);
                            }
                        });
                dialog.show();
                // Returning false lets the map also run its default marker behavior after the
                // dialog is shown.
                return false;
            }
        });
        reloadMap();
    }


    @Override
    public String getTitle() {
        return getString(R.string.map);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the picked orders are saved here. The pin mode and plan are kept in the arguments,
        // and the markers are rebuilt from the plan.
        outState.putParcelableArrayList(ARGUMENT_SORTED_ORDERS, sortedOrders);
        super.onSaveInstanceState(outState);
    }
}

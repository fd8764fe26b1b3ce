/*
 * Shows the orders of a plan as a swipeable pager of per-order child fragments, with a map marker,
 * a counter, a progress bar, a status label and an address line for the order at the current
 * position. The shared field currentPosition drives every update method, and the page-change
 * listener and the buttons keep it in step with the ViewPager. The update methods look up their
 * view when given the root view and otherwise reuse the cached one, so onCreateView must call each
 * of them with the root before any page change calls them with null. Status changes from
 * OrderStatusRequest are applied to the plan and its child fragment, and a done or failed order
 * triggers a request that moves the next pending order into progress.
 */
package ir.melnovio.ui.fragments;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import ir.melnovio.model.FavoriteAddressDb;
import ir.melnovio.model2.Order;
import ir.melnovio.model2.Plan;
import ir.melnovio.order.api.OrderStatusRequest;
import ir.melnovio.util.AppHelper;
import ir.speedapp.driver.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DistributionPagerFragment extends BaseFragment implements OrderStatusRequest.StatusListener {

    /**
     * Argument-bundle key for the selected order; newInstance writes it and
     * getSelectedDistribution reads it.
     */
    private static final String KEY_DISTRIBUTION_OBJECT = "reraewsidfunaodalksd";
    /**
     * Argument-bundle key for the Plan holding all orders, read by getPlan.
     */
    private static final String KEY_ALL_ORDERS = "ajwdiuwdioasdkjwdiu";
    /**
     * Written in onSaveInstanceState and read back by restoreState.
     */
    private static final String KEY_POSITION = "mCurrentDistributionPosition";
    private DistributionPagerAdapter adapter;
    private TextView currentDistributionView;
    /**
     * Index into both the adapter items and the plan's order list, which this class treats as
     * having the same order; -1 until populateItems or restoreState sets it.
     */
    private int currentPosition = -1;
    private Button nextButton;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private Button previousButton;
    private ProgressBar progressBar;
    private TextView progressCounterView;
    private MapView mapView;
    private GoogleMap map;
    private BitmapDescriptor destinationIcon;
    /**
     * Markers currently on the map; created lazily by updateMarkers.
     */
    private List<Marker> markers;
    private TextView addressView;

    /**
     * Reuses a fragment already registered under the class-name tag and returns it unchanged, so a
     * second call with a different plan or order does not replace its arguments; only when none
     * exists is a new one created and committed.
     */
    public static DistributionPagerFragment showIn(FragmentManager fragmentManager, int containerViewId, Plan plan, Order order) {//plan==>all orders,order==>selected order
        String tag = DistributionPagerFragment.class.getSimpleName();
        DistributionPagerFragment fragment = (DistributionPagerFragment) fragmentManager.findFragmentByTag(tag);
        if (fragment == null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_NONE);
            fragment = DistributionPagerFragment.newInstance(plan, order);
            transaction.replace(containerViewId, fragment, tag);
            transaction.commit();
        }
        return fragment;
    }

    public static DistributionPagerFragment newInstance(Plan plan, Order order) {
        DistributionPagerFragment distributionPagerFragment = new DistributionPagerFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(KEY_ALL_ORDERS, plan);
        bundle.putParcelable(KEY_DISTRIBUTION_OBJECT, order);
        distributionPagerFragment.setArguments(bundle);
        return distributionPagerFragment;
    }

    /**
     * Tabs are wired to the pager but hidden; the labels are taken from the child fragments'
     * titles.
     */
    private void setupTabs(View view, ViewPager viewPager) {
        tabLayout = (TabLayout) view.findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setVisibility(View.GONE);
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null)
                tab.setText(adapter.getItem(i).getTitle());
        }
    }

    private void moveCamera(LatLng latLng, Float zoom) {
        moveCamera(latLng, zoom, null);
    }

    private void moveCamera(LatLng latLng, Float zoom, GoogleMap.CancelableCallback callback) {
        // A null zoom keeps the map's current zoom level and only recentres it.
        CameraUpdate position = CameraUpdateFactory.newLatLngZoom(latLng, zoom == null ? map.getCameraPosition().zoom : zoom);
        map.animateCamera(position, callback);
    }

    /**
     * Rebuilds the pager from the plan and returns the index to show, by priority: the argument
     * order's index, else the first progressing order, else the previously shown order (or the
     * first pending one if no earlier order was shown), else 0. Example: orders [done, pending,
     * progressing, pending], argument order not found, nothing shown before: the pending order at
     * 1 sets lastAvailablePos to 1, the progressing order at 2 sets newPos to 2, so 2 is returned.
     */
    private int populateItems() {
        Order selected = null;
        // The order currently on screen is remembered before the list is cleared, so it can be
        // matched again by id after the rebuild.
        if (currentPosition >= 0 && currentPosition < adapter.getItems().size())
            selected = adapter.getItems().get(currentPosition).getDistribution();
        adapter.getItems().clear();
        Plan plan = getPlan();
        if (plan == null) {
            // An empty Plan stands in for missing arguments so the loop below runs zero times.
            plan = new Plan();
        }
        FavoriteAddressDb.create(getMainActivity()).applySavedOrder(plan.getOrders());
        int newPos = findCurrentIndex();
        int lastAvailablePos = -1;
        int currentIndex = 0;
        for (Order distribution : plan.getOrders()) {
            OnDistributionFragment fragment = OnDistributionFragment.newInstance(distribution, plan.getRequest().getCompany());
            fragment.setListener(createListener());
            // A match with the previously shown order overrides an earlier pending hit, while a
            // later pending order never overrides this match.
            if (selected != null && selected.getId() == distribution.getId())
                lastAvailablePos = currentIndex;
            if (distribution.getStatus() == Order.getPendingState() && lastAvailablePos == -1)
                lastAvailablePos = currentIndex;
            if (distribution.isProgressing() && newPos == -1)
                newPos = currentIndex;
            adapter.addItem(fragment);
            currentIndex++;
        }
        if (newPos < 0 && lastAvailablePos != -1)
            newPos = lastAvailablePos;
        if (newPos < 0) {
            newPos = 0;
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        return newPos;
    }

    private Plan getPlan() {
        return getArguments().getParcelable(KEY_ALL_ORDERS);
    }

    /**
     * Matches the argument order against the plan by id and returns its index, or -1 if either is
     * absent or no id matches.
     */
    private int findCurrentIndex() {
        Plan plan = getPlan();
        Order current = getSelectedDistribution();
        if (plan != null && current != null) {
            int index = 0;
            for (Order order : plan.getOrders()) {
                if (current.getId() == order.getId()) {
                    return index;
                }
                index++;
            }
        }
        return -1;
    }

    /**
     * Does nothing until the fragment is attached and the map is ready; otherwise it removes old
     * markers, places one marker at the current order and animates there at zoom 16.
     */
    private void updateMarkers() {
        if (getActivity() == null)
            return;
        if (mapView == null)
            return;
        if (map == null)
            return;
        if (markers != null) {
            for (Marker marker : markers) {
                marker.remove();
            }
        } else
            markers = new ArrayList<>();
        map.clear();
        if (destinationIcon == null) {
            Bitmap icon = AppHelper.loadDrawableAsBitmap(getContext(), R.drawable.ic_destination_blue);
            // The destination icon is built once at 70% of the drawable's size, e.g. 100x60
            // becomes 70x42, and the unscaled bitmap is recycled after scaling.
            Bitmap scaledIcon = Bitmap.createScaledBitmap(icon, (int) (.7f * icon.getWidth()), (int) (.7f * icon.getHeight()), false);
            icon.recycle();
            destinationIcon = BitmapDescriptorFactory.fromBitmap(scaledIcon);
        }
        if (adapter.getItems().size() == 0)
            return;
        if (currentPosition >= adapter.getItems().size())
            return;
        LatLng latLng = adapter.getItem(currentPosition).getDistribution().getLatLng();
        MarkerOptions markerOptions = new MarkerOptions()
                .position(latLng).icon(destinationIcon);
        Marker marker = map.addMarker(markerOptions);
        markers.add(marker);
        moveCamera(latLng, 16f);
        mapView.onResume();
    }

    /**
     * True when no order is progressing or pending; an empty order list also gives true.
     */
    private boolean isFinished() {
        for (Order order : getPlan().getOrders()) {
            if (order.isProgressing() || order.isPending()) {
                return false;
            }
        }
        return true;
    }

    private OnDistributionFragment.OnDistributionListener createListener() {
        return new OnDistributionFragment.OnDistributionListener() {
        };
    }

    /**
     * A missing key yields 0; with no saved state the field keeps its current value.
     */
    private void restoreState(Bundle bundle) {
        if (bundle != null) {
            currentPosition = bundle.getInt(KEY_POSITION, 0);
        }
    }

    private void updateAddress(View rootView) {
        if (rootView != null)
            addressView = (TextView) rootView.findViewById(R.id.addressTextView);
        if (adapter.getItems().size() > 0 && currentPosition < adapter.getItems().size()) {
            // The text address is shown only for orders that report missing coordinates and is
            // hidden otherwise.
            if (adapter.getItem(currentPosition).getDistribution().hasMissingCoordinates()) {
                addressView.setVisibility(View.VISIBLE);
                addressView.setText(adapter.getItem(currentPosition).getDistribution().getLocation().getAddress());
            } else {
                addressView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Asks the server to set the order at position to the progressing state behind a progress
     * dialog; only after success, and only while still attached, is the local order updated,
     * handed to its child fragment and brought onto the pager.
     */
    private void requestDistribution(final int position) {
        currentPosition = viewPager.getCurrentItem();
        getMainActivity().getProgressDialog().show();
        new OrderStatusRequest(getMainActivity()).updateStatus(getPlan().getOrders().get(position).getId(), Order.getProgressingState(), new OrderStatusRequest.SuccessCallback() {
            @Override
            public void onSuccess() {
                if (getActivity() == null)
                    return;
                currentPosition = position;
                getPlan().getOrders().get(position).setStatus(Order.getProgressingState());
                adapter.getItems().get(position).setDistribution(getPlan().getOrders().get(position));
                viewPager.setCurrentItem(currentPosition);
            }
        }, this
        ).execute();
    }

    private void updateProgress(View view) {
        if (view != null) {
            progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
            // The maximum is count minus one because the progress value is the zero-based
            // position, e.g. 5 orders give max 4 and the last order fills the bar.
            progressBar.setMax(getPlan().getOrders().size() - 1);
        }
        progressBar.setProgress(currentPosition);
    }

    private void onItemChanged(int position) {

    }

    private void setupMap(View view) {
        mapView = (MapView) view.findViewById(R.id.mapView);
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                if (getActivity() == null)
                    return;
                // The map is stored before the permission check, so even without location
                // permission the markers are drawn on the next page change.
                map = googleMap;
                map.getUiSettings().setMyLocationButtonEnabled(false);
                if (ActivityCompat.checkSelfPermission(mapView.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(mapView.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                map.setMyLocationEnabled(true);
                updateMarkers();
            }
        });
        // The MapView gets no saved state here.
        mapView.onCreate(null);
        MapsInitializer.initialize(mapView.getContext());
    }

    // Searches for a pending order starting at the given index, wrapping around to the start
    private int findNextAvailable(int currentPosition) {
        // The parameter shadows the field, so this search never changes the shown position; the
        // start index itself is checked first, and the loop runs once per order. Example: 4
        // orders, start 2, checks 2, 3, 0, 1.
        for (int i = 0; i < getPlan().getOrders().size(); i++) {
            if (currentPosition >= getPlan().getOrders().size()) {
                currentPosition = 0;
            }
            if (getPlan().getOrders().get(currentPosition).isPending()) {
                return currentPosition;
            }
            currentPosition++;
        }
        return -1;
    }

    private void setupViewPager(View view) {
        viewPager = (ViewPager) view.findViewById(R.id.viewPager);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Every update call passes null so the views cached in onCreateView are reused.
                currentPosition = position;
                updateMarkers();
                updateCounter(null);
                updateDistributionLabel(null);
                updateProgress(null);
                updateAddress(null);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // The adapter must exist before populateItems, which fills it; the pager is only moved to
        // the returned index in onResume.
        setupAdapter(view);
        currentPosition = populateItems();
    }

    private void setupAdapter(View view) {
        adapter = new DistributionPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(adapter);
        setupTabs(view, viewPager);
    }

    private void updateDistributionLabel(View view) {
        if (view != null)
            currentDistributionView = (TextView) view.findViewById(R.id.currentDistributionTextView);
        if (getPlan().getOrders().size() > 0)
            currentDistributionView.setBackgroundResource(getPlan().getOrders().get(currentPosition).getStatusBackground(getContext()));
        currentDistributionView.setText(AppHelper.formatPersianNumber(currentPosition + 1));
    }

    private void setupPreviousButton(View view) {
        previousButton = (Button) view.findViewById(R.id.previousButton);
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Wraps from the first order to the last, e.g. with 5 orders 0 becomes 5 and then
                // 4.
                if (currentPosition == 0) {
                    currentPosition = getPlan().getOrders().size();
                }
                currentPosition--;
                viewPager.setCurrentItem(currentPosition);
            }
        });
    }

    private void setupNextButton(View view) {
        nextButton = (Button) view.findViewById(R.id.nextButton);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Wraps from the last order to the first, e.g. with 5 orders 4 becomes -1 and then
                // 0.
                if (currentPosition == getPlan().getOrders().size() - 1) {
                    currentPosition = -1;
                }
                currentPosition++;
                viewPager.setCurrentItem(currentPosition);
            }
        });
    }

    private void updateCounter(View view) {
        if (view != null) {
            progressCounterView = (TextView) view.findViewById(R.id.progressCounterTextView);
        }
        // Formatted with the Persian locale, with a one-based position, e.g. position 2 of 5
        // orders gives the arguments 3 and 5.
        progressCounterView.setText(String.format(new Locale("fa"), getString(R.string.d_from_d), currentPosition + 1, getPlan().getOrders().size()));
    }

    /**
     * Null when no order was put in the arguments.
     */
    public Order getSelectedDistribution() {
        return (Order) getArguments().get(KEY_DISTRIBUTION_OBJECT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_on_distribution_pager, container, false);
        // Restoring comes first so that populateItems, reached through setupViewPager, sees the
        // saved position.
        restoreState(savedInstanceState);
        // The pager and adapter are set up before the map and the update methods, all of which
        // read adapter items or currentPosition.
        setupViewPager(rootView);
        setupMap(rootView);
        setupPreviousButton(rootView);
        setupNextButton(rootView);
        updateCounter(rootView);
        updateProgress(rootView);
        updateDistributionLabel(rootView);
        updateAddress(rootView);
        // The listener stays registered until onDestroy removes it.
        OrderStatusRequest.addListener(this);
        isFinished();
        return rootView;
    }

    @Override
    public void onStatusChanged(int orderId, int status) {
        if (getMainActivity() == null)
            return;
        int thisOrderIndex = 0;
        for (Order order : getPlan().getOrders()) {
            if (order.getId() == orderId) {
                getPlan().getOrders().get(thisOrderIndex).setStatus(status);
                adapter.getItem(thisOrderIndex).setDistribution(getPlan().getOrders().get(thisOrderIndex));
                if (isFinished())
                    return;
                if (status == Order.getProgressingState()) {
                    onItemChanged(orderId);
                }
                if (status == Order.getDoneState() || getPlan().getOrders().get(thisOrderIndex).isFailed()) {
                    int nextPendingOrderIndex = findNextAvailable(thisOrderIndex);
                    if (nextPendingOrderIndex != -1) {
                        requestDistribution(nextPendingOrderIndex);
                    }
                }
                return;
            }
            thisOrderIndex++;
        }
    }

    @Override
    public String getTitle() {
        return getString(R.string.orders);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(KEY_POSITION, currentPosition);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The pager is rebuilt from the plan on every resume, so its items reflect any status
        // changes written into the plan.
        currentPosition = populateItems();
        viewPager.setCurrentItem(currentPosition);
    }

    @Override
    public void onDestroy() {
        OrderStatusRequest.removeListener(this);
        super.onDestroy();
    }

    /**
     * Pager adapter over a list that it owns and exposes through getItems; populateItems clears
     * and refills that list and then calls notifyDataSetChanged.
     */
    public static class DistributionPagerAdapter extends android.support.v4.app.FragmentStatePagerAdapter {
        private List<OnDistributionFragment> items;

        public DistributionPagerAdapter(FragmentManager fm) {
            super(fm);
            initItems(fm);
        }

        private void initItems(FragmentManager fm) {
            items = new ArrayList<>();
        }

        @Override
        public int getItemPosition(Object object) {
            if (object instanceof OnDistributionFragment)
                return POSITION_NONE;
            return POSITION_UNCHANGED;
        }

        public void addItem(OnDistributionFragment fragment) {
            items.add(fragment);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return items.get(position).getTitle();
        }

        public OnDistributionFragment getItem(int position) {
            return items.get(position);
        }

        public List<OnDistributionFragment> getItems() {
            return items;
        }
    }

}

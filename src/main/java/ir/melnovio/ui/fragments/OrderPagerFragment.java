/*
 * Hosts the incoming-order pages in a ViewPager above a map that shows the route of the current
 * page's order. onCreate seeds orderFragments with a NewOrderFragment for the order in the
 * arguments; onNewOrder fetches further orders and appends pages, and each page's OrderListener
 * removes its page again on expiry or cancellation. The adapter, that listener and getCurrentOrder
 * all read the same list, and each later change is paired with notifyDataSetChanged and a new
 * order count on every page. refreshMap redraws the route once the map is ready with location
 * permission, and again on page change, map click or resume.
 */
package ir.melnovio.ui.fragments;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.MapView;

import ir.melnovio.api.ApiRequest;
import ir.melnovio.api.OrderInfo;
import ir.melnovio.api.OrderInfoV2;
import ir.melnovio.model.OrderRequest;
import ir.melnovio.util.AppHelper;
import ir.speedapp.driver.R;

import java.util.ArrayList;
import java.util.List;

public class OrderPagerFragment extends BaseFragment {
    /**
     * Arguments key for the first order; newInstance stores it and onCreate reads it.
     */
    private static final String ARG_ORDER = "oiauwndoaw36546JHgh";
    private static final String STATE_CURRENT_VIEW_PAGER_POSITION = "STATE_CURRENT_VIEW_PAGER_POSITION";
    /**
     * Pager position, updated on each page selection, saved in onSaveInstanceState and applied
     * again in onStart.
     */
    private int currentPage;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private OrderPagerAdapter adapter;
    private List<NewOrderFragment> orderFragments;
    private MapView mapView;
    private com.google.android.gms.maps.GoogleMap map;
    /**
     * Markers removed at the start of refreshMap; the list itself is passed on to
     * AppHelper.showOrderRoute.
     */
    private List<com.google.android.gms.maps.model.Marker> markers;

    /**
     * Reuses a fragment already registered under the class's simple name, and only when none
     * exists builds one with orderRequest and commits it with replace. When a fragment already
     * exists, the orderRequest argument is not used.
     */
    public static OrderPagerFragment attachTo(android.support.v4.app.FragmentManager fragmentManager, int fragmentId, OrderRequest orderRequest) {
        String tag = OrderPagerFragment.class.getSimpleName();
        OrderPagerFragment orderPagerFragment =
                (OrderPagerFragment) fragmentManager
                        .findFragmentByTag(tag);

        if (orderPagerFragment == null) {
            android.support.v4.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.setTransition(android.support.v4.app.FragmentTransaction.TRANSIT_NONE);
            orderPagerFragment = newInstance(orderRequest);
            transaction.replace(fragmentId, orderPagerFragment, tag);
            transaction.commit();
        }

        return orderPagerFragment;
    }

    public static OrderPagerFragment newInstance(OrderRequest orderRequest) {
        OrderPagerFragment fragment = new OrderPagerFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_ORDER, orderRequest);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The tabs are linked to the pager but kept hidden, and each tab's title comes from its page's
     * getTitle.
     */
    private void setupTabs(View v, ViewPager viewPager) {
        tabLayout = (TabLayout) v.findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setVisibility(View.GONE);
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null) {
                tab.setText(((BaseFragment) adapter.getItem(i)).getTitle());
            }
        }
    }

    /**
     * Assumes the pager index and orderFragments stay in step, which adapter.notifyDataSetChanged() after each list
     * change keeps true.
     */
    private OrderRequest getCurrentOrder() {
        return orderFragments.get(viewPager.getCurrentItem()).getOrder();
    }

    /**
     * Each page gets its own listener instance, but all of them work on this fragment's shared
     * list and adapter.
     */
    private NewOrderFragment.OrderListener createOrderListener() {
        return new NewOrderFragment.OrderListener() {
            @Override
            public void onOrderExpired(OrderRequest orderRequest) {
                // Walks the list with a manual index so the matching page can be removed by
                // position.
                int index = 0;
                for (NewOrderFragment orderFragment : orderFragments) {
                    if (orderFragment.getOrder() == null || orderRequest == null) {
                        index++;
                        continue;
                    }
                    if (orderFragment.getOrder().getId() == orderRequest.getId()) {
                        // The last remaining page is never removed; it stays to show its own
                        // expired or cancelled state.
                        if (orderFragments.size() <= 1) {
                            return;
                        }
                        orderFragments.remove(index);
                        adapter.notifyDataSetChanged();
                        // After removal the index points at the page that followed. With three
                        // pages and the second expiring, the pager moves to the former third page
                        // and every page shows a count of 2; an index past the end is clamped by
                        // ViewPager to the last page.
                        viewPager.setCurrentItem(index, true);
                        for (NewOrderFragment remaining : orderFragments) {
                            remaining.setOrderCount(orderFragments.size());
                        }
                        return;
                    } else {
                        index++;
                    }
                }
            }

            @Override
            public void onOrderCancelled(OrderRequest orderRequest) {
                // Cancellation is handled exactly like expiry.
                onOrderExpired(orderRequest);
            }
        };
    }

    /**
     * Needs both the MapView and the GoogleMap set in onMapReady and does nothing before that. It
     * removes the old markers, clears the map and draws the current page's order, reporting any
     * exception instead of letting it escape.
     */
    private void refreshMap() {
        if (mapView == null) return;
        if (map == null) return;
        if (markers != null) {
            for (com.google.android.gms.maps.model.Marker marker : markers) {
                marker.remove();
            }
        }

        map.clear();

        try {
            AppHelper.showOrderRoute(getMainActivity(), mapView, map,
                    getCurrentOrder(),
                    markers, (int) getResources().getDimension(R.dimen.map_padding_driver));
        } catch (Exception e) {
            AppHelper.reportException(e);
            e.printStackTrace();
        }
    }

    private void restorePage(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Falls back to 1 when the saved state lacks the key; without saved state currentPage
            // keeps its previous value, initially 0.
            currentPage = savedInstanceState.getInt(STATE_CURRENT_VIEW_PAGER_POSITION, 1);
        }
    }

    private void setupMap(View v) {
        mapView = (MapView) v.findViewById(R.id.mapView);
        mapView.getMapAsync(new com.google.android.gms.maps.OnMapReadyCallback() {
            @Override
            public void onMapReady(com.google.android.gms.maps.GoogleMap googleMap) {
                // The map can arrive after the fragment has left its activity; it is then ignored
                // and map stays unset.
                if (getActivity() == null) {
                    return;
                }
                map = googleMap;
                map.getUiSettings().setMyLocationButtonEnabled(false);
                // Without fine or coarse location permission the callback returns here. No delayed
                // refresh is scheduled then, so the route appears only after a click, page change
                // or onResume().
                if (android.support.v4.app.ActivityCompat.checkSelfPermission(mapView.getContext(), "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED &&
                        android.support.v4.app.ActivityCompat.checkSelfPermission(mapView.getContext(), "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                map.setMyLocationEnabled(true);

                // With permission granted, the first route is drawn one second after the map is
                // ready.
                mapView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshMap();
                    }
                }, 1000);
            }
        });
        // MapView needs onCreate before use; onResume, onPause and onDestroyView forward the rest
        // of its lifecycle.
        mapView.onCreate(null);
        mapView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refreshMap();
            }
        });
        com.google.android.gms.maps.MapsInitializer.initialize(mapView.getContext());
    }

    private void setupViewPager(View v) {
        viewPager = (ViewPager) v.findViewById(R.id.viewPager);
        // Keeps up to ten pages on each side of the current one, so their views stay built while
        // the driver swipes.
        viewPager.setOffscreenPageLimit(10);
        setupAdapter(v);
    }

    private void setupAdapter(View v) {
        adapter = new OrderPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // currentPage follows the pager so that onSaveInstanceState stores the page in
                // view.
                currentPage = position;
                refreshMap();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        setupTabs(v, viewPager);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_order_pager, container, false);
        restorePage(savedInstanceState);
        setupViewPager(v);
        setupMap(v);

        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        orderFragments = new ArrayList<>();
        // The list is built in onCreate rather than onCreateView, so it outlives view recreation,
        // and the first page holds the argument order.
        NewOrderFragment fragment = NewOrderFragment.newInstance(getArguments().getParcelable(ARG_ORDER));
        fragment.setListener(createOrderListener());
        orderFragments.add(fragment);
    }

    @Override
    public boolean shouldShowBackMenu(Menu menu, MenuInflater inflater, boolean isRoot) {
        return false;
    }

    @Override
    public String getTitle() {
        return getString(R.string.orders);
    }

    @Override
    public void onNewOrder(int id) {
        super.onNewOrder(id);
        new OrderInfoV2(getMainActivity()).fetchOrderInfo(id, new OrderInfo.OrderInfoListener() {
            @Override
            public void onOrderInfo(OrderRequest orderRequest) {
                // Orders already in a final status are dropped without adding a page.
                if (orderRequest.isFinalStatus()) {
                    return;
                }

                NewOrderFragment fragment = NewOrderFragment.newInstance(orderRequest);
                orderFragments.add(fragment);
                fragment.setListener(createOrderListener());
                // Every page, including the new one, is given the new total.
                for (NewOrderFragment newOrderFragment : orderFragments) {
                    newOrderFragment.setOrderCount(orderFragments.size());
                }
                adapter.notifyDataSetChanged();
            }
        }, new ApiRequest.RequestCallback() {

            @Override
            public void showRetryDialog(View.OnClickListener retryListener) {

            }

            @Override
            public void onRefreshed(ApiRequest apiRequest) {

            }

            @Override
            public void onException(Exception e) {

            }

            @Override
            public void onServerError(String title, int code, String message) {

            }

            @Override
            public void showMessage(View.OnClickListener listener) {

            }

            @Override
            public void onUnauthorized() {

            }
        }).execute();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Selects the page chosen before recreation; ViewPager clamps it when fewer pages exist,
        // so the default 1 with a single page lands on page 0.
        viewPager.setCurrentItem(currentPage);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(STATE_CURRENT_VIEW_PAGER_POSITION, currentPage);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // MapView requires its resume call to be forwarded; the route is then redrawn for the
        // current page.
        mapView.onResume();
        refreshMap();
    }

    @Override
    public void onPause() {
        // Forwards pause to the MapView before the fragment itself pauses.
        mapView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Destroys the MapView together with the view that holds it.
        mapView.onDestroy();
        super.onDestroyView();
    }

    /**
     * Serves pages straight from orderFragments, so the list order is the page order and the list
     * size is the page count.
     */
    public class OrderPagerAdapter extends android.support.v4.app.FragmentStatePagerAdapter {

        public OrderPagerAdapter(android.support.v4.app.FragmentManager fm) {
            super(fm);
            bindFragmentManager(fm);
        }

        private void bindFragmentManager(android.support.v4.app.FragmentManager fm) {
        }

        @Override
        public int getItemPosition(Object object) {
            // no fixed position: pages are rebuilt whenever the list changes
            return POSITION_NONE;
        }

        @Override
        public android.support.v4.app.Fragment getItem(int position) {
            return orderFragments.get(position);
        }

        @Override
        public int getCount() {
            return orderFragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return orderFragments.get(position).getTitle();
        }
    }
}

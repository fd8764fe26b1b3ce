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

/**
 * Hosts one NewOrderFragment page per pending order above a map that shows the route of the
 * current page.
 */
public class OrderPagerFragment extends BaseFragment {
    private static final String ARG_ORDER = "oiauwndoaw36546JHgh";
    private static final String STATE_CURRENT_VIEW_PAGER_POSITION = "STATE_CURRENT_VIEW_PAGER_POSITION";
    private int currentPage;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private OrderPagerAdapter adapter;
    private List<NewOrderFragment> orderFragments;
    private MapView mapView;
    private com.google.android.gms.maps.c map;
    private List<com.google.android.gms.maps.model.c> markers;

    /**
     * Looks the pager up by its class name tag. A new pager is created and added only when none
     * exists, so a later call returns the existing one and its orderRequest is ignored.
     */
    public static OrderPagerFragment attachTo(android.support.v4.app.o fragmentManager, int fragmentId, OrderRequest orderRequest) {
        String tag = OrderPagerFragment.class.getSimpleName();
        OrderPagerFragment orderPagerFragment =
                (OrderPagerFragment) fragmentManager
                        .a(tag);

        if (orderPagerFragment == null) {
            android.support.v4.app.u transaction = fragmentManager.a();
            transaction.a(0);
            orderPagerFragment = newInstance(orderRequest);
            transaction.b(fragmentId, orderPagerFragment, tag);
            transaction.d();
        }

        return orderPagerFragment;
    }

    public static OrderPagerFragment newInstance(OrderRequest orderRequest) {
        OrderPagerFragment fragment = new OrderPagerFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_ORDER, orderRequest);
        fragment.g(args);
        return fragment;
    }

    /**
     * The tabs are hidden but still get titles from each page's getTitle, which is empty for order
     * pages.
     */
    private void setupTabs(View v, ViewPager viewPager) {
        tabLayout = (TabLayout) v.findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setVisibility(View.GONE);
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.e tab = tabLayout.a(i);
            if (tab != null) {
                tab.a(((BaseFragment) adapter.a(i)).getTitle());
            }
        }
    }

    /**
     * Assumes the pager index and orderFragments stay in step, which adapter.c() after each list
     * change keeps true.
     */
    private OrderRequest getCurrentOrder() {
        return orderFragments.get(viewPager.getCurrentItem()).getOrder();
    }

    /**
     * Expiry and cancellation both remove the matching page. The last remaining page is never
     * removed, so the pager is never empty.
     */
    private NewOrderFragment.OrderListener createOrderListener() {
        NewOrderFragment.OrderListener orderListener = new NewOrderFragment.OrderListener() {
            @Override
            public void onOrderExpired(OrderRequest orderRequest) {
                int index = 0;
                for (NewOrderFragment orderFragment : orderFragments) {
                    if (orderFragment.getOrder() == null || orderRequest == null) {
                        index++;
                        continue;
                    }
                    if (orderFragment.getOrder().getId() == orderRequest.getId()) {
                        if (orderFragments.size() <= 1) {
                            return;
                        }
                        // After removal the pager moves to the same index, which now holds the
                        // following page.
                        orderFragments.remove(index);
                        adapter.c();
                        viewPager.a(index, true);
                        orderFragment.setOrderCount(orderFragments.size());
                        return;
                    } else {
                        index++;
                    }
                }
            }

            @Override
            public void onOrderCancelled(OrderRequest orderRequest) {
                onOrderExpired(orderRequest);
            }
        };
        return orderListener;
    }

    /**
     * Does nothing until both the view and the map are ready. Old markers are removed before the
     * route of the current order is drawn, and any drawing failure is reported rather than thrown.
     */
    private void refreshMap() {
        if (mapView == null) return;
        if (map == null) return;
        if (markers != null) {
            for (com.google.android.gms.maps.model.c marker : markers) {
                marker.a();
            }
        }

        map.b();

        try {
            AppHelper.showOrderRoute(getMainActivity(), mapView, map,
                    getCurrentOrder(),
                    markers, (int) m().getDimension(R.dimen.map_padding_driver));
        } catch (Exception e) {
            AppHelper.reportException(e);
            e.printStackTrace();
        }
    }

    /**
     * With saved state but no stored position the page defaults to 1. Without saved state
     * currentPage keeps its previous value.
     */
    private void restorePage(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            currentPage = savedInstanceState.getInt(STATE_CURRENT_VIEW_PAGER_POSITION, 1);
        }
    }

    private void setupMap(View v) {
        mapView = (MapView) v.findViewById(R.id.mapView);
        mapView.a(new com.google.android.gms.maps.e() {
            @Override
            public void a(com.google.android.gms.maps.c googleMap) {
                if (l() == null) {
                    return;
                }
                map = googleMap;
                map.c().a(false);
                // Without fine or coarse location permission the callback returns here. No delayed
                // refresh is scheduled then, so the route appears only after a click, page change
                // or u().
                if (android.support.v4.app.a_2.b(mapView.getContext(), "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED &&
                        android.support.v4.app.a_2.b(mapView.getContext(), "android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                map.a(true);

                // The first route draw waits 1000 ms after the map callback.
                mapView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshMap();
                    }
                }, 1000);
            }
        });
        mapView.a((Bundle) null);
        mapView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                refreshMap();
            }
        });
        com.google.android.gms.maps.d.a(mapView.getContext());
    }

    private void setupViewPager(View v) {
        viewPager = (ViewPager) v.findViewById(R.id.viewPager);
        // Keeps up to 10 pages on each side alive, so the countdowns of off-screen orders keep
        // running.
        viewPager.setOffscreenPageLimit(10);
        setupAdapter(v);
    }

    private void setupAdapter(View v) {
        adapter = new OrderPagerAdapter(o());
        viewPager.setAdapter(adapter);
        viewPager.a(new ViewPager.f() {
            @Override
            public void a(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void b(int position) {
                refreshMap();
            }

            @Override
            public void a(int state) {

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

    /**
     * The list starts with the order passed to newInstance, with the same listener that pages
     * added later get.
     */
    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        orderFragments = new ArrayList<>();
        NewOrderFragment fragment = NewOrderFragment.newInstance(h().getParcelable(ARG_ORDER));
        fragment.setListener(createOrderListener());
        orderFragments.add(fragment);
    }

    @Override
    public boolean shouldShowBackMenu(Menu menu, MenuInflater inflater, boolean isRoot) {
        return false;
    }

    @Override
    public String getTitle() {
        return a(R.string.orders);
    }

    /**
     * Fetches the order for the given id and adds it as a new page unless it is in a final status.
     * Every page then gets the new total. Request failures are ignored without feedback.
     */
    @Override
    public void onIndexChanged(int id) {
        super.onIndexChanged(id);
        new OrderInfoV2(getMainActivity()).fetchOrderInfo(id, new OrderInfo.OrderInfoListener() {
            @Override
            public void onOrderInfo(OrderRequest orderRequest) {
                if (orderRequest.isFinalStatus()) {
                    return;
                }

                NewOrderFragment fragment = NewOrderFragment.newInstance(orderRequest);
                orderFragments.add(fragment);
                fragment.setListener(createOrderListener());
                for (NewOrderFragment newOrderFragment : orderFragments) {
                    newOrderFragment.setOrderCount(orderFragments.size());
                }
                adapter.c();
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
        }).execute2();
    }

    @Override
    public void d() {
        super.d();
        viewPager.setCurrentItem(currentPage);
    }

    @Override
    public void e(Bundle outState) {
        outState.putInt(STATE_CURRENT_VIEW_PAGER_POSITION, currentPage);
        super.e(outState);
    }

    @Override
    public void u() {
        super.u();
        refreshMap();
    }

    public class OrderPagerAdapter extends android.support.v4.app.t {

        public OrderPagerAdapter(android.support.v4.app.o fm) {
            super(fm);
            bindFragmentManager(fm);
        }

        private void bindFragmentManager(android.support.v4.app.o fm) {
        }

        @Override
        public int a(Object object) {
            // no fixed position: pages are rebuilt whenever the list changes
            return -2;
        }

        @Override
        public android.support.v4.app.j a(int position) {
            return orderFragments.get(position);
        }

        @Override
        public int b() {
            return orderFragments.size();
        }

        @Override
        public CharSequence b(int position) {
            return orderFragments.get(position).getTitle();
        }
    }
}

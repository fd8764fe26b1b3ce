/*
 * Hosts the driver's five main sections under a bottom navigation bar, switching between them by
 * hiding and showing child fragments rather than replacing them. Tapping an item calls
 * showFragment, which hides every cached section and then adds or re-shows the one for that item,
 * keyed by its class simple name. The selected item comes from the creation arguments or saved
 * state and is applied in onCreateView. onCreateView also fetches push orders to set a badge on
 * the service item and to jump to a single order or to the service tab. onCreate must run before
 * the view is built, since it fills the section cache that showFragment reads.
 */
package ir.melnovio.ui.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ir.melnovio.api.ApiRequest;
import ir.melnovio.api.PushOrders;
import ir.melnovio.model.DriverProfile;
import ir.melnovio.model.OrderRequest;
import ir.melnovio.ui.activities.OnServiceActivity;
import ir.melnovio.util.AppHelper;
import ir.speedapp.driver.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BottomNavigationFragment extends BaseFragment{
    /**
     * Argument key for the item to select first; it is only read in onCreate when there is no
     * saved state.
     */
    private static final String BOTTOM_NAVIGATION_ITEM_ID_KEY = "oiudw876876uaou098aisdh";
    private BottomNavigationView bottomNavigation;
    /**
     * Used if neither arguments nor saved state set a value before setupBottomNavigation applies
     * it.
     */
    private int selectedItemId = R.id.menu_profile;
    /**
     * Section fragments keyed by class simple name, which is also each one's tag in the child
     * fragment manager; a null value means that section has not been added yet.
     */
    private Map<String,BaseFragment> fragments;


    /**
     * Returns the instance already registered under this class's simple name, or creates one with
     * the given starting item and replaces the container's content with it. An existing instance
     * is returned as is, so defaultSelectedItem is then ignored.
     */
    public static BottomNavigationFragment obtain(android.support.v4.app.FragmentManager fragmentManager, int containerId
            ,int defaultSelectedItem) {

        String fragmentTag = BottomNavigationFragment.class.getSimpleName();
        BottomNavigationFragment fragment = (BottomNavigationFragment) fragmentManager
                .findFragmentByTag(fragmentTag);
        if (fragment == null) {
            android.support.v4.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.setTransition(android.support.v4.app.FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            fragment = BottomNavigationFragment.newInstance(defaultSelectedItem);
            fragmentTransaction.replace(containerId, fragment, fragmentTag);
            fragmentTransaction.commit();
        }
        return fragment;

    }

    /**
     * Looks up each section by its tag in the child fragment manager. This is called after
     * super.onCreate, so sections the manager has recreated are picked up here. On a fresh start
     * every value is null.
     */
    private void initFragments() {
        fragments = new HashMap<>();
        fragments.put(ProfileFragment.class.getSimpleName(),(BaseFragment)getChildFragmentManager().findFragmentByTag(ProfileFragment.class.getSimpleName()));
        fragments.put(FinanceFragment.class.getSimpleName(),(BaseFragment) getChildFragmentManager().findFragmentByTag(FinanceFragment.class.getSimpleName()));
        fragments.put(RankingPagerFragment.class.getSimpleName(),(BaseFragment) getChildFragmentManager().findFragmentByTag(RankingPagerFragment.class.getSimpleName()));
        fragments.put(ToolsFragment.class.getSimpleName(),(BaseFragment) getChildFragmentManager().findFragmentByTag(ToolsFragment.class.getSimpleName()));
        fragments.put(ServicePagerFragment.class.getSimpleName(),(BaseFragment) getChildFragmentManager().findFragmentByTag(ServicePagerFragment.class.getSimpleName()));
    }

    /**
     * Asks for pending push orders for the current driver and reacts to the count. Example: 0
     * orders removes the service badge. 1 order badges the item and opens OnServiceActivity with
     * that order. 3 orders badge it with the formatted 3 and switch the bar to the service tab,
     * which shows that section through the listener.
     */
    private void loadOrders() {
        new PushOrders(getMainActivity()).fetchPushOrders(DriverProfile.getCurrent(getMainActivity()).getId(), new PushOrders.PushOrdersListener() {
            @Override
            public void onPushOrdersLoaded(List<OrderRequest> orders) {
                // The response can arrive late, so nothing is touched once getActivity() returns null.
                if (getActivity() == null) return;
                if (orders.size() > 0){
                    setBadge(R.id.menu_service, AppHelper.formatPersianNumber(orders.size()));
                    if (orders.size() == 1){
                        Intent intent = new Intent(getMainActivity(), OnServiceActivity.class);
                        intent.putExtra("awlkudnaow87iuads73w", orders.get(0));
                        startActivity(intent);
                    }else {
                        selectedItemId = R.id.menu_service;
                        bottomNavigation.setSelectedItemId(selectedItemId);
                    }
                }else {
                    removeBadge(R.id.menu_service);
                }
            }
        }, new ApiRequest.RequestCallback(){
            @Override
            public void showRetryDialog(View.OnClickListener retryListener) {}

            @Override
            public void onRefreshed(ApiRequest request) {}

            @Override
            public void onException(Exception e) {}

            @Override
            public void onServerError(String message, int code, String details) {}

            @Override
            public void showMessage(View.OnClickListener retryListener) {}

            @Override
            public void onUnauthorized() {}
        }).execute();

    }

    /**
     * Every non-null cached section goes to hideFragment, including the one about to be shown.
     * Map entries are kept so those instances can be reused.
     */
    private void hideFragments() {
        for (String key : fragments.keySet()){
            if (fragments.get(key) != null){
                hideFragment(fragments.get(key));
            }
        }
    }

    /**
     * Must run before loadOrders, whose callback uses bottomNavigation.
     */
    private void setupBottomNavigation(View container) {
        bottomNavigation = (BottomNavigationView) container.findViewById(R.id.bottomNavigation);
        bottomNavigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                // Each branch builds a new instance. showFragment keeps it only when no section
                // with that tag is cached or already added.
                selectedItemId = item.getItemId();
                switch (item.getItemId()){
                    case R.id.menu_profile:
                        showFragment(ProfileFragment.newInstance());
                        break;
                    case R.id.menu_service:
                        showFragment(ServicePagerFragment.newInstance());
                        break;
                    case R.id.menu_tools:
                        showFragment(ToolsFragment.newInstance());
                        break;
                    case R.id.menu_finance:
                        showFragment(FinanceFragment.newInstance());
                        break;
                    case R.id.menu_ranking:
                        showFragment(RankingPagerFragment.newInstance());
                        break;
                }
                // Returning true lets the bar mark the tapped item as selected.
                return true;
            }
        });

        // setSelectedItemId fires the listener above, so this is what shows the first section.
        bottomNavigation.setSelectedItemId(selectedItemId);

    }

    /**
     * The starting item id is kept in the arguments; onCreate() reads it back only when there is no saved
     * state.
     */
    public static BottomNavigationFragment newInstance(int bottomNavigationItemId){
        BottomNavigationFragment fragment = new BottomNavigationFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(BOTTOM_NAVIGATION_ITEM_ID_KEY, bottomNavigationItemId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @SuppressLint("RestrictedApi")
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bottom_navigation, container, false);
        // A saved id overrides the one set in onCreate(). The key must match the one written in onSaveInstanceState().
        if (savedInstanceState != null){
            // Example: after rotation on the finance tab, this restores menu_finance before
            // setupBottomNavigation shows it.
            selectedItemId = savedInstanceState.getInt("mCurrentBottomNavigationItemId");
        }
        setupBottomNavigation(view);
        //get push orders
        loadOrders();
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the bar's current selection rather than selectedItemId, under the key read back in
        // onCreateView and onCreate().
        outState.putInt("mCurrentBottomNavigationItemId", bottomNavigation.getSelectedItemId());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initFragments();
        selectedItemId = savedInstanceState == null ? getArguments().getInt(BOTTOM_NAVIGATION_ITEM_ID_KEY)
                : savedInstanceState.getInt("mCurrentBottomNavigationItemId");
    }

    /**
     * Runs the hide immediately through executePendingTransactions, so it has taken effect before
     * showFragment starts its own transaction.
     */
    public void hideFragment(BaseFragment fragment) {
        android.support.v4.app.FragmentManager fragmentManager = getChildFragmentManager();
        android.support.v4.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setTransition(android.support.v4.app.FragmentTransaction.TRANSIT_NONE);
        fragmentTransaction.hide(fragment);
        fragmentTransaction.commit();
        fragmentManager.executePendingTransactions();
    }

    @Override
    public boolean shouldShowBackMenu(Menu menu, MenuInflater menuInflater, boolean hasDrawer) {
        return false;
    }

    @Override
    public String getTitle() {
        return "";
    }

    public BottomNavigationView getBottomNavigation() {
        return bottomNavigation;
    }

    /**
     * Hides all cached sections, then chooses which instance to show. If nothing is cached under
     * the tag but the child manager already holds it, the held instance is cached and reused. If
     * neither has it, the passed instance is cached and added to R.id.frame. If it is cached, the
     * cached one is reused. Example: the first tap on ranking adds a new RankingPagerFragment, and
     * a later tap only shows the same instance again. The transaction is executed at once so the
     * next lookup by tag sees the fragment.
     */
    public void showFragment(BaseFragment fragment) {
        String tag = fragment.getClass().getSimpleName();
        android.support.v4.app.FragmentManager fragmentManager = getChildFragmentManager();
        hideFragments();
        boolean alreadyAdded = false;

        if (fragments.get(tag) == null){
            BaseFragment existing = (BaseFragment) fragmentManager.findFragmentByTag(tag);
            if (existing == null) {
                fragments.put(tag, fragment);
            }else {
                fragments.put(tag, existing);
                fragment = existing;
                alreadyAdded = true;
            }
        }else {
            fragment = fragments.get(tag);
            alreadyAdded = true;
            // A reused service section is not recreated, so its status is checked again each time
            // it comes back into view.
            if (fragment instanceof ServicePagerFragment){
                ((ServicePagerFragment)fragment).checkServiceStatus();
            }
        }
        android.support.v4.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setTransition(android.support.v4.app.FragmentTransaction.TRANSIT_NONE);
        if (!alreadyAdded){
            fragmentTransaction.add(R.id.frame, fragment, tag);
        }
        fragmentTransaction.show(fragment);
        fragmentTransaction.commit();
        fragmentManager.executePendingTransactions();

    }

    /**
     * Finds the item's index by inflating the same menu resource into a throwaway PopupMenu and
     * scanning for the id. It then uses that index as the child position inside the bar's menu
     * view and removes the child with id badgeLayout, if one is there.
     */
    public void removeBadge(int menuIconResourceID) {
        int itemPosition;
        PopupMenu popup = new PopupMenu(getMainActivity(), bottomNavigation);
        getMainActivity().getMenuInflater().inflate(R.menu.bottom_navigation, popup.getMenu());
        for (itemPosition = 0; itemPosition < popup.getMenu().size(); itemPosition++) {
            if (popup.getMenu().getItem(itemPosition).getItemId() == menuIconResourceID) {
                break;
            }
        }
        // The menu view is the bar's first child, and its children are the item views in menu
        // order.
        android.support.design.internal.BottomNavigationMenuView menuView = (android.support.design.internal.BottomNavigationMenuView) bottomNavigation.getChildAt(0);
        android.support.design.internal.BottomNavigationItemView itemView = (android.support.design.internal.BottomNavigationItemView) menuView.getChildAt(itemPosition);
        View icon = itemView.findViewById(R.id.badgeLayout);
        if (icon != null){
            itemView.removeView(icon);
        }

    }

    /**
     * Finds the item's position the same way removeBadge does, for example index 2 if the id is
     * the third menu entry, and attaches a newly inflated badge view showing value to that item
     * view.
     */
    public void setBadge(int menuIconResourceId, String value) {
        int itemPosition;
        PopupMenu popup = new PopupMenu(getMainActivity(), bottomNavigation);
        getMainActivity().getMenuInflater().inflate(R.menu.bottom_navigation, popup.getMenu());
        for (itemPosition = 0; itemPosition < popup.getMenu().size(); itemPosition++) {
            if (popup.getMenu().getItem(itemPosition).getItemId() == menuIconResourceId) {
                break;
            }
        }
        android.support.design.internal.BottomNavigationMenuView menuView = (android.support.design.internal.BottomNavigationMenuView) bottomNavigation.getChildAt(0);
        android.support.design.internal.BottomNavigationItemView itemView = (android.support.design.internal.BottomNavigationItemView) menuView.getChildAt(itemPosition);
        // menuView is passed only as the parent for layout parameters; the badge is attached to
        // the item view below instead.
        View badge = LayoutInflater.from(getMainActivity()).inflate(R.layout.notification_badge, menuView, false);
        TextView badgeTextView = (TextView) badge.findViewById(R.id.notifications_badge);
        badgeTextView.setText(value);

        itemView.addView(badge);

    }

}

/*
 * Shows two child pages (an invitation page and a score page) in a tabbed pager and keeps track of
 * which page is selected. onCreate makes an empty list, and onCreateView restores the saved index,
 * configures the pager, builds the adapter that refills the shared list, and labels the tabs. The
 * index is updated by a page listener, saved in onSaveInstanceState and applied again in onStart.
 * onNewOrder fetches the order's details and refreshes the adapter when that succeeds.
 */
package ir.melnovio.ui.fragments;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import ir.melnovio.api.ApiRequest;
import ir.melnovio.api.OrderInfo;
import ir.melnovio.api.OrderInfoV2;
import ir.melnovio.model.OrderRequest;
import ir.speedapp.driver.R;

import java.util.ArrayList;
import java.util.List;

public class RankingPagerFragment extends BaseFragment {

    /**
     * Shared with the inner adapter, which replaces it and then reads it for every page, count and
     * title.
     */
    private List<BaseFragment> fragments;
    private ViewPager viewPager;
    /**
     * Index of the selected page, restored from and saved under the same bundle key; it stays 0
     * when there is no saved bundle.
     */
    private int currentPosition;

    private RankingPagerAdapter adapter;

    private TabLayout tabLayout;

    private void setupTabs(View rootView, ViewPager viewPager) {
        tabLayout = (TabLayout) rootView.findViewById(R.id.tab_layout);
        // Needs the adapter already set, because the tabs are built from its pages; setupAdapter
        // calls this only after setAdapter.
        tabLayout.setupWithViewPager(viewPager);
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab t = tabLayout.getTabAt(i);
            if (t != null) {
                // The cast holds because every entry getItem(i) returns comes from the BaseFragment
                // list.
                BaseFragment frag = (BaseFragment) adapter.getItem(i);
                // Uses the same getTitle source as getPageTitle, so the label is the same either
                // way.
                t.setText(frag.getTitle());
            }
        }
    }

    @Override
    public String getTitle() {
        return getString(R.string.orders);
    }

    public static RankingPagerFragment newInstance() {

        RankingPagerFragment fragment = new RankingPagerFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // The key must match the one written in onSaveInstanceState; a bundle without it
            // yields 1.
            currentPosition = savedInstanceState.getInt("STATE_CURRENT_VIEW_PAGER_POSITION", 1);
        }
    }
    private void setupViewPager(View rootView) {
        viewPager = (ViewPager) rootView.findViewById(R.id.viewPager);
        // A limit of 5 is above the two pages, so once both are created neither is torn down when
        // swiping.
        viewPager.setOffscreenPageLimit(5);
        // Posting runs this after the current UI pass, when setupAdapter has attached the adapter;
        // index 1 is the score page from populateFragments.
        viewPager.post(() -> viewPager.setCurrentItem(1));
        setupAdapter(rootView);
    }

    private void setupAdapter(View rootView) {
        // The adapter constructor replaces the list made in onCreate(Bundle), so the pages are always the
        // two added in populateFragments.
        adapter = new RankingPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float v, int i1) {

            }

            @Override
            public void onPageScrollStateChanged(int position) {

            }

            @Override
            public void onPageSelected(int position) {
                currentPosition = position;
            }
        });
        setupTabs(rootView,viewPager);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_ranking_pager, container, false);
        // The index read here is applied later, in onStart.
        restoreState(savedInstanceState);
        setupViewPager(rootView);

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragments = new ArrayList<>();
    }

    @Override
    public boolean shouldShowBackMenu(Menu menu, MenuInflater inflater, boolean isOpened) {
        updateActivityAppState();
        return false;
    }

    @Override
    public void onNewOrder(int orderId) {
        // The base handling runs before the fetch is started.
        super.onNewOrder(orderId);
        ApiRequest.RequestCallback callback = new ApiRequest.RequestCallback() {
            @Override
            public void onRefreshed(ApiRequest request) {

            }

            @Override
            public void onServerError(String errorMessage, int type, String title) {

            }

            @Override
            public void onException(Exception exp) {

            }

            @Override
            public void showMessage(View.OnClickListener clickListener) {

            }

            @Override
            public void showRetryDialog(View.OnClickListener retryListener) {

            }

            @Override
            public void onUnauthorized() {

            }
        };
        OrderInfoV2 orderInfo = new OrderInfoV2(getMainActivity());
        // Error, exception and unauthorized replies reach empty handlers, so only a successful
        // fetch has an effect: adapter.notifyDataSetChanged() is called.
        orderInfo.fetchOrderInfo(orderId, new OrderInfo.OrderInfoListener() {
            @Override
            public void onOrderInfo(OrderRequest orderInfo) {
                // The fetched OrderRequest is not read; with the adapter's default
                // getItemPosition, pages that already exist are kept rather than rebuilt.
                adapter.notifyDataSetChanged();
            }
        }, callback).execute();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reapplies the position last selected or restored.
        viewPager.setCurrentItem(currentPosition);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Written under the key restoreState reads.
        outState.putInt("STATE_CURRENT_VIEW_PAGER_POSITION", currentPosition);
        super.onSaveInstanceState(outState);
    }

    /**
     * An inner class so it can fill and read the outer list and call getString.
     */
    public class RankingPagerAdapter extends android.support.v4.app.FragmentStatePagerAdapter {
        public RankingPagerAdapter(android.support.v4.app.FragmentManager fm) {
            super(fm);
            populateFragments(fm);
        }

        private void populateFragments(android.support.v4.app.FragmentManager fm) {
            // Index 0 is the invitation page and index 1 the score page; getItem returns these
            // same instances each time instead of making new ones.
            fragments = new ArrayList<>();
            fragments.add(InvitationFragment.newInstance(RankingPagerFragment.this.getString(R.string.introduction_to_the_speed)));
            fragments.add(BikeRankFragment.newInstance(RankingPagerFragment.this.getString(R.string.your_score)));
        }

        @Override
        public android.support.v4.app.Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Each page supplies its own title, so the tab labels follow the child fragments.
            return fragments.get(position).getTitle();
        }
    }

}

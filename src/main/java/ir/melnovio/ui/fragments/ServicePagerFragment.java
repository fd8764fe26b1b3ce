/*
 * Shows service pages in a tabbed pager: a history page, a current-service page and, when auth and
 * session allow, one distribution page. onCreate makes an empty list, and onCreateView restores
 * the page index, sets up the pager and an adapter that fills the list once, labels the tabs, then
 * runs checkServiceStatus. Without a stored token a submit flow runs first; with a token but no
 * phone number in the session, the user lookup runs directly. The lookup stores the session, may
 * append the distribution page and refreshes the adapter.
 */
package ir.melnovio.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import ir.melnovio.api.ApiRequest;
import ir.melnovio.order.api.OrderSubmitFlow;
import ir.melnovio.order.api.PhoneLookupRequest;
import ir.melnovio.model2.Session;
import ir.melnovio.ui.activities.MainActivity;
import ir.speedapp.driver.R;

import java.util.ArrayList;
import java.util.List;

public class ServicePagerFragment extends BaseFragment{

    /**
     * Shared with the inner adapter: history at 0, current service at 1, and the distribution
     * page, if added, at 2.
     */
    private List<BaseFragment> fragments;
    private ViewPager viewPager;
    /**
     * With no saved state the pager opens on index 1, the current-service page.
     */
    private int currentPosition = 1;
    private ServicePagerAdapter adapter;

    private TabLayout tabLayout;

    private void setupTabs(View rootView, ViewPager viewPager) {
        tabLayout = (TabLayout) rootView.findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(viewPager);
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            TabLayout.Tab t = tabLayout.getTabAt(i);
            if (t != null) {
                BaseFragment frag = (BaseFragment) adapter.getItem(i);
                t.setText(frag.getTitle());
            }
        }
    }

    private void handleVerification(ApiRequest.VerificationData auth) {
        // Looks up the session by the verified phone number and stores it. It then adds the
        // distribution tab and calls adapter.notifyDataSetChanged() once the list may have grown.
        new PhoneLookupRequest(getMainActivity())
                .fetchByPhone(auth.getPhoneNumber(), new PhoneLookupRequest.UserCallback() {
                    @Override
                    public void onUser(Session session) {
                        Session.saveSession(getMainActivity(), session);
                        Intent intent = new Intent(getMainActivity(), MainActivity.class);
                        // Must come before adapter.notifyDataSetChanged(). The tab is added only if the session just
                        // saved reports logged in.
                        addDistributionTab();
                        adapter.notifyDataSetChanged();
                    }

                }, this).execute();
    }

    @Override
    public String getTitle() {
        return getString(R.string.service);
    }

    public static ServicePagerFragment newInstance() {

        ServicePagerFragment fragment = new ServicePagerFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    private void addDistributionTab() {
        // Scanning by type keeps at most one distribution page, so calling this again after a
        // repeated verification adds nothing.
        boolean exists = false;
        if (fragments != null) {
            for (BaseFragment f : fragments) {
                if (f instanceof DistributionsServiceFragment) {
                    exists = true;
                    break;
                }
            }
        }
        if (!exists) {
            Session serverSession = Session.getInstance(getMainActivity());
            // Reads the session singleton, so the session must be saved before this call for a
            // fresh login to count.
            if (serverSession.isLoggedIn()) {
                // Appended at the end, so it takes index 2 after the two fixed pages.
                fragments.add(DistributionsServiceFragment.newInstance(getString(R.string.distribution)));
            }
        }
    }

    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // A bundle without the key yields 1; with no bundle, the field keeps its initial 1.
            currentPosition = savedInstanceState.getInt("STATE_CURRENT_VIEW_PAGER_POSITION", 1);
        }
    }
    private void setupViewPager(View rootView) {
        viewPager = (ViewPager) rootView.findViewById(R.id.viewPager);
        // The limit of 5 covers all three possible pages, so none is destroyed while swiping.
        viewPager.setOffscreenPageLimit(5);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float v, int i1) {

            }

            @Override
            public void onPageScrollStateChanged(int position) {

            }

            @Override
            public void onPageSelected(int position) {
                // Records the reported position so onSaveInstanceState(Bundle) saves the page last passed to onPageSelected.
                currentPosition = position;
            }
        });
        // Posted so that it runs after setupAdapter has attached the adapter; for example, a
        // restored 2 selects the distribution page only if it was added.
        viewPager.post(() -> viewPager.setCurrentItem(currentPosition));
        setupAdapter(rootView);
    }

    private void setupAdapter(View rootView) {
        // Building the adapter fills the list when it is empty.
        adapter = new ServicePagerAdapter(getChildFragmentManager());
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
            }
        });
        // Called after setAdapter, since the tabs are created from the adapter's pages.
        setupTabs(rootView, viewPager);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_service_pager, container, false);
        restoreState(savedInstanceState);
        setupViewPager(rootView);
        // Runs after the pager and adapter exist, because a successful verification adds a page
        // and calls adapter.notifyDataSetChanged().
        checkServiceStatus();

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

    public void checkServiceStatus() {
        ApiRequest.VerificationData authData = ApiRequest.loadAuth(getMainActivity());
        // Without a token, the submit flow runs first, and only its success passes the same
        // authData on to handleVerification.
        if (!authData.hasToken()) {
            new OrderSubmitFlow(getContext())
                    .init(authData, new OrderSubmitFlow.FlowCallback() {
                        @Override
                        public void onSuccess() {
                            handleVerification(authData);
                        }
                    }, this).execute();
        } else {
            Session serverSession = Session.getInstance(getMainActivity());
            // With a token, the lookup runs only when the stored session has an empty phone
            // number; a session that already has one leaves the pages unchanged.
            if (serverSession.getPhoneNumber().isEmpty())
                handleVerification(authData);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Written under the key restoreState reads.
        outState.putInt("STATE_CURRENT_VIEW_PAGER_POSITION", currentPosition);
        super.onSaveInstanceState(outState);
    }

    public class ServicePagerAdapter extends android.support.v4.app.FragmentStatePagerAdapter {
        public ServicePagerAdapter(android.support.v4.app.FragmentManager fm) {
            super(fm);
            populateFragments(fm);
        }

        private void populateFragments(android.support.v4.app.FragmentManager fm) {
            // The list outlives the view, because onCreate is not run again when only the view is
            // rebuilt; the size check stops a new adapter from adding the pages a second time.
            if (fragments.size() == 0) {
                fragments.add(HistoryFragment.newInstance(ServicePagerFragment.this.getString(R.string.service_history)));
                fragments.add(ServiceListFragment.newInstance(ServicePagerFragment.this.getString(R.string.current_service)));
                ApiRequest.VerificationData auth = ApiRequest.loadAuth(getMainActivity());
                // A token is required here, and addDistributionTab also requires a logged-in
                // session, so both must hold for a third page at startup.
                if (auth.hasToken()) {
                    addDistributionTab();
                }
            }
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
            // Titles come from the pages themselves, matching the labels setupTabs applies.
            return fragments.get(position).getTitle();
        }
    }

}

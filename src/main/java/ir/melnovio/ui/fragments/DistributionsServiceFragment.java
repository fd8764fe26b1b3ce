/*
 * Lists the session's distribution plans in a RecyclerView and opens a sorting screen when a plan
 * that has orders is tapped. onCreateView binds the views, builds the adapter and starts
 * loadOrders, and the swipe-refresh callback onRefreshStarted calls loadOrders again. Each load
 * fetches services for the Session id, replaces the adapter's items, and shows the empty view only
 * when the returned list is empty.
 */
package ir.melnovio.ui.fragments;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import ir.melnovio.adapter.DistributionAdapter;
import ir.melnovio.order.api.UserServicesRequest;
import ir.melnovio.model.DriverProfile;
import ir.melnovio.model2.Plan;
import ir.melnovio.model2.Session;
import ir.speedapp.driver.R;

public class DistributionsServiceFragment extends BaseFragment {
    protected DriverProfile userSession;
    protected RecyclerView recyclerView;
    protected DistributionAdapter ordersAdapter;

    private View emptyView;

    private RecyclerView.Adapter createAdapter() {
        ordersAdapter = new DistributionAdapter();

        ordersAdapter.setListener(new DistributionAdapter.OnDistributionClickListener() {
            @Override
            public void onDistributionClick(Plan plan) {
                // A plan with no orders shows a notice instead of opening
                // SortingDistributionFragment, which otherwise receives the plan itself.
                if (plan.getOrders().size() > 0){
                    SortingDistributionFragment.show(getMainActivity().getSupportFragmentManager(), R.id.frame, "",plan);

                }else
                {
                    getMainActivity().createDialog("", getString(R.string.orders_is_empty)).show();
                }
            }
        });

        return ordersAdapter;
    }

    private void loadOrders() {

        // loadingView is an inherited field bound in onCreateView; it is shown as each fetch
        // starts.
        loadingView.setVisibility(View.VISIBLE);
        UserServicesRequest request = new UserServicesRequest(getMainActivity());

        // Fetches by the Session id rather than by the DriverProfile read in onCreateView.
        request.fetchServices(Session.getInstance(getMainActivity()).getId(), new UserServicesRequest.ServicesCallback() {
            @Override
            public void onServices(ArrayList<Plan> services) {
                ordersAdapter.setItems(services);
                // The empty view is set on every load, so a later non-empty result hides it again.
                emptyView.setVisibility(services.isEmpty() ? View.VISIBLE : View.GONE);
            }
        }, this).execute();
    }




    private void initEmptyView(View v) {
        emptyView = v.findViewById(R.id.emptyView);
        emptyView.setVisibility(View.GONE);
    }

    /**
     * @param title text shown as this fragment's title
     */
    public static DistributionsServiceFragment newInstance(String title) {
        DistributionsServiceFragment fragment = new DistributionsServiceFragment();
        Bundle bundle = new Bundle();
        // The title is stored under this key and read back by getTitle, so the two strings must
        // match.
        bundle.putString("adiounwo65876sju", title);
        fragment.setArguments(bundle);
        return fragment;
    }

    private void initLoadingView(View v) {
        loadingView = v.findViewById(R.id.loadingView);
        loadingView.setVisibility(View.GONE);
    }

    private void initRecyclerView(View v) {
        recyclerView = (RecyclerView) v.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(createAdapter());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        userSession = DriverProfile.getCurrent(getMainActivity());

        View root = inflater.inflate(R.layout.fragment_distributions_service, container, false);

        root.findViewById(R.id.priceDescriptionTextView).setVisibility(View.GONE);
        root.findViewById(R.id.getAmountDescriptionTextView).setVisibility(View.GONE);
        loadingView = root.findViewById(R.id.loadingView);

        // initRecyclerView creates ordersAdapter, which the loadOrders callback writes into, so it
        // runs before loadOrders.
        initRecyclerView(root);
        initSwipeRefresh(root);
        // initLoadingView rebinds loadingView and hides it; loadOrders then makes it visible
        // again.
        initLoadingView(root);
        initEmptyView(root);

        loadOrders();

        return root;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean shouldShowBackMenu(Menu menu, MenuInflater inflater, boolean shouldShow) {
        // Returns false without touching the menu, whatever shouldShow is.
        return false;
    }

    @Override
    public String getTitle() {
        return getArguments().getString("adiounwo65876sju");
    }

    @Override
    public void onRefreshStarted() {
        loadOrders();
    }
}

/*
 * Lists the driver's pending push orders in a RecyclerView, and tapping one opens NewOrderActivity
 * with that order. Orders are fetched when the view is created and again on each swipe-to-refresh.
 * An empty view shows only when the fetch returns no orders. The title comes from the creation
 * arguments.
 */
package ir.melnovio.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import ir.melnovio.adapter.CurrentServiceAdapter;
import ir.melnovio.api.PushOrders;
import ir.melnovio.model.DriverProfile;
import ir.melnovio.model.OrderRequest;
import ir.melnovio.ui.activities.NewOrderActivity;
import ir.speedapp.driver.R;

import java.util.List;

public class ServiceListFragment extends BaseFragment {

    protected DriverProfile session;
    protected OrderRequest order;

    protected RecyclerView recyclerView;
    protected CurrentServiceAdapter adapter;
    private View emptyView;

    /**
     * Keeps the adapter in a field because the fetch callback pushes results into it.
     */
    private RecyclerView.Adapter createAdapter() {
        adapter = new CurrentServiceAdapter();
        adapter.setListener(new CurrentServiceAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(OrderRequest order) {
                Intent intent = new Intent(getMainActivity(), NewOrderActivity.class);
                intent.putExtra("aldkjhawioeufaoiwdaw125", order);
                startActivity(intent);
            }
        });
        return adapter;
    }

    /**
     * On each result the list is replaced and the empty view updated. For example, 0 orders shows
     * the empty view and 2 orders hides it and shows both rows. The fragment itself is passed as
     * the request callback.
     */
    private void loadOrders() {
        new PushOrders(getMainActivity()).fetchPushOrders(DriverProfile.getCurrent(getMainActivity()).getId(), new PushOrders.PushOrdersListener() {
            @Override
            public void onPushOrdersLoaded(List<OrderRequest> orders) {
                emptyView.setVisibility(orders.size() == 0 ? View.VISIBLE : View.GONE);
                adapter.setItems(orders);
            }
        }, this).execute();

    }

    private void setupEmptyView(View v) {
        emptyView = v.findViewById(R.id.emptyView);
        // Hidden until the first result arrives, so an empty message does not flash while loading.
        emptyView.setVisibility(View.GONE);
    }

    public static ServiceListFragment newInstance(String title){
        ServiceListFragment fragment = new ServiceListFragment();
        Bundle bundle = new Bundle();
        bundle.putString("adiounwo65876sju", title);
        fragment.setArguments(bundle);
        return fragment;
    }

    private void setupRecyclerView(View view){
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(createAdapter());

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The steps run in this order so that the adapter and empty view both exist before
        // loadOrders, whose callback uses them.
        session = DriverProfile.getCurrent(getMainActivity());
        View v = inflater.inflate(R.layout.fragment_on_service, container, false);
        setupRecyclerView(v);
        initSwipeRefresh(v);
        setupEmptyView(v);
        loadOrders();

        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        order = new OrderRequest();
    }

    @Override
    public boolean shouldShowBackMenu(Menu menu, MenuInflater menuInflater, boolean hasDrawer) {
        return false;
    }

    @Override
    public String getTitle() {
        // Reads the title stored by newInstance; an instance created without those arguments has
        // none to read.
        return getArguments().getString("adiounwo65876sju");
    }

    @Override
    public void onRefreshStarted() {
        loadOrders();
    }
}

/*
 * Shows the current driver's past orders in a vertical list. onCreateView binds the views and
 * builds a ServiceHistoryAdapter whose chosen order opens a TripDetailDialog for its id, then
 * calls loadHistory. Starting a refresh calls loadHistory again. loadHistory clears the adapter,
 * shows the loading view and fetches through OrdersList. Its callback appends the orders and shows
 * the empty view only when the adapter is still empty. The title is handed in through the
 * arguments bundle by newInstance.
 */
package ir.melnovio.ui.fragments;

import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import ir.melnovio.adapter.ServiceHistoryAdapter;
import ir.melnovio.api.ApiRequest;
import ir.melnovio.api.OrdersList;
import ir.melnovio.model.DriverProfile;
import ir.melnovio.model.Order;
import ir.melnovio.ui.common.RecyclerItemClickListener;
import ir.melnovio.ui.dialogs.TripDetailDialog;
import ir.speedapp.driver.R;

import java.util.List;

public class HistoryFragment extends BaseFragment {

    /**
     * Key under which newInstance stores the title and getTitle reads it back; both must use this
     * same key.
     */
    private final static String BUNDLE_TITLE = "aoiwduwoibfu3564";


    /**
     * members
     */
    private ServiceHistoryAdapter adapter;
    private View emptyView;
    private RecyclerView recyclerView;


    /**
     * methods
     */
    private void loadHistory() {
        // loadingView is the inherited field assigned in onCreateView, so this must run after the
        // views are bound. Clearing first makes a refresh replace the list rather than append a
        // second copy of the orders already shown.
        loadingView.setVisibility(View.VISIBLE);
        adapter.clearHistories();
        DriverProfile userAccount = DriverProfile.getCurrent(getMainActivity());
        int profileId = userAccount.getId();
        // Requests page 1 with a size of 300 for this driver id, so at most that many orders are
        // listed. The fragment itself is passed along with the listener.
        new OrdersList(getMainActivity())
                .fetchOrders(profileId, 1, 300, new OrdersList.OrdersListener() {
                    @Override
                    public void onOrdersLoaded(List<Order> orders) {
                        adapter.addHistories(orders);
                        // Checked after adding, so an empty response leaves the empty view visible
                        // and any returned order hides it.
                        emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
                    }
                }, this)
                .execute();
    }


    /**
     * life cycle hooks
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_history, container, false);

        /**
         * Get Ids of Views
         */
        emptyView = v.findViewById(R.id.emptyView);
        recyclerView = (RecyclerView) v.findViewById(R.id.histrory_rcy_history);
        loadingView = v.findViewById(R.id.loadingView);

        /**
         * Create And Set Adapter of RecyclerView
         */
        adapter = new ServiceHistoryAdapter();
        // Choosing an order in the adapter opens a detail dialog keyed by that order's id.
        adapter.setListener(new ServiceHistoryAdapter.HistoryListener() {
            @Override
            public void onHistoryChosen(Order order) {
                new TripDetailDialog(getMainActivity(), order.getId()).show();
            }
        });

        /**
         * preparing recyclerview
         */
        LinearLayoutManager llm=new LinearLayoutManager(getMainActivity());
        recyclerView.setLayoutManager(llm);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // The adapter is attached before loadHistory runs, so fetched orders appear in the list
        // that is already on screen.
        recyclerView.setAdapter(adapter);


        /**
         * Setting data of list
         */
        loadHistory();
        // Both tap handlers are empty; opening an order is handled by the adapter's own listener
        // above.
        recyclerView.addOnItemTouchListener(
                new RecyclerItemClickListener(getMainActivity(), recyclerView, new RecyclerItemClickListener.OnItemTapListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                    }

                    @Override
                    public void onItemLongClick(View view, int position) {
                    }
                }));
        return v;
    }

    @Override
    public void onRefreshed(ApiRequest request) {
        super.onRefreshed(request);
    }

    @Override
    public boolean shouldShowBackMenu(Menu menu, MenuInflater inflater, boolean enabled) {
        return false;
    }

    /**
     * Utility methods for getting instance
     */
    public static HistoryFragment newInstance(String title) {
        HistoryFragment instance = new HistoryFragment();
        Bundle args = new Bundle();
        // The title is stored with putSerializable and read back with getString; a String value
        // works with both, so getTitle returns it unchanged.
        args.putSerializable(BUNDLE_TITLE, title);
        instance.setArguments(args);
        return instance;
    }


    /**
     * inherited methods
     */
    @Override
    public String getTitle() {
        return getArguments().getString(BUNDLE_TITLE);
    }

    @Override
    public void onRefreshStarted() {
        // A refresh repeats the full load: the list is cleared and fetched again.
        loadHistory();
    }
}

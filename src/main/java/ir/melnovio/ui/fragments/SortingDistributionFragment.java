/*
 * Shows a plan's orders in a list the driver can reorder by dragging, and starts or resumes
 * distribution for that plan. The plan, its id, the title and a review flag are kept in the
 * fragment arguments. Each getter rereads them, so loadServices can swap in a fresh plan from the
 * server. A drag swaps adapter items and sets ordersChanged, and saveIfChanged later stores that
 * order locally and uploads it. The start button's label and action follow review mode and plan
 * status, and every onResume reloads the orders.
 */
package ir.melnovio.ui.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import ir.melnovio.adapter.DistributionAdapter2;
import ir.melnovio.api.ApiRequest;
import ir.melnovio.api.MotoActiveRequest;
import ir.melnovio.order.api.OrderRowRequest;
import ir.melnovio.order.api.ServiceStatusRequest;
import ir.melnovio.order.api.UserServicesRequest;
import ir.melnovio.model.DriverProfile;
import ir.melnovio.model.FavoriteAddressDb;
import ir.melnovio.model2.Order;
import ir.melnovio.model2.Plan;
import ir.melnovio.model2.Session;
import ir.melnovio.ui.activities.OnDistributionActivity;
import ir.speedapp.driver.R;

import java.util.ArrayList;
import java.util.Collections;

public class SortingDistributionFragment extends BaseFragment {

    /**
     * Target of the most recent onMove step. When a drag ends it is checked against the item count
     * before the list is refreshed.
     */
    private int targetPosition;
    /**
     * -1 means no drag is waiting to be finished. onMove sets it, and onSelectedChanged resets it
     * after the refresh.
     */
    private int draggedFrom = -1;
    private Button startButton;
    protected RecyclerView recyclerView;
    protected DistributionAdapter2 adapter;
    private OnOrdersChangedListener ordersChangedListener;
    private View emptyView;
    private FavoriteAddressDb favoriteDb;
    protected DriverProfile driverProfile;
    private Button goBackButton;
    /**
     * Set by onMove once any swap happens. saveIfChanged stores and uploads the order only when it
     * is true.
     */
    private boolean ordersChanged;

    /**
     * The drag listener starts an ItemTouchHelper drag only when canReorder holds, so orders of a
     * plan with status 2 or 3 cannot be picked up. Tapping an order opens a dialog showing its
     * code and address, with a button that opens OnDistributionActivity for this plan and that
     * order.
     */
    private RecyclerView.Adapter setupAdapter(final ItemTouchHelper touchHelper) {
        adapter = new DistributionAdapter2(new OnStartDragListener() {
            @Override
            public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
                if (canReorder()) {
                    touchHelper.startDrag(viewHolder);
                }
            }
        });
        adapter.setItemClickListener(new DistributionAdapter2.OnItemClickListener() {
            @Override
            public void onItemClick(final Order order) {
                getMainActivity().createAlertDialog(""
                        , getString(R.string.service_code) + " : " + order.getCode() + "\r\n\r\n" + order.getAddress()
                        , getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }, getString(R.string.go_to_page), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(getMainActivity(), OnDistributionActivity.class);
                        intent.putExtra("wuidhuwa78", getPlan());
                        intent.putExtra("awiudnoa34798poi", order);
                        startActivity(intent);
                        dialog.dismiss();
                    }
                }).show();

            }
        });

        return adapter;
    }


    /**
     * Given to DistributionAdapter2. Here it starts a drag for the holder it receives.
     */
    public interface OnStartDragListener {
        void onStartDrag(RecyclerView.ViewHolder viewHolder);
    }

    /**
     * Opens by id with no plan, so onCreateView fetches the plan from the server.
     */
    public static SortingDistributionFragment show(FragmentManager fragmentManager, int containerViewId, String title,
                                                          int planId) {
        return showFragment(fragmentManager, containerViewId, title, null, planId);
    }

    public static SortingDistributionFragment show(FragmentManager fragmentManager, int containerViewId, String title
            , Plan plan) {
        // The plan's own id replaces the -1 passed along.
        return showFragment(fragmentManager, containerViewId, title, plan, -1);

    }

    /**
     * The tag joins the class name and plan id, so plan 42 gives "SortingDistributionFragment42".
     * If a fragment with that tag already exists it is returned and no transaction is made.
     * Otherwise the new one replaces the container's content and goes on the back stack, so Back
     * returns to the previous screen. commit only schedules the change, so the fragment comes back
     * before its views exist.
     */
    private static SortingDistributionFragment showFragment(FragmentManager fragmentManager, int containerViewId,
                                                            String title,
                                                            Plan plan, int planId) {
        if (plan != null)
            planId = plan.getId();
        final String tag = SortingDistributionFragment.class.getSimpleName() + planId;
        SortingDistributionFragment fragment = (SortingDistributionFragment) fragmentManager.findFragmentByTag(tag);
        if (fragment == null) {
            final FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            fragment = SortingDistributionFragment.createInstance(title, plan, planId);
            transaction.addToBackStack(null);
            transaction.replace(containerViewId, fragment, tag);
            transaction.commit();

        }
        return fragment;
    }

    /**
     * Stores the title, the plan (which may be null) and the id. The review flag is not set, so
     * isReviewMode starts false.
     */
    private static SortingDistributionFragment createInstance(String title, Plan plan, int planId) {
        final SortingDistributionFragment fragment = new SortingDistributionFragment();
        final Bundle arguments = new Bundle();
        arguments.putString("hginwo65876sju", title);
        arguments.putParcelable("sdudaiuwdbhasd5as", plan);
        arguments.putInt("iouaeoifu6874sadqw", planId);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        driverProfile = DriverProfile.getCurrent(getMainActivity());
        favoriteDb = new FavoriteAddressDb(getMainActivity());
        View view = inflater.inflate(R.layout.fragment_sorting_distribution, container, false);
        initLoadingView(view);
        initRecyclerView(view);
        initEmptyView(view);
        bindGoBackButton(view);
        bindStartButton(view);
        // Only a fragment opened by id loads here. onResume reloads in every case through
        // onRefreshStarted.
        if (getPlan() == null) {
            loadServices(getPlanId());
        }
        return view;
    }

    /**
     * Sends ids in the order currently shown. After swapping the first two of [3, 7, 9], the
     * server gets [7, 3, 9]. The outcome goes to this screen's own handlers, which close the wait
     * dialog and report a failure.
     */
    private void updateRows() {
        showPleaseWait();
        ArrayList<Integer> ids = new ArrayList<>();
        for (Order order : adapter.getItems()) {
            ids.add(order.getId());
        }
        new OrderRowRequest(getMainActivity()).updateRow(ids
                , new OrderRowRequest.SuccessCallback() {
                    @Override
                    public void onSuccess() {

                    }
                }
                , new ApiRequest.RequestCallback() {
                    @Override
                    public void showRetryDialog(View.OnClickListener retry) {
                        SortingDistributionFragment.this.showRetryDialog(retry);
                    }

                    @Override
                    public void onRefreshed(ApiRequest request) {
                        SortingDistributionFragment.this.onRefreshed(request);
                    }

                    @Override
                    public void onException(Exception e) {
                        SortingDistributionFragment.this.onException(e);
                    }

                    @Override
                    public void onServerError(String serverMessage, int errorCode, String errorMessage) {
                        SortingDistributionFragment.this.onServerError(serverMessage, errorCode, errorMessage);
                    }

                    @Override
                    public void showMessage(View.OnClickListener retry) {
                        SortingDistributionFragment.this.showMessage(retry);
                    }

                    @Override
                    public void onUnauthorized() {
                        SortingDistributionFragment.this.onUnauthorized();
                    }
                }).execute();
    }


    /**
     * Passing null reuses the existing startButton and only updates its label and listener from
     * the freshly loaded plan. bindStartButton must already have run with the real view.
     */
    private void rebindStartButton() {
        bindStartButton(null);
    }

    /**
     * Prefers the plan's id. The argument is the fallback, and when the fragment was opened with a
     * plan it holds that same id.
     */
    private int getPlanId() {
        if (getPlan() != null)
            return getPlan().getId();
        else
            return getArguments().getInt("iouaeoifu6874sadqw");
    }


    @Override
    public boolean shouldShowBackMenu(Menu menu, MenuInflater menuInflater, boolean hasFocus) {
        return false;
    }

    /**
     * Writes the order currently shown to the local favorites store, then uploads it through
     * updateRows.
     */
    private void saveIfChanged() {
        if (ordersChanged) {
            favoriteDb.saveOrderIds(adapter.getItems());
            updateRows();
        }
    }

    /**
     * Receives the current items after a successful status submit, or when review mode is left
     * through the start button, if a listener is set.
     */
    public interface OnOrdersChangedListener {
        void onOrdersChanged(ArrayList<Order> items);

    }

    /**
     * Sends status 1 for this plan, which is the value bindStartButton treats as in progress and
     * labels "continue". On success the listener is told first, and the rest stops if the fragment
     * is no longer attached. Drivers with access are then marked inactive, with the result
     * ignored, and the distribution screen opens.
     */
    private void submitStatus() {
        showPleaseWait();
        new ServiceStatusRequest(getMainActivity())
                .updateServiceStatus(getPlanId()
                        , 1
                        , new ServiceStatusRequest.SuccessCallback() {
                    @Override
                    public void onSuccess() {
                        if (ordersChangedListener != null)
                            ordersChangedListener.onOrdersChanged(adapter.getItems());
                        if (getMainActivity() == null)
                            return;

                        if (driverProfile.hasAccess())
                            new MotoActiveRequest(getMainActivity()).setActive(driverProfile.getId()
                                    , false
                                    , new MotoActiveRequest.MotoActiveCallback() {
                                @Override
                                public void onResult(boolean active) {

                                }
                            }, getMainActivity()).execute();

                        openDistribution();
                    }
                }, this).execute();
    }

    /**
     * Needs a plan. Before a by-id load has found one, it shows a message instead.
     */
    private void openDistribution() {
        if (getPlan() != null) {
            Intent intent = new Intent(getMainActivity(), OnDistributionActivity.class);
            intent.putExtra("wuidhuwa78", getPlan());
            startActivity(intent);
        } else {
            getMainActivity().showMessageDialog("", "not availabe service b2b").show();
        }
    }


    /**
     * Each onMove is one step past a neighbour. Dragging the first of [A, B, C] to the end calls
     * onMove 0→1 and then 1→2, giving [B, A, C] and then [B, C, A]. That leaves draggedFrom at 1
     * and targetPosition at 2.
     */
    private ItemTouchHelper.Callback createTouchCallback() {
        return new ItemTouchHelper.Callback() {
            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Only up and down drag flags are given and no swipe flags, so swiping is off and
                // onSwiped is never reached.
                return makeFlag(ItemTouchHelper.ACTION_STATE_DRAG, ItemTouchHelper.UP | ItemTouchHelper.DOWN);
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

            }

            @Override
            public void onMoved(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder
                    , int fromPos, RecyclerView.ViewHolder target, int toPos, int x, int y) {
                // Only logs the step. The reordering itself is done in onMove.
                super.onMoved(recyclerView, viewHolder, fromPos, target, toPos, x, y);
                Log.d("MMM", "-----onMoved : " + fromPos + " , " + toPos);
            }

            @Override
            public boolean canDropOver(RecyclerView recyclerView,
                             RecyclerView.ViewHolder viewHolder,
                             RecyclerView.ViewHolder target) {

                // Blocks drops for plans with status 2 or 3, matching the check that guards the
                // start of a drag.
                return canReorder();
            }

            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                super.onSelectedChanged(viewHolder, actionState);
                // Returns early while dragging. Only the idle state with a recorded drag goes on.
                if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
                    return;
                }
                // once a drag has ended, refresh the list if both positions are still valid
                if (actionState == ItemTouchHelper.ACTION_STATE_IDLE && draggedFrom != -1) {
                    // If a position is out of range, draggedFrom is left set, so the check runs
                    // again at the next idle state.
                    if (draggedFrom >= adapter.getItems().size()
                            || targetPosition < 0
                            || targetPosition >= adapter.getItems().size())
                        return;
                    Log.e("MMM", "sending request from " + draggedFrom + " to " + targetPosition);
                    // Rebinds every row so each one shows the list as it stands after the swaps.
                    // Clearing draggedFrom afterwards keeps the next idle state from refreshing
                    // again.
                    adapter.notifyDataSetChanged();
                    draggedFrom = -1;
                }

            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // The positions are read before the swap and before notifyItemMoved, so all four
                // reads return the same pre-move values.
                draggedFrom = viewHolder.getAdapterPosition();
                targetPosition = target.getAdapterPosition();
                Collections.swap(adapter.getItems(), viewHolder.getAdapterPosition(), target.getAdapterPosition());
                ordersChanged = true;
                adapter.notifyItemMoved(viewHolder.getAdapterPosition(), target.getAdapterPosition());
                // Returning true tells ItemTouchHelper the move was applied, so it keeps calling
                // onMove as the item passes further rows.
                return true;
            }

        };
    }

    /**
     * Statuses 2 and 3 lock the order. With no plan the status is 0, so the list can be reordered.
     */
    private boolean canReorder() {
        return getPlanStatus() != 3 && getPlanStatus() != 2;
    }

    @Override
    public String getTitle() {
        return getArguments().getString("hginwo65876sju");
    }

    /**
     * False unless setReviewMode has been called.
     */
    private boolean isReviewMode() {
        return getArguments().getBoolean("naowd546aawdiokawd", false);
    }

    private Plan getPlan() {
        return getArguments().getParcelable("sdudaiuwdbhasd5as");
    }

    /**
     * Needs non-null arguments, which createInstance always sets. The buttons read the flag when
     * they are bound in onCreateView, and bindStartButton reads it again after each reload.
     */
    public void setReviewMode() {
        getArguments().putBoolean("naowd546aawdiokawd", true);
    }

    /**
     * 0 when no plan has been passed or loaded yet.
     */
    private int getPlanStatus() {
        if (getPlan() != null)
            return getPlan().getStatus();
        return 0;
    }


    private void initEmptyView(View view) {
        emptyView = view.findViewById(R.id.emptyView);
        emptyView.setVisibility(View.GONE);
    }

    private void initLoadingView(View view) {
        loadingView = view.findViewById(R.id.loadingView);
        loadingView.setVisibility(View.GONE);
    }


    /**
     * Saves the on-screen order locally before fetching the plans again.
     */
    @Override
    public void onRefreshStarted() {
        favoriteDb.saveOrderIds(adapter.getItems());
        loadServices(getPlanId());
    }

    @Override
    public void onResume() {
        // Runs on the first show as well as on every return, so the list is always reloaded from
        // the server.
        super.onResume();
        onRefreshStarted();
    }

    /**
     * Fetches every plan for the session user and keeps the one whose id matches. That plan
     * replaces the one stored in the arguments, fills the adapter and relabels the start button.
     * If no plan matches nothing changes, and if several match the last one wins.
     */
    private void loadServices(final int id) {
        showLoading();
        new UserServicesRequest(getMainActivity()).fetchServices(Session.getInstance(getMainActivity()).getId()
                , new UserServicesRequest.ServicesCallback() {
            @Override
            public void onServices(ArrayList<Plan> plans) {
                for (Plan plan : plans) {
                    if (plan.getId() == id) {
                        getArguments().putParcelable("sdudaiuwdbhasd5as", plan);
                        // The cast needs getOrders to return an ArrayList at runtime, or a
                        // ClassCastException follows.
                        adapter.setItems((ArrayList<Order>) plan.getOrders());
                        rebindStartButton();

                    }
                }
            }
        }
                , this)

                .execute();
    }


    /**
     * Label priority: review mode shows "go back", otherwise status 1 shows "continue", and a
     * locked plan overrides either with the review label. For example, status 2 in review mode
     * shows the review label. In every other case the layout's own text stays.
     */
    private void bindStartButton(View v) {
        if (v != null)
            startButton = (Button) v.findViewById(R.id.startDistributionButton);

        if (isReviewMode())
            startButton.setText(getString(R.string.go_back));
        else {
            if (getPlan() != null && getPlan().getStatus() == 1)
                startButton.setText(getString(R.string.continue_distribution));
        }
        if (!canReorder()) {
            startButton.setText(getString(R.string.reveiw));
        }

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pending reordering is saved before any branch. So a locked plan opens
                // distribution, review mode reports the items and goes back, and any other plan
                // submits its status, all with the new order already stored.
                saveIfChanged();
                if (adapter.getItems().size() > 0) {
                    if (!canReorder()) {
                        openDistribution();
                    } else if (isReviewMode()) {
                        if (ordersChangedListener != null)
                            ordersChangedListener.onOrdersChanged(adapter.getItems());
                        navigateBack();
                    } else {
                        submitStatus();
                    }
                } else {
                    // With no orders, the alert's OK button takes the driver back.
                    getMainActivity().createAlertDialog(""
                            , getString(R.string.orders_is_empty), getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    navigateBack();
                                }
                            }).show();

                }
            }
        });
    }


    private void bindGoBackButton(View view) {
        saveIfChanged();
        goBackButton = (Button) view.findViewById(R.id.goBackButton);
        // Hidden in review mode, where the start button itself reads "go back".
        if (isReviewMode())
            goBackButton.setVisibility(View.GONE);
        goBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateBack();
            }
        });
        view.findViewById(R.id.priceDescriptionTextView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the price description opens the map fragment for the current plan.
                DistributionMapFragment.show(getFragmentManager(), R.id.frame, true, getPlan());

            }
        });
    }

    private void initRecyclerView(View view) {
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), layoutManager.getOrientation()));

        // The touch helper has to exist before setupAdapter, because the adapter's drag listener
        // uses this instance.
        ItemTouchHelper touchHelper = new ItemTouchHelper(createTouchCallback());
        touchHelper.attachToRecyclerView(recyclerView);
        recyclerView.setAdapter(setupAdapter(touchHelper));

    }

}

/*
 * Shows the driver's current order as a list of stop rows and moves the order forward from those
 * rows. loadTrip fetches the order using the package id stored in the arguments. It then does one
 * of three things: reports a final status, opens the end-of-trip screen, or rebuilds the rows
 * through bindTrip, buildRows, createRow and fillRowLabels. Row actions from the adapter listener
 * can send a status update, with or without a signature from SignatureActivity, or request a
 * package. When the server confirms either of these, the code calls loadTrip again, so rows are
 * rebuilt from the server's order rather than edited in place. The trip field is shared state: it
 * starts as an empty OrderRequest in onCreate and is replaced by each fetch.
 */
package ir.melnovio.ui.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ir.melnovio.adapter.ServiceAdapter;
import ir.melnovio.api.OrderInfo;
import ir.melnovio.api.OrderInfoV2;
import ir.melnovio.api.PackageRequest;
import ir.melnovio.api.SignatureUploader;
import ir.melnovio.model.Address2;
import ir.melnovio.model.DriverProfile;
import ir.melnovio.model.OrderRequest;
import ir.melnovio.model.Stop;
import ir.melnovio.ui.activities.EndOfTripActivity;
import ir.melnovio.ui.activities.SignatureActivity;
import ir.melnovio.util.AppHelper;
import ir.speedapp.driver.R;

import java.util.ArrayList;

public class OnServiceFragment extends BaseFragment {

    protected DriverProfile driver;
    /**
     * Created by setupAdapter through createAdapter, which subclasses can override to supply their
     * own adapter.
     */
    protected ServiceAdapter adapter;
    /**
     * Replaced by every loadTrip response. fillRowLabels, getPointLabel and the action listener
     * read this field directly.
     */
    protected OrderRequest trip;
    protected RecyclerView recyclerView;
    private View emptyView;

    /**
     * Builds the row for the address at index. A row is enabled only when its index equals the
     * trip's current status. For example, with status 1 only row 1, the first destination, is
     * actionable. The point label and the notes come from the trip field rather than the
     * parameter, so the field must hold the same order.
     */
    private Stop createRow(int index, Address2 address, OrderRequest trip) {
        Stop stop = new Stop();
        stop.setDetail(getPointLabel(index) + " : " + address.getFullAddress(getContext()));
        stop.setAddressText(getPartyLabel(index) + " : " + address.getNameOrUnknown(getContext()));
        stop.setContactName(getString(R.string.mobile) + " : " + address.getPhoneNumberOrUnknown(getContext()));
        stop.setTitle(getLegTitle(index, trip));
        stop.setSequence(getPriority(trip));
        stop.setEnabled(index == trip.getCurrentStatus());
        stop.setExtraInfo(address);
        fillRowLabels(index, stop);
        return stop;
    }

    /**
     * Reuses any fragment already registered under the class's simple name. Only when none exists
     * does it commit a replace into containerId with a new instance. In the reuse case packageId
     * is ignored, and the existing fragment keeps the id it was created with.
     */
    public static OnServiceFragment findOrCreate(FragmentManager fm, int containerId, int packageId) {
        String fTag = OnServiceFragment.class.getSimpleName();
        OnServiceFragment fragment = (OnServiceFragment) fm.findFragmentByTag(fTag);

        if (fragment == null) {
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            fragment = newInstance(packageId);
            transaction.replace(containerId, fragment, fTag);
            transaction.commit();
        }

        return fragment;
    }

    /**
     * Index 0 is the leg to the origin. With two or fewer addresses, the destination title has no
     * number. With more addresses, the index is appended through formatPersianNumber. For example,
     * index 2 of a four-address trip gets the destination title plus the formatted 2.
     */
    private String getLegTitle(int index, OrderRequest trip) {
        if (index == 0) {
            return getString(R.string.movie_to_origin);
        }

        if (trip.getAddresses().size() <= 2) {
            return getString(R.string.movie_to_destination);
        }

        return getString(R.string.movie_to_destination) + " " + AppHelper.formatPersianNumber(index);
    }

    /**
     * Sets both captions of a row. For index 0, item charges are checked before express passenger,
     * so a trip with charges always shows the goods caption. Multi-stop destinations pass index -
     * 1 to getAlphabeticalDigit, so row 1 gets the digit for 0. Two-address trips get the plain
     * receiver or destination captions.
     */
    private void fillRowLabels(int index, Stop stop) {
        String secondaryNote;
        String note;
        if (index == 0) {
            int id;
            if (trip.hasItemCharges()) {
                id = R.string.get_goods;
                stop.setSecondaryNote(getString(id));
                note = getString(R.string.contact_to_sender);
            } else if (trip.isExpressPassenger()) {
                id = R.string.i_came_to_passenger;
                note = getString(id);
                stop.setSecondaryNote(note);
                note = getString(R.string.contact_to_passenger);
            } else {
                id = R.string.i_came_to_origin;
                stop.setSecondaryNote(getString(id));
                note = getString(R.string.contact_to_sender);
            }
        } else if (trip.getAddresses().size() > 2) {
            if (trip.isExpressPassenger()) {
                // The back-to-origin caption depends only on the trip being a completed sweep, not
                // on the index. On such trips every destination row from index 1 shows it.
                secondaryNote = (trip.isSweep() && trip.isCompleted()) ? getString(R.string.i_came_back_to_origin) : String.format(getString(R.string.i_came_to_s_destination), AppHelper.getAlphabeticalDigit(getMainActivity(), index - 1));
                stop.setSecondaryNote(secondaryNote);
                note = getString(R.string.contact_to_passenger);
            } else {
                secondaryNote = (trip.isSweep() && trip.isCompleted()) ? getString(R.string.i_came_back_to_origin) : getString(R.string.sign_of_receiver) + " " + AppHelper.getAlphabeticalDigit(getMainActivity(), index - 1);
                stop.setSecondaryNote(secondaryNote);
                note = getString(R.string.contact_to_receiver) + " " + AppHelper.getAlphabeticalDigit(getMainActivity(), index - 1);
            }
        } else if (!trip.isExpressPassenger()) {
            secondaryNote = getString(R.string.sign_of_receiver);
            stop.setSecondaryNote(secondaryNote);
            note = getString(R.string.contact_to_receiver);
        } else {
            secondaryNote = getString(R.string.i_came_to_destination);
            stop.setSecondaryNote(secondaryNote);
            note = getString(R.string.contact_to_passenger);
        }

        stop.setNote(note);
    }

    /**
     * Status update with no signature, used for passenger destinations.
     */
    private void sendStatus(OrderRequest trip, int addressIndex) {
        sendStatusUpdate(trip, addressIndex, null);
    }

    /**
     * Opens the default dialog, then uploads the status for addressIndex together with the
     * optional signature bytes. On success the order is reloaded; on failure the server message is
     * shown. Both callbacks return early when the activity is gone, because the reply can arrive
     * after the screen was left.
     */
    private void sendStatusUpdate(final OrderRequest trip, int addressIndex, byte[] sign) {
        showDefaultDialog(false);
        new SignatureUploader(getMainActivity()).init(trip, addressIndex, sign, new SignatureUploader.SignatureCallback() {
            @Override
            public void onSigned() {
                if (getMainActivity() == null) {
                    return;
                }

                loadTrip();
            }

            @Override
            public void onFailure(String message) {
                if (getMainActivity() == null) {
                    return;
                }

                getMainActivity().showMessageDialog("", message).show();
            }
        }, this).execute();
    }

    /**
     * Wires the row actions to this fragment and fills the adapter once from the trip field. On
     * first creation that field is still the empty order from onCreate, until loadTrip replaces
     * it.
     */
    private RecyclerView.Adapter setupAdapter() {
        adapter = createAdapter();

        adapter.setListener(new ServiceAdapter.ServiceActionListener() {
            @Override
            public void onCancelRequested() {
                // Cancelling is offered only while the current status is 0, the same state in
                // which only the origin row is enabled.
                if (trip.getCurrentStatus() == 0) {
                    CancelOrderFragment.open(getMainActivity().getSupportFragmentManager(), R.id.frame, trip);
                } else {
                    getMainActivity().showMessageDialog("", getString(R.string.your_order_is_in_progress__you_can_not_cancel_lt)).show();
                }
            }

            @Override
            public void onCall(int index, Address2 item) {
                ir.melnovio.ui.AppHelper.getInstance().dialNumber(getMainActivity(), item.getPhoneNumber());
            }

            @Override
            public void onViewMap(int index, ArrayList<Address2> addresses) {
                ir.melnovio.ui.AppHelper.getInstance().openDirections(getMainActivity(), addresses);
            }

            @Override
            public void onContactSupport() {
                ir.melnovio.ui.AppHelper.getInstance().callSupport(getMainActivity());
            }

            // The origin with item charges goes to the insurance screen; otherwise the driver
            // confirms the pickup first. Passenger destinations send the status with no signature.
            // Other destinations collect a signature first, and the result comes back in
            // onActivityResult.
            @Override
            public void onSign(int index, final Address2 address) {
                final boolean isOrigin = index == 0;

                if (isOrigin) {

                    if (trip.hasItemCharges()) {
                        InsuranceFragment.show(getFragmentManager(), R.id.frame, trip);
                    } else {
                        String message;
                        String yes;

                        if (trip.isExpressPassenger()) {
                            message = getString(R.string.do_you_arrive_to_the_passenger);
                            yes = getString(R.string.yes_i_am_arrived);
                        } else {
                            message = getString(R.string.do_you_arrive_to_the_origin);
                            yes = getString(R.string.yes_i_am_take_lt);
                        }

                        AlertDialog dialog = getMainActivity().createAlertDialog("", message, yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Only the confirm button leads to the package request; the "no"
                                // button just closes the dialog.
                                requestPackage();
                            }
                        }, getString(R.string.no), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                        dialog.show();
                    }
                } else {
                    if (trip.isExpressPassenger()) {
                        sendStatus(trip, index);
                    } else {
                        Intent intent = new Intent(getMainActivity(), SignatureActivity.class);
                        // The trip and the index go out under the same keys that onActivityResult
                        // reads back. The request code 5641 must match the check made there.
                        intent.putExtra("jkadnywq3yr78234678sdekj", trip);
                        intent.putExtra("uwjmjsh545wu8", index);
                        startActivityForResult(intent, 5641);
                    }
                }
            }

        });

        bindTrip(trip);

        return adapter;
    }

    /**
     * Sends the trip's id and moto id, and reloads the order once the package is reported ready.
     */
    private void requestPackage() {
        showProgressDialog(getString(R.string.connecting_to_server));
        new PackageRequest(getMainActivity()).requestPackage(trip.getId(), trip.getMotoId(), new PackageRequest.PackageCallback() {
            @Override
            public void onPackageReady() {
                loadTrip();
            }
        }, this).execute();
    }

    /**
     * Statuses 0 to 3 map to themselves. Any other status gives 999999 on a sweep trip; otherwise
     * the default case falls through to case 0 and returns 0. For example, status 9999 on a
     * non-sweep trip gives 0. Every row of a trip gets the same value.
     */
    private int getPriority(OrderRequest trip) {
        switch (trip.getCurrentStatus()) {

            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 3;
            default:
                if (trip.isSweep())
                    return 999999;

            case 0:
                return 0;
        }

    }

    private void hideEmptyView(View rootView) {
        emptyView = rootView.findViewById(R.id.emptyView);

        emptyView.setVisibility(View.GONE);
    }

    /**
     * The package id is kept in the arguments under the key loadTrip reads, so it is still there
     * when the fragment is recreated.
     */
    public static OnServiceFragment newInstance(int packageId) {
        OnServiceFragment fragment = new OnServiceFragment();
        Bundle args = new Bundle();
        args.putInt("asdjwqo21Ui", packageId);
        fragment.setArguments(args);
        return fragment;
    }

    private void setupRecyclerView(View rootView) {
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(setupAdapter());
    }

    /**
     * Reads the trip field to decide whether destinations are numbered, matching the rule used in
     * getLegTitle.
     */
    private String getPointLabel(int index) {
        if (index == 0)
            return getString(R.string.source);

        if (trip.getAddresses().size() > 2)
            return getString(R.string.destination) + AppHelper.formatPersianNumber(index);

        return getString(R.string.destination);
    }

    private String getPartyLabel(int index) {
        return index == 0 ? getString(R.string.sender) : getString(R.string.receiver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Read from the stored profile when the view is created.
        driver = DriverProfile.getCurrent(getMainActivity());

        View rootView = inflater.inflate(R.layout.fragment_on_service, container, false);

        // Creates the adapter through setupAdapter. This has to happen before anything else
        // touches adapter, such as updateHeader.
        setupRecyclerView(rootView);

        setBlackBackground();

        hideEmptyView(rootView);

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Acts only when the request code, the result code 1584 and non-null data all match. The
        // signature bytes, the address index (-1 if absent) and the trip all come from the result
        // extras. The uploaded trip is therefore the one returned in the extras, not the trip
        // field.
        if (requestCode == 5641 && resultCode == 1584 && data != null) {
            final byte[] sign = data.getByteArrayExtra("789awidua9wo97");
            final int addressIndex = data.getIntExtra("uwjmjsh545wu8", -1);
            OrderRequest trip = data.getParcelableExtra("jkadnywq3yr78234678sdekj");

            sendStatusUpdate(trip, addressIndex, sign);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Gives bindTrip and the row builders a non-null order to read before the first fetch
        // returns.
        trip = new OrderRequest();
    }

    /**
     * Hands the trip and its freshly built rows to the adapter. Credit payments set a
     * do-not-take-money warning; other payments clear it with an empty string. This method does
     * not notify the adapter; after a fetch, updateHeader does that.
     */
    public void bindTrip(OrderRequest trip) {
        adapter.setTrip(trip);

        ArrayList<Stop> stops = buildRows(trip);
        adapter.setStops(stops);

        adapter.setWarningMessage(trip.isCreditPayment() ? getString(R.string.do_not_take_any_money_from_the_user) : "");
    }

    @Override
    public String getTitle() {
        return getString(R.string.being_service);
    }

    public void setBlackBackground() {
        if(getMainActivity() != null && getMainActivity().getToolbar() != null)
            getMainActivity().getToolbar().setBackgroundColor(Color.rgb(0, 0, 0));
    }

    protected ServiceAdapter createAdapter() {
        return new ServiceAdapter();
    }

    /**
     * Returns an empty list for a null trip. Otherwise it builds one row per address, in order, so
     * a row's index is the address index sent with status updates. A sweep trip gets one extra row
     * that reuses the first address and is enabled only at status 9999. For example, a sweep trip
     * with 3 addresses gives rows 0 to 3, where row 3 points at the origin and takes the
     * multi-stop captions.
     */
    protected ArrayList<Stop> buildRows(OrderRequest trip) {
        ArrayList<Stop> stops = new ArrayList<>();
        if (trip == null) {
            return stops;
        }
        int index = 0;
        for (Address2 address : trip.getAddresses()) {
            stops.add(createRow(index, address, trip));
            index++;
        }

        if (trip.isSweep()) {
            Stop row = createRow(index, trip.getAddresses().get(0), trip);
            row.setTitle(getString(R.string.sweep_state));
            row.setEnabled(trip.getCurrentStatus() == 9999);
            fillRowLabels(index, row);
            stops.add(row);
        }
        return stops;
    }

    /**
     * Shows the refresh state, then fetches the order by the package id from the arguments. The
     * field is replaced before the attach check, so it holds the newest order even if the screen
     * was left.
     */
    protected void loadTrip() {

        startRefreshing();

        new OrderInfoV2(getContext()).fetchOrderInfo(getArguments().getInt("asdjwqo21Ui"), new OrderInfo.OrderInfoListener() {
            @Override
            public void onOrderInfo(OrderRequest trip) {
                OnServiceFragment.this.trip = trip;
                // The response can arrive after the screen was left.
                if (getActivity() == null) return;

                if (trip.isFinalStatus()) {
                    // Order state 7 is passed to showOrderCanceled as 1 and any other final state
                    // as 0.
                    boolean cancelledByAdmin = trip.getOrderState() == 7;
                    if (getMainActivity() != null)
                        getMainActivity().showOrderCanceled(trip.getId(), cancelledByAdmin ? 1 : 0);
                } else {
                    // End of trip
                    if ((trip.getOrderState() == 5) || (trip.getOrderState() == 4)) {
                        // Order states 4 and 5 leave for the end-of-trip screen instead of
                        // rebinding the rows.
                        openEndOfTrip();
                    } else {
                        bindTrip(OnServiceFragment.this.trip);
                    }

                    clearPending();
                    updateHeader();
                }
            }
        }, this).execute();
    }

    @Override
    public void onRefreshStarted() {
        // A refresh always starts a full fetch.
        loadTrip();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume triggers a refresh, so the rows are reloaded when coming back from
        // SignatureActivity or another screen.
        onRefreshStarted();
    }

    private void clearPending() {
    }

    private void updateHeader() {
        // The subtitle comes from describeAccountTransfer, or "---" when there is no trip.
        // notifyDataSetChanged then redraws the rows and the header bound just before.
        adapter.setSubtitle(trip != null ? AppHelper.describeAccountTransfer(getContext(), trip) : "---");
        adapter.notifyDataSetChanged();
    }

    /**
     * Passes the current order to the end-of-trip screen, which is started through
     * startClearedActivity.
     */
    private void openEndOfTrip() {
        Intent intent = new Intent(getMainActivity(), EndOfTripActivity.class);
        intent.putExtra("adwpoianfoia8", trip);
        getMainActivity().startClearedActivity(intent);
    }

}

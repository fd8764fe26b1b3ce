/*
 * Screen for cancelling an order, opened on top of the current content with a back-stack entry.
 * The order is stored in the arguments and read back whenever it is needed. The cancel button
 * opens a confirmation dialog whose text and positive action depend on the order's current status.
 * A status of 0 or below sends a cancel request, and a status of 1 or more offers calling support
 * instead. A successful cancellation restarts MainActivity and finishes the current activity.
 */
package ir.melnovio.ui.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ir.melnovio.api.MotoCancelOrderRequest;
import ir.melnovio.model.DriverProfile;
import ir.melnovio.model.OrderRequest;
import ir.melnovio.ui.AppHelper;
import ir.melnovio.ui.activities.MainActivity;
import ir.melnovio.ui.component.NotificationHelper;
import ir.speedapp.driver.R;

import java.util.Locale;

public class CancelOrderFragment extends BaseFragment {


    private View goBackButton;
    private View cancelButton;



    /**
     * Adds a new instance only when none is registered under this class's simple name, so repeated
     * calls do not stack copies. Adding it to the back stack lets back navigation remove it again.
     */
    public static CancelOrderFragment open(android.support.v4.app.FragmentManager fragmentManager, int containerId
            ,OrderRequest order) {

        String fragmentTag = CancelOrderFragment.class.getSimpleName();
        CancelOrderFragment fragment = (CancelOrderFragment) fragmentManager
                .findFragmentByTag(fragmentTag);
        if (fragment == null) {
            android.support.v4.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.setTransition(android.support.v4.app.FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            fragment = CancelOrderFragment.newInstance(order);
            fragmentTransaction.addToBackStack(fragmentTag);
            fragmentTransaction.add(containerId, fragment,fragmentTag);
            fragmentTransaction.commit();
        }
        return fragment;

    }

    public static CancelOrderFragment newInstance(OrderRequest orderRequest) {
        CancelOrderFragment fragment = new CancelOrderFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("oimuwdoiuedoiofkjslkd", orderRequest);
        fragment.setArguments(bundle);
        return fragment;
    }


    /**
     * Reads the order on each call, so the arguments set in newInstance must be present.
     */
    private OrderRequest getOrder(){
        return getArguments().getParcelable("oimuwdoiuedoiofkjslkd");
    }

    /**
     * Shows progress and stops the alert player before the request goes out. The fragment itself
     * is passed as the request's general callback. On success, MainActivity is started through
     * startClearedActivity and the current activity is finished.
     */
    private void sendCancelRequest() {
        showProgressDialog(getString(R.string.connecting_to_server));
        NotificationHelper.AlertPlayer.getInstance(getContext()).stop();
        int orderId = getOrder().getId();
        new MotoCancelOrderRequest(getActivity()).cancelOrder(orderId,
                DriverProfile.getCurrent(getContext()).getId(), new MotoCancelOrderRequest.CancelOrderCallback() {
                    @Override
                    public void onCancelled() {
                        Intent intent = new Intent(getActivity(), MainActivity.class);
                        getMainActivity().startClearedActivity(intent);
                        getMainActivity().finish();

                    }
                },this).execute();

    }

    private void showCancelDialog() {
        String confirmMessage = getString(R.string.are_you_sure_for_canceling_request);
        // Example: status 0 shows the yes/no confirmation, and status 2 shows the in-progress
        // message with contact-support and OK buttons.
        final boolean inProgress = getOrder().getCurrentStatus() >= 1;
        String msg = inProgress ? getString(R.string.your_order_is_in_progress__you_can_not_cancel_lt) : confirmMessage;
        String positive = getString(inProgress ? R.string.contact_to_support : R.string.yes_cancel_lt);
        String negative = getString(inProgress ? R.string.ok_good : R.string.no);

        Dialog cancelDialog = getMainActivity().showDialogWithCancel("", msg, positive, negative, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The positive button either calls support and closes the dialog or starts
                // cancellation. The dialog stays open while the request runs.
                if (inProgress) {
                    AppHelper.getInstance().callSupport(getMainActivity());
                    dialog.dismiss();
                } else {
                    sendCancelRequest();
                }
            }
        });

        cancelDialog.show();
    }

    private void setupGoBackButton(View view) {
        goBackButton = view.findViewById(R.id.goBackButton);
        goBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delegates to the activity's back handling, which is how this screen's back-stack
                // entry is left.
                getMainActivity().onBackPressed();
            }
        });
    }

    private void setupCancelButton(View view) {
        cancelButton = view.findViewById(R.id.cancelServiceButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCancelDialog();
            }
        });
    }

    private void setupWarningMessage(View view) {
        TextView warningTextView = (TextView) view.findViewById(R.id.warningMessageTextView);
        // Fills the two numeric placeholders with 2 and 100 using a Persian Locale, which governs
        // how the digits are written.
        warningTextView.setText(String.format(new Locale("fa"), getString(R.string.if_you_cancel_the_accepted_you_will_be_inactivate_for_d_oclock_and_d_percent),
                2, 100));
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cancel_order, container, false);
        setupWarningMessage(view);
        setupCancelButton(view);
        setupGoBackButton(view);
        return view;
    }

    @Override
    public String getTitle() {
        return getString(R.string.cancel_service);
    }
}

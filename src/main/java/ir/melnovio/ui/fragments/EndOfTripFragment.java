/*
 * Shows the summary after a finished trip: the final price, an HTML description of the account
 * transfer, and a message carrying the order id, with a button that returns to the home screen.
 * The trip travels as a Parcelable in the arguments bundle, and getTrip reads it back each time
 * one of these views is filled.
 */
package ir.melnovio.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ir.melnovio.model.OrderRequest;
import ir.melnovio.util.AppHelper;
import ir.speedapp.driver.R;

public class EndOfTripFragment extends BaseFragment {

    private View continueButton;

    public static EndOfTripFragment show(FragmentManager manager, int id, OrderRequest trip) {
        String tag = EndOfTripFragment.class.getSimpleName();
        // An instance already registered under the class-name tag is returned as is, so a later
        // call with a different trip does not change the summary shown.
        EndOfTripFragment fragment = (EndOfTripFragment) manager.findFragmentByTag(tag);
        if (fragment == null) {
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            fragment = EndOfTripFragment.newInstance(trip);
            // replace removes whatever the container held, and no back-stack entry is recorded, so
            // this transaction cannot be popped.
            transaction.replace(id, fragment, tag);
            transaction.commit();
        }
        return fragment;
    }

    public static EndOfTripFragment newInstance(OrderRequest trip) {
        EndOfTripFragment fragment = new EndOfTripFragment();
        Bundle bundle = new Bundle();
        // The same key is read back by getTrip, so the two strings must match.
        bundle.putParcelable("oimuwdoiuedoiofkjslkd", trip);
        fragment.setArguments(bundle);
        return fragment;
    }

    private OrderRequest getTrip() {
        return getArguments().getParcelable("oimuwdoiuedoiofkjslkd");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_end_of_trip, container, false);
        initPrice(v);
        initSubtitleOfPrice(v);
        initOrderId(v);
        initContinueButton(v);
        return v;
    }


    private void initSubtitleOfPrice(View v) {
        TextView subtitleOfPriceTextView = (TextView) v.findViewById(R.id.subtitleOfPriceTextView);

        // Html.fromHtml renders the markup returned by describeAccountTransferDetail as styled
        // text.
        subtitleOfPriceTextView.setText(Html.fromHtml(AppHelper.describeAccountTransferDetail(getContext(), getTrip(), true)));
    }

    private void initOrderId(View v) {
        ((TextView) v.findViewById(R.id.orderIdTextView))
                .setText(String.format(getString(R.string.your_service_has_ended_successfully),
                        AppHelper.formatPersianNumber(getTrip().getId())));
    }

    private void initContinueButton(View v) {
        continueButton = v.findViewById(R.id.continueButton);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getMainActivity().goHome();
            }
        });

    }

    private void initPrice(View v) {
        TextView priceTextView = (TextView) v.findViewById(R.id.priceTextView);

        // Shows the trip's final price formatted as a Toman amount.
        priceTextView.setText(AppHelper.formatTomanPrice(getMainActivity(), getTrip().getFinalPrice()));
    }

    @Override
    public String getTitle() {
        return getString(R.string.end_of_trip);
    }
}

/*
 * Dialog showing detail flags for one order: sweep, insurance, special package and who pays, each
 * as a label colored green-blue or red. The constructor stores only the id, so on first creation
 * the dialog shows a loading view, fetches the order and fills the views when the listener
 * receives it. The continue button only dismisses. Request failures go to BaseDialog's empty
 * callbacks, except a refresh, which hides the loading view.
 */
package ir.melnovio.ui.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import ir.melnovio.api.ApiRequest;
import ir.melnovio.api.OrderInfo;
import ir.melnovio.api.OrderInfoV2;
import ir.melnovio.model.OrderRequest;
import ir.speedapp.driver.R;

public class TripDetailDialog extends BaseDialog {

    /**
     * Null until the fetch returns; every setup method reads it, so setupViews runs only once it
     * is set.
     */
    private OrderRequest trip;
    private int tripId;
    private View continueButton;

    public TripDetailDialog(Context context, int orderId) {
        super(context);
        this.tripId = orderId;
    }

    private void setupViews() {

        // An express type of 2 hides the extra package options; any other value shows them.
        findViewById(R.id.morePackageOptionsLayout)
                .setVisibility(trip.getExpressType() == 2
                ? View.GONE : View.VISIBLE);

        findViewById(R.id.loadingView).setVisibility(View.GONE);
        setupContinue();

        setupSweep();
        setupInsurance();
        setupPayer();
        setupPackageInfo();
    }

    private void setupPackageInfo() {
        TextView spacialPackageTextView = (TextView) findViewById(R.id.spacialPackageTextView);
        // Each flag row shows the have or not-have string, green-blue when the flag is true and
        // red when it is false.
        spacialPackageTextView.setText(resolveString(trip.hasItemCharges() ? R.string.have : R.string.not_have));
        spacialPackageTextView.setTextColor(resolveColor(trip.hasItemCharges() ? R.color.colorSpeedGreenBlue : R.color.red));
    }

    private void loadTrip(int id) {
        findViewById(R.id.morePackageOptionsLayout).setVisibility(View.GONE);
        findViewById(R.id.loadingView).setVisibility(View.VISIBLE);
        // The listener stores the order and builds the views; this dialog is passed as the request
        // callback for failures.
        new OrderInfoV2(getContext()).fetchOrderInfo(id, new OrderInfo.OrderInfoListener() {
            @Override
            public void onOrderInfo(OrderRequest tripInfo) {
                findViewById(R.id.loadingView).setVisibility(View.GONE);
                trip = tripInfo;
                setupViews();
            }
        }, this).execute();
    }

    private void setupSweep() {
        TextView sweepTextView = (TextView) findViewById(R.id.sweepTextView);
        sweepTextView.setText(resolveString(trip.isSweep() ? R.string.have : R.string.not_have));
        sweepTextView.setTextColor(resolveColor(trip.isSweep() ? R.color.colorSpeedGreenBlue : R.color.red));
    }

    private void setupInsurance() {
        TextView insuranceTextView = (TextView) findViewById(R.id.insuranceTextView);
        insuranceTextView.setText(resolveString(trip.hasItemCharges() ? R.string.have : R.string.not_have));
        insuranceTextView.setTextColor(resolveColor(trip.hasItemCharges() ? R.color.colorSpeedGreenBlue : R.color.red));
    }

    private void setupPayer() {

        TextView payerTextView = (TextView) findViewById(R.id.payerTextView);
        // An unset payer is shown as the sender, in green-blue; otherwise the label reads
        // receiver, in red.
        payerTextView.setText(resolveString(trip.isPayerUnset() ? R.string.sender : R.string.receiver));
        payerTextView.setTextColor(resolveColor(trip.isPayerUnset() ? R.color.colorSpeedGreenBlue : R.color.red));
    }

    private void setupContinue() {
        continueButton = findViewById(R.id.continueButton);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public String resolveString(int stringResId) {
        return getContext().getString(stringResId);
    }

    @Override
    public void onRefreshed(ApiRequest refreshRequest) {
        super.onRefreshed(refreshRequest);
        // Hides the loading view when the request layer reports a refresh.
        findViewById(R.id.loadingView).setVisibility(View.GONE);
    }

    public int resolveColor(int colorResId) {
        return getContext().getResources().getColor(colorResId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_trip_detail);
        // When an order is already held, the views are filled directly and no request is made.
        if (trip == null) {
            loadTrip(tripId);
        } else {
            setupViews();
        }
    }

}

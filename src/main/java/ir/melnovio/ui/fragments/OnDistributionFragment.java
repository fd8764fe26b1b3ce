/*
 * Shows one delivery order with its sender and lets the driver move it through its states: start
 * work on a pending order, mark it delivered once a signature screen returns, or report it as not
 * delivered with a reason. The order and sender live in the fragment's arguments bundle, so
 * getDistribution and getSender read them from there on each call and setDistribution replaces the
 * order in place. onCreateView binds the fixed texts and click handlers once, then refreshViews
 * recomputes the parts that depend on the status. Each state change sends a server request and, on
 * success, updates the local Order and calls refreshViews; delivery and non-delivery also report
 * the current location afterwards.
 */
package ir.melnovio.ui.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.design.widget.BottomSheetDialog;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;

import ir.melnovio.model2.Company;
import ir.melnovio.model2.Order;
import ir.melnovio.order.api.OrderLocationRequest;
import ir.melnovio.order.api.OrderStatusRequest;
import ir.melnovio.order.api.OrderWhyRequest;
import ir.melnovio.ui.App;
import ir.melnovio.ui.CustomTypefaceSpan;
import ir.melnovio.ui.activities.BaseActivity;
import ir.melnovio.ui.activities.SignatureActivity;
import ir.melnovio.ui.component.NotificationHelper;
import ir.melnovio.ui.dialogs.TextInputDialog;
import ir.melnovio.util.AppHelper;
import ir.melnovio.util.LocationTracker;
import ir.speedapp.driver.R;

public class OnDistributionFragment extends BaseFragment {
    private TextView titleTextView, addressTextView, serviceCodeTextView,
            explainsTextView, senderTextView;
    private Button deliveryButton, notDeliveryButton, doServiceButton;
    private ImageView moreButton;
    private View headerLayout, deliveryLayout;
    private OnDistributionListener listener;
    private CountDownTimer countDownTimer;

    /**
     * Both objects go into the arguments bundle under the same keys that getDistribution,
     * getSender and setDistribution use, so those keys must stay identical across all four places.
     */
    public static OnDistributionFragment newInstance(Order order, Company company) {
        OnDistributionFragment onDistributionFragment = new OnDistributionFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("HuKYbgywdoiasfc987adhjkashd", order);
        bundle.putParcelable("AQOEDUII2W9OE", company);
        onDistributionFragment.setArguments(bundle);

        return onDistributionFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_on_distribution, container, false);
        bindTitleView(view);
        bindReceiverView(view);
        bindAddressView(view);
        bindServiceCodeView(view);
        bindExplainsView(view);
        bindDeliveryButton(view);
        bindNotDeliveryButton(view);
        bindMoreButton(view);
        bindServiceButton(view);
        bindSenderView(view);
        bindPhoneButton(view);
        // These two views must be found before refreshViews runs, together with the title and the
        // three buttons set by the bind methods above, or refreshViews would dereference null
        // fields.
        headerLayout = view.findViewById(R.id.headerLayout);
        deliveryLayout = view.findViewById(R.id.deliveryLayout);

        refreshViews();
        return view;
    }

    /**
     * Non-delivery is recorded in two requests: first the reason text through OrderWhyRequest,
     * then, only after that succeeds, the status code through rejectOrder. The dialog passed in is
     * the bottom sheet, which is dismissed only once the reason is accepted, so a failed request
     * leaves it open. status comes from the bottom sheet's choice or from Order.getOthersState for
     * a typed reason.
     */
    private void submitNotDelivery(final DialogInterface dialog, final String why, final int status){
        showDefaultDialog(false);
        new OrderWhyRequest(getMainActivity()).updateWhy(getDistribution().getId(), why, new OrderWhyRequest.SuccessCallback() {
            @Override
            public void onSuccess() {
                // The response can arrive after the screen was left.
                if (getMainActivity() == null) return;
                Toast.makeText(getMainActivity(), getString(R.string.submit_successfully),  Toast.LENGTH_SHORT).show();
                dialog.dismiss();
                rejectOrder(why, status);
                sendLocation(getMainActivity());
            }
        }, this).execute();
    }

    /**
     * Reads the tracker's last position and sends it only when both coordinates are nonzero; a
     * position such as latitude 35.7 with longitude 0 is not sent. The callback is empty, so the
     * driver gets no feedback either way.
     */
    private void sendLocation(BaseActivity mainActivity) {

        LatLng latLng = LocationTracker.getInstance(mainActivity).getLatLng();
        if (latLng.latitude != 0  && latLng.longitude != 0) {
            new OrderLocationRequest(getMainActivity()).updateLocation(getDistribution().getId(), latLng, new OrderLocationRequest.SuccessCallback() {
                @Override
                public void onSuccess() {
                }
            }, this).execute();
        }
    }
    /**
     * Sends the chosen status code, but on success the local order is set to getNotDeliveredState
     * and given the reason text, whichever code was sent.
     */
    private void rejectOrder(final String why, final int status) {

        showDefaultDialog(false);
        new OrderStatusRequest(getContext()).updateStatus(getDistribution().getId(), status, new OrderStatusRequest.SuccessCallback() {
            @Override
            public void onSuccess() {

                // The fragment may be detached by the time the response arrives; without this
                // check the toast and the view refresh would run without an activity.
                if (getMainActivity() == null) {
                    return;
                }
                AppHelper.trackEvent(getMainActivity(), R.string.adjust_event_token_b2b_order_rejected, "order_reject", getDistribution().toString());

                Toast.makeText(getMainActivity(), R.string.submit_changes,  Toast.LENGTH_SHORT).show();
                getDistribution().setStatus(Order.getNotDeliveredState());
                getDistribution().setWhy(why);
                refreshViews();
            }
        }, this).execute();
    }

    private void refreshViews() {
        // Skips every update while getActivity() returns null, so setDistribution can be called at any time
        // without touching the views.
        if (getActivity() == null) {
            return;
        }

        // The button rules below tie actions to the status: non-delivery is allowed only while
        // progressing, delivery while progressing or after a failure, and a pending order shows
        // only the start button with the delivery controls hidden.
        titleTextView.setText(getDistribution().getStatusText(getContext()));
        // getStatusColor yields a colour resource id, which getResources().getColor turns into the
        // actual colour value.
        headerLayout.setBackgroundColor(getResources().getColor(getDistribution().getStatusColor(getContext())));
        notDeliveryButton.setEnabled(getDistribution().isProgressing());
        deliveryButton.setEnabled(getDistribution().isProgressing() || getDistribution().isFailed());
        doServiceButton.setVisibility(getDistribution().isPending() ? View.VISIBLE : View.GONE);
        deliveryLayout.setVisibility(getDistribution().isPending() ? View.GONE : View.VISIBLE);
    }

    /**
     * Builds a bottom sheet with two fixed reasons and an "other" option; the fixed reasons are
     * submitted with the submit button, while the other option switches to a free-text dialog.
     */
    private void showNotDeliveryDialog() {

        final BottomSheetDialog bottomSheet = new BottomSheetDialog(getMainActivity());

        LayoutInflater layoutInflater = LayoutInflater.from(getMainActivity());
        View dialogView = layoutInflater.inflate(R.layout.dialog_not_delivery, null);
        bottomSheet.setContentView(dialogView);
        bottomSheet.findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                bottomSheet.dismiss();
            }
        });

        final RadioButton wrongAddressButton = (RadioButton) bottomSheet.findViewById(R.id.wrongAddressRadioButton);
        final RadioButton notInLocationButton = (RadioButton) bottomSheet.findViewById(R.id.notInLocationRadioButton);

        RadioButton otherButton = (RadioButton) bottomSheet.findViewById(R.id.othersRadioButton);

        // This listener fires on any change of the checked state; it opens the text dialog and
        // closes the bottom sheet straight away, so the sheet reference handed later to
        // submitNotDelivery is already dismissed.
        otherButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                TextInputDialog dialog = new TextInputDialog(getMainActivity());
                dialog.setTitle(getString(R.string.please_specify_the_reason_for_not_delivering_the_package));
                dialog.setOnSubmitListener(new TextInputDialog.OnSubmitListener() {
                    @Override
                    public void onSubmit(TextInputDialog dialog, String text) {
                        // An empty reason keeps the text dialog open with an error instead of
                        // sending an empty value.
                        if (text.isEmpty()) {
                            dialog.setError(getString(R.string.why_is_empty));
                            return;
                        }
                        dialog.dismiss();
                        submitNotDelivery(bottomSheet, text, Order.getOthersState());
                    }
                });
                dialog.show();
                bottomSheet.dismiss();
            }
        });
        // Applied after setContentView so the fonts reach the views just inflated into the sheet.
        AppHelper.applyTypeface(dialogView);
        bottomSheet.findViewById(R.id.submitButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no reason checked, the request goes out with an empty reason and
                // getNotDeliveredState. The two checks run in order, so if both were checked the
                // second one's text and status would be used.
                String why = "";
                int status = Order.getNotDeliveredState();
                if (wrongAddressButton.isChecked()) {
                    why = wrongAddressButton.getText().toString();
                    status = Order.reasonToStatus("wrong_address");
                }
                if (notInLocationButton.isChecked()) {
                    why = notInLocationButton.getText().toString();
                    status = Order.reasonToStatus("absent");
                }
                submitNotDelivery(bottomSheet, why, status);
            }
        });


        bottomSheet.show();
    }

    /**
     * The activity is captured before the request starts and the callback uses that captured
     * reference.
     */
    private void completeDelivery() {
        showDefaultDialog(false);
        final BaseActivity activity = getMainActivity();
        new OrderStatusRequest(getMainActivity()).updateStatus(getDistribution().getId(), Order.getDoneState(), new OrderStatusRequest.SuccessCallback() {
            @Override
            public void onSuccess() {

                if (activity == null) {
                    return;
                }
                // Tracks the event with the order's string form, then sets the order to
                // getDoneState locally so refreshViews disables both delivery buttons.
                AppHelper.trackEvent(activity, R.string.adjust_event_token_b2b_order_done, "order_done", getDistribution().toString());
                Toast.makeText(activity, R.string.submit_changes,  Toast.LENGTH_SHORT).show();
                getDistribution().setStatus(Order.getDoneState());
                refreshViews();
                sendLocation(activity);
            }
        }, this).execute();
    }

    /**
     * Prefers the mobile number, falls back to the landline, and shows an invalid-number message
     * when both are empty; for example an empty mobile and a set phone dials the phone.
     */
    private void callReceiver() {
        if (!getDistribution().getMobile().isEmpty()) {
            ir.melnovio.ui.AppHelper.getInstance().dialNumber(getMainActivity(), getDistribution().getMobile());
        } else if (!getDistribution().getPhone().isEmpty()) {
            ir.melnovio.ui.AppHelper.getInstance().dialNumber(getMainActivity(), getDistribution().getPhone());
        } else {
            getMainActivity().showMessageDialog("", getString(R.string.invalid_phone_number)).show();
        }
    }

    private void confirmCancelDistribution() {
        // Only the positive button triggers onCancelConfirmed; the negative one just closes the
        // dialog.
        getMainActivity().showDialogWithCancel("", getString(R.string.are_you_sure_for_canceling_distribution), getString(R.string.yes_cancel_lt), getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                onCancelConfirmed();
            }
        }).show();
    }

    /**
     * Reached both from the start button and from the popup menu item, so both paths share
     * markProcessing.
     */
    private void chooseForProcessing() {
        markProcessing();
    }

    /**
     * On success the local order becomes progressing, which makes refreshViews hide the start
     * button, show the delivery controls and enable both delivery buttons.
     */
    private void markProcessing() {
        showDefaultDialog(false);
        new OrderStatusRequest(getMainActivity()).updateStatus(getDistribution().getId(), Order.getProgressingState(), new OrderStatusRequest.SuccessCallback() {
            @Override
            public void onSuccess() {
                if (getMainActivity() == null) {
                    return;
                }
                AppHelper.trackEvent(getMainActivity(), R.string.adjust_event_token_b2b_order_processing, "order_processing", getDistribution().toString());

                Toast.makeText(getMainActivity(), R.string.submit_changes,  Toast.LENGTH_SHORT).show();
                getDistribution().setStatus(Order.getProgressingState());
                refreshViews();
            }
        }, this).execute();
    }

    // Cancelling a distribution has no action yet.
    private void onCancelConfirmed() {

    }

    /**
     * The sender line is set once here and is not updated by refreshViews or setDistribution.
     */
    private void bindSenderView(View view) {
        senderTextView = (TextView) view.findViewById(R.id.senderCodeTextView);
        senderTextView.setText(getString(R.string.sender) + " : " + getSender().getTitle());
    }

    private void bindPhoneButton(View view) {
        view.findViewById(R.id.phoneButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callReceiver();
            }
        });
    }

    /**
     * The receiver name is written once; the view is not kept in a field, so later order changes
     * do not update it.
     */
    private void bindReceiverView(View view) {
        ((TextView) view.findViewById(R.id.receiverTextView))
                .setText(getString(R.string.receiver) + " : " + getDistribution().getFullName());
    }

    private void bindMoreButton(View view) {
        moreButton = (ImageView) view.findViewById(R.id.moreButton);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPopupMenu(view);
            }
        });
    }

    private void bindServiceButton(View view) {
        doServiceButton = (Button) view.findViewById(R.id.doThisServiceButton);
        doServiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chooseForProcessing();
            }
        });
    }

    private void bindTitleView(View view) {
        titleTextView = (TextView) view.findViewById(R.id.titleTextView);
    }

    private void bindAddressView(View view) {
        addressTextView = (TextView) view.findViewById(R.id.addressTextView);
        addressTextView.setText(getString(R.string.address) + " : " + getDistribution().getAddress());
    }

    private void bindServiceCodeView(View view) {
        serviceCodeTextView = (TextView) view.findViewById(R.id.serviceCodeTextView);
        // Concatenating with an empty string turns the code into text, so TextView.setText is not
        // called with an int, which it would treat as a resource id.
        serviceCodeTextView.setText("" + getDistribution().getCode());
    }

    private void bindExplainsView(View view) {
        explainsTextView = (TextView) view.findViewById(R.id.explainsTextView);
        explainsTextView.setText(getString(R.string.explains) + " : " + getDistribution().getDescription());
    }

    private void bindDeliveryButton(View view) {
        deliveryButton = (Button) view.findViewById(R.id.deliveryButton);
        deliveryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The order travels to the signature screen as a Parcelable extra; request code
                // 6541 must match the check in onActivityResult for completion to follow.
                Intent intent = new Intent(getContext(), SignatureActivity.class);
                intent.putExtra("awdiounawoifbuwoifua", getDistribution());
                startActivityForResult(intent, 6541);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with other request codes, or this code with any other result, are ignored,
        // leaving the order unchanged.
        super.onActivityResult(requestCode, resultCode, data);
        // The signature screen reports a completed delivery with this result code
        if (requestCode == 6541 && resultCode == 1585) {
            completeDelivery();
        }
    }

    private void bindNotDeliveryButton(View view) {
        notDeliveryButton = (Button) view.findViewById(R.id.notDeliveryButton);
        notDeliveryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showNotDeliveryDialog();
            }
        });
    }

    /**
     * The popup is shown before its titles are restyled; each item gets a black custom typeface
     * span, the start-work item is hidden unless the order is pending, and the cancel item is
     * additionally coloured red.
     */
    private void showPopupMenu(View view) {
        ContextThemeWrapper ctw = new ContextThemeWrapper(getMainActivity(), R.style.MyPopupMenuStyle);
        PopupMenu popup = new PopupMenu(ctw, view);
        MenuInflater menuInflater = popup.getMenuInflater();
        menuInflater.inflate(R.menu.popup_on_distribution, popup.getMenu());
        popup.show();

        Menu menu = popup.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            SpannableString s = new SpannableString(item.getTitle());
            Typeface font = App.iranSansRegular;
            s.setSpan(new CustomTypefaceSpan("", font, Color.BLACK), 0, s.length(),
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            item.setTitle(s);
            if (!getDistribution().isPending() && item.getItemId() == R.id.menu_choose_this_distribution_for_progressing) {
                item.setVisible(false);
            }
            if (item.getItemId() == R.id.menu_cancel_distribution) {
                // The new builder wraps the already-styled title, so the red foreground span is
                // layered over the typeface span rather than replacing it.
                Spannable spannable = new SpannableStringBuilder(item.getTitle());
                spannable.setSpan(
                        new ForegroundColorSpan(Color.RED),
                        0,
                        spannable.length(), 0);
                item.setTitle(spannable);
            }
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {

                    case R.id.menu_addresses_sorting: {
                        // Opens the sorting screen in the activity's frame container for the
                        // service this order belongs to.
                        SortingDistributionFragment.show(getMainActivity().getSupportFragmentManager(), R.id.frame, "", getDistribution().getServiceId());
                        break;
                    }
                    case R.id.menu_call_to_receiver:
                        callReceiver();
                        break;

                    case R.id.menu_cancel_distribution:
                        confirmCancelDistribution();
                        break;

                    case R.id.menu_choose_this_distribution_for_progressing: {
                        chooseForProcessing();
                        break;
                    }
                }
                // Each handled item still returns false, so the listener reports the click as not
                // consumed.
                return false;
            }
        });
    }

    /**
     * Requires the arguments bundle set by newInstance; the new order replaces the old one under
     * the same key and the status-dependent views are redrawn.
     */
    public void setDistribution(Order distribution) {
        getArguments().putParcelable("HuKYbgywdoiasfc987adhjkashd", distribution);
        refreshViews();
    }

    public void setListener(OnDistributionListener listener) {
        this.listener = listener;
    }

    @Override
    public String getTitle() {
        return "";
    }

    public Order getDistribution() {
        // The order is fetched from the bundle on each call, so setStatus and setWhy on the
        // returned object change the order that later calls see.
        return (Order) getArguments().get("HuKYbgywdoiasfc987adhjkashd");
    }

    public Company getSender() {
        return (Company) getArguments().get("AQOEDUII2W9OE");
    }

    /**
     * Stops the alert sound and cancels the timer, if one was set, before handing over to
     * super.onDestroy().
     */
    @Override
    public void onDestroy() {
        NotificationHelper.AlertPlayer.getInstance(getMainActivity()).stop();
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroy();
    }

    /**
     * Declares no methods; setListener only stores an instance in the listener field.
     */
    public interface OnDistributionListener {
    }
}

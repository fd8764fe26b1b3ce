/*
 * Shows one incoming delivery order to the driver with a 30-second accept window and handles the
 * driver's accept or cancel answer. onCreateView fills the price, addresses, insurance, sweep,
 * service type and pay type from the OrderRequest kept in the arguments. It then starts the
 * countdown and may play an alert. Accepting fetches the order's state again from the server and
 * submits an answer only when that state is 1; cancelling sends a different answer unless the
 * countdown has already run out. For orders whose isValid() is true no timer runs and both buttons
 * only navigate, while expiry and cancellation of other orders are reported through OrderListener.
 */
package ir.melnovio.ui.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import ir.melnovio.api.AnswerOrder;
import ir.melnovio.api.OrderInfo;
import ir.melnovio.api.OrderInfoV2;
import ir.melnovio.model.DriverProfile;
import ir.melnovio.model.OrderRequest;
import ir.melnovio.ui.activities.BaseActivity;
import ir.melnovio.ui.activities.OnServiceActivity;
import ir.melnovio.ui.component.NotificationHelper;
import ir.melnovio.ui.component.NotificationHelper.AlertPlayer;
import ir.melnovio.util.AppHelper;
import ir.speedapp.driver.R;

import java.util.Locale;

public class NewOrderFragment extends BaseFragment {
    /**
     * Arguments key under which newInstance stores the OrderRequest and getOrder reads it back.
     */
    private static final String ARG_ORDER = "HuKYbgywdoiasfc987adhjkashd";
    private CountDownTimer countDownTimer;
    /**
     * Milliseconds left in the accept window. onTick counts it down and onFinish forces it to 0,
     * and it stays 0 when no timer was started; cancelOrder reads 0 as expired and skips the
     * server answer.
     */
    private long remainingMillis;
    /**
     * Receives expiry and cancellation of this order; it may be null, so each use is checked
     * first.
     */
    private OrderListener listener;
    private TextView orderCountTextView;
    private Button acceptButton;
    private Button cancelButton;
    private TextView errorTextView;
    private TextView priceTextView;
    private TextView sourceTextView;
    private TextView destinationTextView;
    private TextView destination2TextView;
    private TextView destination3TextView;
    private TextView insuranceTextView;
    private TextView expressTypeTextView;
    private View destination2Layout;
    private View destination3Layout;
    private TextView sweepTextView;
    private TextView payTypeTextView;
    private ImageView soundImageView;

    /**
     * Keeps the order in the arguments rather than a field, so the framework restores it with the
     * fragment and getOrder can read it on every call.
     */
    public static NewOrderFragment newInstance(OrderRequest orderRequest) {
        NewOrderFragment fragment = new NewOrderFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_ORDER, orderRequest);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Stops the shared AlertPlayer instance and switches to the sound-off icon; the accept and
     * cancel buttons and a tap on the price area all call this first.
     */
    private void muteSound() {
        AlertPlayer.getInstance(getMainActivity()).stop();
        soundImageView.setImageResource(R.drawable.ic_sound_off);
    }

    /**
     * Plays the alert only when AppHelper.hasCurrentSuffix returns false; otherwise the order
     * appears silently.
     */
    private void showWarningIfNeeded() {
        boolean hasKnownSuffix = AppHelper.hasCurrentSuffix(getContext());
        if (hasKnownSuffix) return;
        AlertPlayer.getInstance(getContext()).play();
    }

    /**
     * Logs the accept and shows the wait state, then fetches the order's current state before
     * answering, so only an order whose fresh state is 1 reaches submitOrder.
     */
    private void acceptOrder() {
        AppHelper.trackEventForOrder(getContext(), getString(R.string.server_log_new_order_accepted),
                String.valueOf(true), getOrder().getId());
        showPleaseWait();
        int orderId = getOrder().getId();
        OrderInfoV2 orderInfo = new OrderInfoV2(getMainActivity());
        OrderInfo.OrderInfoListener listener = new OrderInfo.OrderInfoListener() {
            @Override
            public void onOrderInfo(OrderRequest orderRequest) {
                // State 1 is the only path to submitOrder, and the express type passed there is
                // fixed at 7.
                if (orderRequest.getOrderState() == 1) {
                    showDialog(getString(R.string.connecting_to_server), false);
                    submitOrder(7);
                } else {
                    BaseActivity activity;
                    String message;
                    String buttonTitle;
                    DialogInterface.OnClickListener clickListener;
                    // States 6 and 7 pick the user and the admin cancel message; any other state
                    // falls to the accepted-by-another message. All three dialogs navigate back
                    // when their button is pressed.
                    if (orderRequest.getOrderState() == 6) {
                        activity = getMainActivity();
                        message = getString(R.string.the_order_canceled_by_user);
                        buttonTitle = getString(R.string.ok);
                        clickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                navigateBack();
                            }
                        };
                    } else if (orderRequest.getOrderState() == 7) {
                        activity = getMainActivity();
                        message = getString(R.string.the_order_canceled_by_admin);
                        buttonTitle = getString(R.string.ok);
                        clickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                navigateBack();
                            }
                        };
                    } else {
                        activity = getMainActivity();
                        message = getString(R.string.the_order_accepted_by_another_bike);
                        buttonTitle = getString(R.string.ok);
                        clickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                navigateBack();
                            }
                        };
                    }
                    activity.showDialogWithButton("",
                            message,
                            buttonTitle, clickListener).show();
                }
            }
        };
        // The fragment itself is passed as the request callback alongside the listener above.
        orderInfo.fetchOrderInfo(orderId, listener, this).execute();
    }

    /**
     * Starts a 30000 ms window ticking every 1000 ms, but only for orders whose isValid() is
     * false; valid orders get no timer and keep remainingMillis at 0. acceptButton must already be
     * bound because the tick and finish handlers write to it.
     */
    private void startCountdown() {
        long millisInFuture = 1000 * 30;
        long countDownInterval = 1000;

        if (!isServiceEnabled()) {
            remainingMillis = millisInFuture;

            acceptButton.setEnabled(true);

            countDownTimer = new CountDownTimer(millisInFuture, countDownInterval) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Subtracts a fixed second per tick instead of reading millisUntilFinished, so
                    // the label counts ticks: after the first tick 30000 becomes 29000 and the
                    // button reads 29.
                    remainingMillis -= 1000;

                    // Any exception while formatting or setting the label is dropped, so a tick
                    // that arrives after the fragment has left its activity does not stop the app.
                    try {
                        acceptButton.setText(String.format(new Locale("fa"), getString(R.string.format_accept_d),
                                remainingMillis / 1000));
                    } catch(Exception ignored){}
                }

                @Override
                public void onFinish() {
                    // Forces 0 so that cancelOrder treats the order as expired from here on.
                    remainingMillis = 0;
                    // The listener is told about the expiry even when getActivity() returns null; only the
                    // button update below is guarded.
                    if (listener != null) {
                        listener.onOrderExpired(getOrder());
                    }
                    if (getActivity() != null) {
                        acceptButton.setEnabled(false);
                        acceptButton.setText(String.format(new Locale("fa"),
                                getString(R.string.format_accept_d), 0));
                    }
                }
            };
            countDownTimer.start();
        }
    }

    /**
     * Returns getOrder().isValid(); true turns off the countdown and makes both buttons plain
     * navigation.
     */
    private boolean isServiceEnabled() {
        return getOrder().isValid();
    }

    /**
     * Updates the order notification first in every case. It then either leaves at once when the
     * window has expired, or sends answer code 8 and waits for onSent before going to the main
     * activity.
     */
    private void cancelOrder() {
        new NotificationHelper(getMainActivity()).updateOrderNotification(getOrder(), true);
        if (remainingMillis == 0) {
            getMainActivity().goToMainActivity();
            return;
        }
        showPleaseWait();
        int orderId = getOrder().getId();
        int bikerId = DriverProfile.getCurrent(getMainActivity()).getId();

        // Only onSent acts here; the accepted, unknown and declined callbacks do nothing for a
        // cancel.
        new AnswerOrder(getMainActivity()).answerOrder(orderId, bikerId, 8, 0,
                new AnswerOrder.AnswerOrderListener() {
                    @Override
                    public void onAccepted() {

                    }

                    @Override
                    public void onUnknownResponse() {

                    }

                    @Override
                    public void onDeclined() {

                    }

                    @Override
                    public void onSent() {
                        getMainActivity().goToMainActivity();
                    }
                }, this).execute();
    }

    private void bindPayType(View view) {
        payTypeTextView = (TextView) view.findViewById(R.id.payTypeTextView);
        payTypeTextView.setText(getOrder().getPayTypeName(getMainActivity()));
    }

    private void bindPriceLayout(View view) {
        View priceLayout = view.findViewById(R.id.priceLayout);
        priceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                muteSound();
            }
        });
    }

    /**
     * Sends answer code 2 with the given express type. An accept opens OnServiceActivity as a
     * cleared activity, an unknown response shows the accepted-by-another dialog, and a decline
     * goes to onOrderCancelledBy with cancelledBy 0, which shows the user-cancel text.
     */
    private void submitOrder(int expressType) {
        new NotificationHelper(getMainActivity()).updateOrderNotification(getOrder(), true);
        // Final so the decline callback below can pass it on.
        final int orderId = getOrder().getId();
        int bikerId = DriverProfile.getCurrent(getMainActivity()).getId();

        AnswerOrder.AnswerOrderListener listener = new AnswerOrder.AnswerOrderListener() {
            @Override
            public void onAccepted() {
                // The cleared OnServiceActivity is started with the accepted order before this
                // fragment navigates back.
                getMainActivity().startClearedActivity(new Intent(getMainActivity(), OnServiceActivity.class)
                        .putExtra("awlkudnaow87iuads73w", getOrder()));
                navigateBack();
            }

            @Override
            public void onUnknownResponse() {
                getMainActivity().showMessageDialogWithAction("",
                        getString(R.string.the_order_accepted_by_another_bike)
                        , new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                navigateBack();
                            }
                        }).show();
            }

            @Override
            public void onDeclined() {
                onOrderCancelledBy(0, orderId);
            }

            @Override
            public void onSent() {

            }
        };
        new AnswerOrder(getMainActivity()).answerOrder(orderId, bikerId, 2, expressType,
                listener, this).execute();
    }

    private void bindExpressType(View view) {
        expressTypeTextView = (TextView) view.findViewById(R.id.expressTypeTextView);
        expressTypeTextView.setText(getString(R.string.service_type)+" : " + getString(R.string.movement) + " "+getOrder().getExpressTypeName(getContext()));
    }

    private void bindOrderCount(View view) {
        orderCountTextView = (TextView) view.findViewById(R.id.orderCountTextView);
        // Bundle.getInt yields 0 when setOrderCount never stored a value, and a count of 0 shows
        // as empty text.
        setOrderCount(getArguments().getInt("orderCount"));
        orderCountTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
    }

    /**
     * Address 0 is the source, so more than 2 addresses means a second destination exists;
     * otherwise the whole layout is hidden.
     */
    private void bindDestination2Visibility(View view) {
        destination2Layout = view.findViewById(R.id.destination2Layout);
        if (getOrder().getAddresses().size() > 2) {
            destination2Layout.setVisibility(View.VISIBLE);

        } else {
            destination2Layout.setVisibility(View.GONE);
        }
    }

    /**
     * Same rule for a third destination: the layout shows only with at least four addresses.
     */
    private void bindDestination3Visibility(View view) {
        destination3Layout = view.findViewById(R.id.destination3Layout);
        if (getOrder().getAddresses().size() > 3) {
            destination3Layout.setVisibility(View.VISIBLE);
        } else {
            destination3Layout.setVisibility(View.GONE);
        }
    }

    private void bindPrice(View view) {
        priceTextView = (TextView) view.findViewById(R.id.priceTextView);
        priceTextView.setText(AppHelper.formatTomanPrice(getMainActivity(), getOrder().getFinalPrice()));
    }

    private void bindSource(View view) {
        sourceTextView = (TextView) view.findViewById(R.id.sourceTextView);
        // An empty address list shows dashes in place of the source.
        if (getOrder().getAddresses().size() > 0) {
            sourceTextView.setText(getString(R.string.source)+" : " + getOrder().getAddresses().get(0).getFullAddress(getMainActivity()));
        } else {
            sourceTextView.setText(getString(R.string.source)+" :  - - -");
        }
    }

    private void bindDestination(View view) {
        destinationTextView = (TextView) view.findViewById(R.id.destinationTextView);
        String title = getString(R.string.destination);
        // The first destination is numbered only when a second one follows: with 2 addresses the
        // title stays plain, with 3 it gets AppHelper.formatPersianNumber(1) appended.
        if (getOrder().getAddresses().size() > 2) {
            title = title + AppHelper.formatPersianNumber(1L);
        }

        if (getOrder().getAddresses().size() > 1) {

            destinationTextView.setText(title + " : " + getOrder().getAddresses().get(1).getFullAddress(getMainActivity()));
        } else {
            destinationTextView.setText(title + " : - - - ");
        }
    }

    private void bindDestination2(View view) {
        // The TextView is looked up only when the address exists, so destination2TextView stays
        // null for shorter orders; bindDestination2Visibility handles hiding the layout.
        if (getOrder().getAddresses().size() > 2) {
            String title = getString(R.string.destination) + AppHelper.formatPersianNumber(2L);
            destination2TextView = (TextView) view.findViewById(R.id.destination2TextView);
            destination2TextView.setText(title + " : " + getOrder().getAddresses().get(2).getFullAddress(getMainActivity()));
        }
    }

    private void bindDestination3(View view) {
        // As for the second destination: the TextView is found and filled only when a fourth
        // address exists.
        if (getOrder().getAddresses().size() > 3) {
            String title = getString(R.string.destination) + AppHelper.formatPersianNumber(3L);
            destination3TextView = (TextView) view.findViewById(R.id.destination3TextView);
            destination3TextView.setText(title + " : " + getOrder().getAddresses().get(3).getFullAddress(getMainActivity()));
        }
    }

    private void bindInsurance(View view) {
        insuranceTextView = (TextView) view.findViewById(R.id.insuranceTextView);
        // The format string receives a hex color and a status word and is rendered with
        // Html.fromHtml, giving green text with the have string or red text with not_have.
        if (getOrder().getTripOptions().hasInsurance()) {
            String hexColor = AppHelper.toHexColor(getResources().getColor(R.color.colorSpeedGreenText));
            String statusText = getString(R.string.have);
            insuranceTextView.setText(Html.fromHtml(String.format(getString(R.string.format_insurance), hexColor, statusText)));
        } else {
            String hexColor = AppHelper.toHexColor(getResources().getColor(R.color.red));
            String statusText = getString(R.string.not_have);
            insuranceTextView.setText(Html.fromHtml(String.format(getString(R.string.format_insurance), hexColor, statusText)));
        }
    }

    private void bindSweep(View view) {
        sweepTextView = (TextView) view.findViewById(R.id.sweepTextView);
        // Same green or red have/not_have rendering as bindInsurance, chosen by isSweep().
        if (getOrder().isSweep()) {
            String hexColor = AppHelper.toHexColor(getResources().getColor(R.color.colorSpeedGreenText));
            String statusText = getString(R.string.have);
            sweepTextView.setText(Html.fromHtml(String.format(getString(R.string.format_sweep), hexColor, statusText)));
        } else {
            String hexColor = AppHelper.toHexColor(getResources().getColor(R.color.red));
            String statusText = getString(R.string.not_have);
            sweepTextView.setText(Html.fromHtml(String.format(getString(R.string.format_sweep), hexColor, statusText)));
        }
    }

    private void bindCancelButton(View view) {
        cancelButton = (Button) view.findViewById(R.id.cancelButton);
        // Valid orders get a plain go-back button; other orders log the refusal and run
        // cancelOrder.
        if (isServiceEnabled()) {
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    muteSound();
                    getMainActivity().onBackPressed();
                }
            });
            cancelButton.setText(getString(R.string.go_back));
        } else {
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    muteSound();
                    AppHelper.trackEventForOrder(getContext(),
                            getString(R.string.server_log_new_order_not_accepted),
                            String.valueOf(countDownTimer), getOrder().getId());
                    cancelOrder();
                }
            });
        }

    }

    private void bindAcceptButton(View view) {
        acceptButton = (Button) view.findViewById(R.id.acceptButton);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                muteSound();
                // Valid orders open OnServiceActivity directly with a normal startActivity, while
                // other orders go through the server check in acceptOrder.
                if (isServiceEnabled()) {
                    Intent intent = new Intent(getMainActivity(), OnServiceActivity.class);
                    intent.putExtra("awlkudnaow87iuads73w", getOrder());
                    startActivity(intent);
                } else
                    acceptOrder();
            }
        });

    }

    private void bindError(View view) {
        errorTextView = (TextView) view.findViewById(R.id.errorTextView);
        errorTextView.setVisibility(View.GONE);
    }

    /**
     * The bind order matters in places. acceptButton must be bound before startCountdown, and
     * errorTextView before any onOrderCancelledBy call.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_new_order, container, false);
        // muteSound writes to this view, so it is looked up before any listener that calls
        // muteSound is set.
        soundImageView = (ImageView) v.findViewById(R.id.soundImageView);

        bindPrice(v);
        bindPriceLayout(v);
        bindSource(v);
        bindDestination(v);
        bindDestination2(v);
        bindDestination3(v);
        bindInsurance(v);
        bindSweep(v);
        bindCancelButton(v);
        bindAcceptButton(v);
        bindDestination3Visibility(v);
        bindDestination2Visibility(v);
        bindError(v);
        bindOrderCount(v);
        bindExpressType(v);
        bindPayType(v);
        // Runs after bindAcceptButton, whose button the timer updates, and after every view has
        // been filled.
        startCountdown();
        showWarningIfNeeded();
        AppHelper.trackEventForOrder(getContext(),
                getString(R.string.server_log_new_order_viewed),
                String.valueOf(true), getOrder().getId());
        return v;
    }

    public void setListener(OrderListener listener) {
        this.listener = listener;
    }

    @Override
    public String getTitle() {
        return "";
    }

    /**
     * Never returns null: when the argument is missing, a new default OrderRequest is built on
     * each call.
     */
    public OrderRequest getOrder() {
        OrderRequest orderRequest = getArguments().getParcelable(ARG_ORDER);
        if (orderRequest == null) {
            orderRequest = new OrderRequest();
        }
        return orderRequest;
    }

    @Override
    public void onOrderCancelledBy(int cancelledBy, int orderId) {
        // Cancellations for other order ids are ignored.
        if (getOrder().getId() != orderId) return;
        acceptButton.setEnabled(false);
        acceptButton.setText(String.format(new Locale("fa"), getString(R.string.format_accept_d),
                0));
        String text = null;
        // cancelledBy 0 names the user and any other value the admin officer; for order 42 with 0
        // the format receives "#42" and the user string.
        if (cancelledBy == 0) {
            text = String.format(getString(R.string.the_order_of_s_canceled_by_s),
                    "#" + orderId, getString(R.string.user));
        } else {
            text = String.format(getString(R.string.the_order_of_s_canceled_by_s),
                    "#" + orderId,
                    getString(R.string.admin_officer));
        }

        // The pager's listener removes this page here unless it is the only one left.
        if (listener != null) listener.onOrderCancelled(getOrder());
        // Valid orders never start a timer.
        if (countDownTimer != null) countDownTimer.cancel();
        errorTextView.setText(text);
        errorTextView.setVisibility(View.VISIBLE);
    }

    /**
     * A count of 0 clears the text. The count is kept under "orderCount", the key bindOrderCount
     * reads, also for a page whose view is not made yet.
     */
    public void setOrderCount(int count) {
        getArguments().putInt("orderCount", count);
        if (getActivity() == null) return;
        if (orderCountTextView != null) {
            orderCountTextView.setText(count == 0 ? "" :
                    String.format(new Locale("fa"),
                            getString(R.string.d_new_order), count));
        }
    }

    /**
     * Cancels the timer so that no tick or onFinish runs after the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroy();
    }

    /**
     * Implemented by OrderPagerFragment, which handles expiry and cancellation alike by removing
     * the order's page.
     */
    public interface OrderListener {
        void onOrderExpired(OrderRequest orderRequest);
        void onOrderCancelled(OrderRequest orderRequest);
    }
}

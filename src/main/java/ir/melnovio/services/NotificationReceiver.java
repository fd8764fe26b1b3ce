/*
 * Handles the actions fired from the app's notifications: declining or accepting a new order, two
 * connection-notification actions that forward a command to SpeedService, and a server test. Every
 * server call is built with request callbacks whose methods are empty and then run with execute,
 * so retries, server errors and authorization failures get no handling here. The two order paths
 * first update the order notification, then start their server call. Last, they log an analytics
 * event tagged with the order id.
 */
package ir.melnovio.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import ir.melnovio.api.AnswerOrder;
import ir.melnovio.api.ApiRequest;
import ir.melnovio.api.DirectMessageRequest;
import ir.melnovio.api.OrderInfo;
import ir.melnovio.api.OrderInfoV2;
import ir.melnovio.model.DriverProfile;
import ir.melnovio.model.OrderRequest;
import ir.melnovio.ui.activities.SplashScreenActivity;
import ir.melnovio.ui.component.NotificationHelper;
import ir.melnovio.util.AppHelper;
import ir.speedapp.driver.R;

public class NotificationReceiver extends BroadcastReceiver {
    /**
     * Sends a direct message addressed to the current driver's own profile id. Neither the sent
     * callback nor any request callback acts on the result.
     */
    private void sendServerTest(Context context) {
        int driverId = DriverProfile.getCurrent(context).getId();
        new DirectMessageRequest(context).sendDirectMessage(driverId,
                new DirectMessageRequest.DirectMessageCallback() {
                    @Override
                    public void onSent() {

                    }
                }, new ApiRequest.RequestCallback() {
                    @Override
                    public void showRetryDialog(View.OnClickListener retryClickListener) {

                    }

                    @Override
                    public void onRefreshed(ApiRequest request) {

                    }

                    @Override
                    public void showMessage(View.OnClickListener onClickListener) {

                    }

                    @Override
                    public void onException(Exception e) {

                    }

                    @Override
                    public void onServerError(String message, int errorCode, String errorDebugMessage) {

                    }

                    @Override
                    public void onUnauthorized() {

                    }
                }).execute();
    }

    /**
     * Answers the order for the current driver with the fixed codes 8 and 0. Every listener
     * outcome is left empty, so nothing follows the reply.
     */
    private void declineOrder(final Context context, int orderId) {
        int motoId = DriverProfile.getCurrent(context).getId();
        new AnswerOrder(context).answerOrder(orderId,
                motoId, 8, 0, new AnswerOrder.AnswerOrderListener() {
                    @Override
                    public void onSent() {
                    }

                    @Override
                    public void onAccepted() {

                    }

                    @Override
                    public void onDeclined() {

                    }

                    @Override
                    public void onUnknownResponse() {
                    }
                }, new ApiRequest.RequestCallback() {
                    @Override
                    public void showRetryDialog(View.OnClickListener retryClickListener) {

                    }

                    @Override
                    public void onRefreshed(ApiRequest request) {

                    }

                    @Override
                    public void showMessage(View.OnClickListener onClickListener) {

                    }

                    @Override
                    public void onException(Exception e) {

                    }

                    @Override
                    public void onServerError(String message, int errorCode, String errorDebugMessage) {

                    }

                    @Override
                    public void onUnauthorized() {

                    }
                }).execute();
    }

    /**
     * Answers with code 2 and the given state. Accepted restarts the app from the splash screen.
     * Declined shows the canceled-by-user message under the order id as notification id, and an
     * unknown reply shows the taken-by-another-bike message the same way.
     */
    private void handleOrderResponse(final Context context, final int orderId, final int state) {
        int motoId = DriverProfile.getCurrent(context).getId();
        new AnswerOrder(context).answerOrder(orderId,
                motoId, 2, state, new AnswerOrder.AnswerOrderListener() {
                    @Override
                    public void onSent() {

                    }

                    @Override
                    public void onAccepted() {
                        Intent activityIntent = new Intent(context, SplashScreenActivity.class);
                        // NEW_TASK is needed because a receiver's context has no activity task.
                        // CLEAR_TASK makes the splash screen the only activity in it.
                        activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        context.startActivity(activityIntent);
                    }

                    @Override
                    public void onDeclined() {
                        NotificationHelper notificationHelper = new NotificationHelper(context);
                        notificationHelper.setNotificationId(orderId).showAppMessage(context.getString(R.string.the_order_canceled_by_user));
                    }

                    @Override
                    public void onUnknownResponse() {
                        NotificationHelper notificationHelper = new NotificationHelper(context);
                        notificationHelper.setNotificationId(orderId).showAppMessage(context.getString(R.string.the_order_accepted_by_another_bike));
                    }
                }, new ApiRequest.RequestCallback() {
                    @Override
                    public void showRetryDialog(View.OnClickListener retryClickListener) {

                    }

                    @Override
                    public void onRefreshed(ApiRequest request) {

                    }

                    @Override
                    public void showMessage(View.OnClickListener onClickListener) {

                    }

                    @Override
                    public void onException(Exception e) {

                    }

                    @Override
                    public void onServerError(String message, int errorCode, String errorDebugMessage) {

                    }

                    @Override
                    public void onUnauthorized() {

                    }
                }).execute();
    }

    /**
     * Fetches the order's current state first, so an answer is sent only when the server still
     * reports the order in state 1.
     */
    private void handleOrderStatus(final Context context, final OrderRequest orderRequest) {
        final int orderId = orderRequest.getId();
        new OrderInfoV2(context).fetchOrderInfo(orderId, new OrderInfo.OrderInfoListener() {
            @Override
            public void onOrderInfo(OrderRequest orderRequest) {
                NotificationHelper notificationHelper = new NotificationHelper(context);
                // State 1 leads to an answer with state 7. States 6 and 7 only show the matching
                // cancel message.
                if (orderRequest.getOrderState() == 1) {
                    handleOrderResponse(context, orderRequest.getId(), 7);
                } else if (orderRequest.getOrderState() == 6) {
                    notificationHelper.setNotificationId(orderRequest.getId()).showAppMessage(context.getString(R.string.the_order_canceled_by_user));
                } else if (orderRequest.getOrderState() == 7) {
                    notificationHelper.setNotificationId(orderRequest.getId()).showAppMessage(context.getString(R.string.the_order_canceled_by_admin));
                } else if (orderRequest.getMotoId() != DriverProfile.getCurrent(context).getUserId()) {
                    notificationHelper.setNotificationId(orderRequest.getId()).showAppMessage(context.getString(R.string.the_order_accepted_by_another_bike));
                } else {
                    notificationHelper.setNotificationId(orderRequest.getId()).showAppMessage(context.getString(R.string.the_order_has_been_done_by_your_self));
                }
            }
        }, new ApiRequest.RequestCallback() {
            @Override
            public void showRetryDialog(View.OnClickListener retryClickListener) {

            }

            @Override
            public void onRefreshed(ApiRequest request) {

            }

            @Override
            public void showMessage(View.OnClickListener onClickListener) {

            }

            @Override
            public void onException(Exception e) {

            }

            @Override
            public void onServerError(String message, int errorCode, String errorDebugMessage) {

            }

            @Override
            public void onUnauthorized() {

            }
        }).execute();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Without an action there is nothing to dispatch, so handling ends before any extra is
        // read.
        if (intent.getAction() == null) {
            return;
        }
        int eventId;
        OrderRequest orderRequest;
        // Decline path: update the order notification, send the decline, then fall through to log
        // the not-accepted event.
        if ("awoimd293749awpoidiovf".equals(intent.getAction())) {
            // Both order paths read the order from this same extra key.
            orderRequest = intent.getParcelableExtra("98749do23awd*&^*&");
            new NotificationHelper(context).updateOrderNotification(orderRequest, true);
            int orderId = orderRequest.getId();
            declineOrder(context, orderId);
            int driverId = DriverProfile.getCurrent(context).getId();
            eventId = R.string.server_log_new_order_not_accepted;
        } else if ("2348972aiwdoawoiesadfnj54".equals(intent.getAction())) {
            orderRequest = intent.getParcelableExtra("98749do23awd*&^*&");
            int driverId = DriverProfile.getCurrent(context).getId();
            new NotificationHelper(context).updateOrderNotification(orderRequest, true);
            handleOrderStatus(context, orderRequest);
            eventId = R.string.server_log_new_order_accepted;
        } else if ("687diluawoduawryw9983279".equals(intent.getAction())) {
            // Both connection actions cancel the connection notification and pass a different
            // action to SpeedService, then return without logging.
            NotificationHelper notificationHelper = new NotificationHelper(context);
            notificationHelper.cancelConnectionNotification();
            SpeedService.startServiceWithAction(context, "2342535awidnaws");
            return;
        } else if ("awduaohsdif6776Hfg".equals(intent.getAction())) {
            NotificationHelper notificationHelper = new NotificationHelper(context);
            notificationHelper.cancelConnectionNotification();
            SpeedService.startServiceWithAction(context, "awduyyi7986KJHKJB980");
            return;
        } else if ("q298w9w92138q098e8wdj".equals(intent.getAction())) {
            // The server test returns without logging an event.
            sendServerTest(context);
            return;
        } else {
            // Any other action is ignored.
            return;
        }
        // Reached only from the two order paths, which both set eventId and orderRequest first.
        // The event value is always "true".
        AppHelper.trackEventForOrder(context, context.getString(eventId), "true", orderRequest.getId());
    }
}

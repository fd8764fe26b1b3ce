/*
 * Sets an order's status with PUT to the gateway's Orders/{orderId}/Status/{status} endpoint, with
 * both values in the path and no body override. On a successful response it calls the caller's
 * SuccessCallback first and then every StatusListener in a static list. Listeners registered
 * through addListener therefore hear of changes made by any instance. Errors are created as
 * OrderStatusError.
 */
package ir.melnovio.order.api;

import android.content.Context;

import java.util.ArrayList;

import ir.melnovio.api.ApiRequest;

public class OrderStatusRequest extends ApiRequest {

    /**
     * The list is static and shared by all instances. An entry stays until removeListener is
     * called, and a listener added twice is notified twice.
     */
    private static ArrayList<StatusListener> listeners = new ArrayList<>();

    public OrderStatusRequest(Context context) {
        super(context);
    }

    public static void addListener(StatusListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(StatusListener listener) {
        // ArrayList.remove drops only the first entry equal to the listener, so a duplicate stays
        // registered.
        listeners.remove(listener);
    }

    @Override protected ApiException createError(String message) {
        return newError(message);
    }

    public ApiRequest updateStatus(
            final int orderId, final int status, final SuccessCallback callback,
            RequestCallback errorCallback
    ) {
        // Example: orderId 42 and status 3 give .../gateway/api/Orders/42/Status/3.
        super.request("PUT", getFallbackUrl() + "/gateway/api/Orders/" + orderId + "/Status/" + status,
                null,
                new ResultCallback() {
                    @Override
                    public void onResult(String result, int statusCode) {
                        callback.onSuccess();
                        // Notify every registered listener of the new status.
                        for (StatusListener listener : listeners) {
                            listener.onStatusChanged(orderId, status);
                        }
                    }
                }, errorCallback);
        return this;
    }

    public interface SuccessCallback {
        void onSuccess();
    }

    public interface StatusListener {
        void onStatusChanged(int orderId, int status);
    }

    protected OrderStatusError newError(String message) {
        return new OrderStatusError(message);
    }

    public static class OrderStatusError extends ApiException {
        public OrderStatusError(String message) {
            super(message);
        }
    }
}

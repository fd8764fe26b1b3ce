/*
 * Sends GET requests that report an order to one of three destination endpoints, all through
 * getDestination, and maps the server's plain-text answer to the caller's callback. Error reports
 * built by ApiRequest come out as DeliveryDestinationError through the createError override.
 */
package ir.melnovio.api;

import android.content.Context;

public class DeliveryDestinationRequest extends ApiRequest {

    public DeliveryDestinationRequest(Context context) {
        super(context);
    }

    /**
     * The URL is base URL + "/" + path + "?OrderId=" + id, so path
     * "Service/DeliveryDestinationOne" and id 42 give
     * ".../Service/DeliveryDestinationOne?OrderId=42". Only the exact body "true" calls
     * onDelivered. Any other body, including "True" or a quoted "\"true\"", is passed to onFailed
     * as text.
     */
    private ApiRequest getDestination(String path, int orderId, final DeliveryDestinationCallback callback, RequestCallback requestCallback) {
        String url = getBaseUrl() + "/" + path + "?OrderId=" + orderId;

        return super.request("GET", url, null, new ResultCallback() {
            @Override
            public void onResult(String response, int code) {
                if (response.equals("true")) {
                    callback.onDelivered();
                } else {
                    callback.onFailed(response);
                }
            }
        }, requestCallback);
    }

    @Override
    protected ApiException createError(String message) {
        return newError(message);
    }

    public ApiRequest getDestinationOne(int orderId, final DeliveryDestinationCallback callback, RequestCallback requestCallback) {
        return getDestination("Service/DeliveryDestinationOne", orderId, callback, requestCallback);
    }

    public ApiRequest getDestinationTwo(int orderId, final DeliveryDestinationCallback callback, RequestCallback requestCallback) {
        return getDestination("Service/DeliveryDestinationTwo", orderId, callback, requestCallback);
    }

    public ApiRequest getDestinationThree(int orderId, final DeliveryDestinationCallback callback, RequestCallback requestCallback) {
        return getDestination("Service/DeliveryDestinationThree", orderId, callback, requestCallback);
    }

    protected DeliveryDestinationError newError(String message) {
        return new DeliveryDestinationError(message);
    }

    public static class DeliveryDestinationError extends ApiException {
        public DeliveryDestinationError(String message) {
            super(message);
        }
    }

    public static interface DeliveryDestinationCallback {
        void onDelivered();

        void onFailed(String result);
    }
}

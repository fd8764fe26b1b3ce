/*
 * Sends a GET that cancels an order for a moto id and signals completion. Error reports built by
 * ApiRequest come out as CancelOrderError through the createError override.
 */
package ir.melnovio.api;

import android.content.Context;

public class MotoCancelOrderRequest extends ApiRequest {

    public MotoCancelOrderRequest(Context context) {
        super(context);
    }

    @Override
    protected ApiException createError(String message) {
        return newError(message);
    }

    public ApiRequest cancelOrder(int orderId, int motoId, final CancelOrderCallback callback, RequestCallback requestCallback) {
        String url = getBaseUrl() + "/moto/CancelOrder?IdOrder=" + orderId + "&&motoid=" + motoId;
        // Every answer with a status under 400 calls onCancelled. The body is not read, so a
        // refusal sent with a success status still calls onCancelled.
        return super.request("GET", url, null, new ResultCallback() {
            @Override
            public void onResult(String response, int code) {
                callback.onCancelled();
            }
        }, requestCallback);
    }

    protected CancelOrderError newError(String message) {
        return new CancelOrderError(message);
    }

    public static class CancelOrderError extends ApiException {
        public CancelOrderError(String message) {
            super(message);
        }
    }

    public static interface CancelOrderCallback {
        void onCancelled();
    }
}

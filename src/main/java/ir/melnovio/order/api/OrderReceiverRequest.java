/*
 * Sets the receiver of an order by sending a JSON body with PUT to the gateway's
 * Orders/{orderId}/Receiver endpoint. updateReceiver fills the body, and getBody serializes it
 * with Gson. Any successful response only calls SuccessCallback.onSuccess. Errors are created as
 * OrderReceiverError.
 */
package ir.melnovio.order.api;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import ir.melnovio.api.ApiRequest;

public class OrderReceiverRequest extends ApiRequest {

    private ReceiverBody body;

    public OrderReceiverRequest(Context context) {
        super(context);
    }

    @Override protected ApiException createError(String message) {
        return newError(message);
    }

    public ApiRequest updateReceiver(
            int orderId, String receiver, final SuccessCallback callback,
            RequestCallback errorCallback
    ) {
        body = new ReceiverBody();
        body.setReceiver(receiver);
        // Example: orderId 42 with receiver "front desk" sends {"receiver":"front desk"} to
        // .../Orders/42/Receiver. A null receiver is dropped by Gson, which leaves {}.
        super.request("PUT", getFallbackUrl() + "/gateway/api/Orders/" + orderId + "/Receiver", null,
                new ResultCallback() {
                    @Override
                    public void onResult(String result, int statusCode) {
                        callback.onSuccess();
                    }
                }, errorCallback);
        return this;
    }

    @Override public String getBody() {
        return new Gson().toJson(body);
    }

    public interface SuccessCallback {
        void onSuccess();
    }

    protected OrderReceiverError newError(String message) {
        return new OrderReceiverError(message);
    }

    private static class ReceiverBody {
        @SerializedName("receiver")
        private String receiver;

        public void setReceiver(String receiver) {
            this.receiver = receiver;
        }
    }

    public static class OrderReceiverError extends ApiException {
        public OrderReceiverError(String message) {
            super(message);
        }
    }
}

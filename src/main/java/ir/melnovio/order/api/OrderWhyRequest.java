/*
 * Sends a reason text for an order as JSON with PUT to the gateway's Orders/{orderId}/Why
 * endpoint. updateWhy fills the body, getBody serializes it with Gson, and any successful response
 * only calls SuccessCallback.onSuccess. Errors are created as OrderWhyError.
 */
package ir.melnovio.order.api;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import ir.melnovio.api.ApiRequest;

public class OrderWhyRequest extends ApiRequest {

    private WhyBody body;

    public OrderWhyRequest(Context context) {
        super(context);
    }

    @Override protected ApiException createError(String message) {
        return newError(message);
    }

    public ApiRequest updateWhy(
            int orderId, String why, final SuccessCallback callback, RequestCallback errorCallback
    ) {
        body = new WhyBody();
        body.setWhy(why);
        // Example: orderId 42 with why "late" sends {"why":"late"} to .../Orders/42/Why. A null
        // why is dropped by Gson, which leaves {}.
        super.request("PUT", getFallbackUrl() + "/gateway/api/Orders/" + orderId + "/Why", null,
                new ResultCallback() {
                    @Override public void onResult(String result, int statusCode) {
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

    protected OrderWhyError newError(String message) {
        return new OrderWhyError(message);
    }

    private static class WhyBody {
        @SerializedName("why")
        private String why;

        public void setWhy(String why) {
            this.why = why;
        }
    }

    public static class OrderWhyError extends ApiException {
        public OrderWhyError(String message) {
            super(message);
        }
    }
}

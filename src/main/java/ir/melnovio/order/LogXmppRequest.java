/*
 * Posts one log entry for an order to the Log/LogXmpp endpoint under getBaseUrl(), unlike the
 * gateway requests, which use getFallbackUrl(). postLog stores the member id, order id, type and
 * description in body, and getBody turns that body into JSON with Gson. A successful response,
 * whatever it holds, only fires SuccessCallback.onSuccess. send builds a request with do-nothing
 * callbacks and executes it at once. Failures pass unchanged to the inherited handleFailure, and
 * errors are created as LogXmppError.
 */
package ir.melnovio.order;

import android.content.Context;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import ir.melnovio.api.ApiRequest;

public class LogXmppRequest extends ApiRequest {

    /**
     * Null until postLog runs; if getBody is read before then, Gson serializes the null as the
     * JSON text null.
     */
    private ReceiverBody body;

    public LogXmppRequest(Context context) {
        super(context);
    }

    @Override protected ApiException createError(String message) {
        return newError(message);
    }

    // Sends the log and ignores both the result and any failure.
    public static void send(Context context, int memberId, int orderId, String type, String description) {
        // postLog returns this same request, which lets execute() be chained on once both
        // callbacks are registered.
        new LogXmppRequest(context)
            .postLog(memberId, orderId, type, description, new SuccessCallback() {
                @Override
                public void onSuccess() {

                }
            }, new RequestCallback() {
                @Override
                public void onException(Exception exception) {

                }

                @Override
                public void onServerError(String error, int statusCode, String body) {

                }

                @Override
                public void showMessage(View.OnClickListener retryCallback) {

                }

                @Override
                public void showRetryDialog(View.OnClickListener retryCallback) {

                }

                @Override
                public void onRefreshed(ApiRequest job) {

                }

                @Override
                public void onUnauthorized() {

                }
            }).execute();
    }

    public ApiRequest postLog(int memberId, int orderId, String type, String description, final SuccessCallback callback, RequestCallback errorCallback) {
        // A fresh body replaces any earlier one, so calling postLog twice on one instance sends
        // only the latest values.
        body = new ReceiverBody(memberId, orderId, type, description);
        super.request("POST", getBaseUrl() + "/Log/LogXmpp", null,
                new ResultCallback() {
                    @Override
                    public void onResult(String result, int statusCode) {
                        // The result string and status code are not read, so any successful
                        // response counts.
                        callback.onSuccess();
                    }
                }, errorCallback);
        return this;
    }

    @Override protected void handleFailure(
            String message, int statusCode, String body,
            Throwable throwable, RequestCallback errorCallback,
            View.OnClickListener retryCallback
    ) {
        super.handleFailure(message, statusCode, body, throwable, errorCallback, retryCallback);
    }

    @Override public String getBody() {
        // Example: postLog(7, 42, type, description, ...) gives {"memberId":7,"orderId":42,...}. A
        // null type or description is left out, because Gson skips null fields by default.
        return new Gson().toJson(body);
    }

    public interface SuccessCallback {
        void onSuccess();
    }

    /**
     * Errors are wrapped in this class's own LogXmppError, so they can be told apart by type from
     * other requests' ApiExceptions.
     */
    protected LogXmppError newError(String message) {
        return new LogXmppError(message);
    }

    private static class ReceiverBody {
        @SerializedName("memberId")
        private int memberId;
        @SerializedName("orderId")
        private int orderId;
        @SerializedName("type")
        private String type;
        @SerializedName("description")
        private String description;

        public ReceiverBody(int memberId, int orderId, String type, String description) {
            this.memberId = memberId;
            this.orderId = orderId;
            this.type = type;
            this.description = description;
        }
    }

    public static class LogXmppError extends ApiException {
        public LogXmppError(String message) {
            super(message);
        }
    }
}

/*
 * Sends a list of integers as a JSON array with PUT to the gateway's Orders/Row endpoint.
 * updateRow copies the given list into a fresh RowBody, getBody serializes it with Gson, and any
 * successful response only calls SuccessCallback.onSuccess. Errors are created as OrderRowError.
 */
package ir.melnovio.order.api;

import android.content.Context;

import com.google.gson.Gson;

import java.util.ArrayList;

import ir.melnovio.api.ApiRequest;

public class OrderRowRequest extends ApiRequest {

    private RowBody body;

    public OrderRowRequest(Context context) {
        super(context);
    }

    @Override protected ApiException createError(String message) {
        return newError(message);
    }

    public ApiRequest updateRow(
            ArrayList<Integer> rows, final SuccessCallback callback, RequestCallback errorCallback
    ) {
        body = new RowBody();
        // The elements are copied in their order. rows must not be null, since addAll(null) throws
        // NullPointerException.
        body.addAll(rows);
        super.request("PUT", getFallbackUrl() + "/gateway/api/Orders/Row", null,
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

    protected OrderRowError newError(String message) {
        return new OrderRowError(message);
    }

    /**
     * Because it is an ArrayList itself, it serializes as a bare JSON array: rows 3, 1, 2 give
     * [3,1,2], and an empty list gives [].
     */
    private static class RowBody extends ArrayList<Integer> {}

    public static class OrderRowError extends ApiException {
        public OrderRowError(String message) {
            super(message);
        }
    }
}

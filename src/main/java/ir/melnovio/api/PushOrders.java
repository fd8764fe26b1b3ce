/*
 * Fetches the orders offered to a bike and hands them to a listener after marking each one valid.
 */
package ir.melnovio.api;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import ir.melnovio.model.OrderRequest;

public class PushOrders extends ApiRequest {

    public PushOrders(Context context) {
        super(context);
    }

    @Override
    protected ApiException createError(String msg) {

        return newError(msg);
    }

    protected PushOrdersError newError(String message) {
        return new PushOrdersError(message);
    }

    public ApiRequest fetchPushOrders(int id, final PushOrdersListener pushOrdersListener, RequestCallback cb) {
        String url = getBaseUrl() + "/moto/GetPushOrdersInfo?bikeId=" + id;
        super.request("GET", url, null, new ResultCallback() {
            @Override
            public void onResult(String response, int statusCode) {

                // The body must be a JSON array of OrderRequest objects; an empty array gives an
                // empty list and the listener is still called.
                List<OrderRequest> orders = new Gson().fromJson(response, new TypeToken<List<OrderRequest>>() {
                }.getType());
                // setValid(true) runs on every order before delivery, so listeners see each pushed
                // order as valid.
                for (OrderRequest orderRequest : orders) {
                    orderRequest.setValid(true);
                }
                pushOrdersListener.onPushOrdersLoaded(orders);
            }
        }, cb);
        return this;
    }

    public interface PushOrdersListener {
        void onPushOrdersLoaded(List<OrderRequest> order);
    }

    public static class PushOrdersError extends ApiException {

        public PushOrdersError(String msg) {
            super(msg);
        }
    }


}

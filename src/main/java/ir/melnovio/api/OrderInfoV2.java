/*
 * Loads one order from the V2 endpoint and parses it straight into an OrderRequest, falling back
 * to OrderInfo when the V2 reply reports failure. Both paths end in the same
 * OrderInfo.OrderInfoListener, and the fallback reuses the caller's RequestCallback.
 */
package ir.melnovio.api;

import android.content.Context;

import com.google.gson.Gson;

import ir.melnovio.model.OrderRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderInfoV2 extends ApiRequest {

    public OrderInfoV2(Context context) {
        super(context);
    }


    @Override
    protected ApiException createError(String msg) {

        return newError(msg);
    }

    protected OrderInfoV2Error newError(String message) {
        return new OrderInfoV2Error(message);
    }

    public ApiRequest fetchOrderInfo(final int orderId, final OrderInfo.OrderInfoListener orderInfoListener, final RequestCallback cb) {
        String url = getBaseUrl() + "/V2/moto/GetOrderInfo?idorder=" + orderId;
        super.request("GET", url, null, new ResultCallback() {
            @Override
            public void onResult(String response, int statusCode) throws JSONException {


                JSONObject jsonObject = new JSONObject(response);
                // Only a present "status" that is false triggers the fallback; a missing or true
                // status goes on to Gson. getBoolean throws JSONException if the value is neither
                // a boolean nor boolean text.
                if (jsonObject.has("status"))
                    if (!jsonObject.getBoolean("status")) {
                        // fall back to the older endpoint
                        OrderInfo orderInfo = OrderInfo.create(getContext());
                        // The fallback request is built and executed here, so the caller does not
                        // run it; the outer listener is called once, from the fallback's result.
                        orderInfo.fetchOrderInfo(orderId, new OrderInfo.OrderInfoListener() {
                            @Override
                            public void onOrderInfo(OrderRequest orderRequest) {
                                orderInfoListener.onOrderInfo(orderRequest);
                            }
                        }, cb).execute();

                        return;
                    }

                OrderRequest orderRequest = new Gson().fromJson(response, OrderRequest.class);
                orderInfoListener.onOrderInfo(orderRequest);
            }
        }, cb);
        return this;
    }

    public static class OrderInfoV2Error extends ApiException {

        public OrderInfoV2Error(String msg) {
            super(msg);
        }
    }


}

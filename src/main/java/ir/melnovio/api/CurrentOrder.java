/*
 * Asks the server which order a bike is currently working on. The reply is a JSON object whose
 * "Data" value is itself JSON text; that text is read by Gson into CurrentOrderResponse, and the
 * listener learns either the active order id or that there is none.
 */
package ir.melnovio.api;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

public class CurrentOrder extends ApiRequest {

    public CurrentOrder(Context context) {
        super(context);
    }

    @Override
    protected ApiException createError(String msg) {

        return newError(msg);
    }

    protected CurrentOrderError newError(String message) {
        return new CurrentOrderError(message);
    }

    public ApiRequest fetchCurrentOrder(int bikeId, final CurrentOrderListener currentOrderListener, RequestCallback cb) {
        String url = getBaseUrl() + "/moto/GetCurrentOrderIdByMOtorID?MotorID=" + bikeId;
        super.request("GET", url, null, new ResultCallback() {
            @Override
            public void onResult(String response, int statusCode) throws JSONException {
                JSONObject json = new JSONObject(response);
                // Data is read as a string and parsed a second time, so the code expects the
                // payload wrapped as text; a missing "Data" key throws JSONException out of
                // onResult and the listener is not called.
                String jsonString = json.getString("Data");
                CurrentOrderResponse currentOrder = new Gson().fromJson(jsonString, CurrentOrderResponse.class);
                // States 2, 3 and 10 all count as an active order; any other state, or IsOk false,
                // yields (false, -1). Example: Data {"IsOk":true,"OrderState":3,"OrderId":57}
                // gives onCurrentOrder(true, 57), while OrderState 4 gives (false, -1).
                if (currentOrder.isOk()) {
                    switch (currentOrder.getOrderState()) {
                        case 2:
                            currentOrderListener.onCurrentOrder(true, currentOrder.getOrderId());
                            return;
                        case 3:
                            currentOrderListener.onCurrentOrder(true, currentOrder.getOrderId());
                            return;
                        case 10:
                            currentOrderListener.onCurrentOrder(true, currentOrder.getOrderId());
                            return;
                    }
                }
                currentOrderListener.onCurrentOrder(false, -1);
            }
        }, cb);
        return this;
    }

    public interface CurrentOrderListener {
        void onCurrentOrder(boolean hasCurrentOrder, int orderId);
    }

    public static class CurrentOrderError extends ApiException {

        public CurrentOrderError(String msg) {
            super(msg);
        }
    }

    /**
     * Gson fills these fields by their SerializedName keys; a key absent from the JSON leaves its
     * field at 0 or false, which sends the call to the no-order path.
     */
    public static class CurrentOrderResponse {

        @SerializedName("OrderState")
        private int orderState;
        @SerializedName("OrderId")
        private int orderId;
        @SerializedName("IsOk")
        private boolean ok;

        public boolean isOk() {
            return ok;
        }

        public int getOrderState() {
            return orderState;
        }

        public int getOrderId() {
            return orderId;
        }
    }
}

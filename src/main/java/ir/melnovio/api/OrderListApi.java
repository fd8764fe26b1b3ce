/*
 * Holds the Gson shape of a paged order list reply, which OrdersList reuses, together with the
 * matching error type.
 */
package ir.melnovio.api;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import ir.melnovio.model.Order;

public class OrderListApi extends ApiRequest {

    protected OrderListApi() {
        super(null);
    }

    @Override
    protected ApiException createError(String msg) {

        return newError(msg);
    }

    protected OrderListApiError newError(String message) {
        return new OrderListApiError(message);
    }

    public static class OrdersPayload {

        /**
         * Filled from the "Data" array of the reply; stays null when the reply has no such key.
         */
        @SerializedName("Data")
        public List<Order> orders;

        public List<Order> getOrders() {
            return orders;
        }
    }


    public static class OrderListApiError extends ApiException {

        public OrderListApiError(String msg) {
            super(msg);
        }
    }
}

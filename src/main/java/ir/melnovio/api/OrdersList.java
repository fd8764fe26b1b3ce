/*
 * Fetches one page of orders, optionally for a single bike, and hands the "Data" list to a
 * listener.
 */
package ir.melnovio.api;

import android.content.Context;

import com.google.gson.Gson;

import java.util.List;

import ir.melnovio.model.Order;

public class OrdersList extends ApiRequest {

    public OrdersList(Context context) {
        super(context);
    }

    @Override
    protected ApiException createError(String msg) {

        return newError(msg);
    }

    protected OrdersListError newError(String message) {
        return new OrdersListError(message);
    }

    public ApiRequest fetchOrders(Integer bikeId, int pageIndex, int pageSize, final OrdersListener ordersListener, RequestCallback cb) {

        String url = getBaseUrl() + "/moto/GetOrders?PageSize=" + pageSize + "&&PageIndex=" + pageIndex;
        // A null bikeId leaves the id parameter out of the query entirely.
        if (bikeId != null) {
            url += "&&id=" + bikeId;
        }

        super.request("GET", url, null, new ResultCallback() {
            @Override
            public void onResult(String response, int statusCode) {

                OrderListApi.OrdersPayload payload = new Gson().fromJson(response, OrderListApi.OrdersPayload.class);
                // The listener can receive null when the body has no "Data" key, so callers must
                // handle that case.
                ordersListener.onOrdersLoaded(payload.getOrders());
            }
        }, cb);
        return this;
    }

    public interface OrdersListener {
        void onOrdersLoaded(List<Order> orderList);
    }

    public static class OrdersListError extends ApiException {

        public OrdersListError(String msg) {
            super(msg);
        }
    }
}

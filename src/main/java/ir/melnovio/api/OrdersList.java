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

        return createHandle(msg);
    }

    protected Handle createHandle(String message) {
        return new Handle(message);
    }

    public ApiRequest fetchOrders(Integer bikeId, int pageIndex, int pageSize, final OrdersListener ordersListener, RequestCallback cb) {

        String url = getBaseUrl() + "/moto/GetOrders?PageSize=" + pageSize + "&&PageIndex=" + pageIndex;
        if (bikeId != null) {
            url += "&&id=" + bikeId;
        }

        super.request("GET", url, null, new ResultCallback() {
            @Override
            public void onResult(String response, int statusCode) {

                OrderListApi.OrdersPayload payload = new Gson().fromJson(response, OrderListApi.OrdersPayload.class);
                ordersListener.onOrdersLoaded(payload.getOrders());
            }
        }, cb);
        return this;
    }

    public interface OrdersListener {
        void onOrdersLoaded(List<Order> orderList);
    }

    public static class Handle extends ApiException {

        public Handle(String msg) {
            super(msg);
        }
    }
}

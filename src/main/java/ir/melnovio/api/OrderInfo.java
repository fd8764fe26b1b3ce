/*
 * Loads one order from the older order endpoint and rebuilds it as an OrderRequest. The same JSON
 * body is read twice by Gson, once as DeliveryInfo and once as OrderRequest, and selected
 * DeliveryInfo fields are then copied onto the OrderRequest, including a list of stop addresses.
 * OrderInfoV2 uses create and fetchOrderInfo as its fallback path.
 */
package ir.melnovio.api;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;

import ir.melnovio.model.Address2;
import ir.melnovio.model.DeliveryInfo;
import ir.melnovio.model.OrderRequest;

public class OrderInfo extends ApiRequest {

    public OrderInfo(Context context) {
        super(context);
    }

    public static OrderInfo create(Context context) {
        return new OrderInfo(context);
    }

    @Override
    protected ApiException createError(String msg) {

        return newError(msg);
    }

    protected OrderInfoError newError(String message) {
        return new OrderInfoError(message);
    }

    public ApiRequest fetchOrderInfo(int orderid, final OrderInfoListener orderInfoListener, RequestCallback cb) {
        String url = getBaseUrl() + "/moto/GetOrderInfo?idorder=" + orderid;
        super.request("GET", url, null, new ResultCallback() {
            @Override
            public void onResult(String response, int statusCode) {
                Log.i("QQQ", response);

                DeliveryInfo deliveryInfo = new Gson().fromJson(response, DeliveryInfo.class);
                OrderRequest orderRequest = new Gson().fromJson(response, OrderRequest.class);

                // These copies overwrite whatever Gson put into the same OrderRequest fields;
                // motoName is taken from the courier name.
                orderRequest.setId(deliveryInfo.getId());
                orderRequest.setMotoPlaque(deliveryInfo.getMotoPlaque());
                orderRequest.setMotoId(deliveryInfo.getMotoId());
                orderRequest.setMotoName(deliveryInfo.getCourierName());

                // Stops are appended in a fixed order: sender first, then the main receiver, then
                // up to two extra receivers. getAddresses must already return a list, and anything
                // Gson placed in it stays ahead of these entries.
                Address2 address = new Address2();
                address.setPosition(deliveryInfo.getSenderLatLng());
                address.setPhoneNumber(deliveryInfo.getTransmitterTell());
                address.setAddress(deliveryInfo.getTransmitterAddress());
                address.setName(deliveryInfo.getUserName());
                orderRequest.getAddresses().add(address);

                address = new Address2();
                address.setPosition(deliveryInfo.getReceiverLatLng());
                address.setPhoneNumber(deliveryInfo.getReceiverTell());
                address.setAddress(deliveryInfo.getReceiverAddress());
                address.setName(deliveryInfo.getReceiverName());
                orderRequest.getAddresses().add(address);

                // getSeveral decides how many extra receivers follow: 1 adds none, 2 adds receiver
                // 2, and 3 or more adds receivers 2 and 3, so several = 3 gives four appended
                // addresses. The extra receivers get no name.
                if (deliveryInfo.getSeveral() >= 2) {
                    address = new Address2();
                    address.setPosition(deliveryInfo.getReceiver2LatLng());
                    address.setPhoneNumber(deliveryInfo.getReceiver2Tell());
                    address.setAddress(deliveryInfo.getReceiver2Address());
                    orderRequest.getAddresses().add(address);
                }

                if (deliveryInfo.getSeveral() >= 3) {
                    address = new Address2();
                    address.setPosition(deliveryInfo.getReceiver3LatLng());
                    address.setPhoneNumber(deliveryInfo.getReceiver3Tell());
                    address.setAddress(deliveryInfo.getReceiver3Address());
                    orderRequest.getAddresses().add(address);
                }

                orderRequest.setCurrentOrderState(deliveryInfo.getCurrentOrderState());
                orderRequest.setCreateDate(deliveryInfo.getDateReg());

                orderRequest.setPrice(deliveryInfo.getPrice());
                // Both price fields receive the same DeliveryInfo price, so no commission is added
                // here.
                orderRequest.setPriceWithCommission(deliveryInfo.getPrice());
                orderRequest.setPayType(deliveryInfo.getPayType());

                orderInfoListener.onOrderInfo(orderRequest);
            }
        }, cb);
        return this;
    }

    public interface OrderInfoListener {
        void onOrderInfo(OrderRequest orderRequest);
    }

    public static class OrderInfoError extends ApiException {

        public OrderInfoError(String msg) {
            super(msg);
        }
    }


}

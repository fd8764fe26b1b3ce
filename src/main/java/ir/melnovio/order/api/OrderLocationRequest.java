/*
 * Posts an order's map position as JSON to the gateway's Orders/{orderId}/Location endpoint.
 * updateLocation copies latitude and longitude from the LatLng into a fresh body, and getBody
 * serializes that body with Gson. A successful response, whatever it holds, only calls
 * SuccessCallback.onSuccess. Errors are created as OrderLocationError.
 */
package ir.melnovio.order.api;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import ir.melnovio.api.ApiRequest;

public class OrderLocationRequest extends ApiRequest {

    private LocationBody body;

    public OrderLocationRequest(Context context) {
        super(context);
    }

    @Override protected ApiException createError(String message) {
        return newError(message);
    }

    public ApiRequest updateLocation(
            int orderId, LatLng latLng, final SuccessCallback callback, RequestCallback errorCallback
    ) {
        body = new LocationBody();
        // latLng must not be null, because reading its longitude throws NullPointerException
        // before any request is set up.
        body.setLongitude(latLng.longitude);
        body.setLatitude(latLng.latitude);
        // Example: orderId 42 gives .../gateway/api/Orders/42/Location under getFallbackUrl().
        super.request("POST", getFallbackUrl() + "/gateway/api/Orders/" + orderId + "/Location", null,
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

    protected OrderLocationError newError(String message) {
        return new OrderLocationError(message);
    }

    private static class LocationBody {
        @SerializedName("latitude")
        private double latitude;
        @SerializedName("longitude")
        private double longitude;
        /**
         * postalCode, address, region and district have no setters, so they are always sent as
         * empty strings. Being non-null, they are written by Gson rather than skipped.
         */
        @SerializedName("postalCode")
        private String postalCode = "";
        @SerializedName("address")
        private String address = "";
        @SerializedName("region")
        private String region = "";
        @SerializedName("district")
        private String district = "";

        public void setLatitude(double latitude) {
            this.latitude = latitude;
        }

        public void setLongitude(double longitude) {
            this.longitude = longitude;
        }
    }

    public static class OrderLocationError extends ApiException {
        public OrderLocationError(String message) {
            super(message);
        }
    }
}

/*
 * Asks the server for the package of an order with a GET request that carries the moto id and
 * order id, and calls PackageCallback.onPackageReady when a result arrives. The response body and
 * code are ignored, and the method returns this request.
 */
package ir.melnovio.api;

import android.content.Context;

public class PackageRequest extends ApiRequest {
    public PackageRequest(Context context){
        super(context);
    }

    @Override
    protected ApiException createError(String message) {
        // Routes through newError so errors from this request are PackageError.
        return newError(message);
    }

    public ApiRequest requestPackage(int orderId, int motoId, final PackageCallback callback, RequestCallback requestCallback){
        super.request(
                "GET",
                ApiRequest.getBaseUrl() + "/moto/ThePackage?idmoto=" + motoId + "&&idorder=" + orderId,
                null,
                new ResultCallback() {
                    @Override
                    public void onResult(String result, int resultCode) {
                        callback.onPackageReady();
                    }
                },
                requestCallback
        );
        return this;
    }

    protected PackageError newError(String message) {
        return new PackageError(message);
    }

    public static class PackageError extends ApiException {
        public PackageError(String message) {
            super(message);
        }
    }

    public interface PackageCallback{
        void onPackageReady();
    }
}

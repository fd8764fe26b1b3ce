/*
 * Sets a service's status with PUT to the gateway's Services/Status/{serviceId}/{status} endpoint,
 * with both values in the path and no body override. Any successful response only calls
 * SuccessCallback.onSuccess, and errors are created as ServiceStatusError.
 */
package ir.melnovio.order.api;

import android.content.Context;

import ir.melnovio.api.ApiRequest;

public class ServiceStatusRequest extends ApiRequest {

    public ServiceStatusRequest(Context context) {
        super(context);
    }

    @Override protected ApiException createError(String message) {
        return newError(message);
    }

    public ApiRequest updateServiceStatus(
            final int serviceId, final int status, final SuccessCallback callback,
            RequestCallback errorCallback
    ) {
        // Example: serviceId 5 and status 2 give .../gateway/api/Services/Status/5/2 under
        // getFallbackUrl().
        super.request("PUT", getFallbackUrl() + "/gateway/api/Services/Status/" + serviceId + "/" + status,
                null, new ResultCallback() {
                    @Override public void onResult(String result, int statusCode) {
                        callback.onSuccess();
                    }
                }, errorCallback);
        return this;
    }

    public interface SuccessCallback {
        void onSuccess();
    }

    protected ServiceStatusError newError(String message) {
        return new ServiceStatusError(message);
    }

    public static class ServiceStatusError extends ApiException {
        public ServiceStatusError(String message) {
            super(message);
        }
    }
}

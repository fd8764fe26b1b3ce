/*
 * Sends a GET that sets the active flag for a moto id and reports the server's answer as a
 * boolean. Error reports built by ApiRequest come out as MotoActiveError through the createError
 * override.
 */
package ir.melnovio.api;

import android.content.Context;

public class MotoActiveRequest extends ApiRequest {

    public MotoActiveRequest(Context context) {
        super(context);
    }

    @Override
    protected ApiException createError(String message) {
        return newError(message);
    }

    /**
     * The boolean is appended as "true" or "false". Any body other than exactly "true", including
     * error text sent with a status under 400, reaches the callback as false.
     */
    public ApiRequest setActive(int motoId, boolean active, final MotoActiveCallback callback, RequestCallback requestCallback) {
        String url = getBaseUrl() + "/moto/Active?idmoto=" + motoId + "&&Active=" + active;

        return super.request("GET", url, null, new ResultCallback() {
            @Override
            public void onResult(String body, int code) {
                callback.onResult(body.equals("true"));
            }
        }, requestCallback);
    }

    protected MotoActiveError newError(String message) {
        return new MotoActiveError(message);
    }

    public static class MotoActiveError extends ApiException {
        public MotoActiveError(String message) {
            super(message);
        }
    }

    public static interface MotoActiveCallback {
        void onResult(boolean result);
    }

}

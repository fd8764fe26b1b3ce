/*
 * Sends a direct message tied to a moto id as a GET request through the base request method, and
 * calls DirectMessageCallback.onSent when a result comes back. The response text and code are not
 * read, and the RequestCallback is handed straight to the base class.
 */
package ir.melnovio.api;

import android.content.Context;

public class DirectMessageRequest extends ApiRequest {
    public DirectMessageRequest(Context context) {
        super(context);
    }

    @Override
    protected ApiException createError(String message) {
        // Routes through newError so errors from this request are DirectMessageError.
        return newError(message);
    }

    public ApiRequest sendDirectMessage(int motoId, DirectMessageCallback callback, RequestCallback requestCallback){
        // Overload that supplies a fixed message string and delegates to the full form.
        return sendDirectMessage(motoId, "MJar7Am", callback, requestCallback);
    }

    public ApiRequest sendDirectMessage(int motoId,String message, final DirectMessageCallback callback, RequestCallback requestCallback){
        super.request("GET",
                ApiRequest.getBaseUrl() + "/moto/directmessage?motoId=" + motoId + "&&message=" + message,
                null,
                new ResultCallback() {
                    @Override
                    public void onResult(String result, int resultCode) {
                        // Fires for any result handed to this callback, whatever its body or code.
                        callback.onSent();
                    }
                },
                requestCallback
        );
        return this;
    }

    protected DirectMessageError newError(String message) {
        return new DirectMessageError(message);
    }

    public static class DirectMessageError extends ApiException {
        public DirectMessageError(String message) {
            super(message);
        }
    }

    public interface DirectMessageCallback{
        void onSent();
    }
}

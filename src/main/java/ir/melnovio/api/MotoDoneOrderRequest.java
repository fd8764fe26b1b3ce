/*
 * Sends a GET that marks an order done for a moto id and sorts the plain-text answer into a yes/no
 * result or a message. Error reports built by ApiRequest come out as DoneOrderError through the
 * createError override.
 */
package ir.melnovio.api;

import android.content.Context;

public class MotoDoneOrderRequest extends ApiRequest {

    public MotoDoneOrderRequest(Context context) {
        super(context);
    }

    @Override
    protected ApiException createError(String message) {
        return newError(message);
    }

    /**
     * Takes motoId first, unlike MotoCancelOrderRequest.cancelOrder, which takes orderId first;
     * swapping the two still compiles because both are ints.
     */
    public ApiRequest markDone(int motoId, int orderId, final DoneOrderCallback callback, RequestCallback requestCallback) {
        String url = getBaseUrl() + "/moto/DoneOrder?idmoto=" + motoId + "&&idorder=" + orderId;

        return super.request("GET", url, null,
                new ResultCallback() {
                    @Override
                    public void onResult(String body, int code) {
                        // Exact "false" and "true" go to onResult; any other body, such as
                        // "\"true\"" or an explanation, goes to onMessage. Exceptions from the
                        // callback are printed and swallowed here, so ApiRequest's onException and
                        // its error report never see them.
                        try {
                            if ("false".equals(body)) {
                                callback.onResult(false);
                            } else if ("true".equals(body)) {
                                callback.onResult(true);
                            } else {
                                callback.onMessage(body);
                            }
                        } catch (
                                Exception e)

                        {
                            e.printStackTrace();
                        }

                    }
                }
                ,
                requestCallback);
    }

    protected DoneOrderError newError(String message) {
        return new DoneOrderError(message);
    }

    public static class DoneOrderError extends ApiException {
        public DoneOrderError(String message) {
            super(message);
        }
    }

    public static interface DoneOrderCallback {
        void onResult(boolean isDone);

        void onMessage(String message);
    }
}

/*
 * Tells the server whether a bike carries a box and reports the plain-text reply to a listener as
 * success or failure.
 */
package ir.melnovio.api;

import android.content.Context;

public class BoxState extends ApiRequest {

    public BoxState(Context context) {
        super(context);
    }

    @Override
    protected ApiException createError(String msg) {

        return newError(msg);
    }

    protected BoxStateError newError(String message) {
        return new BoxStateError(message);
    }

    public ApiRequest setBoxState(int bikeId, boolean newState, final BoxStateListener boxStateListener, RequestCallback cb) {
        // newState is concatenated into the query as the literal text true or false.
        String url = getBaseUrl() + "/moto/SetBoxState?idmoto=" + bikeId + "&hasBox=" + newState;
        super.request("GET", url, null, new ResultCallback() {
            @Override
            public void onResult(String response, int statusCode) {

                // Only an exact "true" body counts as success; anything else, including an empty
                // body, goes to onBoxSetFailed.
                if (response.equals("true")) {
                    boxStateListener.onBoxSet();
                } else {
                    boxStateListener.onBoxSetFailed();
                }
            }
        }, cb);
        return this;
    }

    public interface BoxStateListener {
        void onBoxSet();

        void onBoxSetFailed();
    }

    public static class BoxStateError extends ApiException {

        public BoxStateError(String msg) {
            super(msg);
        }
    }


}

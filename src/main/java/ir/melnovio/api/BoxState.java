package ir.melnovio.api;

import android.content.Context;

public class BoxState extends ApiRequest {

    public BoxState(Context context) {
        super(context);
    }

    @Override
    protected ApiException createError(String msg) {

        return createHandle(msg);
    }

    protected Handle createHandle(String message) {
        return new Handle(message);
    }

    public ApiRequest setBoxState(int bikeId, boolean newState, final BoxStateListener boxStateListener, RequestCallback cb) {
        String url = getBaseUrl() + "/moto/SetBoxState?idmoto=" + bikeId + "&hasBox=" + newState;
        super.request("GET", url, null, new ResultCallback() {
            @Override
            public void onResult(String response, int statusCode) {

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

    public static class Handle extends ApiException {

        public Handle(String msg) {
            super(msg);
        }
    }


}

/*
 * Sends a courier's answer to an order as a GET request carrying the order id, answer number, bike
 * id and estimated time in the query, then maps the plain-text reply onto listener calls. onSent
 * always fires first, followed by exactly one of onAccepted, onDeclined or onUnknownResponse.
 */
package ir.melnovio.api;

import android.content.Context;

public class AnswerOrder extends ApiRequest {

    public AnswerOrder(Context context) {
        super(context);
    }

    @Override
    protected ApiException createError(String msg) {

        return newError(msg);
    }

    protected AnswerOrderError newError(String message) {
        return new AnswerOrderError(message);
    }

    public ApiRequest answerOrder(int orderid, int bikeId, int answer, int estimatedTime, final AnswerOrderListener answerOrderListener, RequestCallback cb) {
        String url = getBaseUrl() + "/service/setAnswerToOrder?orderId=" + orderid + "&&answerNumber=" + answer + "&&motoID=" + bikeId + "&&estimatedtime=" + estimatedTime;
        super.request("GET", url, null, new ResultCallback() {
            @Override
            public void onResult(String response, int statusCode) {

                answerOrderListener.onSent();

                // Only the exact bodies "true" and "false" are recognised; any other body,
                // including one with surrounding spaces, ends in onUnknownResponse.
                if (response.equals("true")) {
                    answerOrderListener.onAccepted();
                    return;
                } else if (response.equals("false")) {
                    answerOrderListener.onDeclined();
                    return;
                } else if (response.contains("else")) {

                }


                answerOrderListener.onUnknownResponse();
            }
        }, cb);
        return this;
    }

    public interface AnswerOrderListener {

        void onSent();

        void onAccepted();

        void onDeclined();

        void onUnknownResponse();


    }

    public static class AnswerOrderError extends ApiException {

        public AnswerOrderError(String msg) {
            super(msg);
        }
    }


}

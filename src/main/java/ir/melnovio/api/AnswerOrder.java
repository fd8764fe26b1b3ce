package ir.melnovio.api;

import android.content.Context;

public class AnswerOrder extends ApiRequest {

    public AnswerOrder(Context context) {
        super(context);
    }

    @Override
    protected ApiException createError(String msg) {

        return createHandle(msg);
    }

    protected Handle createHandle(String message) {
        return new Handle(message);
    }

    public ApiRequest answerOrder(int orderid, int bikeId, int answer, int estimatedTime, final AnswerOrderListener answerOrderListener, RequestCallback cb) {
        String url = getBaseUrl() + "/service/setAnswerToOrder?orderId=" + orderid + "&&answerNumber=" + answer + "&&motoID=" + bikeId + "&&estimatedtime=" + estimatedTime;
        super.request("GET", url, null, new ResultCallback() {
            @Override
            public void onResult(String response, int statusCode) {

                answerOrderListener.onSent();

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

    public static class Handle extends ApiException {

        public Handle(String msg) {
            super(msg);
        }
    }


}

/*
 * Notifies the server with a GET request that carries the current driver's user id, and reports
 * nothing back. The result callback and every RequestCallback method are empty, so success, server
 * errors and exceptions are all dropped. The returned request only serves as a reference.
 */
package ir.melnovio.api;

import android.content.Context;
import android.view.View;

import ir.melnovio.model.DriverProfile;

public class XmppCallbackRequest extends ApiRequest {
    public XmppCallbackRequest(Context context) {
        super(context);
    }

    @Override
    protected ApiException createError(String message) {
        // Routes through newError so errors from this request are XmppCallbackError.
        return newError(message);
    }

    protected XmppCallbackError newError(String message) {
        return new XmppCallbackError(message);
    }

    public ApiRequest sendXmppCallback(){
        // The profile is read when the call is made, so the id sent is the one current at that
        // moment.
        DriverProfile profile = DriverProfile.getCurrent(getContext());

        super.request(
                "GET",
                ApiRequest.getBaseUrl() + "/moto/xmppCallBack?motoid=" + profile.getUserId(),
                null,
                new ResultCallback() {
                    @Override
                    public void onResult(String result, int resultCode) {

                    }
                },
                new RequestCallback() {
                    @Override
                    public void showRetryDialog(View.OnClickListener retryListener) {

                    }

                    @Override
                    public void onUnauthorized() {

                    }

                    @Override
                    public void onException(Exception exception) {

                    }

                    @Override
                    public void onServerError(String body, int code, String url) {

                    }

                    @Override
                    public void showMessage(View.OnClickListener listener) {

                    }

                    @Override
                    public void onRefreshed(ApiRequest request) {

                    }
                }
        );

        return this;
    }

    public static class XmppCallbackError extends ApiException {
        public XmppCallbackError(String message) {
            super(message);
        }
    }
}

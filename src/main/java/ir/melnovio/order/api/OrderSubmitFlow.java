package ir.melnovio.order.api;

import android.content.Context;

import ir.melnovio.api.ApiRequest;

/**
 * Runs code verification, then login by verification, and stores the resulting token. init
 * only records its arguments; nothing is sent until execute().
 */
public class OrderSubmitFlow extends ApiRequest {

    private VerificationData auth;
    private RequestCallback listener;
    private FlowCallback flowCallback;

    public OrderSubmitFlow(Context context) {
        super(context);
    }

    @Override protected ApiException createError(String message) {
        return newError(message);
    }

    /**
     * This must be called before execute(). Otherwise auth, listener and flowCallback are null
     * there.
     */
    public ApiRequest init(VerificationData auth, FlowCallback flowCallback, RequestCallback listener) {
        this.auth = auth;
        this.listener = listener;
        this.flowCallback = flowCallback;
        return this;
    }

    @Override
    public void execute() {

        // execute() is overridden, so this object sends no request of its own. The work is done by
        // two new request objects.
        verifyAndLogin(auth, new LoginByVerificationRequest.TokenCallback() {
            @Override
            public void onToken(String token) {
                auth.setToken(token);
                // saveAuth has already run once in verifyAndLogin with the same token, phone and
                // code. auth gets the token before flowCallback fires.
                saveAuth(getContext(), token, auth.getPhoneNumber(), auth.getVerificationCode());
                flowCallback.onSuccess();
            }
        }, listener);
    }

    // Verifies the code first, then logs in with it to obtain a token.
    private void verifyAndLogin(final VerificationData auth, final LoginByVerificationRequest.TokenCallback callback, RequestCallback errorCallback) {
        new LoginVerificationRequest(getContext()).verify(auth.getPhoneNumber(), auth.getVerificationCode(),

                new LoginVerificationRequest.VerificationCallback() {
                    @Override
                    public void onSuccess() {
                        // withoutLogout() turns off logout on failure. A failed login here
                        // reaches errorCallback, not flowCallback.
                        new LoginByVerificationRequest(getContext()).withoutLogout().loginByVerification(auth.getPhoneNumber(), auth.getVerificationCode(),

                                new LoginByVerificationRequest.TokenCallback() {
                                    @Override public void onToken(String token) {
                                        saveAuth(getContext(), token, auth.getPhoneNumber(), auth.getVerificationCode());
                                        callback.onToken(token);
                                    }

                                }, errorCallback).
                                execute();
                    }

                    // When verify gets a 404, the flow stops here. Neither flowCallback nor the
                    // error listener is called.
                    @Override public void onNotFound() {

                    }

                }, errorCallback).
                execute();
    }

    public interface FlowCallback {
        void onSuccess();
    }

    protected OrderSubmitError newError(String message) {
        return new OrderSubmitError(message);
    }

    public static class OrderSubmitError extends ApiException {
        public OrderSubmitError(String message) {
            super(message);
        }
    }
}

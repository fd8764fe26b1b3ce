package ir.melnovio.order.api;

import android.content.Context;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import ir.melnovio.api.ApiRequest;
import ir.melnovio.ui.activities.BaseActivity;

/**
 * Exchanges a phone number and a verified code for a token with POST
 * /gateway/api/Login/ByVerification.
 */
public class LoginByVerificationRequest extends ApiRequest {

    private ByVerificationBody body;
    /**
     * This starts true. withoutLogout() is the only place that sets it to false.
     */
    private boolean logoutOnFailure = true;

    public LoginByVerificationRequest(Context context) {
        super(context);
    }

    @Override protected ApiException createError(String message) {
        return newError(message);
    }

    public ApiRequest loginByVerification(
            String phone, String code, final TokenCallback callback,
            RequestCallback errorCallback
    ) {
        body = new ByVerificationBody();
        body.setPhoneNumber(phone);
        body.setCode(code);
        super.request("POST", getFallbackUrl() + "/gateway/api/Login/ByVerification", null,
                new ResultCallback() {
                    @Override public void onResult(String result, int statusCode) {
                        TokenResponse response = new Gson().fromJson(result, TokenResponse.class);
                        // The token is the "value" field. If that field is absent, onToken
                        // receives null.
                        callback.onToken(response.getValue());
                    }
                }, errorCallback);

        return this;
    }

    /**
     * Logs out first when the context is a BaseActivity, then the base handling tells errorCallback
     * of the failed login.
     */
    @Override
    protected void handleFailure(
            String url, int statusCode, String body,
            Throwable throwable, RequestCallback errorCallback,
            View.OnClickListener retryCallback
    ) {
        // Any failure logs the user out, unless that was switched off.
        if (this.logoutOnFailure && this.getContext() instanceof BaseActivity) {
            logout((BaseActivity) this.getContext());
        }
        super.handleFailure(url, statusCode, body, throwable, errorCallback, retryCallback);
    }

    // Intentionally does nothing for this request.
    @Override
    protected void refreshToken(
            String url, RequestCallback requestCallback
    ) {

    }

    /**
     * This only disables the logout in handleFailure; errorCallback still hears of the failure.
     * It must be called before execute() to cover this request's failure.
     */
    public LoginByVerificationRequest withoutLogout() {
        logoutOnFailure = false;
        return this;
    }

    @Override public String getBody() {
        return new Gson().toJson(body);
    }

    public interface TokenCallback {
        void onToken(String token);
    }

    protected LoginByVerificationError newError(String message) {
        return new LoginByVerificationError(message);
    }

    private static class ByVerificationBody {
        @SerializedName("phoneNumber")
        private String phoneNumber;
        @SerializedName("code")
        private String code;

        public void setPhoneNumber(String phoneNumber) {
            this.phoneNumber = phoneNumber;
        }

        public void setCode(String code) {
            this.code = code;
        }
    }

    private static class TokenResponse {
        @SerializedName("value")
        private String value;

        public String getValue() {
            return value;
        }
    }

    public static class LoginByVerificationError extends ApiException {
        public LoginByVerificationError(String message) {
            super(message);
        }
    }
}

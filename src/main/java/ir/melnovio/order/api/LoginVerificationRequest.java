/*
 * Sends a phone number and code as JSON with PUT to the gateway's Login/Verification endpoint.
 * verify builds the body, keeps the VerificationCallback in a field, and registers a result
 * callback that calls onSuccess for any successful response. handleFailure reads that stored
 * callback to turn a 404 into onNotFound, so verify must run before a failure is handled. Every
 * other failure goes to the inherited handling, and errors are created as LoginVerificationError.
 */
package ir.melnovio.order.api;

import android.content.Context;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import ir.melnovio.api.ApiRequest;

public class LoginVerificationRequest extends ApiRequest {

    private VerificationBody body;
    /**
     * The callback is kept beyond verify's call so that handleFailure can reach it. It stays null
     * until verify runs.
     */
    private VerificationCallback callback;

    public LoginVerificationRequest(Context context) {
        super(context);
    }

    @Override protected ApiException createError(String message) {
        return newError(message);
    }

    public ApiRequest verify(
            String phone, String code, final VerificationCallback callback,
            RequestCallback errorCallback
    ) {
        body = new VerificationBody();
        body.setPhoneNumber(phone);
        body.setCode(code);
        this.callback = callback;
        super.request("PUT", getFallbackUrl() + "/gateway/api/Login/Verification", null,
                new ResultCallback() {
                    @Override public void onResult(String result, int statusCode) {
                        callback.onSuccess();
                    }
                }, errorCallback);

        return this;
    }

    @Override
    protected void handleFailure(
            String url, int statusCode, String body,
            Throwable throwable, RequestCallback errorCallback,
            View.OnClickListener retryCallback
    ) {
        // A 404 is reported to the caller instead of the default error handling.
        if (statusCode == 404) {
            // Returning here means errorCallback and the retry handling never see a 404; the
            // caller learns of it only through onNotFound.
            this.callback.onNotFound();
            return;
        }

        super.handleFailure(url, statusCode, body, throwable, errorCallback, retryCallback);
    }

    @Override public String getBody() {
        // Example: verify(phone, code, ...) gives {"phoneNumber":...,"code":...}, and Gson drops
        // any field whose value is null.
        return new Gson().toJson(body);
    }

    public interface VerificationCallback {
        void onSuccess();

        void onNotFound();
    }

    protected LoginVerificationError newError(String message) {
        return new LoginVerificationError(message);
    }

    private static class VerificationBody {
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

    public static class LoginVerificationError extends ApiException {
        public LoginVerificationError(String message) {
            super(message);
        }
    }
}

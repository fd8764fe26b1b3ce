/*
 * Asks the server to generate a verification code for a phone number. The plain-text answer is
 * sorted into no code, a numeric code or an invalid answer. Error reports built by ApiRequest come
 * out as VerificationCodeError through the createError override.
 */
package ir.melnovio.api;

import android.content.Context;

public class VerificationCodeRequest extends ApiRequest {

    public VerificationCodeRequest(Context context) {
        super(context);
    }

    @Override
    protected ApiException createError(String message) {
        return newError(message);
    }

    public ApiRequest requestCode(String phoneNumber, final VerificationCodeCallback callback, RequestCallback requestCallback) {
            // The phone number is concatenated raw. request() later quotes illegal characters such
            // as spaces, but leaves a "+" as it is.
            String url=getBaseUrl() + "/verificationcode/generate?phoneNumber=" + phoneNumber;
        return super.request("GET", url, null, new ResultCallback() {
            @Override
            public void onResult(String response, int code) {
                try {
                    // parseInt accepts a sign and leading zeros, so "01234" gives 1234 and "-5"
                    // reaches onCodeReceived, while "0" means onNoCode. Non-numeric text, an empty
                    // body or surrounding whitespace throws NumberFormatException and goes to
                    // onInvalidResponse.
                    int verificationCode = Integer.parseInt(response);
                    if (verificationCode==0){
                        callback.onNoCode();
                    }else {
                        callback.onCodeReceived(verificationCode );
                    }
                } catch (NumberFormatException e) {
                    callback.onInvalidResponse(response);
                    e.printStackTrace();
                }

            }
        }, requestCallback);
    }
    protected VerificationCodeError newError(String message) {
        return new VerificationCodeError(message);
    }


    public static class VerificationCodeError extends ApiException {
        public VerificationCodeError(String message) {
            super(message);
        }
    }

    public static interface VerificationCodeCallback {
        void onNoCode();

        void onCodeReceived(int verificationCode);

        void onInvalidResponse(String response);
    }

}

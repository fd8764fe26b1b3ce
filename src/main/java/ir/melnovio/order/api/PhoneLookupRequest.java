/*
 * Looks up a user by phone number with GET to the gateway's Users/Phone/Equals/{phone} endpoint.
 * The response is parsed into a Session with Gson and passed to UserCallback.onUser. The request
 * sends no body of its own. handleFailure drops 401 responses and passes every other failure to
 * the inherited handling, and errors are created as PhoneLookupError.
 */
package ir.melnovio.order.api;

import android.content.Context;
import android.view.View;

import com.google.gson.Gson;

import ir.melnovio.api.ApiRequest;
import ir.melnovio.model2.Session;

public class PhoneLookupRequest extends ApiRequest {

    public PhoneLookupRequest(Context context) {
        super(context);
    }

    public ApiRequest fetchByPhone(
            String phone, final UserCallback callback, RequestCallback errorCallback
    ) {
        // The phone string is appended to the path as given, with no encoding. A null phone
        // becomes the text null in the URL.
        super.request("GET", getFallbackUrl() + "/gateway/api/Users/Phone/Equals/" + phone, null,
                new ResultCallback() {
                    @Override public void onResult(String result, int statusCode) {
                        Session user = new Gson().fromJson(result, Session.class);
                        callback.onUser(user);
                    }
                }, errorCallback);
        return this;
    }

    @Override protected void handleFailure(
            String url, int statusCode, String body,
            Throwable throwable, RequestCallback errorCallback, View.OnClickListener retryCallback
    ) {
        // Unauthorized responses are silently ignored for this lookup.
        if (statusCode == 401) return;
        // This line is reached for every status except 401. On a 401, neither UserCallback nor
        // errorCallback is called, so the caller hears nothing.
        super.handleFailure(url, statusCode, body, throwable, errorCallback, retryCallback);
    }

    @Override protected ApiException createError(String message) {
        return newError(message);
    }

    public interface UserCallback {
        void onUser(Session user);
    }

    protected PhoneLookupError newError(String message) {
        return new PhoneLookupError(message);
    }

    public static class PhoneLookupError extends ApiException {
        public PhoneLookupError(String message) {
            super(message);
        }
    }
}

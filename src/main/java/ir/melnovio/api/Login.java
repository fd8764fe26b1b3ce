/*
 * Looks up a driver by phone number and reports either that the number is not registered or the
 * driver id and invitation code.
 */
package ir.melnovio.api;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class Login extends ApiRequest {

    public Login(Context context) {
        super(context);
    }

    @Override
    protected ApiException createError(String msg) {

        return newError(msg);
    }

    protected LoginError newError(String message) {
        return new LoginError(message);
    }

    public ApiRequest login(String phonenumber, final LoginListener loginListener, RequestCallback cb) {
        String url = getBaseUrl() + "/moto/Login?phonenumber=" + phonenumber;
        super.request("GET", url, null, new ResultCallback() {
            @Override
            public void onResult(String response, int statusCode) throws JSONException {
                // Any body containing "Not Found" counts as unregistered. Every other body must be
                // a JSON object with an int "id" and an "InvitationCode", or a JSONException
                // leaves onResult and no listener method runs.
                if (response.contains("Not Found")) {
                    loginListener.onNotRegistered();
                } else {
                    JSONObject jsonObject = new JSONObject(response);
                    int id = jsonObject.getInt("id");
                    String invitationCode = jsonObject.getString("InvitationCode");
                    loginListener.onLoggedIn(id, invitationCode);
                }
            }
        }, cb);
        return this;
    }

    public interface LoginListener {
        void onNotRegistered();

        void onLoggedIn(int driverId, String invitationCode);
    }

    public static class LoginError extends ApiException {

        public LoginError(String msg) {
            super(msg);
        }
    }


}

/*
 * Fetches a bike's profile by id and reports it as a DriverProfile. A "false" body produces one of
 * two fixed error texts through onInfoError. A body that Gson reads as null is reported through
 * the request callback's onServerError instead of the listener, and every other body reaches
 * onInfoLoaded.
 */
package ir.melnovio.api;

import android.content.Context;

import com.google.gson.Gson;

import ir.melnovio.model.DriverProfile;
import ir.melnovio.ui.activities.BaseActivity;

public class MotoInfo extends ApiRequest {

    public MotoInfo(Context context) {
        super(context);

    }

    @Override
    protected ApiException createError(String msg) {

        return newError(msg);
    }

    protected MotoInfoError newError(String message) {
        return new MotoInfoError(message);
    }

    public ApiRequest fetchMotoInfo(int id, final MotoInfoListener listener, RequestCallback callback) {
        String url = getBaseUrl() + "/moto/GetMotoInfo?idmoto=" + id;
        super.request("GET", url, null, new ResultCallback() {
            @Override
            public void onResult(String res, int statusCode) {

                // The choice between the two fixed texts depends only on whether the context is a
                // BaseActivity.
                if ("false".equals(res)) {
                    if (getContext() instanceof BaseActivity) {
                        listener.onInfoError("\u0633\u0641\u06cc\u0631\u06cc \u0628\u0627 \u0639\u0646\u0648\u0627\u0646 \u0634\u0645\u0627 \u06cc\u0627\u0641\u062a \u0646\u0634\u062f\u0647  \u06cc\u0627 \u063a\u06cc\u0631 \u0641\u0639\u0627\u0644 \u0634\u062f\u0647 \u0627\u06cc\u062f \u0628\u0627 \u067e\u0634\u062a\u06cc\u0628\u0627\u0646\u06cc \u062a\u0645\u0627\u0633 \u0628\u06af\u06cc\u0631\u06cc\u062f ...");
                    } else {
                        listener.onInfoError("\u0633\u0641\u06cc\u0631\u06cc \u0628\u0627 \u0639\u0646\u0648\u0627\u0646 \u0634\u0645\u0627 \u06cc\u0627\u0641\u062a \u0646\u0634\u062f\u0647 \u0628\u0627 \u067e\u0634\u062a\u06cc\u0628\u0627\u0646\u06cc \u062a\u0645\u0627\u0633 \u0628\u06af\u06cc\u0631\u06cc\u062f");
                    }

                    return;
                }
                DriverProfile driverProfile = new Gson().fromJson(res, DriverProfile.class);
                // Gson returns null for an empty body, so that case lands here and is reported
                // with status 200 and the request url through callback.onServerError.
                if (driverProfile == null) {
                    new Exception("==================------ the bike ins null\n" + url).printStackTrace();
                    callback.onServerError("the bile is null \r\n\r\nresponse:\r\n\r\n" + res, 200, url);
                } else {
                    listener.onInfoLoaded(driverProfile);
                }
            }
        }, callback);
        return this;
    }

    public interface MotoInfoListener {
        void onInfoLoaded(DriverProfile model);

        void onInfoError(String msg);
    }

    public static class MotoInfoError extends ApiException {

        public MotoInfoError(String msg) {
            super(msg);
        }
    }
}

/*
 * Sets the sheba number for a moto id with a GET request, then turns the text response into
 * ShebaCallback.onSuccess or into onFailure with a message.
 */
package ir.melnovio.api;

import android.content.Context;

import ir.speedapp.driver.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ShebaNumberRequest extends ApiRequest {

    public ShebaNumberRequest(Context context) {
        super(context);
    }

    @Override
    protected ApiException createError(String message) {
        // Routes through newError so errors from this request are ShebaNumberError.
        return newError(message);
    }

    public ApiRequest setShebaNumber(int motoId, String shebaNumber , final ShebaCallback callback , RequestCallback requestCallback){
        super.request("GET",
                ApiRequest.getBaseUrl() + "/moto/SetShabaNumber?shNumber=" + shebaNumber+ "&&motoId=" + motoId,
                null,
                new ResultCallback() {
                    @Override
                    public void onResult(String result, int resultCode) {
                        // Success is the bare word true or the JSON string "true". Any other body,
                        // including an empty one, counts as a failure.
                        if("true".equals(result) || "\"true\"".equals(result)) {
                            callback.onSuccess();
                        } else {
                            // The localized default is kept when the body is JSON without a
                            // message field.
                            String message = getContext().getString(R.string.sheba_failed);

                            try {
                                JSONObject jsonObject = new JSONObject(result);

                                if (jsonObject.has("message")) {
                                    message = jsonObject.getString("message");
                                }

                                // If both keys are present, Message wins because it is read
                                // second.
                                if (jsonObject.has("Message")) {
                                    message = jsonObject.getString("Message");
                                }
                            } catch (JSONException e) {
                                // A body that is not a JSON object, such as false, keeps the
                                // default and gets an ellipsis appended.
                                message += "...";
                                e.printStackTrace();
                            }

                            callback.onFailure(message);
                        }
                    }
                },
                requestCallback
              );
        return this;
    }

    protected ShebaNumberError newError(String message) {
        return new ShebaNumberError(message);
    }

    public static class ShebaNumberError extends ApiRequest.ApiException {
        public ShebaNumberError(String message) {
            super(message);
        }
    }

    public interface ShebaCallback {
        void onSuccess();
        void onFailure(String message);
    }
}

/*
 * Reports a bike's position and zone to the server and turns the reply into a time for the
 * listener. An exact "true" reply yields the device's current time, "false" or an unreadable reply
 * yields null, and any other text is read as a date.
 */
package ir.melnovio.api;

import android.content.Context;
import android.location.Location;
import android.view.View;

import java.util.Calendar;
import java.util.Date;

public class SendLocation extends ApiRequest {

    public SendLocation(Context context) {
        super(context);
    }


    /**
     * Passes every argument straight to the base failure handling without change.
     */
    @Override
    protected void handleFailure(String url, int statusCode, String serverResponse, final Throwable cause, final RequestCallback requestCallback, View.OnClickListener retry) {

        super.handleFailure(url, statusCode, serverResponse, cause, requestCallback, retry);

    }

    @Override
    protected ApiException createError(String msg) {

        return newError(msg);
    }

    protected SendLocationError newError(String message) {
        return new SendLocationError(message);
    }

    public ApiRequest sendLocation(int bikeId, double latitude, double longitude, int zone, final SendLocationListener sendLocationListener, RequestCallback cb) {
        // Coordinates are appended with Double's default formatting, so 35.7 stays 35.7 but very
        // small values switch to exponent form such as 1.0E-4.
        String url = getBaseUrl() + "/moto/sendLocation?id=" + bikeId + "&&Lat=" + latitude + "&&Long=" + longitude + "&&zone=" + zone;
        super.request("GET", url, null, new ResultCallback() {
            @Override
            public void onResult(String response, int statusCode) {
                if (response.equals("true")) {
                    sendLocationListener.onServerTime(Calendar.getInstance());
                    return;
                }

                if (!response.equals("false")) {
                    Calendar cal = Calendar.getInstance();
                    try {
                        // Quotes are removed first because the date text may arrive as a JSON
                        // string; new Date(String) then throws IllegalArgumentException on text it
                        // cannot read, which falls through to onServerTime(null).
                        if (response.contains("\""))
                            response = response.replaceAll("\"", "");
                        cal.setTime(new Date(response));
                        sendLocationListener.onServerTime(cal);
                        return;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                sendLocationListener.onServerTime(null);
            }
        }, cb);
        return this;
    }

    /**
     * Unpacks the Location into latitude and longitude, so location must not be null.
     */
    public ApiRequest sendLocation(int bikeId, Location location, int zone, SendLocationListener sendLocationListener, RequestCallback cb) {
        return sendLocation(bikeId, location.getLatitude(), location.getLongitude(), zone, sendLocationListener, cb);

    }

    public interface SendLocationListener {
        void onServerTime(Calendar serverTime);
    }

    public static class SendLocationError extends ApiException {

        public SendLocationError(String msg) {
            super(msg);
        }
    }


}

/*
 * Loads the API base address from a settings endpoint, normalises the reply text and stores it
 * with setBaseUrl before telling the listener.
 */
package ir.melnovio.api;

import android.content.Context;

import java.net.URLDecoder;

public class GlobalSettings extends ApiRequest {

    public GlobalSettings(Context context) {
        super(context);
    }

    @Override
    protected ApiException createError(String msg) {

        return newError(msg);
    }

    protected GlobalSettingsError newError(String message) {
        return new GlobalSettingsError(message);
    }

    public ApiRequest fetchSettings(final BaseUrlListener baseUrlListener, RequestCallback cb) {
        // The app.settingsUrl system property overrides the endpoint; without it the built-in
        // address is used.
        String url = System.getProperty("app.settingsUrl", "https://settings.example/wp-json/globalsettings/v1/get");
        super.request("GET", url, null, new ResultCallback() {
            @Override
            public void onResult(String response, int statusCode) {
                try {
                    // Trims, URL-decodes as UTF-8, strips every double quote, then drops one
                    // trailing slash or backslash. Example: a quoted body abc%2F becomes abc/ and
                    // then abc, while a body ending in // keeps one slash.
                    response = URLDecoder.decode(response.trim(), "utf-8");
                    response = response.replaceAll("\"", "");

                    if (response.endsWith("\\") || response.endsWith("/"))
                        response = response.substring(0, response.length() - 1);

                    setBaseUrl(response);


                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Runs even when decoding threw, so the listener then receives whatever base
                // address was already set.
                baseUrlListener.onBaseUrlReady(getBaseUrl());
            }
        }, cb);
        return this;
    }

    public interface BaseUrlListener {

        void onBaseUrlReady(String url);
    }

    public static class GlobalSettingsError extends ApiException {

        public GlobalSettingsError(String msg) {
            super(msg);
        }
    }
}

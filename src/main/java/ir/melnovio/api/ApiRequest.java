/*
 * Runs one HTTP call per instance against the app's server on a background thread and hands the
 * answer back through callbacks on the thread that built the instance. A subclass calls request(),
 * which normalizes the URL and, through sendRequest, builds a RequestThread with auth headers,
 * body and a listener. execute() may first serve a stored copy from PrefsStore, then starts the
 * thread. The thread posts itself to ResponseHandler, whose deliver() picks the listener's success
 * or error path. The error path sorts failures into retry, token refresh, logout or server-error
 * callbacks. The login record in shared preferences feeds both the headers and the token refresh.
 */
package ir.melnovio.api;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import ir.melnovio.order.api.LoginByVerificationRequest;
import ir.melnovio.model.AppData;
import ir.melnovio.model.UserProfile;
import ir.melnovio.services.SpeedService;
import ir.melnovio.ui.activities.BaseActivity;
import ir.melnovio.ui.activities.RegisterAndLoginActivity;
import ir.melnovio.ui.component.NotificationHelper;
import ir.melnovio.util.AppHelper;
import ir.melnovio.util.NetworkUtils;
import ir.speedapp.driver.R;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class ApiRequest {

    /**
     * Base of the error types that subclasses return from createError; in this code those
     * instances are only passed to AppHelper.reportException, never thrown.
     */
    public static class ApiException extends Exception {
        public ApiException(String message) {
            super(message);
        }
    }

    /**
     * Read only by getBaseUrl, and nothing in this class assigns it, so getBaseUrl returns
     * baseUrl.
     */
    private static boolean useTestServer = false;
    /**
     * Static and shared by all instances; setBaseUrl changes the server for every later request,
     * including URLs that subclasses build.
     */
    private static String baseUrl = "https://courier-api.example";

    /**
     * Keeps response bodies in the default shared preferences, keyed by the full request URL. The
     * status code is stored under the URL plus "_RESPONSE_CODE", and an absent or blank entry
     * means nothing is cached.
     */
    public static class PrefsStore {
        private final SharedPreferences prefs;

        public PrefsStore(Context context) {
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
        }

        /**
         * Missing keys come back as "" and stored text is trimmed, so a body made only of
         * whitespace counts as not cached.
         */
        public String getString(String key) {
            return prefs.getString(key, "").trim();
        }

        /**
         * Skips answers with status 400 or more, so a failed call never replaces a good copy. The
         * two values are written by separate apply() calls.
         */
        public void saveResponse(String url, String responseBody, int code) {
            if (code < 400) {
                prefs.edit().putString(url, responseBody).apply();
                prefs.edit().putInt(url + "_RESPONSE_CODE", code).apply();
            }
        }

        /**
         * Falls back to 9999 when nothing was stored. The cached path in execute() calls onSuccess
         * directly, so this code never sends a cached body to onError.
         */
        public int getResponseCode(String url) {
            return prefs.getInt(url + "_RESPONSE_CODE", 9999);
        }
    }


    /**
     * Performs one request off the calling thread, then posts itself to ResponseHandler so the
     * answer reaches the listener on the handler's thread. A Thread can be started only once, so
     * each call needs a new instance, which sendRequest builds.
     */
    private static class RequestThread extends Thread {
        private String method;
        private Map<String, String> headers;
        private ResponseListener listener;
        private String body;
        private final String url;
        /**
         * Null until doRequest returns; getResponse() creates an empty one when the request threw.
         */
        private ApiResponse response;
        /**
         * Copied from ApiRequest in execute() just before start, so forceRefresh must be called
         * before execute to take effect.
         */
        private int cacheMode = ApiRequest.NO_CACHE;
        private final ResponseHandler handler;
        private final PrefsStore prefs;

        public RequestThread(final String url, ResponseHandler responseHandler, PrefsStore prefs) {
            this.url = url;
            this.handler = responseHandler;
            this.prefs = prefs;
        }

        public interface ResponseListener {
            void onSuccess(ApiResponse response);

            void onError(ApiResponse response);
        }

        /**
         * Sends the request synchronously and returns the status and the full body. Network
         * failures surface as IOException from getOutputStream or getResponseCode and are caught
         * in run(). Headers are set before any body is written because a connection cannot be
         * configured once output has begun.
         */
        private ApiResponse doRequest(final String url) throws IOException {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod(getMethod());
            conn.setConnectTimeout(60 * 1000);
            conn.setRequestProperty("User-Agent", System.getProperty("http.agent"));

            for (String key : getHeaders().keySet()) {
                conn.setRequestProperty(key, getHeaders().get(key));
            }

            // An empty body, the default from ApiRequest.getBody(), leaves doOutput off, so
            // nothing is written and a GET stays bodiless.
            if (!getBody().isEmpty()) {
                // Encoded as UTF-8 to match the charset declared in the Content-Type header from
                // buildHeaders.
                byte[] outputInBytes = getBody().getBytes("UTF-8");
                conn.setDoOutput(true);
                OutputStream os = conn.getOutputStream();
                os.write(outputInBytes);
                os.close();
            }

            int responseCode = conn.getResponseCode();
            ApiResponse result = new ApiResponse();
            result.setCode(responseCode);
            BufferedReader in = null;
            // Status 400 and above is read from the error stream, because getInputStream throws
            // for those codes.
            if (responseCode >= 400) {
                // An error answer without a body has no error stream; it reads as an empty body.
                in = new BufferedReader(
                        new InputStreamReader(conn.getErrorStream() != null ? conn.getErrorStream() : new ByteArrayInputStream(new byte[0])));
            } else {
                in = new BufferedReader(
                        new InputStreamReader(conn.getInputStream()));
            }
            String inputLine;
            StringBuilder stringBuilder = new StringBuilder();

            // readLine drops line breaks, so a body of "a\nb" becomes "ab". Closing in finally
            // releases the stream even when a read fails.
            try {
                while ((inputLine = in.readLine()) != null) {
                    stringBuilder.append(inputLine);
                }
            } finally {
                in.close();
            }
            result.setBody(stringBuilder.toString());
            return result;

        }


        /**
         * A null or empty method becomes GET and is remembered.
         */
        private String getMethod() {
            if (method == null || method.isEmpty()) {
                return method = "GET";
            }
            return method;
        }

        public RequestThread setListener(ResponseListener listener) {
            this.listener = listener;
            return this;
        }

        public RequestThread setMethod(String method) {
            this.method = method;
            return this;
        }

        public RequestThread setHeaders(Map<String, String> headers) {
            this.headers = headers;
            return this;
        }

        public String getUrl() {
            return url;
        }

        public void setCacheMode(int cacheMode) {
            this.cacheMode = cacheMode;
        }

        /**
         * Created without a Looper argument, so it binds to the Looper of the thread that
         * constructs ApiRequest. That thread must have one, and every listener callback runs on
         * it.
         */
        public static class ResponseHandler extends Handler {

            @Override
            public void handleMessage(Message inputMessage) {
                if (inputMessage != null) {
                    super.handleMessage(inputMessage);
                    // Only RequestThread.run() sends to this handler, and it puts itself in obj.
                    RequestThread request = (RequestThread) inputMessage.obj;
                    request.deliver(request.getResponse());
                }
            }
        }

        /**
         * A stored exception or a status of 400 or more counts as an error; anything else goes to
         * onSuccess. If cancel() has interrupted the thread, the answer is dropped and no callback
         * runs.
         */
        public void deliver(final ApiResponse response) {
            if (this.isInterrupted()) {
                return;
            }

            if (response.getError() != null || response.getCode() >= 400) {
                if (response.getError() == null) {
                    // An HTTP error without an exception is wrapped, so a 404 with body "not
                    // found" reaches onError with getCode() 404 and getMessage() "not found".
                    response.setError(new ApiResponse.ResponseException(response));
                }
                getListener().onError(response);
            } else {
                getListener().onSuccess(response);
            }
        }

        /**
         * Only sets the interrupt flag and ignores its argument. A blocking network read is not
         * aborted by an interrupt, but deliver() checks the flag and drops the answer.
         */
        public void cancel(boolean mayInterruptIfRunning) {
            this.interrupt();
        }

        /**
         * Never returns null: with no listener set, a do-nothing listener is created and kept, so
         * deliver() and execute() can call it without checks.
         */
        public ResponseListener getListener() {
            if (listener == null) {
                return listener = new ResponseListener() {
                    public void onSuccess(ApiResponse response) {
                    }

                    @Override
                    public void onError(ApiResponse response) {
                    }
                };
            }
            return listener;
        }


        public void setBody(String body) {
            this.body = body;
        }

        public Map<String, String> getHeaders() {
            if (headers == null) {
                headers = new HashMap<>();
            }
            return headers;
        }

        public String getBody() {
            if (body == null) {
                return body = "";
            }
            return body;
        }

        /**
         * Also used in run()'s catch block, where response is still null because doRequest threw
         * before the assignment. The new response then carries the exception and the default code.
         */
        public ApiResponse getResponse() {
            if (response == null) {
                response = new ApiResponse();
            }
            return response;
        }

        /**
         * Runs on the background thread. With caching on and a status under 400, the body is
         * stored, and if a copy already existed the run ends here without posting, so the fresh
         * body only updates storage. In every other case, including exceptions, the thread posts
         * itself to the handler.
         */
        @Override
        public void run() {
            try {
                response = doRequest(getUrl());
                if (cacheMode != ApiRequest.NO_CACHE && response.getCode() < 400) {
                    try {
                        // Read before saveResponse writes, because afterwards the entry would
                        // always be present and the first answer would never be posted.
                        boolean wasCached = !prefs.getString(url).isEmpty();
                        prefs.saveResponse(url, response.getBody(), response.getCode());
                        if (wasCached) {// cached response was already delivered
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        AppHelper.reportException(e);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // The exception becomes the response's error, which sends deliver() to onError.
                getResponse().setError(e);
            }
            Message m = Message.obtain();
            m.obj = RequestThread.this;
            handler.sendMessage(m);
        }
    }

    /**
     * Created lazily by getPrefs(). sendRequest calls getPrefs() before it builds the thread, so
     * this is set whenever execute() finds a thread.
     */
    private PrefsStore prefs;

    /**
     * CACHE_ONLY serves a stored body and skips the network when one exists. CACHE_AND_NETWORK
     * serves the stored body and still refreshes storage. NO_CACHE ignores storage.
     */
    public static final int CACHE_ONLY = 1;
    public static final int NO_CACHE = 0;
    public static final int CACHE_AND_NETWORK = 2;
    /**
     * Set by withProgress() and cleared by dismissDialog().
     */
    private Dialog progressDialog = null;
    protected Context context;

    /**
     * When false, execute() skips onBeforeRequest once and then sets it back to true.
     */
    private boolean preHookEnabled = true;
    /**
     * True from thread start until the listener receives the answer; execute() does not start the
     * thread while it is set.
     */
    private boolean requesting;
    /**
     * Built by sendRequest and started by execute(); a later request() replaces it.
     */
    private RequestThread requestThread;
    private RequestThread.ResponseHandler responseHandler;
    /**
     * Set by cancel() and cleared by the listener callback that it suppresses.
     */
    protected boolean cancelled;
    private int cacheMode = ApiRequest.NO_CACHE;
    /**
     * Retry listener that handleFailure keeps on a 401, so refreshToken can replay the call once a
     * new token arrives.
     */
    private View.OnClickListener resend;


    public ApiRequest(Context context) {
        this.context = context;
        responseHandler = new RequestThread.ResponseHandler();
    }


    public static void setBaseUrl(String url) {
        baseUrl = url;
    }


    /**
     * Hook for subclasses to add request headers; does nothing by default.
     */
    public void addHeaders(Map<String, String> headers) {

    }


    /**
     * Request body; empty by default.
     */
    public String getBody() {
        return "";
    }


    /**
     * Runs before a request is started; does nothing.
     */
    private void onBeforeRequest() {

    }

    /**
     * Because execute() copies the mode into the thread, call this before execute(). When a stored
     * copy exists, the caller gets it at once and the network answer only refreshes storage.
     */
    public ApiRequest forceRefresh() {
        cacheMode = CACHE_AND_NETWORK;
        return this;
    }

    /**
     * Called from sendRequest, so the token, device id and user id are read when the request is
     * built, not when it runs. Subclasses' addHeaders runs last and can overwrite any entry. With
     * no saved login, Authorization is "Bearer " followed by an empty token, because loadAuth
     * falls back to empty fields.
     */
    private Map<String, String> buildHeaders() {

        Map<String, String> result = new HashMap<>();
        result.put("unique_id", ir.melnovio.ui.AppHelper.getInstance().getDeviceId(getContext()));
        result.put("firebase_instance_id", FirebaseInstanceId.getInstance().getToken());
        result.put("Authorization", "Bearer " + loadAuth(getContext()).token);
        result.put("UI", UserProfile.loadFromPreferences(getContext()).getUserId());
        result.put("Content-Type", "application/json; charset=utf-8");
        addHeaders(result);
        return result;
    }

    protected ApiException createError(String message) {
        return new ApiException("not implemented");
    }

    /**
     * Entry point for subclasses: it normalizes the URL and builds the thread but does not start
     * it, so callers chain execute() on the returned instance.
     */
    protected ApiRequest request(String method, String url, Map<String, String> headers, final ResultCallback resultCallback, final ApiRequest.RequestCallback requestCallback) {

        try {
            //encode url
            URL parsed = new URL(url);

            // The multi-argument URI constructor quotes characters that are illegal in each part,
            // so "?q=a b" is sent as "?q=a%20b". getPort() returns -1 when no port is given, and
            // URI treats -1 as none too. If parsing fails, the original string is used unchanged.
            url = new URI(parsed.getProtocol(), parsed.getUserInfo(), parsed.getHost(), parsed.getPort(), parsed.getPath(), parsed.getQuery(), parsed.getRef()).toURL().toString();
        } catch (MalformedURLException e) {
            AppHelper.reportException(e);
            e.printStackTrace();
        } catch (URISyntaxException e) {
            AppHelper.reportException(e);
            e.printStackTrace();
        }

        // The thread takes its headers from buildHeaders, not from this map; this map only travels
        // with the retry listener.
        if (headers == null) {
            headers = new HashMap<>();
        }

        sendRequest(method, url, headers, resultCallback, requestCallback);
        return this;
    }

    /**
     * Builds the listener that turns the raw answer into the caller's callbacks, then creates the
     * thread with fresh headers, the subclass body and that listener. Starting the thread is left
     * to execute().
     */
    private void sendRequest(String method, final String url, final Map<String, String> headers, final ResultCallback resultCallback, final RequestCallback requestCallback) {

        final RequestThread.ResponseListener listener = new RequestThread.ResponseListener() {
            @Override
            public void onSuccess(ApiResponse response) {
                // Cleared before any early return, so isRequesting() reports false once an answer
                // has arrived, even if that answer is then dropped.
                requesting = false;
                // Answers that arrive after the activity has begun finishing are dropped, so no
                // callback runs against a closing screen.
                if (getContext() instanceof BaseActivity && ((BaseActivity) getContext()).isFinishing()) {
                    return;
                }
                if (cancelled) {
                    cancelled = false;
                    return;
                }
                String body = response.getBody();

                try {
                    // onRefreshed runs before dismissDialog and onResult. An exception from it
                    // goes to onException and is reported, and the result is still delivered.
                    requestCallback.onRefreshed(ApiRequest.this);
                } catch (Exception e) {
                    e.printStackTrace();
                    e.printStackTrace();
                    requestCallback.onException(e);
                    AppHelper.reportException(e);
                }
                dismissDialog();

                try {
                    // The code passed here is 200 for every success, including cached bodies and
                    // other statuses under 400; the real status stays on response.
                    resultCallback.onResult(body, 200);
                } catch (Exception e) {
                    Log.e("localError", "******************************************************** e.printStackTrace()");
                    Log.e("localError", " url **********" + url);
                    e.printStackTrace();
                    requestCallback.onException(e);
                    AppHelper.reportException(createError("me : onServerResponse *** \r\n\r\n response : \r\n" + body + ""
                            + "\r\n response code : " + response.getCode() + "\r\n\r\n error :\r\n" + e.getMessage()));
                }
            }

            @Override
            public void onError(final ApiResponse response) {
                requesting = false;
                if (getContext() instanceof BaseActivity && ((BaseActivity) getContext()).isFinishing()) {
                    return;
                }
                if (cancelled) {
                    cancelled = false;
                    return;
                }
                final int[] responseCode = {0};

                try {
                    requestCallback.onRefreshed(ApiRequest.this);
                } catch (Exception e) {
                    e.printStackTrace();
                    requestCallback.onException(e);
                    AppHelper.reportException(e);
                }

                // A retry replays the whole call through request(), which builds a new thread,
                // because a finished Thread cannot be started again.
                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        request(method, url, headers, resultCallback, requestCallback).execute();
                    }
                };

                // With no network, only the retry dialog is shown: nothing is reported and
                // handleFailure is skipped.
                if (!NetworkUtils.isNetworkAvailable(getContext())) {
                    requestCallback.showRetryDialog(listener);
                    return;
                }

                Exception error = response.getError();
                // Strips either server prefix for the report, so the base URL plus
                // "/moto/Active?idmoto=7" is logged as "/moto/Active?idmoto=7".
                String api = url.replace(getBaseUrl(), "").replace(getFallbackUrl(), "");

                // HTTP errors keep their status, and a ConnectException becomes -1, which
                // handleFailure routes to showMessage. Any other exception, such as a socket
                // timeout, is only reported, and no further callback runs.
                if (error instanceof ApiResponse.ResponseException) {
                    responseCode[0] = ((ApiResponse.ResponseException) error).getCode();
                    dismissDialog();
                    AppHelper.reportException(createError("*** me SpeedException : request http error : \n\n" + error.getMessage() + "\n\n" + "\r\n" +
                            "API : " + api + "\n\n" +
                            "status code:" + responseCode[0]));
                } else if (error instanceof ConnectException) {
                    responseCode[0] = -1;
                } else {
                    AppHelper.reportException(error);
                    return;
                }

                // For an HTTP error the message is the response body, so handleFailure can search
                // it for error words.
                handleFailure(url, responseCode[0], error.getMessage(), new Throwable(error.getMessage()), requestCallback, listener);
            }

        };
        requestThread = new RequestThread(url, responseHandler, getPrefs())
                .setHeaders(buildHeaders())
                .setMethod(method);
        // getBody() is the subclass hook. The subclasses here keep the empty default, so they send
        // GETs with no payload.
        requestThread.setBody(getBody());
        requestThread.setListener(listener);
    }


    /**
     * Logs in again with the stored phone number and verification code. On a new token it saves
     * the token and replays the failed call through resend, which handleFailure set just before.
     * Its callbacks forward to the caller's, except showMessage, which shows the retry dialog, and
     * onUnauthorized, which logs out when the context is a BaseActivity.
     */
    protected void refreshToken(final String url, final RequestCallback requestCallback) {
        final ApiRequest.VerificationData auth = loadAuth(context);
        new LoginByVerificationRequest(context).withoutLogout().loginByVerification(auth.phoneNumber, auth.verificationCode, new LoginByVerificationRequest.TokenCallback() {
            @Override
            public void onToken(String tok) {
                auth.setToken(tok);
                saveAuth(context, tok, auth.phoneNumber, auth.verificationCode);
                // Passing null is fine because the retry listener ignores its view.
                resend.onClick(null);
            }
        }, new RequestCallback() {
            @Override
            public void showRetryDialog(View.OnClickListener listener) {
                requestCallback.showRetryDialog(listener);
            }

            @Override
            public void onRefreshed(ApiRequest request) {
                // Also clears this instance's busy flag, which execute() checks before it starts
                // the replayed call.
                requesting = false;
                requestCallback.onRefreshed(request);
            }

            @Override
            public void onException(Exception e) {
                requestCallback.onException(e);
            }

            @Override
            public void onServerError(String message, int httpCode, String url) {
                requestCallback.onServerError(message, httpCode, url);
            }

            @Override
            public void showMessage(View.OnClickListener listener) {
                requestCallback.showRetryDialog(listener);
            }

            @Override
            public void onUnauthorized() {
                if (context instanceof BaseActivity) {
                    logout((BaseActivity) context);
                }
            }
        }).execute();
    }

    /**
     * Shows a progress dialog over the calling screen; dismissDialog() closes it when the answer
     * arrives.
     */
    public ApiRequest withProgress() {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage(context.getString(R.string.please_wait));
        dialog.show();
        progressDialog = dialog;
        return this;
    }

    /**
     * Synchronized, and repeat calls do nothing once the field is null. Exceptions from dismiss()
     * are swallowed, and in that case the field keeps the dialog.
     */
    public synchronized void dismissDialog() {
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reads the login record that saveAuth stores as JSON. A null context, a missing entry (Gson
     * returns null for empty input) or a null parse all give an empty VerificationData, whose
     * getters return "" rather than null.
     */
    public static VerificationData loadAuth(Context context) {
        if (context == null) {
            return new VerificationData();
        }
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String json = defaultSharedPreferences.getString("asdiluwoi", "");
        VerificationData verificationData = new Gson().fromJson(json, VerificationData.class);
        return verificationData == null ? new VerificationData() : verificationData;
    }

    /**
     * Rewrites all three fields together and skips the write when the JSON is unchanged; commit()
     * finishes writing to disk before it returns.
     */
    public static void saveAuth(Context context, String newToken, String phone, String verificationCode) {
        ApiRequest.VerificationData auth = new ApiRequest.VerificationData();
        auth.token = newToken;
        auth.phoneNumber = phone;
        auth.verificationCode = verificationCode;
        String json = new Gson().toJson(auth);
        if (PreferenceManager.getDefaultSharedPreferences(context).getString("asdiluwoi", "").equals(json)) {
            return;
        }
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("asdiluwoi", json).commit();
    }

    /**
     * Sorts a failed call by code and message. A 401 starts a token refresh and keeps the retry
     * listener. A message containing "user_not_found" or "token_invalid" goes to onUnauthorized.
     * Other codes of 400 or more go to onServerError. Anything else, such as -1 for a refused
     * connection, offers a retry through showMessage. The 401 test comes first, so a 401 whose
     * body names token_invalid still refreshes. Exceptions from these callbacks are reported, not
     * passed on.
     */
    protected void handleFailure(String url, int responseCode, String serverResponse, Throwable throwable, ApiRequest.RequestCallback callback, View.OnClickListener listener) {
        try {
            if (responseCode == 401) {
                resend = listener;
                refreshToken(url, callback);
            } else if (serverResponse.contains("user_not_found") || serverResponse.contains("token_invalid")) {
                callback.onUnauthorized();
            } else if (responseCode >= 400) {
                callback.onServerError(serverResponse, responseCode, url);
            } else {
                callback.showMessage(listener);
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppHelper.reportException(createError("*** me - onFailRequest :\r\n" + serverResponse + "\r\n\r\n response Code :" + responseCode));
        }
    }


    /**
     * Delivers a cached response first when caching is on (and stops there for CACHE_ONLY),
     * then starts the request unless one is already running.
     */
    public void execute() {
        // Without a context nothing runs: no callback fires and the thread stays unstarted.
        if (getContext() == null) {
            Log.e("REQ", "*************************************** getContext() is null");
            return;
        }

        // A null thread means request() was never called, so nothing happens.
        if (requestThread != null) {
            requestThread.setCacheMode(cacheMode);
            if (cacheMode != ApiRequest.NO_CACHE) {
                // A cached copy is handed to the listener synchronously, before any network call,
                // without going through deliver().
                String response = prefs.getString(requestThread.getUrl());
                if (!response.isEmpty()) {
                    ApiResponse result = new ApiResponse();
                    result.setBody(response);
                    result.setCode(prefs.getResponseCode(requestThread.getUrl()));
                    requestThread.getListener().onSuccess(result);

                    // With CACHE_ONLY and a stored body the thread never starts. With no stored
                    // body, CACHE_ONLY falls through to the network like the other modes.
                    if (cacheMode == ApiRequest.CACHE_ONLY) {
                        return;
                    }
                }
            }
            if (preHookEnabled) {
                try {
                    onBeforeRequest();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                preHookEnabled = true;
            }
            // Keeps the same thread from being started twice while a call is in flight.
            if (!this.requesting) {
                Log.i("REQ", "request to : " + requestThread.getUrl());
                this.requesting = true;
                requestThread.start();
            }
        }
    }

    public boolean isRequesting() {
        return requesting;
    }

    public static String getBaseUrl() {
        if (useTestServer) {
            return "http://api.test.courier-api.example";
        }
        return baseUrl;
    }


    /**
     * Read from the app.gatewayUrl system property, with a built-in default; in this class it is
     * only used to strip the server prefix from error reports.
     */
    public static String getFallbackUrl() {
        return System.getProperty("app.gatewayUrl", "http://203.0.113.10");
    }

    protected Context getContext() {
        return context;
    }

    /**
     * Sets the flag that the listener checks and interrupts the thread, so deliver() drops the
     * network answer. A dialog from withProgress() is not closed here.
     */
    public void cancel() {
        cancelled = true;
        if (requestThread != null) {
            this.requestThread.cancel(true);
        }
    }


    /**
     * Stored login record. Gson maps the three fields by their serialized names, and each getter
     * turns null into "" and keeps that value.
     */
    public static class VerificationData {
        @SerializedName("token")
        private String token;
        @SerializedName("phoneNumber")
        private String phoneNumber;
        @SerializedName("verificationCode")
        private String verificationCode;

        public void setToken(String tok) {
            token = tok;
        }

        /**
         * False when the token is null or empty.
         */
        public boolean hasToken() {
            return !getToken().isEmpty();
        }

        public String getToken() {
            return token == null ? token = "" : token;
        }

        public String getPhoneNumber() {
            return phoneNumber == null ? phoneNumber = "" : phoneNumber;
        }

        public String getVerificationCode() {
            return verificationCode == null ? verificationCode = "" : verificationCode;
        }
    }

    /**
     * Status, body and error of one call. The code starts at 999999, so a response created after a
     * failed request still counts as 400 or more.
     */
    public static class ApiResponse {
        private String body;
        private Exception error;
        private int code = 999999;

        /**
         * Null until set. The network path always sets it, though possibly to "".
         */
        public String getBody() {
            return body;
        }

        public void setCode(int code) {
            this.code = code;
        }

        public void setError(Exception error) {
            this.error = error;
        }

        public void setBody(String body) {
            this.body = body;
        }

        public int getCode() {
            return code;
        }

        public Exception getError() {
            return error;
        }

        /**
         * Wraps an HTTP error response so its code and body travel as an exception. getMessage()
         * returns the raw body, which handleFailure searches for error words.
         */
        public static class ResponseException extends Exception {
            private final ApiResponse response;

            public ResponseException(ApiResponse response) {
                this.response = response;
            }

            public int getCode() {
                return response.getCode();
            }

            @Override
            public String getMessage() {
                return response.getBody();
            }
        }
    }

    /**
     * onResult receives only bodies with a status under 400, and code is 200 for all of them.
     */
    public static interface ResultCallback {
        void onResult(String response, int code) throws JSONException;
    }

    /**
     * The caller's hooks for everything except a parsed result. onRefreshed runs first on every
     * answer that is not dropped; the other hooks run on failure paths.
     */
    public static interface RequestCallback {
        void onException(Exception e);

        void showRetryDialog(View.OnClickListener listener);

        void onRefreshed(ApiRequest request);

        void onServerError(String body, int code, String url);

        void showMessage(View.OnClickListener listener);

        void onUnauthorized();
    }

    /**
     * Disconnects the activity's service if it has one, clears notifications and AppData, and
     * starts RegisterAndLoginActivity via startClearedActivity. It then finishes the current
     * activity and stops SpeedService last.
     */
    public static void logout(BaseActivity context) {
        if (context == null) {
            return;
        }
        if (context.getSpeedService() != null) {
            context.getSpeedService().disconnect();
        }
        new NotificationHelper(context).cancelAll();
        AppData.getInstance(context).reset();
        context.startClearedActivity(new Intent(context, RegisterAndLoginActivity.class));
        context.finish();
        SpeedService.stopService(context, "adwi2342uniauyaiuwdb");
    }

    public PrefsStore getPrefs() {
        if (prefs == null) {
            prefs = new PrefsStore(getContext());
        }
        return prefs;
    }


}

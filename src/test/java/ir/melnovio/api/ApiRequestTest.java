/*
 * Runs real API requests against the test server and records, through Outcome, which
 * ApiRequest.RequestCallback methods each outcome reaches and in what order. The cases are a
 * success, an unknown order's 404, a dropped network, a deactivated driver and a failed
 * verification login, and each is traced to one exact list of calls. Every such list starts with
 * "refreshed". The base URL is set on ApiRequest before each request. The user-not-found case
 * first logs in with the SMS code and saves the token, so its later request carries auth.
 */
package ir.melnovio.api;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import ir.melnovio.AppTestBase;
import ir.melnovio.model.DriverProfile;
import ir.melnovio.order.api.LoginByVerificationRequest;
import ir.melnovio.order.api.UserServicesRequest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

/** Where ApiRequest routes each outcome of a request to the replacement. */
public class ApiRequestTest extends AppTestBase {

    /** Records the RequestCallback calls in order. */
    private static class Outcome implements ApiRequest.RequestCallback {
        /**
         * Entries hold the callback name plus the details that tell cases apart, such as the HTTP
         * code and body for server errors.
         */
        final List<String> calls = new ArrayList<>();
        @Override public void onException(Exception e) { calls.add("exception " + e); }
        @Override public void showRetryDialog(View.OnClickListener retry) { calls.add("retryDialog"); }
        @Override public void onRefreshed(ApiRequest request) { calls.add("refreshed"); }
        @Override public void onServerError(String body, int code, String url) { calls.add("serverError " + code + " " + body); }
        @Override public void showMessage(View.OnClickListener retry) { calls.add("message"); }
        @Override public void onUnauthorized() { calls.add("unauthorized"); }
    }

    /**
     * Any answer callback fails the test, because these requests must end in an error callback and
     * never in an answer.
     */
    private static final AnswerOrder.AnswerOrderListener NO_ANSWER = new AnswerOrder.AnswerOrderListener() {
        @Override public void onSent() { throw new AssertionError("answered"); }
        @Override public void onAccepted() { throw new AssertionError("accepted"); }
        @Override public void onDeclined() { throw new AssertionError("declined"); }
        @Override public void onUnknownResponse() { throw new AssertionError("unknown response"); }
    };

    private static void waitFor(Outcome outcome, String... calls) {
        // Waits only until at least as many calls as expected have arrived.
        waitUntil(Arrays.toString(calls), () -> outcome.calls.size() >= calls.length);
        // The extra 200 ms lets a late duplicate or unexpected call show up before the exact
        // comparison.
        idleFor(200);
        // The list must match in both order and length, so a call beyond the expected ones fails
        // the test.
        assertEquals(Arrays.asList(calls), outcome.calls);
    }

    @Test
    public void successHttpErrorAndNoNetworkReachTheirCallbacks() {
        ApiRequest.setBaseUrl(server.baseUrl());
        Outcome ok = new Outcome();
        DriverProfile[] loaded = new DriverProfile[1];
        // On success the listener gets the profile and the callback sees only "refreshed".
        new MotoInfo(app()).fetchMotoInfo(6, new MotoInfo.MotoInfoListener() {
            @Override public void onInfoLoaded(DriverProfile profile) { loaded[0] = profile; }
            @Override public void onInfoError(String msg) { throw new AssertionError(msg); }
        }, ok).execute();
        waitFor(ok, "refreshed");
        // The profile carries the XMPP password the server holds for driver 6, so the body was
        // parsed and not just received.
        assertEquals("xp6-secret", loaded[0].getXmppPass());

        Outcome unknownOrder = new Outcome();
        // Order 9999 is unknown to the server. Its 404 reaches onServerError with the body "Not
        // Found" and the code.
        new AnswerOrder(app()).answerOrder(9999, 6, 2, 7, NO_ANSWER, unknownOrder).execute();
        waitFor(unknownOrder, "refreshed", "serverError 404 Not Found");

        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network and the server stopped, the request ends in the retry dialog
        // rather than a server error.
        shadowOf(cm).setActiveNetworkInfo(null);
        server.stop();
        Outcome offline = new Outcome();
        new AnswerOrder(app()).answerOrder(1003, 6, 2, 7, NO_ANSWER, offline).execute();
        waitFor(offline, "refreshed", "retryDialog");
    }

    @Test
    public void userNotFoundBodyGoesToOnUnauthorized() {
        ApiRequest.setBaseUrl(server.baseUrl());
        String[] token = new String[1];
        // The code comes from a real SMS code request, so the login succeeds and yields a gateway
        // token.
        new LoginByVerificationRequest(app()).loginByVerification("09120000006", code("09120000006"),
                value -> token[0] = value, QUIET).execute();
        waitUntil("a gateway token", () -> token[0] != null);
        // Saving the token makes the later services request authenticated as driver 6.
        ApiRequest.saveAuth(app(), token[0], "09120000006", "");

        // The driver is deactivated after login. The server's user-not-found answer to the next
        // request must go to onUnauthorized.
        server.call("deactivate", "driverId", "6");
        Outcome outcome = new Outcome();
        new UserServicesRequest(app()).fetchServices(102, services -> { throw new AssertionError("services"); }, outcome).execute();
        waitFor(outcome, "refreshed", "unauthorized");
    }

    @Test
    public void failedGatewayLoginReachesItsCallback() {
        ApiRequest.setBaseUrl(server.baseUrl());
        Outcome outcome = new Outcome();
        // withoutLogout keeps the failure from logging out. A wrong code is then reported as a 404
        // server error, and the token callback is never called.
        new LoginByVerificationRequest(app()).withoutLogout().loginByVerification("09120000006", "00000",
                value -> { throw new AssertionError("token " + value); }, outcome).execute();
        waitFor(outcome, "refreshed", "serverError 404 Not Found");
    }

    /** The SMS code the replacement sends for the phone, asked for as the login screen does. */
    private static String code(String phone) {
        String[] code = new String[1];
        // Either failure callback ends the test, since a code is always expected for this phone.
        new VerificationCodeRequest(app()).requestCode(phone, new VerificationCodeRequest.VerificationCodeCallback() {
            @Override public void onCodeReceived(int received) { code[0] = String.valueOf(received); }
            @Override public void onNoCode() { throw new AssertionError("no code"); }
            @Override public void onInvalidResponse(String body) { throw new AssertionError(body); }
        }, QUIET).execute();
        // The request runs asynchronously, so this waits for the code before returning it.
        waitUntil("the SMS code", () -> code[0] != null);
        return code[0];
    }
}

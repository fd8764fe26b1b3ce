/*
 * Drives the login screen against the test server: phone validation, requesting a code, a wrong
 * code, resending after the timer, going back, and the refusals for inactive and unknown numbers.
 * open sets the base URL and binds SpeedService before the activity is built, so both are in place
 * when it is created. requestCode returns the code the server issued, so a test can type it or
 * deliberately type a different one.
 */
package ir.melnovio.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import ir.melnovio.AppTestBase;
import ir.melnovio.api.ApiRequest;
import ir.melnovio.services.SpeedService;
import ir.speedapp.driver.R;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class RegisterAndLoginActivityTest extends AppTestBase {
    /**
     * Set by open; every helper reads views from it, so each test calls open first.
     */
    private RegisterAndLoginActivity screen;

    /** The login screen as the splash leaves it: the base URL is the one the settings call answered. */
    private void open() {
        ApiRequest.setBaseUrl(server.baseUrl());
        // setupService both creates and starts the service; its binder is then registered for
        // bindService.
        SpeedService service = Robolectric.setupService(SpeedService.class);
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), SpeedService.class), service.onBind(null));
        screen = Robolectric.buildActivity(RegisterAndLoginActivity.class).setup().get();
    }

    private TextView view(int id) {
        return (TextView) screen.findViewById(id);
    }

    private String error() {
        return view(R.id.errorTextView).getText().toString();
    }

    /** Types the phone, taps "get code" and waits for the code step. */
    private String requestCode(String phone) {
        view(R.id.edtPhoneNumber).setText(phone);
        view(R.id.getVerificationCodeButton).performClick();
        // The continue button becoming visible marks the code step. Only after that has the server
        // issued a code for lastCode to return.
        waitUntil("the code step", () -> view(R.id.continueButton).getVisibility() == View.VISIBLE);
        return server.lastCode(phone);
    }

    private static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns null while there is no dialog or the latest one is dismissed, which lets
        // waitUntil poll it.
        return d == null || !d.isShowing() ? null : ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void badPhoneEmptyPhoneAndWrongCodeAreRefused() {
        open();
        view(R.id.getVerificationCodeButton).performClick();
        assertEquals("لطفا فیلد شماره تلفن را پر کنید", error());
        // "0912000000" has only ten digits, and "19120000005" starts with 1. Both fail validation,
        // unlike the eleven-digit 0912… number used next.
        for (String bad : new String[]{"0912000000", "19120000005"}) {
            view(R.id.edtPhoneNumber).setText(bad);
            view(R.id.getVerificationCodeButton).performClick();
            assertEquals("شماره وارد شده معتبر نیست", error());
        }
        String code = requestCode("09120000005");
        assertEquals(View.VISIBLE, view(R.id.timerTextView).getVisibility());
        // Picks whichever of "11111" and "22222" differs from the issued code, so the check always
        // fails. No button is pressed, so the code is checked as it is typed.
        view(R.id.verificationCodeEditText).setText(code.equals("11111") ? "22222" : "11111");
        assertEquals(screen.getString(R.string.invalid_verification_code), error());
        // the timer runs out: resend asks for a new code
        idleFor(61000);
        assertEquals(View.VISIBLE, view(R.id.resendVerificationCodeButton).getVisibility());
        view(R.id.resendVerificationCodeButton).performClick();
        // The resend gets a new code, so the code step shows again.
        waitUntil("a new code", () -> view(R.id.continueButton).getVisibility() == View.VISIBLE);
        // Back returns to the phone step
        screen.onBackPressed();
        assertEquals(View.VISIBLE, view(R.id.getVerificationCodeButton).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.verificationCodeLayout).getVisibility());
        // Going back must also make the phone field editable again.
        assertTrue(view(R.id.edtPhoneNumber).isEnabled());
    }

    @Test
    public void inactiveOrUnknownNumberIsRefusedAndSupportDials() {
        open();
        view(R.id.edtPhoneNumber).setText("09120000007");
        view(R.id.getVerificationCodeButton).performClick();
        // This number is refused at the code request, before any code is typed.
        waitUntil("the inactive-account dialog", () -> dialogText() != null);
        assertEquals(screen.getString(R.string.you_accont_is_inactive), dialogText());
        ShadowDialog.getLatestDialog().dismiss();
        // The unknown number gets a code, and the refusal only comes after that code is typed.
        view(R.id.verificationCodeEditText).setText(requestCode("09129999999"));
        waitUntil("the not-allowed dialog", () -> dialogText() != null);
        assertEquals("شما مجاز به ورود نیستید", dialogText());
        view(R.id.contactToSupportButton).performClick();
        // The support button starts a dial intent with a fixed number, read here directly from the
        // started intents.
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:02155501234", dial.getDataString());
    }
}

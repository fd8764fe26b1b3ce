/*
 * Covers the IBAN (sheba) screen reached from the finance tab. openSheba is the shared path: it
 * clicks the finance fragment's ir_income entry and returns the sheba fragment's root. Driver 5
 * has no stored number: the client refuses input that is not 24 digits, the server runs its own
 * check, and a valid number ends up in the server's ShebaNumber and is logged as an event. Driver
 * 6 starts with a stored number and sees it read-only, with a button that dials support.
 */
package ir.melnovio.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import ir.melnovio.ui.MainScreenTestBase;
import ir.melnovio.ui.activities.MainActivity;
import ir.speedapp.driver.R;
import org.junit.Test;

public class ShebaFragmentTest extends MainScreenTestBase {

    private View openSheba(MainActivity main) {
        View finance = findFragment(main, FinanceFragment.class).getView();
        finance.findViewById(R.id.ir_income).performClick();
        // idleFor lets the fragment transaction commit before findFragment looks the fragment up.
        idleFor(100);
        return findFragment(main, ShebaFragment.class).getView();
    }

    private void submit(View sheba, String number) {
        ((EditText) sheba.findViewById(R.id.shebaEditText)).setText(number);
        assertEquals(sheba.getContext().getString(R.string.submit), text(sheba, R.id.goBackButton));
        sheba.findViewById(R.id.goBackButton).performClick();
    }

    @Test
    public void ibanIsRefusedUnlessItHas24DigitsAndIsThenSentToTheServer() {
        MainActivity main = openMain(5, R.id.menu_finance);
        assertEquals("۱۲۵,۰۰۰", text(findFragment(main, FinanceFragment.class).getView(), R.id.txtPrice));
        View sheba = openSheba(main);
        assertEquals("علی رضایی", text(sheba, R.id.nameFamilyTextView));

        submit(sheba, "IR1234567890");
        // With an IR prefix, the first click only strips it and leaves the digits in the field;
        // the length check and its dialog come on the next click.
        assertEquals("1234567890", text(sheba, R.id.shebaEditText));
        sheba.findViewById(R.id.goBackButton).performClick();
        assertTrue(dialogSays(main.getString(R.string.sheba_number_is_24_digit)));

        // 23 digits plus X make 24 characters, with no prefix to strip, so this single click sends
        // it; the server answers with its own 24-digit message and leaves ShebaNumber empty.
        submit(sheba, "12345678901234567890123X");
        waitUntil("the server's refusal", () -> dialogSays("شماره شبا باید ۲۴ رقم باشد"));
        assertEquals("", driverOnServer(5).get("ShebaNumber"));

        submit(sheba, "IR120170000000012345678902");
        // As in the first case, one click strips the IR prefix and the second sends the 24 digits.
        sheba.findViewById(R.id.goBackButton).performClick();
        waitUntil("the confirmation", () -> dialogSays(main.getString(R.string.sheba_submit_successfully)));
        // The server stores the number without the IR prefix.
        assertEquals("120170000000012345678902", driverOnServer(5).get("ShebaNumber"));
        waitUntil("the sheba event", () -> eventLogged("sheba"));
    }

    @Test
    public void storedIbanIsReadOnlyWithTheSupportButton() {
        MainActivity main = openMain(6, R.id.menu_finance);
        View sheba = openSheba(main);
        // Driver 6 starts with a stored number, so the field is filled and disabled.
        assertEquals("120170000000012345678901", text(sheba, R.id.shebaEditText));
        assertFalse(sheba.findViewById(R.id.shebaEditText).isEnabled());
        assertEquals(Intent.ACTION_DIAL, startedBy(sheba.findViewById(R.id.contactToSupportButton)).getAction());
    }
}

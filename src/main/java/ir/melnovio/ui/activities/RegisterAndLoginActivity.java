/*
 * Runs a two-step phone login: the user enters a mobile number, the server returns a verification
 * code, and the typed code is compared with it here before logging in and loading the driver
 * profile. The show*Step methods switch which widgets are visible and set the state field, which
 * onBackPressed and the error overrides use to go back to number entry. A 60-second countdown kept
 * in timer blocks repeated code requests and brings up the resend button when it ends. A
 * successful login replaces the stored DriverProfile and opens MainActivity on a cleared back
 * stack.
 */
package ir.melnovio.ui.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.api.GoogleApiClient;

import ir.melnovio.api.ApiRequest;
import ir.melnovio.api.Login;
import ir.melnovio.api.MotoInfo;
import ir.melnovio.api.VerificationCodeRequest;
import ir.melnovio.model.AppData;
import ir.melnovio.model.DriverProfile;
import ir.melnovio.ui.AppHelper;
import ir.speedapp.driver.R;

import java.util.Locale;

public class RegisterAndLoginActivity extends BaseActivity {
    private View phoneNumberLayout;
    private EditText phoneNumberEditText;
    private View verificationCodeLayout;
    private EditText verificationCodeEditText;
    private GoogleApiClient apiClient;
    private Button getCodeButton;
    private Button continueButton;
    private Button resendButton;
    private CountDownTimer countDownTimer;
    /**
     * Code returned by the server, kept as text; it starts empty so the equals check in verifyCode
     * never sees null.
     */
    private String verificationCode = "";
    /**
     * Set only when a code arrives, and login sends this stored number rather than whatever is in
     * the text field.
     */
    private String phoneNumber;
    private String inviteCode;
    private TextView timerTextView;
    /**
     * Seconds left in the resend countdown; requestVerificationCode refuses new requests while it
     * is 5 or more, and showPhoneStep resets it to 0.
     */
    private int timer = 0;
    // 1: phone number entry, 2: code entry, 3: code entry with resend available
    private int state = 1;
    private TextView errorText;

    /**
     * Only the error overrides call this, always right after setting state to 1, so in practice it
     * redraws the phone step; any other value leaves the screen as it is.
     */
    private void showState() {
        switch (state) {
            case 1:
                showPhoneStep();
                break;
            case 2:
                showCodeStep();
                break;
            case 3:
                showResendStep();
                break;
            default:
                break;
        }
    }

    /**
     * Assigns the inherited loadingView and hides it; the request methods show it and the error
     * overrides hide it again.
     */
    private void bindLoadingView(BaseActivity activity) {
        loadingView = activity.findViewById(R.id.loadingView);
        loadingView.setVisibility(View.GONE);
    }

    /**
     * Reuses the code-step layout, then swaps the continue button for an enabled resend button;
     * the countdown's onFinish calls this.
     */
    private void showResendStep() {
        state = 3;
        showCodeStep();

        continueButton.setVisibility(View.GONE);
        resendButton.setVisibility(View.VISIBLE);
        resendButton.setEnabled(true);
        getCodeButton.setVisibility(View.GONE);
        getCodeButton.setEnabled(false);
    }

    /**
     * Shows code entry below a dimmed, disabled phone field, so the number can't be edited while a
     * code is pending.
     */
    private void showCodeStep() {
        state = 2;

        phoneNumberLayout.setVisibility(View.VISIBLE);
        timerTextView.setVisibility(View.VISIBLE);
        verificationCodeLayout.setVisibility(View.VISIBLE);
        verificationCodeLayout.setEnabled(true);
        continueButton.setVisibility(View.VISIBLE);
        continueButton.setEnabled(true);
        resendButton.setVisibility(View.GONE);
        getCodeButton.setVisibility(View.GONE);
        getCodeButton.setEnabled(false);
        phoneNumberEditText.setEnabled(false);
        phoneNumberLayout.setEnabled(false);
        phoneNumberLayout.setAlpha(0.5f);
    }

    /**
     * Returns to number entry; zeroing timer and cancelling the countdown allows a new request at
     * once and stops an old countdown from later calling showResendStep.
     */
    private void showPhoneStep() {
        state = 1;

        phoneNumberLayout.setVisibility(View.VISIBLE);
        getCodeButton.setVisibility(View.VISIBLE);
        getCodeButton.setEnabled(true);
        timerTextView.setVisibility(View.GONE);
        verificationCodeLayout.setVisibility(View.GONE);
        continueButton.setVisibility(View.GONE);
        continueButton.setEnabled(false);
        resendButton.setVisibility(View.GONE);
        resendButton.setEnabled(false);
        phoneNumberEditText.setEnabled(true);
        phoneNumberLayout.setEnabled(true);
        phoneNumberLayout.setAlpha(1);
        timer = 0;
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    /**
     * Validates the field first, then requests a code only while timer is below 5, and otherwise
     * shows a wait toast. For example, right after a code arrives timer is 60, so another request
     * only shows the toast.
     */
    private void requestVerificationCode() {
        if (validatePhoneNumber(phoneNumberEditText.getText().toString())) {
            if (timer < 5) {
                requestCode(phoneNumberEditText.getText().toString());
            } else {
                Toast.makeText(getBaseActivity(), "لطفا تا اتمام زمان، منتظر باشید", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Clears the error text 5 seconds later; each call starts its own timer, so the first one to
     * finish clears whatever message is showing at that moment.
     */
    private void clearErrorAfterDelay() {
        new CountDownTimer(5000, 1000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                errorText.setText("");
            }
        }.start();
    }

    /**
     * Counts down 60 seconds with one tick per second.
     */
    private void startResendTimer() {
        timer = 60;
        timerTextView.setVisibility(View.VISIBLE);

        countDownTimer = new CountDownTimer(60000, 1000) {
            // Each tick prints timer as mm:ss using the fa locale and then decrements it, so 60
            // shows as 01:00 and the next tick shows 00:59.
            public void onTick(long millisUntilFinished) {
                int minutes = timer / 60;
                int secondes = timer % 60;
                timerTextView.setText(String.format(new Locale("fa"), "%02d:%02d", minutes, secondes));
                timer--;
            }

            // When the countdown ends the label is hidden and the resend button takes the place of
            // continue.
            public void onFinish() {
                timerTextView.setText(String.format(new Locale("fa"), "%02d:%02d", 0, 0));
                timerTextView.setVisibility(View.GONE);
                showResendStep();
            }
        }.start();
    }


    /**
     * Runs from the continue button and also automatically once 5 or more characters are typed; a
     * match clears the error and starts login, and anything else shows the invalid-code message.
     */
    private void verifyCode() {
        if (verificationCode.equals(verificationCodeEditText.getText().toString())) {
            errorText.setText("");
            submitPhoneNumber();
        } else {
            errorText.setText(getString(R.string.invalid_verification_code));
        }
    }

    /**
     * Shows the loading view and disables all three buttons, so repeated taps can't send a second
     * login while this one is in flight.
     */
    private void submitPhoneNumber() {
        loadingView.setVisibility(View.VISIBLE);
        getCodeButton.setEnabled(false);
        continueButton.setEnabled(false);
        resendButton.setEnabled(false);

        (new Login(this))
                .login(phoneNumber, new Login.LoginListener() {
                    @Override
                    public void onNotRegistered() {
                        getBaseActivity()
                                .showMessageDialog("", "شما مجاز به ورود نیستید")
                                .show();
                    }

                    @Override
                    public void onLoggedIn(int id, String mobileNumber) {
                        completeLogin(id, mobileNumber);
                    }
                }, this).execute();
    }

    /**
     * Fetches the driver profile by id, stores it as the current profile with the mobile number as
     * its invitation code, then opens MainActivity with the back stack cleared and finishes this
     * activity.
     */
    private void completeLogin(int id, String mobileNumber) {
        (new MotoInfo(this)).fetchMotoInfo(id, new MotoInfo.MotoInfoListener() {
            @Override
            public void onInfoLoaded(DriverProfile profile) {
                // The response can arrive after the user has left; returning early then keeps a
                // closing activity from starting MainActivity.
                if (isFinishing()) {
                    return;
                }

                profile.setInvitationCode(mobileNumber);
                // The previous current profile also gets the number before it is replaced by the
                // new one.
                DriverProfile.getCurrent(getBaseActivity()).setInvitationCode(mobileNumber);
                DriverProfile.setCurrent(getBaseActivity(), profile);
                Intent i = new Intent(RegisterAndLoginActivity.this, MainActivity.class);
                startClearedActivity(i);
                finish();
            }

            @Override
            public void onInfoError(String message) {
                getBaseActivity().showErrorWithSupport(message).show();
            }
        }, this).execute();
    }


    /**
     * Both hooks are overridden with empty bodies, so nothing runs here when the base class calls
     * them.
     */
    @Override
    public void updateAppStateDefault() {
    }

    @Override
    public void checkGpsStatus() {
    }

    /**
     * Reads back what onSaveInstanceState wrote, using empty strings and 0 as defaults; it runs
     * before setContentView, so no views are touched.
     */
    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            verificationCode = savedInstanceState.getString("mVerificationCode", "");
            phoneNumber = savedInstanceState.getString("mPhoneNumber", "");
            inviteCode = savedInstanceState.getString("mInviteCode", "");
            timer = savedInstanceState.getInt("mTimer", 0);
        }
    }

    private void bindResendButton(BaseActivity activity) {
        resendButton = (Button) activity.findViewById(R.id.resendVerificationCodeButton);
        // Resend goes through the same validation and countdown check as the first request.
        resendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestVerificationCode();
            }
        });
    }

    private void bindTimerView(BaseActivity activity) {
        timerTextView = (TextView) activity.findViewById(R.id.timerTextView);
        timerTextView.setVisibility(View.GONE);
    }

    private void bindErrorView(BaseActivity activity) {
        errorText = (TextView) activity.findViewById(R.id.errorTextView);
        errorText.setText("");
    }

    /**
     * Accepts only an 11-character string that starts with 09, for example 09 followed by nine
     * digits. Empty and wrong-length input get separate messages, and every failure schedules the
     * message to clear.
     */
    private boolean validatePhoneNumber(String number) {
        if (number.length() == 0) {
            errorText.setText("لطفا فیلد شماره تلفن را پر کنید");
        } else if (number.length() != 11) {
            errorText.setText("شماره وارد شده معتبر نیست");
        } else if (!number.startsWith("09")) {
            errorText.setText("شماره وارد شده معتبر نیست");
        } else {
            return true;
        }

        clearErrorAfterDelay();
        return false;
    }

    private void bindPhoneViews(BaseActivity activity) {
        phoneNumberLayout = activity.findViewById(R.id.phoneNumberLayout);
        phoneNumberLayout.setVisibility(View.VISIBLE);
        phoneNumberEditText = (EditText) activity.findViewById(R.id.edtPhoneNumber);
        // The keyboard's editor action, such as Done, submits the number; returning false leaves
        // the default IME handling in place.
        phoneNumberEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                hideKeyboard();
                requestVerificationCode();
                return false;
            }
        });
        // Returns false, so no key is consumed and every key still reaches the field.
        phoneNumberEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return false;
            }
        });
    }

    /**
     * The parameter shadows the field, which is why the success callback writes through
     * RegisterAndLoginActivity.this. Both request buttons stay disabled until a callback answers.
     */
    private void requestCode(String phoneNumber) {
        getCodeButton.setEnabled(false);
        resendButton.setEnabled(false);
        loadingView.setVisibility(View.VISIBLE);

        (new VerificationCodeRequest(this)).requestCode(phoneNumber, new VerificationCodeRequest.VerificationCodeCallback() {
            @Override
            public void onNoCode() {
                showErrorWithSupport(getString(R.string.you_accont_is_inactive)).show();
                // Re-enables the request buttons so the user can try again.
                getCodeButton.setEnabled(true);
                resendButton.setEnabled(true);
            }

            @Override
            public void onCodeReceived(int code) {
                // Stores the numeric code as text so verifyCode can compare it with the typed
                // string, saves it with the number through ApiRequest.saveAuth, then moves to the
                // code step and starts the countdown.
                verificationCode = "" + code;
                RegisterAndLoginActivity.this.phoneNumber = phoneNumber;
                ApiRequest.saveAuth(getBaseActivity(), "", RegisterAndLoginActivity.this.phoneNumber, verificationCode);
                showCodeStep();
                startResendTimer();
            }

            @Override
            public void onInvalidResponse(String error) {
                showErrorWithSupport(error).show();
                // Same recovery as onNoCode: show the message and re-enable the request buttons.
                getCodeButton.setEnabled(true);
                resendButton.setEnabled(true);
            }
        }, this).execute();
    }

    /**
     * Watches the code field and verifies as soon as it holds 5 or more characters, so a 5-digit
     * code is checked without pressing continue.
     */
    private void bindCodeViews(BaseActivity activity) {
        verificationCodeLayout = activity.findViewById(R.id.verificationCodeLayout);
        verificationCodeEditText = (EditText) activity.findViewById(R.id.verificationCodeEditText);
        verificationCodeEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (verificationCodeEditText.getText().toString().length() >= 5)
                    verifyCode();
            }
        });
    }

    /**
     * The main request button hides the keyboard and runs the same validation and countdown check
     * as the editor action.
     */
    private void bindGetCodeButton(BaseActivity activity) {
        getCodeButton = (Button) activity.findViewById(R.id.getVerificationCodeButton);
        getCodeButton.setVisibility(View.VISIBLE);
        getCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                requestVerificationCode();
            }
        });
    }

    private void bindContinueButton(BaseActivity activity) {
        continueButton = (Button) findViewById(R.id.continueButton);
        continueButton.setVisibility(View.GONE);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verifyCode();
            }
        });
    }

    private void bindSupportButton(RegisterAndLoginActivity activity) {
        // Starts a support call through the AppHelper singleton.
        findViewById(R.id.contactToSupportButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppHelper.getInstance().callSupport(getBaseActivity());
            }
        });
    }

    /**
     * Each error path below lets the base class handle the problem first, then hides loading and
     * returns to the phone step, so the user can request a new code.
     */
    @Override
    public void showRetryDialog(View.OnClickListener l) {
        super.showRetryDialog(l);
        loadingView.setVisibility(View.GONE);
        state = 1;
        showState();
    }

    @Override
    public void onException(Exception x) {
        super.onException(x);
        loadingView.setVisibility(View.GONE);
        state = 1;
        showState();
    }

    @Override
    public void onServerError(String body, int code, String url) {
        super.onServerError(body, code, url);
        loadingView.setVisibility(View.GONE);
        state = 1;
        showState();
    }

    @Override
    public void showMessage(View.OnClickListener l) {
        super.showMessage(l);
        loadingView.setVisibility(View.GONE);
        state = 1;
        showState();
    }

    @Override
    public void onUnauthorized() {
        super.onUnauthorized();
        loadingView.setVisibility(View.GONE);
        state = 1;
        showState();
    }

    /**
     * From either code step, back returns to number entry instead of leaving the activity.
     */
    @Override
    public void onBackPressed() {
        if (state == 3 || state == 2) {
            showPhoneStep();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Restores saved values, binds every view, builds the App Indexing client and starts on the
     * phone step; showPhoneStep also zeroes the restored timer.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        restoreState(savedInstanceState);

        setContentView(R.layout.activity_register_and_login);
        sessionHelper = AppData.getInstance(this);

        bindTimerView(this);
        bindErrorView(this);
        bindPhoneViews(this);
        bindCodeViews(this);
        bindContinueButton(this);
        bindGetCodeButton(this);
        bindResendButton(this);
        bindSupportButton(this);

        bindLoadingView(this);

        apiClient = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
        showPhoneStep();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Uses the same keys that restoreState reads.
        savedInstanceState.putString("mVerificationCode", verificationCode);
        savedInstanceState.putString("mPhoneNumber", phoneNumber);
        savedInstanceState.putString("mInviteCode", inviteCode);
        savedInstanceState.putInt("mTimer", timer);
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Connects the indexing client and starts a view action; onStop ends an equal action before
     * disconnecting, so the calls stay paired.
     */
    @Override
    public void onStart() {
        super.onStart();
        apiClient.connect();
        AppIndex.AppIndexApi.start(apiClient, getIndexApiAction());
    }

    @Override
    public void onStop() {
        super.onStop();
        AppIndex.AppIndexApi.end(apiClient, getIndexApiAction());
        apiClient.disconnect();
    }

    /**
     * Builds a new view action on each call; start and end both use this method, so their actions
     * match.
     */
    public Action getIndexApiAction() {
        Thing object = new Thing.Builder()
                .setName("RegisterAndLogin Page")
                .setUrl(Uri.parse("http://[ENTER-YOUR-URL-HERE]"))
                .build();

        return new Action.Builder(Action.TYPE_VIEW)
                .setObject(object)
                .setActionStatus(Action.STATUS_TYPE_COMPLETED)
                .build();
    }
}

/*
 * Lets the user view or enter the sheba number stored in the current profile and send it to the
 * server. onCreate loads the profile before onCreateView builds the sheba field, the name field,
 * the back/submit button and the support button. The field can be edited only while the profile
 * has no number, and a text watcher switches the button label between go back and submit. A press
 * either leaves or validates and submits, and success stores the number in the profile and locks
 * the field.
 */
package ir.melnovio.ui.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import ir.melnovio.api.ShebaNumberRequest;
import ir.melnovio.model.DriverProfile;
import ir.melnovio.util.AppHelper;
import ir.melnovio.util.LocationTracker;
import ir.speedapp.driver.R;

public class ShebaFragment extends BaseFragment {

    private Button goBackButton;
    private EditText shebaEditText;
    private EditText nameEditText;
    private DriverProfile userProfile;
    private LocationTracker locationTracker;

    /**
     * A new instance is created under the class-name tag only when findFragmentByTag returns null.
     * Otherwise that result is returned, and id and addToBackStack go unused.
     */
    public static ShebaFragment show(android.support.v4.app.FragmentManager fm, int id, boolean addToBackStack) {
        String tag = ShebaFragment.class.getSimpleName();
        ShebaFragment fragment = (ShebaFragment) fm.findFragmentByTag(tag);
        if (fragment == null) {
            android.support.v4.app.FragmentTransaction ft = fm.beginTransaction();
            // The transaction puts the new fragment in container id under the tag, optionally
            // records a back stack entry with the same tag, and commits.
            ft.setTransition(android.support.v4.app.FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            fragment = ShebaFragment.newInstance();
            if(addToBackStack)
                ft.addToBackStack(tag);
            ft.replace(id, fragment, tag);
            ft.commit();
        }

        return fragment;
    }

    private boolean validateSheba() {
        // The prefix check ignores case and returns false, so one press only strips it; for
        // example, "IR" followed by 24 characters becomes 24 characters, and the next press passes
        // the check and submits.
        if (shebaEditText.getText().toString().toLowerCase().startsWith("ir")) {
            shebaEditText.setText(shebaEditText.getText().toString().substring(2));
        } else if (shebaEditText.getText().toString().length() != 24) {
            getMainActivity().showMessageDialog("", getString(R.string.sheba_number_is_24_digit)).show();
        } else
            return true;
        return false;
    }

    private void submitSheba() {
        showPleaseWait();
        new ShebaNumberRequest(getMainActivity()).setShebaNumber(userProfile.getId(), shebaEditText.getText().toString(), new ShebaNumberRequest.ShebaCallback() {
            @Override
            public void onSuccess() {
                // The event records the text that was just submitted.
                AppHelper.trackEvent(getMainActivity(), R.string.adjust_event_token_sheba,
                        "sheba",shebaEditText.getText().toString());
                // After this, the field text equals getShebaNumber, which the button handler
                // treats as a reason to leave.
                userProfile.setShebaNumber(shebaEditText.getText().toString());
                // A stored number locks the field, and a press now just leaves.
                shebaEditText.setEnabled(false);
                goBackButton.setText(getString(R.string.go_back));
                getMainActivity().showMessageDialog("", getString(R.string.sheba_submit_successfully)).show();
            }

            @Override
            public void onFailure(String errorMessage) {
                // The server's message is shown as it is, and the field stays editable so the user
                // can try again.
                getMainActivity().showMessageDialog("", errorMessage).show();
            }
        }, this).execute();
    }

    public static ShebaFragment newInstance() {

        ShebaFragment fragment = new ShebaFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    private void setupSupportButton(View parent) {
        parent.findViewById(R.id.contactToSupportButton).setOnClickListener(v ->
                ir.melnovio.ui.AppHelper.getInstance().callSupport(getMainActivity())
        );
    }

    private void setupNameField(View parent) {
        nameEditText = parent.findViewById(R.id.nameFamilyTextView);
        nameEditText.setText(userProfile.getFullName());
    }

    private void setupGoBackButton(View parent) {
        goBackButton = parent.findViewById(R.id.goBackButton);
        goBackButton.setOnClickListener(v -> {
            // Uses the same rule as the text watcher: empty or unchanged text leaves, for example
            // text equal to the stored number; any other text must pass validateSheba before it is
            // submitted.
            boolean canGoBack = shebaEditText.getText().toString().isEmpty();
            boolean sameAsPreviousSheba = shebaEditText.getText().toString()
                    .equals(userProfile.getShebaNumber());
            if (canGoBack || sameAsPreviousSheba) {
                getActivity().onBackPressed();
            } else if (validateSheba())
                submitSheba();
        });
    }

    private void setupShebaField(View parent) {
        shebaEditText = parent.findViewById(R.id.shebaEditText);
        // Editing is allowed only when no number is stored, and the support row is shown in
        // exactly the opposite case.
        shebaEditText.setEnabled(userProfile.getShebaNumber().isEmpty());
        parent.findViewById(R.id.contactToSupportLayout)
                .setVisibility(userProfile.getShebaNumber().isEmpty() ? View.GONE : View.VISIBLE);
        // Set before the watcher is added, so filling in the stored number does not change the
        // button label.
        shebaEditText.setText(userProfile.getShebaNumber());
        shebaEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Must stay the same as the rule in the button handler, or the label would not
                // match what a press does.
                boolean canGoBack = shebaEditText.getText().toString().isEmpty();
                boolean sameAsPreviousSheba = shebaEditText.getText().toString()
                        .equals(userProfile.getShebaNumber());
                if (canGoBack || sameAsPreviousSheba) {
                    goBackButton.setText(getString(R.string.go_back));
                } else {
                    goBackButton.setText(getString(R.string.submit));
                }
            }
        });
    }

    @Override
    public String getTitle() {
        return getString(R.string.finance);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parent = inflater.inflate(R.layout.fragment_sheba, container, false);

        // All of these read userProfile, which onCreate sets before onCreateView runs.
        setupShebaField(parent);
        setupNameField(parent);
        setupGoBackButton(parent);
        setupSupportButton(parent);

        return parent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        locationTracker = LocationTracker.getInstance(getContext());
        // The profile is read once, and later changes such as a submitted number go to this same
        // instance.
        userProfile = DriverProfile.getCurrent(getActivity());
        super.onCreate(savedInstanceState);
    }


}

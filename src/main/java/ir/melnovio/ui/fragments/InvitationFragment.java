/*
 * Shows the current driver's invitation code and a share button. onCreateView binds the
 * last-location layout, writes the code into its text view and wires the button. A tap builds a
 * plain-text message from a string resource with the code and an app link, then offers it through
 * a system chooser. The title comes from the arguments bundle set by newInstance.
 */
package ir.melnovio.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import ir.melnovio.model.DriverProfile;
import ir.speedapp.driver.R;

public class InvitationFragment extends BaseFragment {


    /**
     * contracts
     */
    private final static String BUNDLE_TITLE = "awdoiuawnofw98wfkalsfasdiklouhasdakjdhasdkuj";

    /**
     * members
     */
    private LinearLayout lastLocationLayout;
    private TextView invitationCodeView;


    /**
     * methods
     */
    private void setupShareButton(View rootView) {
        rootView.findViewById(R.id.shareButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DriverProfile account = DriverProfile.getCurrent(getContext());
                // The code is read from the current profile on each tap, so it reflects the
                // profile at that moment rather than when the view was built.
                String code = account.getInvitationCodeOrDefault();
                String appUrl = "http://www.rideshare.example/rider";
                // The format string takes the code as its first argument and the link as its
                // second.
                String message = String.format(getString(R.string.invite_friends_share_dirver_text), code, appUrl);
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                // createChooser makes the user pick a target app each time, with "Share" as the
                // chooser title.
                startActivity(Intent.createChooser(sendIntent,"Share"));
            }
        });
    }

    public static InvitationFragment newInstance(String title) {
        InvitationFragment instance = new InvitationFragment();
        Bundle args = new Bundle();
        args.putString(BUNDLE_TITLE, title);
        instance.setArguments(args);
        return instance;
    }

    private void setupLocationLayout(View rootView) {
        lastLocationLayout = (LinearLayout) rootView.findViewById(R.id.lastLocationLayout);

    }

    private void setupInvitationCode(View rootView) {
        invitationCodeView = (TextView) rootView.findViewById(R.id.invitationCodeTextView);
        // Shows the same code, from the same getInvitationCodeOrDefault call, that the share
        // message uses.
        invitationCodeView.setText(DriverProfile.getCurrent(getContext()).getInvitationCodeOrDefault());
    }


    /**
     * life cycle hooks
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_invitation, container, false);

        /**
         * getting ids
         */
        setupLocationLayout(rootView);
        setupInvitationCode(rootView);
        setupShareButton(rootView);

        return rootView;
    }

    @Override
    public boolean shouldShowBackMenu(Menu menu, MenuInflater inflater, boolean enabled) {
        return false;
    }

    /**
     * inherited methods
     */
    @Override
    public String getTitle() {
        // Returns the title that was given to newInstance.
        return getArguments().getString(BUNDLE_TITLE);
    }
}

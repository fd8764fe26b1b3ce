/*
 * Shows the current driver's invitation code and shares it as plain text through the system
 * chooser when the send button is tapped. The code is read from DriverProfile.getCurrent once for
 * display and again on each tap.
 */
package ir.melnovio.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import ir.melnovio.model.DriverProfile;
import ir.melnovio.util.AppHelper;
import ir.speedapp.driver.R;

public class InviteCodeActivity extends BaseActivity
{


    private TextView codeTextView;
    private Button sendButton;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_code);

        codeTextView = (TextView) findViewById(R.id.invitecode_viewer_code);
        sendButton = (Button) findViewById(R.id.invitecode_btn_send);

        codeTextView.setText(DriverProfile.getCurrent(this).getInvitationCodeOrDefault());


        // Applies the app typeface to every view under the window's decor view, so it has to run
        // after setContentView.
        AppHelper.applyTypeface((ViewGroup) getWindow().getDecorView());


        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at click time, so a profile replaced after onCreate is what gets shared.
                String shareBody = DriverProfile.getCurrent(InviteCodeActivity.this).getInvitationCodeOrDefault();
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");

                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                startActivity(Intent.createChooser(sharingIntent, "Share"));
            }
        });

    }

}

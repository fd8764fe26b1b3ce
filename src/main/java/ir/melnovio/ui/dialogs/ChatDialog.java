/*
 * Chat dialog bound to a SpeedService. It shows the XMPP connection state on a button, appends
 * incoming messages to a text view, and sends typed text over XMPP, to the app's own server, or as
 * a direct message through an API request. The service starts in the constructor. The public state
 * and message methods update views looked up in onCreate, so they need onCreate to have run. A
 * layout of extra controls starts hidden and appears when the marker text is typed or the
 * from-server button is long-pressed.
 */
package ir.melnovio.ui.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import ir.melnovio.api.ApiRequest;
import ir.melnovio.api.DirectMessageRequest;
import ir.melnovio.model.DriverProfile;
import ir.melnovio.services.SpeedService;
import ir.melnovio.ui.activities.BaseActivity;
import ir.speedapp.driver.R;

public class ChatDialog extends Dialog {

    private final BaseActivity activity;
    private final SpeedService service;
    private EditText messageInput;
    private View sendButton;
    private Button xmppButton;
    private EditText usernameInput;
    private TextView chatView;

    public ChatDialog(BaseActivity activity, SpeedService service) {
        super(activity);
        this.activity = activity;
        this.service = service;
        // Starts the service as soon as the dialog object is built, before the dialog is shown.
        this.service.onStart();
    }

    private void updateXmppButton() {
        int bgResId = 0;
        // Blue while connecting, green when authenticated, red when refused or disconnected. Any
        // other state shows its enum name on the primary background, so every branch sets a
        // nonzero drawable.
        switch (service.getConnectionState()) {
            case CONNECTING:
                xmppButton.setText("Connecting...");
                bgResId = R.drawable.button_blue;
                break;
            case AUTHENTICATED:
                xmppButton.setText("AUTHENTICATED");
                bgResId = R.drawable.button_green;
                break;
            case NOT_AUTHORIZED:
                xmppButton.setText("NOT-AUTHORIZED");
                bgResId = R.drawable.button_red;
                break;
            case DISCONNECTED:
                xmppButton.setText("DISCONNECTED");
                bgResId = R.drawable.button_red;
                break;
            default:
                xmppButton.setText(service.getConnectionState().toString());
                bgResId = R.drawable.button_primary;
                break;
        }
        xmppButton.setBackgroundResource(bgResId);
    }

    public void showConnected() {
        chatView.setBackgroundColor(activity.getResources().getColor(R.color.white));
    }

    public void appendMessage(String from, String message) {
        String sender = "";
        // The from address is compared in lower case. A match with the fixed marker labels the
        // message as SERVER; otherwise the current driver's user id becomes the label.
        if (from.toLowerCase().contains("jdoe"))
            sender = "SERVER";
        else
            sender += DriverProfile.getCurrent(getContext()).getUserId();
        // Each entry starts after two line breaks, followed by a green status tag, the sender in
        // blue and the text in black.
        chatView.append(Html.fromHtml("<br><br>"
                + " <font color='#00bb00'><u><b>XMPP OK</b></u></font> "
                + ":  <font color='#0055ff'>" + sender + "</font>"
                + " : <font color='#000000'>" + message + "</font>"));
    }

    public void showDisconnected() {
        chatView.setBackgroundColor(activity.getResources().getColor(R.color.red));
    }

    public void onConnecting() {
        updateXmppButton();
    }

    public void onAuthenticated() {
        updateXmppButton();
    }

    public void onDisconnected() {
        updateXmppButton();
    }

    public void onNotAuthorized() {
        // Appended with no separator, directly after whatever text the view already holds.
        chatView.append("not-authorized");
        updateXmppButton();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // requestWindowFeature has to come before setContentView, otherwise the platform throws.
        setContentView(R.layout.dialog_chat);

        messageInput = (EditText) findViewById(R.id.etMessage);
        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Checked after every edit, so the layout appears once the marker is anywhere in
                // the text; deleting the marker does not hide it again.
                if (s.toString().contains("xxx")) {
                    findViewById(R.id.hiddenLayout).setVisibility(View.VISIBLE);
                }
            }
        });

        usernameInput = (EditText) findViewById(R.id.etUsername);
        // Prefills the recipient field with the current driver's numeric id, which the send
        // buttons read back at click time.
        usernameInput.setText(Integer.toString(DriverProfile.getCurrent(getContext()).getId()));

        chatView = (TextView) findViewById(R.id.tvChat);
        // White background while a network connection is up, red otherwise.
        if (activity.hasNetworkConnection()) showConnected();
        else showDisconnected();

        // Hidden again each time the dialog is created, whatever state it was left in before.
        findViewById(R.id.hiddenLayout).setVisibility(View.GONE);

        sendButton = findViewById(R.id.btnSend);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends the message text with the recipient field's value, both read when the
                // button is clicked.
                service.sendChatMessage(messageInput.getText().toString(), usernameInput.getText().toString());
            }
        });

        findViewById(R.id.btnSendMyServer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chatView.append("\n\nsend to my server...");
                // Notes the attempt in the chat view first, then sends the text with the fixed
                // label "test" as its second argument.
                service.sendMessage(messageInput.getText().toString(), "test");
            }
        });

        xmppButton = (Button) findViewById(R.id.btnXmpp);
        // The first label reflects the state at open time; later changes come through the on…
        // methods.
        updateXmppButton();
        xmppButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only asks the service to reconnect; the label changes when a state callback
                // calls updateXmppButton.
                service.reconnect();
            }
        });
        findViewById(R.id.btnSendPresence).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                service.getXmppManager().getNotificationHelper();
            }
        });

        findViewById(R.id.btnSendXmppFromServer).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                findViewById(R.id.hiddenLayout).setVisibility(View.VISIBLE);
                // Returning true consumes the long press, so it only reveals the layout and sends
                // nothing.
                return true;
            }
        });
        findViewById(R.id.btnSendXmppFromServer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Non-numeric input names no recipient, so nothing is sent.
                int id = 0;
                try {
                    // Integer.valueOf does not trim, so "42" gives id 42, while " 42", "42a" or an
                    // empty field throw and return early.
                    id = Integer.valueOf(usernameInput.getText().toString());
                }
                catch (NumberFormatException e) {
                    e.printStackTrace();
                    return;
                }

                // The outcome is not shown; a failure shows the activity's error dialog.
                new DirectMessageRequest(activity).sendDirectMessage(
                        id,
                        messageInput.getText().toString(),
                        new DirectMessageRequest.DirectMessageCallback() {
                            @Override
                            public void onSent() {

                            }
                        },
                        new ApiRequest.RequestCallback() {
                            @Override
                            public void onUnauthorized() {

                            }

                            @Override
                            public void showRetryDialog(View.OnClickListener onClick) {

                            }

                            @Override
                            public void onServerError(String body, int code, String url) {
                                activity.onServerError(body, code, url);
                            }

                            @Override
                            public void onException(Exception e) {
                                activity.onException(e);
                            }

                            @Override
                            public void showMessage(View.OnClickListener onClick) {

                            }

                            @Override
                            public void onRefreshed(ApiRequest refreshRequest) {

                            }
                        }
                ).execute();
            }
        });

    }

}

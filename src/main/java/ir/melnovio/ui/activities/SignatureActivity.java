/*
 * Captures a signature on a SignaturePad for an order and reports back to the caller in one of two
 * modes, chosen by whether an Order extra is present. In subscribe mode the user must enter a name
 * and sign, the name is sent to the server with the order id, and the activity finishes with
 * result 1585. Otherwise the delivery order, the signature as JPEG bytes and the signatory index
 * go back in the result intent with code 1584. The title and the displayed name depend on
 * signatoryIndex compared with the order's address list.
 */
package ir.melnovio.ui.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.williamww.silkysignature.views.SignaturePad;

import ir.melnovio.order.api.OrderReceiverRequest;
import ir.melnovio.model.DriverProfile;
import ir.melnovio.model.OrderRequest;
import ir.melnovio.model2.Order;
import ir.melnovio.util.AppHelper;
import ir.speedapp.driver.R;

import java.io.ByteArrayOutputStream;

public class SignatureActivity extends BaseActivity {
    private SignaturePad signaturePad;
    private TextView signatoryTitleText;
    private TextView signatoryFullNameText;
    private OrderRequest deliveryOrder;
    private Button submitButton;
    private View refreshButton;
    /**
     * Index into the order's addresses; it is -1 when the extra is absent and equals the address
     * count for the final sender signature.
     */
    private int signatoryIndex;
    /**
     * True when the Order extra is present; it decides the name field, the title and the submit
     * path.
     */
    private boolean isSubscribeMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deliveryOrder = getIntent().getParcelableExtra("jkadnywq3yr78234678sdekj");
        signatoryIndex = getIntent().getIntExtra("uwjmjsh545wu8", -1);
        setContentView(R.layout.activity_signature);
        isSubscribeMode = getIntent().getParcelableExtra("awdiounawoifbuwoifua") != null;
        findViewById(R.id.nameFamilyLayout).setVisibility(isSubscribeMode ? View.VISIBLE : View.GONE);

        submitButton();
        signaturePad();
        refreshButton();
        receiverNameTextView();
        setupSignatoryTitle();
        hideKeyboard();

        // Sets a default result, so backing out still returns 1584, with no data.
        setResult(1584);
    }

    private void refreshButton() {
        refreshButton = findViewById(R.id.refreshButton);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signaturePad.clear();
            }
        });
    }

    private void signaturePad() {
        signaturePad = (SignaturePad) findViewById(R.id.signaturePad);
    }

    private void submitButton() {
        submitButton = (Button) findViewById(R.id.submitSignature);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
                // Subscribe mode needs both a name and a drawn signature before uploading; each
                // failed check shows a dialog and stops.
                if (isSubscribeMode) {
                    String name = ((EditText) findViewById(R.id.nameFamilyEditText)).getText().toString();
                    if (name.isEmpty()) {
                        showMessageDialog("", getString(R.string.receiver_name_is_empty)).show();
                        return;
                    }

                    if (signaturePad.isEmpty()) {
                        showMessageDialog("", getString(R.string.signature_is_empty)).show();
                        return;
                    }

                    uploadSignature(name);
                    return;
                }

                deliveryOrder.getId();
                deliveryOrder.getMotoId();
                DriverProfile.getCurrent(getBaseActivity()).getUserId();

                // Returns the order, the signature bytes and the index under the same extra keys
                // onCreate reads, so the caller can match the signature to its address.
                Intent intent = new Intent();
                intent.putExtra("jkadnywq3yr78234678sdekj", deliveryOrder);
                intent.putExtra("789awidua9wo97", getByteArray());
                intent.putExtra("uwjmjsh545wu8", signatoryIndex);

                setResult(1584, intent);
                finish();
            }
        });
    }

    /**
     * Renders the pad to a 500x500 bitmap and compresses it as JPEG at quality 50.
     */
    private byte[] getByteArray() {
        Bitmap signatureBitmap = signaturePad.getFixedSizeSignatureBitmap(500, 500);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        signatureBitmap.compress(Bitmap.CompressFormat.JPEG, 50, byteArrayOutputStream);

        return byteArrayOutputStream.toByteArray();
    }

    private void receiverNameTextView() {
        signatoryFullNameText = (TextView) findViewById(R.id.signatoryFullNameTextView);
        if (isSubscribeMode) {
            signatoryFullNameText.setText(getSignatureData().getFullName());
        } else {
            // An index one past the last address shows the name from address 0; any other index
            // shows the address at signatoryIndex.
            signatoryFullNameText.setText(((isLastSignatory()) ? deliveryOrder.getAddresses().get(0) : deliveryOrder.getAddresses().get(signatoryIndex)).getName());
        }
    }

    /**
     * True when signatoryIndex equals the address count, one past the last address; with 3
     * addresses, index 3.
     */
    private boolean isLastSignatory() {
        return signatoryIndex == deliveryOrder.getAddresses().size();
    }

    private void setupSignatoryTitle() {
        signatoryTitleText = (TextView) findViewById(R.id.signatoryTitleTextView);

        // Index 0, or the one-past-last index outside subscribe mode, is treated as the sender.
        if (signatoryIndex == 0 || (!isSubscribeMode && isLastSignatory())) { // sender
            signatoryTitleText.setText(getString(R.string.sender_signature));
        } else { // receiver
            if (isSubscribeMode) {
                signatoryTitleText.setText(getString(R.string.subscribe_name));
                return;
            }
            String number = "";

            // Receivers are numbered only when there are more than two addresses; with 3
            // addresses, index 2 shows the receiver title followed by 2 formatted by
            // AppHelper.formatPersianNumber.
            if (deliveryOrder.getAddresses().size() > 2) {
                number = " " + AppHelper.formatPersianNumber(signatoryIndex);
            }
            signatoryTitleText.setText(getString(R.string.receiver_signature) + number);
        }
    }

    /**
     * Reads the Order extra on every call and falls back to an empty Order, so callers get an
     * object even when the extra is absent.
     */
    private Order getSignatureData() {
        Order order = getIntent().getParcelableExtra("awdiounawoifbuwoifua");
        return order == null ? new Order() : order;
    }

    /**
     * Shows progress and sends the order id and the name; only the success callback is handled
     * here, and it sets 1585 and finishes.
     */
    private void uploadSignature(String receiverName) {
        showProgress();
        new OrderReceiverRequest(getBaseActivity()).updateReceiver(
                getSignatureData().getId(),
                receiverName,
                new OrderReceiverRequest.SuccessCallback() {
                    @Override
                    public void onSuccess() {
                        setResult(1585);
                        finish();
                    }
                },
                this
        ).execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.all_back, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int i = menuItem.getItemId();

        // The menu's back item goes straight to the base back handling.
        if (i == R.id.menu_back) {
            super.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }
}

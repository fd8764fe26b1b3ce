/*
 * Base dialog that holds the shared app data object and drops the title bar. After each layout is
 * set, it applies the app typeface to the content and wires an optional close button to dismiss.
 * It implements the API request callback with empty bodies, so subclasses can pass themselves to
 * requests and override only the callbacks they need.
 */
package ir.melnovio.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import ir.melnovio.api.ApiRequest;
import ir.melnovio.model.AppData;
import ir.melnovio.util.AppHelper;
import ir.speedapp.driver.R;

public class BaseDialog extends Dialog implements ApiRequest.RequestCallback {

    protected final AppData helper;

    public BaseDialog(Context context) {
        super(context);
        helper = AppData.getInstance(context);
    }

    protected void setupCloseButton(Dialog dialog) {
        View closeButton = dialog.findViewById(R.id.closeButton);
        if (closeButton != null) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
    }

    @Override
    public void onUnauthorized() {

    }

    @Override
    public void showRetryDialog(View.OnClickListener onClick) {

    }

    @Override
    public void onServerError(String body, int code, String url) {

    }

    @Override
    public void onException(Exception e) {

    }

    @Override
    public void showMessage(View.OnClickListener onClick) {

    }

    @Override
    public void onRefreshed(ApiRequest refreshRequest) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature must be requested before any content is added, so subclasses call
        // setContentView only after super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        AppHelper.applyTypeface(findViewById(android.R.id.content));
        setupCloseButton(this);
    }

}

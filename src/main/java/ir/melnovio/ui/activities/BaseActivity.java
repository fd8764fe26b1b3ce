/*
 * Base activity that binds SpeedService in onCreate and unbinds it in onDestroy, keeping the bound
 * instance in speedService. When the binding arrives, onServiceBound walks the whole fragment tree
 * and calls onServiceConnected on each BaseFragment. As the request callback, it closes the shared
 * progress dialog on every outcome, then shows an error dialog, offers a retry, or logs out. Most
 * dialog helpers build an AlertDialog and return it unshown, so the caller must call show().
 */
package ir.melnovio.ui.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import ir.melnovio.api.ApiRequest;
import ir.melnovio.model.AppData;
import ir.melnovio.model.DriverProfile;
import ir.melnovio.services.SpeedService;
import ir.melnovio.ui.AppHelper;
import ir.melnovio.ui.fragments.BaseFragment;
import ir.melnovio.util.LocationTracker;
import ir.melnovio.util.NetworkUtils;
import ir.speedapp.driver.R;

/**
 * Base of the app's screens. It is the RequestCallback of their requests (errors go to dialogs,
 * onRefreshed ends the loading state), binds SpeedService from onCreate and hands it to the
 * attached fragments, and offers the dialogs and navigation the screens share.
 */
public class BaseActivity extends AppCompatActivity implements ApiRequest.RequestCallback {
    /**
     * Set by bindSpeedService and used by onDestroy to unbind with the same object.
     */
    protected ServiceConnection serviceConnection;
    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected, so callers of
     * getSpeedService must allow for null.
     */
    protected SpeedService speedService;
    protected AppData sessionHelper;
    /**
     * Set by subclasses; onRefreshed hides it when it is present.
     */
    protected View loadingView;
    /**
     * Set by subclasses; while it is null, setToolbarTitle does nothing and getToolbar returns
     * null.
     */
    protected TextView titleView;
    /**
     * One per activity, made by getProgressDialog and reused by every loading call.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sessionHelper = AppData.getInstance(this);
        // The service arrives later and asynchronously, through the connection callback, so
        // speedService is still null when onCreate returns.
        bindSpeedService();
    }

    @Override
    protected void onDestroy() {
        // Dismisses the progress dialog before the activity's window goes away.
        hideLoading();
        if (serviceConnection != null) {
            unbindService(serviceConnection);
        }
        super.onDestroy();
    }

    public BaseActivity getBaseActivity() {
        return this;
    }

    public SpeedService getSpeedService() {
        return speedService;
    }

    protected void bindSpeedService() {
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The binder is cast to SpeedService.LocalBinder, so the service has to run in the
                // same process as this activity.
                speedService = ((SpeedService.LocalBinder) service).getService();
                onServiceBound(name, service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Android calls this when the service's process is lost, not on unbind.
                speedService = null;
            }
        };
        SpeedService.bind(this, serviceConnection);
    }

    /**
     * Called once the service is bound and speedService is set. Hands the binding on to every
     * attached BaseFragment, nested ones included.
     */
    protected void onServiceBound(ComponentName name, IBinder service) {
        dispatchServiceConnected(getSupportFragmentManager(), name, service);
    }

    private void dispatchServiceConnected(FragmentManager fragmentManager, ComponentName name, IBinder service) {
        for (Fragment fragment : fragmentManager.getFragments()) {
            if (fragment instanceof BaseFragment) {
                ((BaseFragment) fragment).onServiceConnected(name, service);
            }
            // Recursing into each fragment's child manager reaches nested fragments at any depth,
            // such as pages held inside a pager fragment.
            dispatchServiceConnected(fragment.getChildFragmentManager(), name, service);
        }
    }

    /**
     * Called from every fragment's onResume. Nothing needs doing here by default.
     */
    public void notifyServiceResumed() {
    }

    /**
     * The driver's state (3 = offline).
     */
    public int getSpeedServiceState() {
        return DriverProfile.getCurrent(this).getState();
    }

    public boolean isNetworkAvailable() {
        return NetworkUtils.isNetworkAvailable(this);
    }

    /**
     * The callers show their offline state when this is false, so it reports whether a network
     * connection is up.
     */
    public boolean hasNetworkConnection() {
        return NetworkUtils.isNetworkAvailable(this);
    }

    public void checkGpsStatus() {
        // Shows a long toast when GPS is off; when it is on, nothing happens.
        if (!LocationTracker.getInstance(this).isGpsEnabled()) {
            Toast.makeText(this, getString(R.string.your_gps_is_off_or_is_on_low_accuracy), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Hook for the tab screens' menus; screens without that state override it empty.
     */
    public void updateAppStateDefault() {
        updateAppState(true);
    }

    /**
     * Hook; nothing to update by default.
     */
    public void updateAppState(boolean show) {
    }

    // RequestCallback

    @Override
    public void onRefreshed(ApiRequest request) {
        // Closes both the progress dialog and the inline loading view, since a request may use
        // either one.
        hideLoading();
        if (loadingView != null) {
            loadingView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onException(Exception e) {
        hideLoading();
        // Shown at once with the exception's message and a support button.
        showErrorWithSupport(e.getMessage()).show();
    }

    @Override
    public void onServerError(String body, int code, String url) {
        hideLoading();
        // The response body becomes the dialog's text.
        showErrorWithSupport(body).show();
    }

    /**
     * No network: retry re-sends the request.
     */
    @Override
    public void showRetryDialog(final View.OnClickListener listener) {
        hideLoading();
        // Empty title. Retry calls the listener with a null view, so listeners must not depend on
        // that argument. Cancel only closes the dialog.
        showErrorWithOk("", getString(R.string.internet_not_available), getString(R.string.retry), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onClick(null);
            }
        }, getString(R.string.cancel), null).show();
    }

    /**
     * The server did not answer: retry re-sends the request.
     */
    @Override
    public void showMessage(final View.OnClickListener listener) {
        hideLoading();
        // Same dialog as showRetryDialog, with the timeout text in place of the no-network text.
        showErrorWithOk("", getString(R.string.server_timeout_error), getString(R.string.retry), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listener.onClick(null);
            }
        }, getString(R.string.cancel), null).show();
    }

    @Override
    public void onUnauthorized() {
        hideLoading();
        // The loading dialog is closed first; the logout itself is left to ApiRequest.logout.
        ApiRequest.logout(this);
    }

    // Dialogs

    /**
     * The message with OK and a button that calls support. Returned unshown.
     */
    public Dialog showErrorWithSupport(String message) {
        // OK only closes the dialog; the negative button starts a support call through AppHelper.
        return new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(getString(R.string.ok), null)
                .setNegativeButton(getString(R.string.contact_to_support), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppHelper.getInstance().callSupport(BaseActivity.this);
                    }
                })
                .create();
    }

    /**
     * Title and message with OK. Returned unshown.
     */
    public AlertDialog showMessageDialog(String title, String message) {
        // The null listener makes OK only close the dialog.
        return showMessageDialogWithAction(title, message, null);
    }

    public AlertDialog createDialog(String title, String message) {
        return showMessageDialog(title, message);
    }

    public AlertDialog showMessageDialogWithAction(String title, String message, DialogInterface.OnClickListener onOk) {
        return createAlertDialog(title, message, getString(R.string.ok), onOk);
    }

    /**
     * Every single-button helper ends here; the dialog is created but not shown.
     */
    public AlertDialog createAlertDialog(String title, String message, String positive, DialogInterface.OnClickListener onPositive) {
        return new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positive, onPositive)
                .create();
    }

    /**
     * Every two-button helper ends here. A null listener makes its button only close the dialog.
     */
    public AlertDialog createAlertDialog(String title, String message, String positive, DialogInterface.OnClickListener onPositive,
                                         String negative, DialogInterface.OnClickListener onNegative) {
        return new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positive, onPositive)
                .setNegativeButton(negative, onNegative)
                .create();
    }

    public AlertDialog createDialog(String title, String message, String positive, DialogInterface.OnClickListener onPositive,
                                    String negative, DialogInterface.OnClickListener onNegative) {
        return createAlertDialog(title, message, positive, onPositive, negative, onNegative);
    }

    public AlertDialog showErrorWithOk(String title, String message, String positive, DialogInterface.OnClickListener onPositive,
                                       String negative, DialogInterface.OnClickListener onNegative) {
        return createAlertDialog(title, message, positive, onPositive, negative, onNegative);
    }

    public AlertDialog showDialogWithButton(String title, String message, String button, DialogInterface.OnClickListener onClick) {
        return createAlertDialog(title, message, button, onClick);
    }

    /**
     * The negative button only closes the dialog.
     */
    public AlertDialog showDialogWithCancel(String title, String message, String positive, String negative,
                                            DialogInterface.OnClickListener onPositive) {
        return createAlertDialog(title, message, positive, onPositive, negative, null);
    }

    /**
     * Tells the driver that the order was cancelled (reason 1 by an admin, else by the user) and
     * goes back to the main screen when the dialog is confirmed.
     */
    public void showOrderCanceled(int orderId, int reason) {
        // The order id gets a leading "#" (17 becomes "#17") and fills the first placeholder. The
        // second placeholder is the admin label for reason 1, otherwise the user label.
        String message = String.format(getString(R.string.the_order_of_s_canceled_by_s), "#" + orderId,
                getString(reason == 1 ? R.string.admin_officer : R.string.user));
        AlertDialog dialog = showMessageDialogWithAction("", message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                goHome();
            }
        });
        // Not cancelable, so back and outside taps cannot close it. OK is the only way out, and it
        // always goes home.
        dialog.setCancelable(false);
        dialog.show();
    }

    // Loading

    /**
     * The activity's one progress dialog, created on first use and not shown by this call.
     */
    public Dialog getProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.please_wait));
        }
        return progressDialog;
    }

    public Dialog showLoadingDialog(String message) {
        // Called only to make sure progressDialog exists; the default message set there is
        // replaced at once.
        getProgressDialog();
        progressDialog.setMessage(message);
        progressDialog.show();
        return progressDialog;
    }

    public void showProgressWithMessage(String message) {
        showLoadingDialog(message);
    }

    public void showProgress() {
        showLoadingDialog(getString(R.string.please_wait));
    }

    public void hideLoading() {
        // Does nothing when no dialog was made or it is already closed, so every callback can call
        // it.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    // Navigation and views

    /**
     * Starts the intent as the only activity of a new task.
     */
    public void startClearedActivity(Intent intent) {
        // CLEAR_TASK takes effect only together with NEW_TASK. Together they finish every activity
        // in the task before the new one starts.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    public void goHome() {
        startClearedActivity(new Intent(this, MainActivity.class));
    }

    public void goToMainActivity() {
        goHome();
    }

    public void setToolbarTitle(String title) {
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * The bar that holds titleView, or null on screens without one.
     */
    public View getToolbar() {
        // Returns the direct parent of titleView as the bar.
        return titleView != null ? (View) titleView.getParent() : null;
    }

    public void hideKeyboard() {
        // Without a focused view there is no window token, and the keyboard is left as it is.
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}

/*
 * Runs the app's start-up sequence and then sends the driver to the right screen. A 50 ms delayed
 * step checks the network and may ask the user to uninstall the old ir.speedbike app. It then
 * fetches global settings, asks for the runtime permissions and, with a stored driver profile,
 * refreshes that profile and checks for a current order. The path ends in OnServiceActivity,
 * MainActivity or RegisterAndLoginActivity, or in a dialog that stops it. The activity passes
 * itself as the RequestCallback to most requests, so its showRetryDialog and showMessage handle
 * their retry and timeout cases.
 */
package ir.melnovio.ui.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.api.GoogleApiClient;

import ir.melnovio.api.ApiRequest;
import ir.melnovio.api.ApiRequest.RequestCallback;
import ir.melnovio.api.CurrentOrder;
import ir.melnovio.api.GlobalSettings;
import ir.melnovio.api.MotoInfo;
import ir.melnovio.api.OrderInfo;
import ir.melnovio.api.OrderInfoV2;
import ir.melnovio.order.api.UserServicesRequest;
import ir.melnovio.model.AppData;
import ir.melnovio.model.DriverProfile;
import ir.melnovio.model.OrderRequest;
import ir.melnovio.model2.Plan;
import ir.melnovio.model2.Session;
import ir.melnovio.services.NetworkChangeReceiver;
import ir.melnovio.services.SpeedService;
import ir.melnovio.ui.AppHelper;
import ir.speedapp.driver.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SplashScreenActivity extends BaseActivity implements RequestCallback {
    private GoogleApiClient googleApiClient;
    /**
     * Set when the user taps uninstall, and read in onResume to restart the flow once the delete
     * screen returns.
     */
    private boolean uninstallStarted;
    /**
     * Set only when startSplash registers the receiver, so onDestroy can tell whether there is
     * anything to unregister.
     */
    private NetworkChangeReceiver networkReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built with the AppIndex API only; onStart connects it and onStop disconnects it.
        this.googleApiClient = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
        setContentView(R.layout.activity_splash_screen);
        showVersion();
        // The saved state is passed on so that the network receiver is registered only on a fresh
        // creation.
        startSplash(savedInstanceState);
    }

    private void registerNetworkReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        // Listens for the system connectivity broadcast; what happens on a change is up to
        // NetworkChangeReceiver.
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        networkReceiver = new NetworkChangeReceiver();
        registerReceiver(networkReceiver, intentFilter);
    }

    // Asks the user to remove the incompatible ir.speedbike app when it is installed.
    private boolean promptUninstallOldApp() {
        if (isOldAppInstalled()) {
            // The message names the package so the user can see which app is meant.
            AlertDialog alertDialog = showDialogWithButton("", getString(R.string.you_have_an_incopatible_app_version_on_your_phone) + "\r\n" + "ir.speedbike", getString(R.string.uninstall), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The flag is set before the delete screen opens, because onResume runs when
                    // the user comes back from it.
                    SplashScreenActivity.this.uninstallStarted = true;
                    dialog.dismiss();
                    Intent intent = new Intent("android.intent.action.DELETE");
                    // The package: URI tells the system delete screen which app to remove.
                    intent.setData(Uri.parse("package:ir.speedbike"));
                    SplashScreenActivity.this.startActivity(intent);
                }
            });
            // Not cancelable, so the only way out is the uninstall button.
            alertDialog.setCancelable(false);
            alertDialog.show();
            // Returning true tells startSplash and onResume to stop here and wait for the user.
            return true;
        }
        return false;
    }

    private boolean isOldAppInstalled() {
        Intent intent = new Intent("android.intent.action.MAIN", null);
        intent.addCategory("android.intent.category.LAUNCHER");
        // Looks through every launcher activity and matches on process name, which by default
        // equals the package name.
        for (ResolveInfo p : getPackageManager().queryIntentActivities(intent, 0)) {
            if (p.activityInfo.processName.equals("ir.speedbike")) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs only after the uninstall screen was opened. If the package is still there, the
        // dialog is shown again. Otherwise the flag is cleared and the flow resumes once at the
        // permission step, skipping verifyServer.
        if (this.uninstallStarted && !promptUninstallOldApp()) {
            this.uninstallStarted = false;
            requestMissingPermissions();
        }
    }

    // Shows the installed app version.
    private void showVersion() {
        ((TextView) findViewById(R.id.versionTextView)).setText("Speed v" + AppHelper.getInstance().getVersionName(this));
    }

    // Requests the runtime permissions when any is missing, otherwise moves on.
    private void requestMissingPermissions() {
        // All four permissions must be granted before the flow moves on.
        String[] permissions = new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
        List<String> permissionsNeeded = new ArrayList<>();
        for (String p : permissions) {
            if (ActivityCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(p);
            }
        }
        if (permissionsNeeded.size() > 0) {
            // The full array is passed with request code 1, so the result order follows this array
            // and onRequestPermissionsResult matches on that code.
            ActivityCompat.requestPermissions(this, permissions, 1);
        } else {
            proceedToNextScreen();
        }
    }

    private void proceedToNextScreen() {
        // isWifiOrMobileAvailable is the connectivity check here. With no network, the no-internet
        // dialog replaces both the login and version paths.
        if (isWifiOrMobileAvailable()) {
            // A stored profile means the driver has logged in before, so the profile is refreshed
            // instead of showing login.
            if (sessionHelper.hasDriverProfile()) {
                refreshProfile();
                return;
            }
            startActivity(new Intent(this, RegisterAndLoginActivity.class));
            // Finishing keeps the splash out of the back stack, so back from login does not return
            // here.
            finish();
            return;
        }
        showNoInternetDialog();
    }

    private void showNoInternetDialog() {
        // Skipped when the activity is closing, so no dialog is attached to a window that is going
        // away.
        if (!isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Not cancelable: each of the two buttons opens a settings screen and finishes this
            // activity, so the start-up flow runs again on the next launch.
            builder.setMessage("\u0634\u0645\u0627 \u0628\u0647 \u0627\u06cc\u0646\u062a\u0631\u0646\u062a \u062f\u0633\u062a\u0631\u0633\u06cc \u0646\u062f\u0627\u0631\u06cc\u062f.\u0641\u0639\u0627\u0644 \u0645\u06cc\u06a9\u0646\u06cc\u062f").setCancelable(false).setPositiveButton("\u0641\u0639\u0627\u0644 \u06a9\u0631\u062f\u0646 wifi", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SplashScreenActivity.this.startActivity(new Intent("android.settings.WIFI_SETTINGS"));
                    SplashScreenActivity.this.finish();
                }
            }).setNegativeButton("\u0641\u0639\u0627\u0644 \u06a9\u0631\u062f\u0646 Data", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SplashScreenActivity.this.startActivity(new Intent("android.settings.DATA_ROAMING_SETTINGS"));
                    SplashScreenActivity.this.finish();
                }
            });
            builder.create().show();
        }
    }

    private void refreshProfile() {
        // The profile id is read from storage, so a profile must have been saved before this runs.
        int id = DriverProfile.getCurrent(this).getId();
        new MotoInfo(this).fetchMotoInfo(id, new MotoInfo.MotoInfoListener() {
            @Override
            public void onInfoLoaded(DriverProfile driverProfile) {
                // The fresh profile is stored before loadInitialData, because checkCurrentOrder
                // reads DriverProfile.getCurrent again for its id.
                DriverProfile.setCurrent(SplashScreenActivity.this.getBaseActivity(), driverProfile);
                SplashScreenActivity.this.loadInitialData();
            }

            @Override
            public void onInfoError(String messageError) {
                // On error the flow stops at a support dialog and does not navigate.
                SplashScreenActivity.this.getBaseActivity().showErrorWithSupport(messageError).show();
            }
        }, this).withProgress().execute();
    }

    private void verifyServer() {
        // Only the success path leads on to the permissions step; failures reach this activity's
        // RequestCallback methods.
        new GlobalSettings(this).fetchSettings(new GlobalSettings.BaseUrlListener() {
            @Override
            public void onBaseUrlReady(String url) {
                SplashScreenActivity.this.requestMissingPermissions();
            }
        }, this).withProgress().execute();
    }

    private void loadInitialData() {
        // Both requests start without waiting on each other. Only checkCurrentOrder navigates away.
        checkCurrentOrder();
        loadDistributionOrders();
    }

    private void loadDistributionOrders() {
        // Fetches the plans for the id held by Session, which is not the DriverProfile id used by
        // the other requests.
        new UserServicesRequest(getBaseActivity()).fetchServices(Session.getInstance(getBaseActivity()).getId(), new UserServicesRequest.ServicesCallback() {
            @Override
            public void onServices(ArrayList<Plan> arrayPlans) {
                if (arrayPlans.size() > 0) {
                    new Intent(SplashScreenActivity.this.getBaseActivity(), OnDistributionActivity.class);
                    Plan selectedPlan = null;
                    // Takes the first plan with status 1 and at least one order. For example, with
                    // plans [status 0; status 1 with 0 orders; status 1 with 2 orders] the third
                    // one is chosen; with none of these a new empty Plan is used.
                    Iterator iterator = arrayPlans.iterator();
                    while (iterator.hasNext()) {
                        Plan plan = (Plan) iterator.next();
                        if (plan != null && plan.getStatus() == 1 && plan.getOrders().size() > 0) {
                            selectedPlan = plan;
                            break;
                        }
                    }
                    if (selectedPlan == null) {
                        selectedPlan = new Plan();
                    }
                }
            }
        }, new RequestCallback() {
            @Override
            public void onRefreshed(ApiRequest request) {
            }

            @Override
            public void onUnauthorized() {
            }

            @Override
            public void onException(Exception ex) {
            }

            @Override
            public void onServerError(String title, int code, String message) {
            }

            @Override
            public void showMessage(View.OnClickListener retry) {
            }

            @Override
            public void showRetryDialog(View.OnClickListener onRetry) {
            }
        }).execute();
    }

    private void checkCurrentOrder() {
        int id = DriverProfile.getCurrent(this).getId();
        new CurrentOrder(this).fetchCurrentOrder(id, new CurrentOrder.CurrentOrderListener() {
            @Override
            public void onCurrentOrder(boolean existCurrent, int id) {
                Intent intent;
                if (existCurrent) {
                    // The tracker id is stored before initThen, because initThen fetches the order
                    // by reading that id back.
                    AppData.getInstance(SplashScreenActivity.this.getBaseActivity()).getTracker().setId(id);
                    SplashScreenActivity.this.initThen(SplashScreenActivity.this.getBaseActivity(), new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(SplashScreenActivity.this, OnServiceActivity.class);
                            SplashScreenActivity.this.startActivity(intent);
                            SplashScreenActivity.this.finish();
                        }
                    });
                    return;
                }
                // no current order
                AppData.getInstance(SplashScreenActivity.this.getBaseActivity()).getTracker().setId(-999);
                intent = new Intent(SplashScreenActivity.this, MainActivity.class);
                SplashScreenActivity.this.startActivity(intent);
                SplashScreenActivity.this.finish();
            }
        }, this).execute();
    }

    private void startSplash(Bundle saved) {
        // The Handler is created on the main thread, so run() is posted to the main looper 50 ms
        // after onCreate.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The activity may already be closing when the delayed step runs, in which case
                // nothing is done.
                if (!SplashScreenActivity.this.isFinishing()) {
                    // Without a network connection, the no-internet dialog is shown instead of
                    // continuing.
                    if (SplashScreenActivity.this.hasNetworkConnection()) {
                        if (!SplashScreenActivity.this.promptUninstallOldApp()) {
                            SplashScreenActivity.this.verifyServer();
                            return;
                        }
                        return;
                    }
                    SplashScreenActivity.this.showNoInternetDialog();
                }
            }
        }, 50);
        // On recreation from saved state the receiver is not registered again, so networkReceiver
        // stays null in the new instance.
        if (saved == null) {
            registerNetworkReceiver();
        }
        // Records an app-open event each time the splash starts.
        ir.melnovio.util.AppHelper.trackEvent(getBaseActivity(), R.string.adjust_event_token_app_open, "appOpen", "splash");
    }

    /**
     * Left empty, so this screen does nothing for the GPS status check.
     */
    @Override
    public void checkGpsStatus() {
    }

    /**
     * Left empty, so this screen does not update the app state.
     */
    @Override
    public void updateAppStateDefault() {
    }

    // Returns whether wifi or mobile network is available.
    public boolean isWifiOrMobileAvailable() {
        // isAvailable reports that a connection is possible, not that one is currently up.
        ConnectivityManager connec = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobileNetwork = connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // getNetworkInfo can return null for a network type the device lacks, so each result is
        // checked before isAvailable.
        if ((wifi != null && wifi.isAvailable()) || (mobileNetwork != null && mobileNetwork.isAvailable())) {
            return true;
        }
        return false;
    }

    // App indexing action for this screen.
    public Action getIndexApiAction() {
        Thing viewObject = new Thing.Builder().setName("SplashScreen Page").setUrl(Uri.parse("http://[ENTER-YOUR-URL-HERE]")).build();
        // A new Action is built on every call, and onStart and onStop each build their own.
        return new Action.Builder(Action.TYPE_VIEW).setObject(viewObject).setActionStatus(Action.STATUS_TYPE_COMPLETED).build();
    }

    @Override
    public void showRetryDialog(View.OnClickListener onRetry) {
        // Requests that ask for a retry get the no-internet dialog, which leads to the settings
        // screens.
        showNoInternetDialog();
    }

    @Override
    public void showMessage(final View.OnClickListener retry) {
        // Retry hands control back to the request's listener, and cancel closes the splash.
        showErrorWithOk("", getString(R.string.server_timeout_error), getString(R.string.retry), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The listener gets a null View because no view was clicked.
                retry.onClick(null);
            }
        }, getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SplashScreenActivity.this.finish();
            }
        }).show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The check covers instances that never registered the receiver, such as those recreated
        // from saved state.
        if (networkReceiver != null) {
            unregisterReceiver(networkReceiver);
        }
    }

    private void initThen(final Context context, final Runnable onReady) {
        // Only a successful fetch runs onReady. The fetched order replaces the tracker and is
        // saved first, so OnServiceActivity finds it stored.
        new OrderInfoV2(this).fetchOrderInfo(AppData.getInstance(context).getTracker().getId(), new OrderInfo.OrderInfoListener() {
            @Override
            public void onOrderInfo(OrderRequest order) {
                AppData.getInstance(context).setTracker(order);
                AppData.getInstance(context).save();
                onReady.run();
            }
        }, this).withProgress().execute();
    }

    @Override
    protected void bindSpeedService() {
        // The connection does nothing on connect and only logs a disconnect.
        this.serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.d("log", "onServiceDisconnected");
            }
        };
        // The service is started before it is bound, so it stays running after this activity
        // unbinds.
        SpeedService.startServiceWithAction(this, "isodufn24seufosind245245fo");
        SpeedService.bind(this, this.serviceConnection);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (this.googleApiClient != null) {
            this.googleApiClient.connect();
            // Connects the client and then starts indexing; onStop ends indexing before it
            // disconnects, in the reverse order.
            AppIndex.AppIndexApi.start(this.googleApiClient, getIndexApiAction());
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (this.googleApiClient != null) {
            AppIndex.AppIndexApi.end(this.googleApiClient, getIndexApiAction());
            this.googleApiClient.disconnect();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Only the first result is checked. Because the full array was requested, that
                // result is ACCESS_FINE_LOCATION, so storage grants do not affect the outcome.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    proceedToNextScreen();
                    return;
                }
                // On denial nothing follows, and the splash stays on screen.
                return;
            default:
                return;
        }
    }
}

/*
 * Runs the driver's main screen and serves as the base for the trip, order and distribution
 * screens. The toggle drives going online and offline. Going online, and going offline while a
 * network is available, both reload the driver profile from the server with MotoInfo, store it
 * through DriverProfile.setCurrent, then read it back to choose between activate, deactivate or an
 * error. State changes are written onto the stored profile (state 2 on activate, 3 on going
 * offline), and then SpeedService is started with an action string. Once the service binds, the
 * activity registers itself with it, and onDestroy clears that link.
 */
package ir.melnovio.ui.activities;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import ir.melnovio.api.ApiRequest;
import ir.melnovio.api.BoxState;
import ir.melnovio.api.DirectMessageRequest;
import ir.melnovio.api.MotoActiveRequest;
import ir.melnovio.api.MotoInfo;
import ir.melnovio.model.AppUpdate;
import ir.melnovio.model.DriverProfile;
import ir.melnovio.services.SpeedService;
import ir.melnovio.ui.fragments.BottomNavigationFragment;
import ir.melnovio.ui.fragments.LogoFragment;
import ir.melnovio.util.AppHelper;
import ir.melnovio.util.LocationTracker;
import ir.melnovio.util.UpdateChecker;
import ir.speedapp.driver.R;

import java.io.File;

/**
 * onCreate calls overridable hooks in a fixed order. Subclasses replace showContent,
 * setupActiveInactiveView and setupTitle to change the screen content.
 */
public class MainActivity extends BaseActivity {
    /**
     * Assigned only by this class's showContent; subclasses that override it leave it null, which
     * refreshStatus checks.
     */
    protected BottomNavigationFragment fragment;
    /**
     * Looked up in setupActiveInactiveView; subclasses call super and then hide it.
     */
    protected View activeInactiveView;
    protected ImageView toggleImageView;


    private void initEmpty() {
    }

    /**
     * A tap sends a direct message for the current driver's id; every callback is empty, so
     * neither success nor failure is shown. A long press opens LogoFragment in the frame.
     */
    private void setupLogoClicks() {
        findViewById(R.id.speedLogoImageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DirectMessageRequest(MainActivity.this).sendDirectMessage(DriverProfile.getCurrent(getBaseActivity()).getId(),
                        new DirectMessageRequest.DirectMessageCallback() {
                            @Override
                            public void onSent() {

                            }
                        }, new ApiRequest.RequestCallback() {
                            @Override
                            public void onServerError(String message, int code, String requestId) {

                            }

                            @Override
                            public void onException(Exception exp) {

                            }

                            @Override
                            public void onUnauthorized() {

                            }

                            @Override
                            public void showRetryDialog(View.OnClickListener listener) {

                            }

                            @Override
                            public void showMessage(View.OnClickListener listener) {

                            }

                            @Override
                            public void onRefreshed(ApiRequest request) {

                            }
                        }).execute();
            }
        });
        findViewById(R.id.speedLogoImageView).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                LogoFragment.show(getSupportFragmentManager(), R.id.frame);
                // Returning true consumes the long press, so the tap listener above does not also
                // fire.
                return true;
            }
        });
    }

    /**
     * Shared end of both offline paths: the toggle is redrawn from the already updated profile,
     * the service connection is dropped when isRestricted() holds, and SpeedService is started
     * with a fixed action string.
     */
    private void disconnectAndStop() {
        refreshToggle();

        if (isRestricted()) {
            unbindService(serviceConnection);
        }

        SpeedService.startServiceWithAction(this, "adwi2342uniauyaiuwdb");
    }

    /**
     * Called from both answers of askHaveBox. Success shows a toast and records a tracking event
     * carrying haveBox; failure only shows a toast.
     */
    private void submitBox(final int driverId, final boolean haveBox) {
        checkGpsStatus();
        new BoxState(this).setBoxState(driverId, haveBox, new BoxState.BoxStateListener() {
            @Override
            public void onBoxSet() {
                Toast.makeText(getBaseActivity(), getString(R.string.having_box_submit_succressfully), Toast.LENGTH_SHORT).show();

                AppHelper.trackEvent(getBaseActivity(), R.string.adjust_event_token_unknown, getString(R.string.server_log_has_box), haveBox);
            }

            @Override
            public void onBoxSetFailed() {
                Toast.makeText(getBaseActivity(), getString(R.string.error_in_submit_having_box), Toast.LENGTH_SHORT).show();
            }
        }, this).execute();
    }

    /**
     * Asked right after activate's request returns; yes submits true, no submits false, and each
     * button dismisses the dialog after starting the request.
     */
    private void askHaveBox(final int driverId) {
        createAlertDialog("", getString(R.string.are_you_have_a_box), getString(R.string.yes_i_have_box),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        submitBox(driverId, true);
                        dialog.dismiss();
                    }
                }, getString(R.string.no_i_have_no_nox), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        submitBox(driverId, false);
                        dialog.dismiss();
                    }
                }).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before setContentView, so an override cannot look up views from the layout yet.
        onPreCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        setupLogoClicks();

        // setupToggle assigns toggleImageView. refreshToggle reads it, and so do later
        // callbacks, so this must run before any of them.
        setupToggle();
        showContent();

        // Runs after the layout and showContent are in place; subclasses call super and then hide
        // the view it finds.
        setupActiveInactiveView();

        setupTitle();
        initEmpty();
        // refreshStatus may start a server reload whose callback touches the toggle and the
        // fragment, so both are set up before it.
        refreshStatus();
        updateAppState(true);
    }


    /**
     * Clears the reference set in onServiceBound so the service no longer points at this finished
     * activity.
     */
    @Override
    protected void onDestroy() {
        if (getSpeedService() != null) {
            getSpeedService().setMainActivity(null);
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // GPS status is checked each time the screen resumes, not only at creation.
        checkGpsStatus();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    protected void setupToggle() {
        toggleImageView = (ImageView) findViewById(R.id.toggleImageView);
        toggleImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onToggleClick();
            }
        });
        refreshToggle();
    }

    /**
     * Sets the toggle icon: on when the profile hasAccess(), off
     * otherwise.
     */
    protected void refreshToggle() {
        if (DriverProfile.getCurrent(getBaseActivity()).hasAccess())
            toggleImageView.setImageResource(R.drawable.ic_toggle_on);
        else {
            toggleImageView.setImageResource(R.drawable.ic_toggle_off);
        }
    }

    /**
     * With access, the toggle goes through goOffline. Without access, GPS and location are checked
     * first.
     */
    protected void onToggleClick() {
        if (DriverProfile.getCurrent(getBaseActivity()).hasAccess()) {
            goOffline();
        } else {
            checkGpsAndLocation();
        }
    }

    /**
     * Only when getSpeedServiceState() returns 3 does this reload the profile; any other state
     * leaves the screen as is. On success the new profile is stored, the toggle follows it, and
     * the bottom navigation moves to the profile tab; on failure the message is shown with
     * support.
     */
    protected void refreshStatus() {
        if (getSpeedServiceState() == 3) {


            //Reload data from server and refresh views
            MotoInfo motoInfo = new MotoInfo(this);
            motoInfo.fetchMotoInfo(DriverProfile.getCurrent(getBaseActivity()).getId(), new MotoInfo.MotoInfoListener() {
                @Override
                public void onInfoLoaded(DriverProfile profile) {
                    DriverProfile.setCurrent(getBaseActivity(), profile);
                    refreshToggle();
                    // `fragment` is null when a subclass's showContent does not assign
                    // it.
                    if (fragment != null && fragment.getBottomNavigation() != null) {
                        fragment.getBottomNavigation().setSelectedItemId(R.id.menu_profile);
                    }
                }

                @Override
                public void onInfoError(String message) {
                    getBaseActivity().showErrorWithSupport(message).show();
                }
            }, this);

            motoInfo.execute();
        }
    }

    /**
     * Two paths. With a network, the profile is reloaded first: an active profile shows the
     * on-mission error, one with access is deactivated on the server, and one without access only
     * unbinds when isRestricted() holds. Without a network nothing is sent: an active profile gets
     * the no-internet error, otherwise state 3 is set locally and disconnectAndStop runs.
     */
    protected void goOffline() {
        if (isNetworkAvailable()){
            showProgressWithMessage(getString(R.string.connecting_to_server));

            new MotoInfo(MainActivity.this).fetchMotoInfo(DriverProfile.getCurrent(getBaseActivity()).getId(), new MotoInfo.MotoInfoListener() {
                @Override
                public void onInfoLoaded(DriverProfile motoInfo) {
                    DriverProfile.setCurrent(getBaseActivity(), motoInfo);
                    // The profile is stored first, so these checks use the freshly loaded values.
                    // An active profile blocks the toggle, and access leads to deactivate.
                    if (DriverProfile.getCurrent(getBaseActivity()).isActive()) {
                        showErrorWithSupport(getString(R.string.you_are_on_a_mission)).show();
                    } else if (motoInfo.hasAccess()) {
                        showProgressWithMessage(getString(R.string.connecting_to_server));
                        deactivate(DriverProfile.getCurrent(getBaseActivity()));
                    } else {
                        if (isRestricted()) {
                            unbindService(serviceConnection);
                        }
                    }
                }

                @Override
                public void onInfoError(String message) {
                    getBaseActivity().showErrorWithSupport(message).show();
                }
            }, MainActivity.this).execute();
        }else {
            if (DriverProfile.getCurrent(this).isActive()) {
                showErrorWithSupport(getString(R.string.you_are_on_a_mission_and_your_internet_is_not_available_try_to_connect_to_ther_internet)).show();
            }else {
                DriverProfile.getCurrent(getBaseActivity()).setState(3);
                disconnectAndStop();
            }
        }
    }

    //نمایش هشدار فعال بودن جی پی اس و نمایش هشدار
    public void checkGpsAndLocation() {
        // hasLocation only tests latitude against 0, so a stored fix at exactly latitude 0 counts
        // as missing.
        boolean hasLocation = LocationTracker.getInstance(getBaseActivity()).getDefaultLocation().getLatitude() != 0;
        boolean gpsOff = !LocationTracker.getInstance(getBaseActivity()).isGpsEnabled();

        // The message is built from both flags: GPS off with a fix gives only the first text, GPS
        // on without a fix gives only the second, and GPS off without a fix gives both joined.
        if (!hasLocation || gpsOff) {
            String msg = "";
            if (gpsOff)
                msg += getString(R.string.your_gps_is_off_or_is_on_low_accuracy);
            if (!gpsOff || !hasLocation)
                msg += getString(R.string.your_gps_is_on_can_not_access_to_your_location);
            showErrorWithSupport(msg).show();
        } else {
            showProgressWithMessage(getString(R.string.connecting_to_server));

            //Reload data from server and refresh views
            MotoInfo motoInfo = new MotoInfo(this);
            // The fresh profile is stored first; activate runs only when it still lacks access,
            // otherwise nothing more is done.
            motoInfo.fetchMotoInfo(DriverProfile.getCurrent(getBaseActivity()).getId(), new MotoInfo.MotoInfoListener() {
                @Override
                public void onInfoLoaded(DriverProfile profile) {
                    DriverProfile.setCurrent(getBaseActivity(), profile);
                    if (!profile.hasAccess()) {
                        activate(profile.getId());
                    }
                }

                @Override
                public void onInfoError(String message) {
                    getBaseActivity().showErrorWithSupport(message).show();
                }
            }, this);

            motoInfo.execute();
        }
    }

    @Override
    protected void onServiceBound(ComponentName name, IBinder service) {
        super.onServiceBound(name, service);
        // Only the main screen itself, not the screens built on it, runs a logged-in driver's
        // update check.
        if (getClass() == MainActivity.class && sessionHelper.hasDriverProfile()) {
            checkForUpdate();
        }
        // Registers this screen with the service on each bind; onDestroy undoes this.
        if (getSpeedService() != null)
            getSpeedService().setMainActivity(this);
    }

    /**
     * Runs the service's update check: a required update opens the update screen, an optional one
     * opens it with the "do not show again" box unless the driver dismissed that release. Up to date
     * or a failed check shows nothing.
     */
    private void checkForUpdate() {
        // The listener is installed before the check starts; only onUpdateNeeded and
        // onNoUpdateNeeded act, the other callbacks are empty.
        speedService.setUpdateListener(new UpdateChecker.UpdateListener() {
            @Override public void onUpdateNeeded(AppUpdate info) {
                UpdateActivity.startRequired(MainActivity.this);
            }

            @Override public void onNoUpdateNeeded(AppUpdate info) {
                if (!info.isUpdateDismissed(MainActivity.this)) {
                    UpdateActivity.start(MainActivity.this, true);
                }
            }

            @Override public void onStatus(int status, boolean isNewUpdateAvailable) { }
            @Override public void onProgress(float percent) { }
            @Override public void onBytesDownloaded(long progress) { }
            @Override public void onDownloadReady(AppUpdate info, boolean isUpdateRequired, float progress) { }
            @Override public void onFileDownloaded(File file) { }
            @Override public void onUpToDate() { }
            @Override public void onInfoReceived(AppUpdate info) { }
        });
        speedService.getUpdateChecker().checkForUpdate();
    }

    /**
     * Empty hook for subclasses, called from onCreate before the layout is set.
     */
    protected void onPreCreate(Bundle savedInstanceState) {
    }


    protected void setupActiveInactiveView() {
        activeInactiveView = findViewById(R.id.activeInactiveLayout);
    }

    /**
     * The selected tab comes from an int extra, defaulting to the profile menu item when the
     * intent has none.
     */
    protected void showContent() {
        fragment = BottomNavigationFragment.obtain(getSupportFragmentManager(), R.id.frame, getIntent().getIntExtra("faiowualksd9ikksk", R.id.menu_profile));
    }

    /**
     * Subclasses override this to fill onServiceTextView instead, and then titleView is not
     * assigned here.
     */
    protected void setupTitle() {
        titleView = (TextView) findViewById(R.id.titleTextView);
    }

    /**
     * Whatever result the server reports, the passed profile is stored again, its state is set to
     * 3 and disconnectAndStop runs.
     */
    protected void deactivate(final DriverProfile driverProfile) {
        showProgressWithMessage(getString(R.string.connecting_to_server));

        new MotoActiveRequest(MainActivity.this).setActive(driverProfile.getId(), false, new MotoActiveRequest.MotoActiveCallback() {
            @Override
            public void onResult(boolean result) {
                DriverProfile.setCurrent(getBaseActivity(), driverProfile);
                DriverProfile.getCurrent(getBaseActivity()).setState(3);
                disconnectAndStop();
            }
        }, MainActivity.this).execute();
    }

    /**
     * Only the toggle is redrawn; the passed profile is not read, so the toggle follows whatever
     * DriverProfile.getCurrent holds.
     */
    public void onStateChanged(DriverProfile driverProfile) {
        refreshToggle();
    }

    /**
     * After the server call the stored profile gets state 2, SpeedService is started with its
     * action string, the toggle is redrawn and the box question is asked.
     */
    protected void activate(final int driverId) {
        showProgressWithMessage(getString(R.string.connecting_to_server));

        new MotoActiveRequest(MainActivity.this).setActive(driverId, true, new MotoActiveRequest.MotoActiveCallback() {
            @Override
            public void onResult(boolean result) {
                // A screen that closed during the request skips all of this, so no dialog is shown
                // on a finishing activity.
                if (isFinishing()) {
                    return;
                }

                DriverProfile.getCurrent(getBaseActivity()).setState(2);
                SpeedService.startServiceWithAction(MainActivity.this, "isodufn24seufosind245245fo");
                refreshToggle();
                askHaveBox(driverId);
            }
        }, MainActivity.this).execute();
    }
}

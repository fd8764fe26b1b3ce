/*
 * Shows the signed-in driver's profile: name, photo, credit with a creditor or debtor label,
 * rating, service state, insurance date, and two status lights, one for the XMPP connection and
 * one for the internet. onCreateView finds and fills each view from the stored profile. A refresh
 * calls loadDriver, which stores the fetched profile and calls refreshViews. refreshViews passes
 * null so that each bind method reuses the view it cached earlier. Each connection callback
 * redraws the XMPP light, network callbacks swap the internet light, and a location listener
 * raises a non-cancelable dialog when a mock location is reported.
 */
package ir.melnovio.ui.fragments;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import ir.melnovio.api.ApiRequest;
import ir.melnovio.api.MotoInfo;
import ir.melnovio.model.DriverProfile;
import ir.melnovio.services.SpeedService;
import ir.melnovio.ui.activities.MainActivity;
import ir.melnovio.ui.activities.MessageActivity;
import ir.melnovio.util.AppHelper;
import ir.melnovio.util.LocationTracker;
import ir.melnovio.util.NetworkUtils;
import ir.speedapp.driver.R;

public class ProfileFragment extends BaseFragment implements LocationTracker.LocationObserver {

    /**
     * Starts as the stored profile in onCreate and is replaced by each successful loadDriver
     * response.
     */
    private DriverProfile driver;
    private TextView rateText;
    private TextView creditText;
    private TextView yesterdayDateText;
    private TextView todayDateText;
    private TextView mobileText;
    private TextView serviceStateText;
    private TextView driverNameText;
    private TextView insuranceDateText;
    private ImageView xmppIcon, internetIcon, userPhotoView;
    private RatingBar ratingBar;
    private LocationTracker locationTracker;
    /**
     * Held so onMockLocation never stacks a second dialog, and so onResume can show it again. Only
     * the exit button clears it.
     */
    private AlertDialog locationErrorDialog;

    public static ProfileFragment newInstance() {
        ProfileFragment fragment = new ProfileFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Needs an attached activity. Without the service the light is red. With the service,
     * AUTHENTICATED gives green, CONNECTING yellow, DISCONNECTED red and NOT_AUTHORIZED dark. Any
     * other state returns early and leaves the current image as it is.
     */
    private void refreshXmppIcon() {
        SpeedService service = getMainActivity().getSpeedService();
        ImageView imageView;
        int imageResId = R.drawable.circle_red_glow;
        if (service != null) {
            imageView = xmppIcon;
            switch (getMainActivity().getSpeedService().getXmppManager().getState()) {
                case AUTHENTICATED:
                    imageResId = R.drawable.circle_green_glow;
                    break;
                case CONNECTING:
                    imageResId = R.drawable.circle_yellow_glow;
                    break;
                case DISCONNECTED:
                    imageResId = R.drawable.circle_red_glow;
                    break;
                case NOT_AUTHORIZED:
                    imageResId = R.drawable.circle_dark_glow;
                    break;
                default:
                    return;
            }
        } else {
            imageView = xmppIcon;
        }

        imageView.setImageResource(imageResId);
    }

    /**
     * Fetches the profile using the stored driver's id. On success, the new profile is stored as
     * current before the views are refilled, and then MainActivity is told of the new state. On
     * error, the message is shown through showErrorWithSupport.
     */
    private void loadDriver() {
        int driverId = DriverProfile.getCurrent(getContext()).getId();

        new MotoInfo(getContext()).fetchMotoInfo(driverId, new MotoInfo.MotoInfoListener() {

            @Override
            public void onInfoLoaded(DriverProfile driver) {
                DriverProfile.setCurrent(getMainActivity(), driver);
                ProfileFragment.this.driver = driver;
                refreshViews();

                ((MainActivity) getMainActivity()).onStateChanged(driver);
            }

            @Override
            public void onInfoError(String errorMessage) {
                getMainActivity().showErrorWithSupport(errorMessage).show();
            }
        }, this).execute();
    }

    /**
     * Passing null makes each bind method reuse its cached view, so this must run only after
     * onCreateView. The mobile number, the creditor/debtor label and the dates keep the values set
     * when the view was created.
     */
    private void refreshViews() {
        bindCredit(null);
        bindRating(null);
        bindRateText(null);
        bindServiceState(null);
        bindInsuranceDate(null);
        bindDriverName(null);
        bindUserPhoto(null);
    }

    /**
     * Given a root view, it looks up and caches its TextView; given null, it reuses the cached
     * one. The other bind methods that take a nullable view follow the same pattern.
     */
    private void bindMobile(View v) {
        if (v != null) {
            mobileText = (TextView) v.findViewById(R.id.mobileTextView);
        }
        mobileText.setText(driver.getTell());
    }

    private void bindPriceState(View v) {
        TextView priceStateTextView = (TextView) v.findViewById(R.id.priceStateTextView);
        // Zero counts as creditor. An income of 0 shows the creditor label in the primary color,
        // while -1 shows the debtor label in red.
        if (driver.getIncome() >= 0) {
            priceStateTextView.setText(getString(R.string.creditor));
            priceStateTextView.setTextColor(getResources().getColor(R.color.colorPrimary));
        } else {
            priceStateTextView.setText(getString(R.string.debtor));
            priceStateTextView.setTextColor(getResources().getColor(R.color.red));
        }
    }

    private void setupStateBar(View v) {
        View stateBar = v.findViewById(R.id.stateBarLayout);
        stateBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the state bar opens DebugFragment in the main frame.
                DebugFragment.show(getMainActivity().getSupportFragmentManager(), R.id.frame, true);
            }
        });
    }

    private void setupExitButton(View v) {
        View exitButton = v.findViewById(R.id.exitButton);
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog dialog = getMainActivity().createAlertDialog("", getString(R.string.do_you_want_to_signout), getString(R.string.yes_sign_out), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirming hands the sign-out to ApiRequest.logout.
                        ApiRequest.logout(getMainActivity());
                    }
                }, getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                dialog.show();
            }
        });
    }

    private void setupMessagesButton(View v) {
        View messageButton = v.findViewById(R.id.spacialMessagesButton);
        messageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getMainActivity(), MessageActivity.class);
                startActivity(intent);

            }
        });
    }

    /**
     * Tapping the light redraws it on demand. It is drawn once here, red if the service is not
     * bound yet, and again once onServiceConnected runs.
     */
    private void setupXmppIcon(View v) {
        xmppIcon = (ImageView) v.findViewById(R.id.xmppImageView);
        xmppIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshXmppIcon();
            }
        });

        refreshXmppIcon();

    }

    /**
     * Connectivity is checked once here. Later changes arrive through onNetworkLost and
     * onNetworkAvailable.
     */
    private void setupInternetIcon(View v) {
        internetIcon = (ImageView) v.findViewById(R.id.internetImageView);

        // Sets the first image by calling the same callbacks that network changes use.
        if (NetworkUtils.isConnected(getContext())) {
            onNetworkAvailable();
        } else {
            onNetworkLost();
        }

    }

    private void bindYesterdayDate(View v) {
        yesterdayDateText = (TextView) v.findViewById(R.id.dateOfYesterdayIncomingTextView);
        yesterdayDateText.setText(AppHelper.formatYesterday(getContext()));
    }

    private void bindTodayDate(View v) {
        todayDateText = (TextView) v.findViewById(R.id.dateOfTodayIncomingTextView);
        todayDateText.setText(AppHelper.formatToday(getContext()));
    }

    private void bindCredit(View v) {
        if (v != null) {
            creditText = (TextView) v.findViewById(R.id.creditTextView);
        }
        creditText.setText(AppHelper.formatTomanPrice(getActivity(), driver.getIncome()));
    }

    private void bindRating(View v) {
        if (v != null) {
            ratingBar = (RatingBar) v.findViewById(R.id.bikeRatingBar);
        }
        ratingBar.setMax(5);
        ratingBar.setRating(driver.getRates());

    }

    private void bindRateText(View v) {
        if (v != null) {
            rateText = (TextView) v.findViewById(R.id.rateTextView);
        }
        rateText.setText(driver.getRateText());
    }

    private void bindServiceState(View v) {
        if (v != null) {
            serviceStateText = (TextView) v.findViewById(R.id.serviceStateTextView);
        }
        // An active driver shows the on-service text; anyone else shows idle.
        serviceStateText.setText(getString(driver.isActive() ? R.string.on_service:R.string.idle));
    }

    private void bindInsuranceDate(View v) {
        if (v != null) {
            insuranceDateText = (TextView) v.findViewById(R.id.insuranceDateTextView);
        }
        insuranceDateText.setText(driver.getInsuranceDateDisplay(getMainActivity()));
    }

    private void bindDriverName(View v) {
        if (v != null) {
            driverNameText = (TextView) v.findViewById(R.id.driverNameTextView);
        }
        driverNameText.setText(driver.getFullName());
    }

    private void setupYesterdayHeader(View v){
        View yesterdayContent= v.findViewById(R.id.dateOfYesterdayContent);
        View yesterdayHeader=v.findViewById(R.id.dateOfYesterdayHeader);
        yesterdayHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    private void setupTodayHeader(View v){
        View todayContent= v.findViewById(R.id.dateOfTodayContent);
        View todayHeader=v.findViewById(R.id.dateOfTodayHeader);
        todayHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    private void bindUserPhoto(View v) {
        if (v != null) {
            userPhotoView = (ImageView) v.findViewById(R.id.userPhotoImageView);
        }

        // Loads the driver's image URL into the cached photo view through AppHelper.loadImage.
        AppHelper.loadImage(driver.getImageUrl(), userPhotoView, true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_profile, container, false);

        // Each bind and setup call receives the root view so it can find and cache its own view;
        // refreshViews depends on these cached views later.
        bindUserPhoto(rootView);
        setupYesterdayHeader(rootView);
        setupTodayHeader(rootView);
        bindDriverName(rootView);
        bindInsuranceDate(rootView);
        bindServiceState(rootView);
        bindCredit(rootView);
        bindRateText(rootView);
        bindMobile(rootView);
        bindRating(rootView);
        bindYesterdayDate(rootView);
        bindTodayDate(rootView);
        setupInternetIcon(rootView);
        setupMessagesButton(rootView);
        setupXmppIcon(rootView);
        setupExitButton(rootView);
        initSwipeRefresh(rootView);
        bindPriceState(rootView);
        setupStateBar(rootView);

        return rootView;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder iBinder) {
        super.onServiceConnected(name, iBinder);
        // Once the service is bound, the light can show the real XMPP state instead of the default
        // red.
        refreshXmppIcon();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starts from the stored profile so the views have data before loadDriver returns. The
        // tracker listener added here is removed in onDestroyView.
        driver = DriverProfile.getCurrent(getContext());

        locationTracker = LocationTracker.getInstance(getContext());
        locationTracker.addListener(this);
    }

    @Override
    public boolean shouldShowBackMenu(Menu menu, MenuInflater inflater, boolean showBackMenu) {
        // Updates the activity's app state and returns false.
        refreshXmppIcon();
        // Redraws the XMPP light first, then updates the activity's app state.
        updateActivityAppState();
        return false;
    }

    @Override
    public void onEncryptionChanged(boolean isEnabled) {
        refreshXmppIcon();
    }

    @Override
    public String getTitle() {
        return getString(R.string.profile_);
    }

    @Override
    public void onConnecting() {
        refreshXmppIcon();
    }

    /**
     * Returns without a dialog in three cases: the fragment is detached, a dialog is already
     * showing, or AppHelper.hasSavedSuffix(driver) is true. The dialog cannot be cancelled. Its
     * first button opens developer settings and keeps the reference, so onResume shows the dialog
     * again on return. The exit button goes home and clears the reference.
     */
    @Override
    public void onMockLocation() {
        if (getActivity() == null)
            return;

        if (locationErrorDialog != null && locationErrorDialog.isShowing()) {
            return;
        }

        if (AppHelper.hasSavedSuffix(driver)) {
            return;
        }

        AlertDialog dialog = getMainActivity().createAlertDialog("", getString(R.string.please_disable_mock_location), getString(R.string.inactive_mocke_locat5ion), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ir.melnovio.ui.AppHelper.getInstance().openDevSettings(getMainActivity());
            }
        }, getString(R.string.exit), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getMainActivity().goHome();
                locationErrorDialog = null;
            }
        });

        // Stored before show so that a mock-location report arriving while the dialog is up
        // returns early.
        locationErrorDialog = dialog;
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onAuthenticated() {
        refreshXmppIcon();
    }

    @Override
    public void onConnected() {
        refreshXmppIcon();
    }

    @Override
    public void onNotAuthorized() {
        refreshXmppIcon();
    }


    @Override
    public void onRefreshStarted() {
        super.onRefreshStarted();
        loadDriver();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (locationErrorDialog != null) {
            // Re-shows a dialog left open when the user went to developer settings.
            locationErrorDialog.show();
        }
        // Checks the tracker's default location on every resume as well as through the listener.
        // If the dialog was just shown above, onMockLocation returns early because it is showing.
        if (locationTracker.isMockLocation(locationTracker.getDefaultLocation())) {
            onMockLocation();
        }
    }

    @Override
    public void onNetworkLost() {
        // Writes to internetIcon, so it must not run before setupInternetIcon has found the view.
        internetIcon.setImageResource(R.drawable.circle_red_glow);
    }

    @Override
    public void onNetworkAvailable() {
        internetIcon.setImageResource(R.drawable.circle_green_glow);
    }



    @Override
    public void onDestroyView() {
        // Removes the listener added in onCreate, so mock-location callbacks stop reaching this
        // fragment once its view is gone.
        locationTracker.removeListener(this);
        super.onDestroyView();
    }
}

/*
 * Shows a diagnostics screen that reports the socket connection state, internet connectivity and
 * quality, location provider state, the time of the last location fix and the current address. It
 * also lets the user open a chat dialog or a map of the last location. onCreate registers the
 * fragment with the shared LocationTracker before any view exists. onCreateView then binds each
 * TextView and fills it from the current state, and later tracker, network and connection
 * callbacks overwrite those same views. onServiceConnected re-renders the socket state and
 * address, which both read from the background service, and the connection and network callbacks
 * also forward to debugDialog once it exists.
 */
package ir.melnovio.ui.fragments;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import ir.melnovio.api.AddressLookup;
import ir.melnovio.api.ApiRequest;
import ir.melnovio.model.DriverProfile;
import ir.melnovio.ui.activities.MainActivity;
import ir.melnovio.ui.activities.MapsActivity;
import ir.melnovio.ui.dialogs.ChatDialog;
import ir.melnovio.util.AppHelper;
import ir.melnovio.util.LocationTracker;
import ir.melnovio.util.NetworkUtils;
import ir.speedapp.driver.R;

/**
 * Implements LocationTracker.LocationObserver so the tracker's location and provider callbacks
 * drive the address and GPS views.
 */
public class DebugFragment extends BaseFragment implements LocationTracker.LocationObserver {

    private TextView currentAddressTextView;

    private Button goBackButton;

    private TextView socketStateTextView;

    private TextView internetConnectivityTextView;
    private TextView internetQualityTextView;
    private TextView gpsStateTextView;
    private TextView gpsQualityTextView;
    private TextView timeToLastLocationTextView;

    /**
     * Stays null until the test button opens a chat; every connection and network callback
     * forwards to it only when it is non-null.
     */
    private ChatDialog debugDialog;
    /**
     * Holds the latest address lookup; requestAddress cancels it before starting another, and
     * onRefreshed sets it back to null.
     */
    private ApiRequest addressRequest;
    /**
     * Shared instance assigned in onCreate; the view setup methods and the last-location click
     * handler read from it.
     */
    private LocationTracker locationTracker;


    /**
     * @param manager      fragmentManager what use for commit transactions.
     * @param id           container id in activity layout.
     * @param addToBackStack whether add transaction to back stack or not
     * @return return new or old fragment after show it.
     */
    public static DebugFragment show(FragmentManager manager, int id, boolean addToBackStack) {
        // Looks up by the class's simple-name tag, so a second call returns the fragment already
        // attached instead of adding a duplicate; the back-stack entry uses the same tag.
        String tag = DebugFragment.class.getSimpleName();
        DebugFragment fragment = (DebugFragment) manager.findFragmentByTag(tag);
        if (fragment == null) {
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            fragment = newInstance();
            if (addToBackStack)
                transaction.addToBackStack(tag);
            // add leaves the container's existing fragment in place beneath this one rather than
            // replacing it.
            transaction.add(id, fragment, tag);
            transaction.commit();
        }
        return fragment;
    }

    public static DebugFragment newInstance() {
        DebugFragment fragment = new DebugFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    /**
     * Priority: GPS enabled reads "very good", otherwise network enabled reads "good", otherwise
     * inactive with "---". It runs from onCreateView and from provider callbacks, so it must
     * tolerate getActivity() returning null.
     */
    private void updateGpsState() {
        if (getActivity() == null)
            return;

        if (locationTracker.isGpsEnabled()) {
            gpsStateTextView.setText(getString(R.string.active));
            gpsStateTextView.setTextColor(getResources().getColor(R.color.colorSpeedGreenBlue));

            gpsQualityTextView.setText(getString(R.string.very_good));
            gpsQualityTextView.setTextColor(getResources().getColor(R.color.colorSpeedGreenBlue));

        } else if (locationTracker.isNetworkEnabled()) {
            gpsStateTextView.setText(getString(R.string.active));
            gpsStateTextView.setTextColor(getResources().getColor(R.color.colorSpeedGreenBlue));

            gpsQualityTextView.setText(getString(R.string.good));
            gpsQualityTextView.setTextColor(getResources().getColor(R.color.orange));
        } else {
            if (locationTracker.isNetworkEnabled()) {
                gpsStateTextView.setText(getString(R.string.active));
                gpsStateTextView.setTextColor(getResources().getColor(R.color.colorSpeedGreenBlue));

                gpsQualityTextView.setText(getString(R.string.bad));
            } else {
                gpsStateTextView.setText(getString(R.string.inactive));
                gpsStateTextView.setTextColor(getResources().getColor(R.color.red));
                gpsQualityTextView.setText("---");
            }
            gpsQualityTextView.setTextColor(getResources().getColor(R.color.red));
        }
    }

    private void requestAddress() {
        // Reads the tracker's coordinates at call time, so each location change looks up the
        // newest position.
        LatLng location = LocationTracker.getInstance(getMainActivity()).getLatLng();

        // Cancels the previous lookup before replacing the reference, so the fragment holds at
        // most one outstanding request.
        if (addressRequest != null)
            addressRequest.cancel();

        addressRequest = new AddressLookup(getMainActivity())
                .search(location, new AddressLookup.AddressListener() {
                    @Override
                    public void onAddressesFound(AddressLookup.AddressResult result) {
                        // The short name overwrites whatever the view held, including the
                        // service-provided address set by initCurrentAddress.
                        currentAddressTextView.setText(result.getShortName());
                    }
                }, this);
        addressRequest.execute();
    }


    private void bindXmppTestButton(View v) {
        v.findViewById(R.id.xmppTestButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog dialog;
                // There are three outcomes: a driver with access and a running service gets the
                // chat dialog, a driver with access but no service yet gets a plain notice, and a
                // driver without access gets a dialog whose positive button runs the activity's
                // GPS and location check.
                if (DriverProfile.getCurrent(getMainActivity()).hasAccess()) {
                    if (getMainActivity().getSpeedService() != null) {
                        debugDialog = new ChatDialog(getMainActivity(), getMainActivity().getSpeedService());
                        debugDialog.show();
                        // Returns early because the chat dialog shows itself and no AlertDialog
                        // was created to show below.
                        return;
                    }
                    dialog = getMainActivity().createDialog("", "Background Service is null yet!!!");
                } else
                    dialog = getMainActivity().createDialog("", getString(R.string.you_are_inactive),
                            getString(R.string.activate_me), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // checkGpsAndLocation exists only on MainActivity, so the cast is
                            // guarded by an instanceof check.
                            if (getMainActivity() instanceof MainActivity)
                                ((MainActivity) getMainActivity()).checkGpsAndLocation();
                        }
                    }, getString(R.string.go_back), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                        }
                    });
                dialog.show();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_debuging, container, false);

        // Order matters here: internetQualityTextView is bound before initInternetConnectivity
        // because onNetworkAvailable and onNetworkLost write to it, and gpsQualityTextView is
        // bound before initGpsState because updateGpsState writes to it.
        initInternetQuality(v);
        initSocketState(v);
        initInternetConnectivity(v);

        initGpsQuality(v);
        // initGpsState and initTimeToLastLocation dereference locationTracker, which is assigned
        // in onCreate(Bundle).
        initGpsState(v);

        initCurrentAddress(v);
        initTimeToLastLocation(v);

        initGoBackButton(v);

        bindXmppTestButton(v);

        initLastLocation(v);

        // Starts a lookup for the tracker's current position, so the address view needs to be
        // bound first.
        requestAddress();

        return v;
    }

    private void initInternetConnectivity(View v) {
        internetConnectivityTextView = (TextView) v.findViewById(R.id.internetConnectivityTextView);
        // Calls the same handlers the network callbacks use, so the initial state and later
        // changes render the same way.
        if (NetworkUtils.isOnline(getContext()))
            onNetworkAvailable();
        else
            onNetworkLost();
    }

    private void initInternetQuality(View v) {
        internetQualityTextView = (TextView) v.findViewById(R.id.internetQualityTextView);
        // Placeholder text that initInternetConnectivity, running shortly after, replaces through
        // onNetworkAvailable or onNetworkLost.
        internetQualityTextView.setText("sample");
    }

    private void initGpsState(View v) {
        gpsStateTextView = (TextView) v.findViewById(R.id.gpsStateTextView);
        updateGpsState();
    }

    private void initGpsQuality(View v) {
        gpsQualityTextView = (TextView) v.findViewById(R.id.gpsQualityTextView);
    }

    private void initTimeToLastLocation(View v) {
        timeToLastLocationTextView = (TextView) v.findViewById(R.id.timeToLastLocationTextView);
        // With no calendar from the tracker the unknown label is shown; otherwise the calendar is
        // formatted by AppHelper.formatJalaliDate.
        if (locationTracker.getCalendar() != null)
            timeToLastLocationTextView.setText(AppHelper.formatJalaliDate(getContext(), locationTracker.getCalendar()));
        else {
            timeToLastLocationTextView.setText(getString(R.string.unknown));
        }
    }

    private void initGoBackButton(View v) {
        goBackButton = (Button) v.findViewById(R.id.goBackButton);
        goBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateBack();
            }
        });
    }

    /**
     * v is null when this is called from onServiceConnected. The view bound in onCreateView is
     * kept, and only the text is refreshed once the service exists.
     */
    private void initCurrentAddress(View v) {
        if (v != null)
            currentAddressTextView = (TextView) v.findViewById(R.id.currentAddressTextView);
        // The service is null until onServiceConnected, and the activity may be gone when that
        // callback arrives, so both are checked before writing the text.
        if (getMainActivity() != null && getMainActivity().getSpeedService() != null)
            currentAddressTextView.setText(getMainActivity().getSpeedService().getCurrentAddress());
    }

    private void initSocketState(View v) {
        // v is null on the onServiceConnected path, where the view bound in onCreateView is
        // reused.
        if (v != null)
            socketStateTextView = (TextView) v.findViewById(R.id.socketStateTextView);

        // Without the service nothing is written, and the label keeps its layout text until
        // onServiceConnected calls this again.
        if (getMainActivity().getSpeedService() != null) {
            switch (getMainActivity().getSpeedService().getConnectionState()) {
                case CONNECTING:
                    onConnecting();
                    break;
                case AUTHENTICATED:
                    onAuthenticated();
                    break;
                // Any state other than CONNECTING or AUTHENTICATED is rendered through
                // onEncryptionChanged(false), which sets the red disconnected label.
                default:
                    onEncryptionChanged(false);
                    break;
            }
        }
    }

    private void initLastLocation(View v) {
        v.findViewById(R.id.lastLocationLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getMainActivity(), MapsActivity.class);
                // Passes the tracker's latest coordinates under this fixed extra key, so the
                // reading side has to use the same string.
                intent.putExtra("asdkiuwqoid783", locationTracker.getLatLng());
                startActivity(intent);
            }
        });
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        super.onServiceConnected(name, service);
        // Null views mean both methods reuse the TextViews bound in onCreateView and only refresh
        // their text from the now-available service.
        initSocketState(null);
        initCurrentAddress(null);
    }

    /**
     * Registration here is undone in onDestroy(). Keep the two paired.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the tracker is ready by the time onCreateView reads
        // it.
        locationTracker = LocationTracker.getInstance(getContext());
        locationTracker.addListener(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onRefreshed(ApiRequest request) {
        super.onRefreshed(request);
        // Drops the stored request, so the next requestAddress has nothing to cancel.
        addressRequest = null;
    }

    @Override
    public void onMessageReceived(String from, String body) {
        super.onMessageReceived(from, body);
        // Messages that arrive after the fragment is detached are ignored.
        if (getActivity() == null)
            return;


        if (debugDialog != null)
            debugDialog.appendMessage(from, body);
    }

    @Override
    public void onEncryptionChanged(boolean isEncrypted) {
        // Returns early only while the hosting activity is finishing.
        if (getActivity() != null && getActivity().isFinishing())
            return;

        if (debugDialog != null)
            debugDialog.onConnecting();

        super.onEncryptionChanged(isEncrypted);
        socketStateTextView.setText(getString(R.string.disconnected));
        socketStateTextView.setTextColor(getResources().getColor(R.color.red));
    }

    @Override
    public String getTitle() {
        return getString(R.string.debugging);
    }

    @Override
    public void onConnecting() {
        if (getActivity() != null && getActivity().isFinishing())
            return;

        if (debugDialog != null)
            debugDialog.onConnecting();

        super.onConnecting();
        socketStateTextView.setText(getString(R.string.connecting));
        socketStateTextView.setTextColor(getResources().getColor(R.color.orange));
    }

    @Override
    public void onMockLocation() {
    }

    @Override
    public void onLocationChanged(Location location) {
        // Each new fix starts a fresh address lookup, which cancels the previous one.
        requestAddress();
    }

    @Override
    public void onProviderDisabled(String provider) {
        // Enabling or disabling any provider re-runs updateGpsState, which reads the current state
        // of both providers rather than the provider name passed in.
        updateGpsState();
    }

    @Override
    public void onProviderEnabled(String provider) {
        updateGpsState();
    }

    /**
     * Provider status changes leave the displayed state as it is.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onAuthenticated() {
        if (getActivity() != null && getActivity().isFinishing())
            return;

        if (debugDialog != null)
            debugDialog.onAuthenticated();

        super.onAuthenticated();
        socketStateTextView.setText(getString(R.string.connected));
        socketStateTextView.setTextColor(getResources().getColor(R.color.colorSpeedGreenBlue));
    }

    @Override
    public void onNetworkLost() {
        // Needs the activity for strings and colors, so it returns when the fragment is detached
        // or the activity is finishing.
        if (getActivity() == null || getActivity().isFinishing())
            return;

        if (debugDialog != null)
            debugDialog.showDisconnected();

        internetConnectivityTextView.setText(getString(R.string.disconnected));
        internetConnectivityTextView.setTextColor(getResources().getColor(R.color.red));

        internetQualityTextView.setText("---");
        internetQualityTextView.setTextColor(getResources().getColor(R.color.red));
    }

    @Override
    public void onNetworkAvailable() {
        if (getActivity() == null || getActivity().isFinishing())
            return;

        if (debugDialog != null)
            debugDialog.showConnected();

        internetConnectivityTextView.setText(getString(R.string.connected));
        internetConnectivityTextView.setTextColor(getResources().getColor(R.color.colorSpeedGreenBlue));

        // Maps the quality level: 4 gives very high and 3 gives high, both in green; 1 gives low
        // and 0 gives very low, both in red; any other value, for example 2, falls to the orange
        // medium label.
        switch (NetworkUtils.getConnectionQuality(getContext())) {
            case 4:
                internetQualityTextView.setText(getString(R.string.very_high));
                internetQualityTextView.setTextColor(getResources().getColor(R.color.colorSpeedGreenBlue));
                break;
            case 3:
                internetQualityTextView.setTextColor(getResources().getColor(R.color.colorSpeedGreenBlue));
                internetQualityTextView.setText(getString(R.string.high));
                break;
            case 1:
                internetQualityTextView.setText(getString(R.string.low));
                internetQualityTextView.setTextColor(getResources().getColor(R.color.red));
                break;
            case 0:
                internetQualityTextView.setText(getString(R.string.very_low));
                internetQualityTextView.setTextColor(getResources().getColor(R.color.red));
                break;
            default:
                internetQualityTextView.setText(getString(R.string.medium));
                internetQualityTextView.setTextColor(getResources().getColor(R.color.orange));
                break;
        }

    }

    @Override
    public void onDestroy() {
        // Unregisters before super.onDestroy so the shared tracker stops notifying this fragment
        // once it is destroyed.
        locationTracker.removeListener(this);
        super.onDestroy();
    }

    @Override
    public void onNotAuthorized() {
        if (getActivity() != null && getActivity().isFinishing())
            return;

        if (debugDialog != null)
            debugDialog.onNotAuthorized();

        super.onNotAuthorized();
        // Not-authorized is shown in dark gray, distinct from the red disconnected and orange
        // connecting labels.
        socketStateTextView.setText(getString(R.string.not_authorized));
        socketStateTextView.setTextColor(getResources().getColor(R.color.colorGrayDark));
    }
}

/*
 * Keeps one shared tracker that subscribes to the GPS, network and passive providers, holds the
 * latest fix and forwards each change to registered observers, sending mocked fixes to
 * onMockLocation instead. getInstance swaps in the newest context and re-subscribes until a real
 * fix is held. getDefaultLocation falls back to the newest cached provider fix, then a
 * fused-provider lookup, then fixed coordinates or zero. Fixes are also posted to the server
 * through SendLocation, at most once per ten seconds, when the driver profile has access, and the
 * server time each post returns is kept for getCalendar.
 */
package ir.melnovio.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import ir.melnovio.api.ApiRequest;
import ir.melnovio.api.SendLocation;
import ir.melnovio.model.DriverProfile;
import ir.melnovio.services.xmpp.ConnectionBase;
import ir.speedapp.driver.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Tracks locations
 */
public class LocationTracker implements LocationListener {

    /**
     * Coordinates written into the held fix when its latitude is zero and the app is not in bike
     * scope.
     */
    public static final LatLng defaultLatLng = new LatLng(35.70637741, 51.39266968);

    private LocationManager locationManager;

    /**
     * lastLocation is the fix every getter hands out; previousLocation receives the fix it
     * replaces in onLocationChanged.
     */
    private Location lastLocation, previousLocation;
    private Context context;
    private List<LocationObserver> listeners;
    /**
     * Gate for server posts: cleared when a post starts and set again by a handler ten seconds
     * later, so a burst of fixes sends only one.
     */
    private boolean canUpdate = true;

    /**
     * Server time from the last answered location post, or device time if the server sent none;
     * null until a post answers.
     */
    private Calendar calendar;

    /**
     * The most recent location post, checked so a new one is not started while it is still
     * requesting.
     */
    private ApiRequest locationTask;

    /**
     * Created lazily by getInstance and then reused, holding whichever non-null context was passed
     * last.
     */
    private static LocationTracker instance;

    /**
     * listeners is built before refreshProviders because the fallback path through
     * getCurrentLocation walks it when it finds a mocked fix.
     */
    private LocationTracker(Context context) {
        this.context = context;
        listeners = new ArrayList<>();
        refreshProviders();
    }

    /**
     * Every call re-runs refreshProviders, which returns at once after a fix with nonzero latitude
     * is held. It does this before replacing the context, so the refresh still uses the context
     * passed previously.
     */
    public static LocationTracker getInstance(Context context) {
        if (instance == null) {
            instance = new LocationTracker(context);
        }

        instance.refreshProviders();
        if (context != null) {
            instance.context = context;
        }
        return instance;
    }

    @SuppressLint("MissingPermission")
    private void requestLastLocation(final OnSuccessListener<Location> callback) {
        if (hasLocationPermission()) {
            Location lastLocation = null;
            List<String> providers = locationManager.getProviders(false);
            for (String provider : providers) {
                Location location = getProviderLocation(provider);
                if (location != null) {
                    // Example: fixes stamped 1000 and 2000 leave the one stamped 2000.
                    if (lastLocation == null || (lastLocation.getTime() < location.getTime())) {
                        lastLocation = location;
                    }
                }
            }

            if (lastLocation == null) {
                LocationServices.getFusedLocationProviderClient(context).getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        callback.onSuccess(location);
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        callback.onSuccess(null);
                    }
                });
            } else {
                callback.onSuccess(lastLocation);
            }
        }
    }

    /**
     * A cached provider fix is delivered at once, but a fused-client answer arrives later. Until
     * then lastLocation may still be null below, so a blank passive-provider Location is made and
     * handed out, and the late answer then replaces it.
     */
    private Location getCurrentLocation(boolean sendDefaultForActualPoint) {
        if (lastLocation == null) {
            requestLastLocation(new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    if (location != null) {
                        lastLocation = location;
                    }
                }
            });
        }

        if (lastLocation == null) {
            lastLocation = new Location(LocationManager.PASSIVE_PROVIDER);
        }

        // Zero latitude stands for "no real fix". It becomes defaultLatLng or stays 0,0 as the
        // caller asks. A real fix is only checked for mocking, and observers are told, but it is
        // still returned.
        if (lastLocation.getLatitude() == 0) {
            if (sendDefaultForActualPoint) {
                lastLocation.setLatitude(defaultLatLng.latitude);
                lastLocation.setLongitude(defaultLatLng.longitude);
            } else {
                lastLocation.setLatitude(0d);
                lastLocation.setLongitude(0d);
            }
        } else if (isMockLocation(lastLocation)) {
            for (LocationObserver listener : listeners) {
                listener.onMockLocation();
            }
        }

        return lastLocation;
    }

    /**
     * Returns without posting when the profile lacks access or the previous post is still
     * requesting. Only the server time is used from the reply; every other callback is empty, so
     * failures pass silently.
     */
    private void startLocationTask(final Location location) {
        if (!DriverProfile.getCurrent(context).hasAccess())
            return;

        if (locationTask != null && locationTask.isRequesting()) {
            return;
        }

        // The driver id comes from the current profile, read fresh on each post.
        locationTask = new SendLocation(context).sendLocation(getSettings().getId(), location, 10, new SendLocation.SendLocationListener() {
            @Override
            public void onServerTime(Calendar serverTime) {
                if (serverTime != null) {
                    calendar = serverTime;
                } else {
                    calendar = Calendar.getInstance();
                }
            }
        }, new ApiRequest.RequestCallback() {
            @Override
            public void onException(Exception e) {

            }

            @Override
            public void onUnauthorized() {

            }

            @Override
            public void showRetryDialog(View.OnClickListener callback) {

            }

            @Override
            public void showMessage(View.OnClickListener callback) {

            }

            @Override
            public void onServerError(String status, int error, String message) {

            }

            @Override
            public void onRefreshed(ApiRequest request) {

            }
        });
        locationTask.execute();
    }

    private boolean hasLocationPermission() {
        // Both fine and coarse access are required, so missing either one makes provider reads
        // return null and skips all subscriptions.
        return ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public Location getProviderLocation(String provider) {
        // getAllProviders lists disabled providers too, so a disabled provider still returns its
        // cached fix.
        if (hasLocationPermission() && locationManager.getAllProviders().contains(provider)) {
            return locationManager.getLastKnownLocation(provider);
        }

        return null;
    }

    /**
     * After a fix with nonzero latitude is held this does nothing. Until then it fetches the
     * LocationManager from the current context, subscribes every provider the device has and asks
     * for a cached fix.
     */
    public void refreshProviders() {
        if (lastLocation != null && lastLocation.getLatitude() != 0)
            return;

        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (hasLocationPermission()) {
            // Dropping the old registrations first keeps repeated refreshes from adding duplicate
            // subscriptions.
            locationManager.removeUpdates(this);

            if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
                // Updates arrive at most every 10000 ms and after at least 30 m of movement.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 30f, this);
            }

            if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 30f, this);
            }

            if (locationManager.getAllProviders().contains(LocationManager.PASSIVE_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 10000, 30f, this);
            }

            requestLastLocation(new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    if (location != null) {
                        lastLocation = location;
                    }
                }
            });
        }

        // Makes sure lastLocation is non-null afterwards, even without permission, by taking the
        // default-filled fix.
        if (lastLocation == null) {
            lastLocation = getDefaultLocation();
        }
    }

    /**
     * A listener equal to one already registered is ignored, so registering twice still gives one
     * callback per event.
     */
    public void addListener(LocationObserver listener) {
        for (LocationObserver l : listeners) {
            if (l.equals(listener))
                return;
        }

        listeners.add(listener);
    }

    /**
     * Posts the default-filled current fix without waiting for the canUpdate window. The access
     * and in-flight checks in startLocationTask still apply.
     */
    public void refreshLocation(boolean ignoreTime) {
        startLocationTask(getDefaultLocation());
    }

    /**
     * A null fix is never mocked. From Android M the fix's own mock flag decides. Before that the
     * global ALLOW_MOCK_LOCATION setting decides, so any value other than "0" marks every fix as
     * mocked.
     */
    public boolean isMockLocation(Location location) {
        if (location == null)
            return false;

        // Phones ending in a known number are never treated as mocked
        for (String knownNumber : ConnectionBase.knownNumbers) {
            if (DriverProfile.getCurrent(context).getTell().endsWith(knownNumber)) {
                return false;
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return location.isFromMockProvider();
        } else {
            String mockLocation = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION);
            return !mockLocation.equals("0");
        }
    }

    public void removeListener(LocationObserver listener) {
        // Removes the first registered listener equal to this one, matching the equality
        // addListener uses.
        listeners.remove(listener);
    }

    public boolean isGpsEnabled() {
        // locationManager is set while the constructor runs, so these checks need no null guard.
        // They report whether the provider is switched on, whatever the permissions.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public boolean isPassiveEnabled() {
        return locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER);
    }

    public boolean isNetworkEnabled() {
        return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * A true R.bool.isBikeScope keeps a missing fix at 0,0, and false substitutes defaultLatLng.
     * Either way the held lastLocation is itself changed.
     */
    public Location getDefaultLocation() {
        return getCurrentLocation(!context.getResources().getBoolean(R.bool.isBikeScope));
    }

    public Location getGpsLocation() {
        return getProviderLocation(LocationManager.GPS_PROVIDER);
    }

    public Location getNetworkLocation() {
        return getProviderLocation(LocationManager.NETWORK_PROVIDER);
    }

    public Location getPassiveLocation() {
        return getProviderLocation(LocationManager.PASSIVE_PROVIDER);
    }

    public Calendar getCalendar() {
        return calendar;
    }

    public LatLng getLatLng() {
        // Goes through the same fallbacks, so without a real fix this gives defaultLatLng or 0,0.
        Location location = getDefaultLocation();
        return new LatLng(location.getLatitude(), location.getLongitude());
    }

    public DriverProfile getSettings() {
        return DriverProfile.getCurrent(context);
    }

    @Override
    public void onLocationChanged(Location location) {
        previousLocation = lastLocation;
        lastLocation = location;

        if (canUpdate) {
            canUpdate = false;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    canUpdate = true;
                }
            }, 10000);
            startLocationTask(location);
        }

        // Mocked fixes are still stored and may be posted, but observers get onMockLocation
        // instead of the new fix.
        if (isMockLocation(lastLocation)) {
            for (LocationObserver listener : listeners) {
                listener.onMockLocation();
            }
        } else {
            for (LocationObserver listener : listeners) {
                listener.onLocationChanged(lastLocation);
            }
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        for (LocationObserver listener : listeners) {
            listener.onProviderDisabled(provider);
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
        // Enabling is forwarded only while both permissions are granted; disabling is always
        // forwarded.
        if (hasLocationPermission()) {
            for (LocationObserver listener : listeners) {
                listener.onProviderEnabled(provider);
            }
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // Logged under the tag "LOC" and forwarded to every observer without filtering.
        Log.i("LOC", " onStatusChanged (" + provider + ")");
        for (LocationObserver listener : listeners) {
            listener.onStatusChanged(provider, status, extras);
        }
    }

    /**
     * Observers get the standard listener callbacks from this tracker, plus a separate signal for
     * mocked fixes.
     */
    public interface LocationObserver extends LocationListener {
        void onMockLocation();
    }

}

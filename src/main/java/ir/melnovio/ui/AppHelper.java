/*
 * Lazily created singleton holding helpers for activities and fragments. It reads the app version,
 * starts dial, map, camera and settings intents, fits a GoogleMap camera around a set of points,
 * and builds a device identifier. The helpers are independent and keep no state beyond the
 * singleton reference. Both map helpers end in zoomToBoundsWithPadding, and callSupport goes
 * through dialNumber.
 */
package ir.melnovio.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import ir.melnovio.model.Address2;
import ir.melnovio.ui.activities.BaseActivity;
import ir.melnovio.ui.fragments.BaseFragment;
import ir.melnovio.util.LocationTracker;
import ir.speedapp.driver.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AppHelper {

    private static AppHelper instance;

    public static AppHelper getInstance() {
        if (instance == null) {
            instance = new AppHelper();
        }
        return instance;
    }

    public String getVersionName(Context context) {
        try {
            return context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // When the package lookup fails, a fixed fallback version string is returned instead
            // of the exception.
            return "1.0";
        }
    }

    public void callSupport(BaseActivity activity) {

        String supportPhoneNumber = "02155501234";
        dialNumber(activity, supportPhoneNumber);
    }

    public void zoomToBounds(BaseActivity activity, GoogleMap googleMap, List<LatLng> locations) {
         // getDimension returns a float in pixels, and the cast drops any fraction, so 16.75
         // becomes a padding of 16.
         zoomToBoundsWithPadding(activity, googleMap, locations, (int) activity.getResources().getDimension(R.dimen.map_padding_default));
    }

    public void zoomToBoundsWithPadding(BaseActivity activity, GoogleMap googleMap, List<LatLng> locations, int padding) {
        // Leaves the camera alone when the activity is already finishing.
        if (activity.isFinishing()) return;

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (LatLng pl : locations) {
            builder.include(pl);
        }
        // LatLngBounds.Builder.build throws IllegalStateException when no point was included, so
        // locations must hold at least one point.
        LatLngBounds bounds = builder.build();
        googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, padding));
    }

    public void dialNumber(BaseActivity activity, String number) {

        // ACTION_DIAL only opens the dialer with the number filled in; the user still places the
        // call, so no call permission is needed.
        Intent dial = new Intent(Intent.ACTION_DIAL,
                Uri.parse("tel:" + number)
        );
        activity.startActivity(dial);
    }

    public void openDirections(BaseActivity activity, ArrayList<Address2> addresses) {

        // The start point is the tracked device position, or the first address when the tracker
        // has none. The destination is always the second address, so the list needs at least two
        // entries.
        LatLng myPosition = LocationTracker.getInstance(activity).getLatLng();
        if (myPosition == null) {
            myPosition = addresses.get(0).getLatLng();
        }

        String format = "http://maps.google.com/maps?saddr=%s,%s&daddr=%s,%s";

        // Each %s formats its coordinate with toString, so a latitude of 35.7 gives saddr=35.7,…
        // in the URL handed to ACTION_VIEW.
        String url = String.format(
                new Locale("en"),
                format,
                myPosition.latitude,
                myPosition.longitude,
                addresses.get(1).getLatitude(),
                addresses.get(1).getLongitude()

        );

        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public void openCamera(BaseFragment fragment, int requestCode) {

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The result comes back to the fragment's onActivityResult with requestCode; no output
        // location is set on the intent.
        fragment.startActivityForResult(intent, requestCode);
    }

    public String getDeviceId(Context context) {

        // With a context, the secure ANDROID_ID is returned. A null context or a failed read falls
        // through to a string built from Build fields joined by "##" and "-".
        if (null != context) {
            try {
                return Settings.Secure.getString(context.getContentResolver(),
                        Settings.Secure.ANDROID_ID
                );
            }
            catch (Exception e) {
                e.printStackTrace();
                ir.melnovio.util.AppHelper.reportException(e);
            }
        }

        return Build.ID
                + "##"
                + Build.BOARD
                + "-"
                + Build.MODEL
                + "-"
                + Build.VERSION.SDK_INT
                + "-"
                + Build.HARDWARE
                + "-"
                + Build.HOST
                + "-"
                + Build.FINGERPRINT;
    }

    public void openDevSettings(BaseActivity activity) {
        Intent setIntent = new Intent(
                Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS
        );
        // If no activity handles the developer-settings action, the general settings screen opens
        // instead, started for a result with request code 0; otherwise developer settings open
        // with a plain start.
        if (setIntent.resolveActivity(activity.getPackageManager()) == null) {
            //Voila, not available
            setIntent = new Intent(Settings.ACTION_SETTINGS);
            activity.startActivityForResult(setIntent, 0);
        }
        else {
            activity.startActivity(setIntent);
        }
    }

}

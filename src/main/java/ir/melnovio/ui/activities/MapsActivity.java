/*
 * Plots where the device thinks it is: a marker for the position passed in the intent, plus one
 * per last known fix from LocationTracker's GPS, network and passive sources, each titled with its
 * accuracy. onCreate asks for the map asynchronously; onMapReady stores it, adds the markers and
 * then fits the camera to the address list from the intent. Both helpers use the map field, which
 * is set only in onMapReady.
 */
package ir.melnovio.ui.activities;

import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import ir.melnovio.model.Address2;
import ir.melnovio.util.AppHelper;
import ir.melnovio.util.LocationTracker;
import ir.speedapp.driver.R;

import java.util.ArrayList;
import java.util.List;

public class MapsActivity extends BaseActivity implements OnMapReadyCallback {
    private GoogleMap map;

    @Override
    public void onMapReady(GoogleMap map) {
        this.map = map;

        addMarkers();

        zoomToAddresses();
    }

    private void zoomToAddresses() {
        // A missing extra or unset map ends here quietly; an empty list is still handed to
        // zoomToBoundsWithPadding.
        ArrayList<Address2> addresses = getIntent().getParcelableArrayListExtra("awdoi837jdf98j");
        if (addresses == null || map == null)
            return;
        List<LatLng> latLngs = new ArrayList<>();
        for (Address2 add : addresses) {
            latLngs.add(add.getLatLng());
        }
        // getDimension returns pixels as a float, truncated here, e.g. 24.75 becomes 24.
        ir.melnovio.ui.AppHelper.getInstance().zoomToBoundsWithPadding(this, map, latLngs, (int) getResources().getDimension(R.dimen.map_padding_driver));
    }

    private void addMarkers() {
        LocationTracker tracker=LocationTracker.getInstance(this);
        // Only this marker also moves the camera, to zoom level 11; without the extra, the camera
        // is left to zoomToAddresses.
        LatLng latLng=getIntent().getParcelableExtra("asdkiuwqoid783");
        if(latLng!=null){
            // The maps library keeps one info window open at a time, so the last marker whose
            // showInfoWindow runs is the one left showing.
            map.addMarker(new MarkerOptions().position(latLng).title(getString(R.string.you_are_here))).showInfoWindow();
            moveCamera(latLng,11f);
        }
        // A null location means that source has no last fix, and its marker is skipped; the
        // accuracy in the title is in metres.
        Location location=tracker.getGpsLocation();
        if(location!=null){
            Marker m=map.addMarker(new MarkerOptions().position(new LatLng(location.getLatitude(),location.getLongitude())).title("GPS : "+location.getAccuracy()));
            m.setIcon(BitmapDescriptorFactory.fromBitmap(AppHelper.loadDrawableAsBitmap(this, R.drawable.ic_gps)));
            m.showInfoWindow();
        }
        location=tracker.getNetworkLocation();
        if(location!=null){
            Marker m=map.addMarker(new MarkerOptions().position(new LatLng(location.getLatitude(),location.getLongitude())).title("Network : "+location.getAccuracy()));
            m.setIcon(BitmapDescriptorFactory.fromBitmap(AppHelper.loadDrawableAsBitmap(this, R.drawable.ic_network)));
            m.showInfoWindow();
        }
        location=tracker.getPassiveLocation();
        if(location!=null){
            Marker m=map.addMarker(new MarkerOptions().position(new LatLng(location.getLatitude(),location.getLongitude())).title("Passive : "+location.getAccuracy()));
            m.setIcon(BitmapDescriptorFactory.fromBitmap(AppHelper.loadDrawableAsBitmap(this, R.drawable.ic_bts)));
            m.showInfoWindow();
        }
    }

    /**
     * A null zoom keeps the map's current zoom; the only caller passes 11f, which is boxed to
     * Float.
     */
    private void moveCamera(LatLng latLng, Float zoom) {
        if (zoom == null) {
            zoom = map.getCameraPosition().zoom;
        }
        CameraUpdate view = CameraUpdateFactory.newLatLngZoom(latLng, zoom);
        map.animateCamera(view);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps2);
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }

}

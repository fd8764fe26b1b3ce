/*
 * Shows a map fragment and, once the map is ready, adds one titled marker at a fixed coordinate
 * and moves the camera onto it without animation.
 */
package ir.melnovio.ui.activities;

import android.os.Bundle;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import ir.speedapp.driver.R;

public class MapTesActivity extends ir.melnovio.ui.activities.BaseActivity implements OnMapReadyCallback {
    private GoogleMap map;

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        // Add a marker in Sydney, Australia
        // and move the map's camera to the same location.
        LatLng sydney = new LatLng(-34, 151);
        map.addMarker(new MarkerOptions()
                .position(sydney)
                .title("Marker in Sydney"));
        // newLatLng sets only the target, so the camera jumps there and keeps its current zoom.
        map.moveCamera(CameraUpdateFactory.newLatLng(sydney));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_tes);
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // getMapAsync returns at once; the map field stays null until onMapReady is called back.
        mapFragment.getMapAsync(this);
    }
}

// Stand-in for com.google.android.gms.maps.model.MarkerOptions of Google Play services Maps (not
// served here): the settings GoogleMap.addMarker builds a Marker from. Nothing draws, so only the
// position is kept.
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    private LatLng position;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        return this;
    }

    public MarkerOptions title(String title) {
        return this;
    }

    public LatLng getPosition() {
        return position;
    }
}

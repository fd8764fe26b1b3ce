// Stand-in for com.google.android.gms.maps.model.Marker of Google Play services Maps (not served
// here): a marker on a GoogleMap, which keeps its position, visibility and tag and leaves the map's
// marker list on remove(). Nothing draws, so icon, alpha and info window have nothing to change.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Marker {

    private final Collection<Marker> map;
    private final LatLng position;
    private boolean visible = true;
    private Object tag;

    /** Made by GoogleMap.addMarker, which passes the markers it shows; remove() leaves them. */
    public Marker(Collection<Marker> map, MarkerOptions options) {
        this.map = map;
        this.position = options.getPosition();
    }

    public void remove() {
        map.remove(this);
    }

    public LatLng getPosition() {
        return position;
    }

    public void setIcon(BitmapDescriptor icon) {
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setAlpha(float alpha) {
    }

    public void showInfoWindow() {
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }
}

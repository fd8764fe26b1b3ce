// Stand-in for com.google.android.gms.maps.UiSettings of Google Play services Maps (not served
// here): the map's UI switches; nothing draws the buttons they switch.
package com.google.android.gms.maps;

public final class UiSettings {

    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}

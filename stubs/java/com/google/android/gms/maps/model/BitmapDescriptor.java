// Stand-in for com.google.android.gms.maps.model.BitmapDescriptor of Google Play services Maps
// (not served here): the image of a marker, which nothing draws.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    BitmapDescriptor() {
    }
}

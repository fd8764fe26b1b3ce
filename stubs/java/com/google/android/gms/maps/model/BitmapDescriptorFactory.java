// Stand-in for com.google.android.gms.maps.model.BitmapDescriptorFactory of Google Play services
// Maps (not served here).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        // The image is ignored and nothing needs initializing here, while the library's factory
        // throws until the maps API has been initialized.
        return new BitmapDescriptor();
    }
}

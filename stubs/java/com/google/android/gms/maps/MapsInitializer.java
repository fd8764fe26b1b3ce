// Stand-in for com.google.android.gms.maps.MapsInitializer of Google Play services Maps (not
// served here): there is nothing to set up, so it reports success.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

    private MapsInitializer() {
    }

    /** @return 0, ConnectionResult.SUCCESS */
    public static synchronized int initialize(Context context) {
        return 0;
    }
}

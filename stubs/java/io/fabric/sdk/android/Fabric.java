// Stand-in for io.fabric.sdk.android.Fabric of the Fabric SDK (not served here): there is no
// service for the kits it is started with to reach.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    private static final Fabric SINGLETON = new Fabric();

    private Fabric() {
    }

    public static Fabric with(Context context, Kit... kits) {
        return SINGLETON;
    }
}

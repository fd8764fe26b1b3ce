// Stand-in for com.adjust.sdk.Adjust of the Adjust SDK (not served here): there is no attribution
// service, so the set-up and tracked events are only written to the log.
package com.adjust.sdk;

import android.util.Log;

public class Adjust {

    private Adjust() {
    }

    public static void onCreate(AdjustConfig config) {
        Log.d("Adjust", "onCreate environment=" + config.environment);
    }

    public static void trackEvent(AdjustEvent event) {
        Log.d("Adjust", "event " + event.eventToken + " " + event.partnerParameters);
    }
}

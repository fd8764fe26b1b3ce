// Stand-in for com.google.firebase.crash.FirebaseCrash of Firebase (not served here): there is no
// crash service, so reports are only written to the log.
package com.google.firebase.crash;

import android.util.Log;

public final class FirebaseCrash {

    private static volatile boolean crashCollectionEnabled = true;

    private FirebaseCrash() {
    }

    public static void report(Throwable throwable) {
        if (crashCollectionEnabled) {
            Log.w("FirebaseCrash", "report", throwable);
        }
    }

    public static void setCrashCollectionEnabled(boolean enabled) {
        crashCollectionEnabled = enabled;
    }
}

// Stand-in for com.tapstream.sdk.Tapstream of the Tapstream SDK (not served here): there is no
// attribution service, so fired events are only written to the log. getInstance works before
// create too, so events fired then are harmless.
package com.tapstream.sdk;

import android.app.Application;
import android.util.Log;

public class Tapstream {

    private static Tapstream instance;

    private final Config config;

    private Tapstream(Config config) {
        this.config = config;
    }

    public static synchronized void create(Application app, Config config) {
        // If getInstance ran first, this config is dropped and events log no account.
        if (instance == null) {
            instance = new Tapstream(config);
        }
    }

    public static synchronized Tapstream getInstance() {
        if (instance == null) {
            instance = new Tapstream(null);
        }
        return instance;
    }

    public void fireEvent(Event event) {
        Log.d("Tapstream", "event " + event.name + " " + event.pairs
                + (config != null ? " account=" + config.accountName : ""));
    }
}

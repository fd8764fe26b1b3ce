// Stand-in for com.adjust.sdk.AdjustConfig of the Adjust SDK (not served here): the attribution
// settings passed to Adjust.onCreate.
package com.adjust.sdk;

import android.content.Context;

public class AdjustConfig {

    public static final String ENVIRONMENT_PRODUCTION = "production";

    final String environment;

    /**
     * Context and app token are dropped, unlike the Adjust class, which keeps both.
     */
    public AdjustConfig(Context context, String appToken, String environment) {
        this.environment = environment;
    }
}

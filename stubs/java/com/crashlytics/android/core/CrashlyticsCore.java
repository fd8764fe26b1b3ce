// Stand-in for com.crashlytics.android.core.CrashlyticsCore of Crashlytics (not served here): the
// crash-reporting kit's settings, which no crash service reads.
package com.crashlytics.android.core;

import io.fabric.sdk.android.Kit;

public class CrashlyticsCore extends Kit {

    private CrashlyticsCore() {
    }

    public static class Builder {

        /**
         * Ignored here, unlike Crashlytics, where true turns reporting off.
         */
        public Builder disabled(boolean isDisabled) {
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore();
        }
    }
}

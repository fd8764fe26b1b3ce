// Stand-in for com.google.android.gms.appindexing.Thing of Google app indexing (not served here):
// the indexed object of an Action, which has no index to keep it.
package com.google.android.gms.appindexing;

import android.net.Uri;

public final class Thing {

    private Thing() {
    }

    public static final class Builder {

        /**
         * Name and URL are dropped here; Google's Thing keeps them.
         */
        public Builder setName(String name) {
            return this;
        }

        public Builder setUrl(Uri url) {
            return this;
        }

        public Thing build() {
            return new Thing();
        }
    }
}

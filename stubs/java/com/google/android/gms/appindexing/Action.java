// Stand-in for com.google.android.gms.appindexing.Action of Google app indexing (not served here):
// a user action on a Thing, reported through AppIndex.AppIndexApi, which has no index to keep it.
package com.google.android.gms.appindexing;

public final class Action {

    public static final String TYPE_VIEW = "http://schema.org/ViewAction";
    public static final String STATUS_TYPE_COMPLETED = "http://schema.org/CompletedActionStatus";

    private Action() {
    }

    public static final class Builder {

        /**
         * Every setting is dropped here; Google's builder stores them in the Action.
         */
        public Builder(String actionType) {
        }

        public Builder setObject(Thing thing) {
            return this;
        }

        public Builder setActionStatus(String actionStatusType) {
            return this;
        }

        public Action build() {
            return new Action();
        }
    }
}

// Stand-in for com.google.android.gms.appindexing.Action of Google app indexing (not served here):
// a user action on a Thing, reported through AppIndex.AppIndexApi.
package com.google.android.gms.appindexing;

public final class Action {

    public static final String TYPE_VIEW = "http://schema.org/ViewAction";
    public static final String STATUS_TYPE_COMPLETED = "http://schema.org/CompletedActionStatus";

    private final String type;
    private final Thing object;
    private final String actionStatus;

    private Action(String type, Thing object, String actionStatus) {
        this.type = type;
        this.object = object;
        this.actionStatus = actionStatus;
    }

    public static final class Builder {
        private final String type;
        private Thing object;
        private String actionStatus;

        public Builder(String actionType) {
            this.type = actionType;
        }

        public Builder setObject(Thing thing) {
            this.object = thing;
            return this;
        }

        public Builder setActionStatus(String actionStatusType) {
            this.actionStatus = actionStatusType;
            return this;
        }

        public Action build() {
            return new Action(type, object, actionStatus);
        }
    }
}

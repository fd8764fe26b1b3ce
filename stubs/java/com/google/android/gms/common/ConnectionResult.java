// Stand-in for com.google.android.gms.common.ConnectionResult of Google Play services (not served
// here): the outcome of a GoogleApiClient connection.
package com.google.android.gms.common;

public final class ConnectionResult {

    public static final int SUCCESS = 0;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}

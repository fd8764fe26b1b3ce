// Stand-in for com.google.android.gms.common.ConnectionResult of Google Play services (not served
// here): the outcome of a GoogleApiClient connection, which the app only names as a parameter type.
package com.google.android.gms.common;

public final class ConnectionResult {
}

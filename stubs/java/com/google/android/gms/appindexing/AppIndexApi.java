// Stand-in for com.google.android.gms.appindexing.AppIndexApi of Google app indexing (not served
// here).
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.GoogleApiClient;

public interface AppIndexApi {

    /**
     * Void here; Google's start and end return a PendingResult.
     */
    void start(GoogleApiClient apiClient, Action action);

    void end(GoogleApiClient apiClient, Action action);
}

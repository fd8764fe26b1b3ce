/*
 * Extends UpdateChecker so update checks use the address in the system property "app.updateUrl",
 * or a built-in fallback when that property is unset.
 */
package ir.melnovio.util;

import android.content.Context;

public class BikeUpdateChecker extends UpdateChecker {
    public BikeUpdateChecker(Context context) {
        super(context);
    }

    @Override
    protected String getUpdateUrl() {
        return System.getProperty("app.updateUrl", "https://update-server.example/app/test/update_for_speed_bike.php");
    }
}

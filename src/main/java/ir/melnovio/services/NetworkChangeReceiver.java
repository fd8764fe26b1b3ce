/*
 * Reacts to connectivity-change broadcasts by starting SpeedService with a fixed action. The
 * boolean extra it adds is true whenever NetworkUtils reports a nonzero network type.
 */
package ir.melnovio.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import ir.melnovio.util.NetworkUtils;

public class NetworkChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Read before the action check and kept final so the anonymous configurer below can
        // capture it.
        final int networkType = NetworkUtils.getNetworkType(context);
        if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            return;
        }
        SpeedService.startServiceWithConfig(context, "aaosw3r32do3465ascjso",
                new BaseService.IntentConfigurer() {
                    @Override
                    public void configure(Intent intent) {
                        intent.putExtra("awidow3r3noiauiowiIoldfm", networkType != 0);
                    }
                }
        );
    }
}

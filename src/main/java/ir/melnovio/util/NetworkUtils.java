/*
 * Reports connectivity from the ConnectivityManager's active network. Every public method goes
 * through getConnectedNetwork, which yields null unless a network is both active and connected, so
 * all the checks agree on what counts as offline. The type and quality methods then map that
 * NetworkInfo to small integer codes.
 */
package ir.melnovio.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * Connectivity as the active network reports it. isNetworkAvailable, isOnline and isConnected are
 * the same check under the names the callers use.
 */
public class NetworkUtils {

    /**
     * Returns the active network only while it is connected, so a network that exists but is still
     * connecting counts as none; the Context must provide the CONNECTIVITY_SERVICE.
     */
    private static NetworkInfo getConnectedNetwork(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnected() ? info : null;
    }

    public static boolean isNetworkAvailable(Context context) {
        return getConnectedNetwork(context) != null;
    }

    public static boolean isOnline(Context context) {
        return isNetworkAvailable(context);
    }

    public static boolean isConnected(Context context) {
        return isNetworkAvailable(context);
    }

    /**
     * 0 = no connection, 1 = Wi-Fi, 2 = mobile or any other network.
     */
    public static int getNetworkType(Context context) {
        NetworkInfo info = getConnectedNetwork(context);
        if (info == null) {
            return 0;
        }
        // Any connected type other than Wi-Fi, such as mobile or Ethernet, falls into 2.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
    }

    /**
     * 0 very low (no connection), 1 low (2G), 2 medium (3G), 3 high (HSPA and similar), 4 very high
     * (LTE, Wi-Fi and other non-mobile networks).
     */
    public static int getConnectionQuality(Context context) {
        NetworkInfo info = getConnectedNetwork(context);
        if (info == null) {
            return 0;
        }
        // Every non-mobile network gets the top rating without its speed being checked, so Wi-Fi
        // on a slow link still returns 4.
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return 4;
        }
        // The subtype is the mobile radio technology; for example EDGE returns 1, EVDO_A returns 2
        // and HSPAP returns 3.
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return 1;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                return 2;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return 3;
            case TelephonyManager.NETWORK_TYPE_LTE:
                return 4;
            // Subtypes not listed here, including unknown or newer ones, are rated medium.
            default:
                return 2;
        }
    }
}

/*
 * Reports the state of the active network: whether there is a connection at all, and whether it is
 * fast. Both methods go through getActiveNetwork, which Utils.isOnWifi also uses, so a null result
 * means no network.
 */
package com.p1.mobile.p1android.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class ConnectivityUtils {

    static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns null when there is no default network, for example in airplane mode.
        return cm.getActiveNetworkInfo();
    }

    public static boolean isConnected(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        return info != null && info.isConnected();
    }

    /**
     * Wi-Fi, Ethernet and 3G or faster mobile links count as fast; 2G links (GPRS, EDGE, CDMA,
     * 1xRTT, iDEN) as slow.
     */
    public static boolean isConnectedFast(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        if (info == null || !info.isConnected()) {
            return false;
        }
        // Every non-mobile type, such as Wi-Fi or Ethernet, counts as fast without looking at a
        // subtype.
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return true;
        }
        switch (info.getSubtype()) {
        case TelephonyManager.NETWORK_TYPE_GPRS:
        case TelephonyManager.NETWORK_TYPE_EDGE:
        case TelephonyManager.NETWORK_TYPE_CDMA:
        case TelephonyManager.NETWORK_TYPE_1xRTT:
        case TelephonyManager.NETWORK_TYPE_IDEN:
            return false;
        // Subtypes not listed, including unknown ones, count as fast.
        default:
            return true;
        }
    }
}

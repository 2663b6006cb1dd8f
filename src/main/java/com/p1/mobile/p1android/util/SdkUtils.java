/*
 * Checks the running Android API level against Honeycomb (11) and Honeycomb MR2 (13).
 */
package com.p1.mobile.p1android.util;

import android.os.Build;

public class SdkUtils {

    public static boolean hasHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    public static boolean hasHoneycombMR2() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2;
    }
}

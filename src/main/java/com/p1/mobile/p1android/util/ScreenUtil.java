/*
 * Returns the pixel width or height of the default display, or 0 when the context is null. Both
 * methods choose the size call by platform level: Display.getSize from Honeycomb MR2 on, the
 * deprecated getWidth and getHeight before it.
 */
package com.p1.mobile.p1android.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

public class ScreenUtil {

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    public static int getScreenWidth(Context context) {
        if (context == null) return 0;

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        // getSize needs a newer API level, which the NewApi suppression covers; older releases
        // take the deprecated branch.
        if (SdkUtils.hasHoneycombMR2()) {
            Point size = new Point();
            display.getSize(size);
            return size.x;
        } else {
            return display.getWidth();
        }
    }

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    public static int getScreenHeight(Context context) {
        if (context == null) return 0;

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (SdkUtils.hasHoneycombMR2()) {
            Point size = new Point();
            display.getSize(size);
            return size.y;
        } else {
            return display.getHeight();
        }
    }

}

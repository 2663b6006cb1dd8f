package com.p1.mobile.p1android.testutil;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** A small picture, and a wait that lets the app's retry delays pass. */
public final class PostingTestUtil {

    private PostingTestUtil() {
    }

    /** A PNG of one colour. */
    public static byte[] png(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.MAGENTA);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Moves the clock on by half a second a step until the condition holds; fails after about 30 steps. */
    public static void waitThroughRetries(BooleanSupplier condition) {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i == 30) throw new AssertionError("Condition not met within 30 steps");
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}

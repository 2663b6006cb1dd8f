// Stand-in for the RenderScript support library (android.support.v8.renderscript), which no
// registry serves: the ARGB pixels of a bitmap, held in plain Java.
package android.support.v8.renderscript;

import android.graphics.Bitmap;

public class Allocation {
    final int mWidth;
    final int mHeight;
    final int[] mPixels;

    private Allocation(int width, int height) {
        mWidth = width;
        mHeight = height;
        mPixels = new int[width * height];
    }

    public static Allocation createFromBitmap(RenderScript rs, Bitmap bitmap) {
        Allocation a = new Allocation(bitmap.getWidth(), bitmap.getHeight());
        bitmap.getPixels(a.mPixels, 0, a.mWidth, 0, 0, a.mWidth, a.mHeight);
        return a;
    }

    public void copyTo(Bitmap bitmap) {
        bitmap.setPixels(mPixels, 0, mWidth, 0, 0, mWidth, mHeight);
    }
}

/*
 * Builds a thumbnail bitmap from an image URI off the main thread and hands it to a listener on
 * the main thread. The context is held through a weak reference so a pending task does not keep it
 * alive.
 */
package com.p1.mobile.p1android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.p1.mobile.p1android.ui.listeners.BitmapLoaderListener;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class ThumbnailLoaderTask extends AsyncTask<String, Void, Bitmap> {
    public static final String TAG = ThumbnailLoaderTask.class.getSimpleName();

    private WeakReference<Context> contextRef;
    private BitmapLoaderListener listener;

    public ThumbnailLoaderTask(Context context, BitmapLoaderListener listener) {
        this.listener = listener;
        this.contextRef = new WeakReference<Context>(context);
    }

    @Override
    protected Bitmap doInBackground(String... imageUri) {
        Bitmap bitmapThumbnail = null;
        try {
            // Only the first URI passed to execute is used.
            Bitmap oddSizeBitmap = BitmapUtils.getCorrectlyOrientedImage(contextRef.get(), imageUri[0], 180);
            bitmapThumbnail = BitmapUtils.getBitmapThumbnail(oddSizeBitmap);
        } catch (IOException e) {
            // On IOException the result stays null, and the listener receives null.
            e.printStackTrace();
        }
        return bitmapThumbnail;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // onPostExecute runs on the main thread, so the listener may touch views directly.
        listener.onBitmapLoaded(bitmap);
    }
}

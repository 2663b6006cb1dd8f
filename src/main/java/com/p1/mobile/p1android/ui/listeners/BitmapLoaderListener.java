/*
 * Callback contract whose one method receives a loaded Bitmap.
 */
package com.p1.mobile.p1android.ui.listeners;

import android.graphics.Bitmap;

public interface BitmapLoaderListener {
	void onBitmapLoaded(Bitmap bitmap);
}

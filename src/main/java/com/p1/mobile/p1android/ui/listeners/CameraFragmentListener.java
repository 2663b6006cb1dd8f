package com.p1.mobile.p1android.ui.listeners;

import android.graphics.Bitmap;

/**
 * Implement this listener with your {@link android.support.v4.app.Fragment} to be able to communicate the picture you
 * have taken.
 */
public interface CameraFragmentListener {
	/**
	 * Gets called with the picture that was taken.
	 */
	void onPictureTaken(Bitmap bmp);

	/**
	 * Gets called when the galleries need to be shown.
	 */
	void onShowGalleries();

	/**
	 * Gets called when an error happens.
	 */
	void onCameraError();
}

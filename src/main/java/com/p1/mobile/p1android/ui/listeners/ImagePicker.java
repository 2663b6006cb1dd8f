/*
 * Contract with one no-argument method, showImagePickDialog, for implementers to supply.
 */
package com.p1.mobile.p1android.ui.listeners;

public interface ImagePicker {
	void showImagePickDialog();
}

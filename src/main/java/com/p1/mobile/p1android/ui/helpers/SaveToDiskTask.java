package com.p1.mobile.p1android.ui.helpers;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.p1.mobile.p1android.P1Application;

/**
 * Saves a bitmap as a JPEG into the device's picture gallery, off the main thread, and tells the
 * listener on the main thread how it went. A null bitmap counts as a failure.
 */
public class SaveToDiskTask extends AsyncTask<Bitmap, Void, Boolean> {

	public interface SaveToDiskListener {
		void saveToDiskSuccessful();

		void saveToDiskFailed();
	}

	private final SaveToDiskListener mListener;

	public SaveToDiskTask(SaveToDiskListener listener) {
		mListener = listener;
	}

	@Override
	protected Boolean doInBackground(Bitmap... bitmaps) {
		if (bitmaps[0] == null) {
			return false;
		}
		String title = "p1_" + System.currentTimeMillis();
		return MediaStore.Images.Media.insertImage(P1Application.getP1ApplicationContext().getContentResolver(),
				bitmaps[0], title, title) != null;
	}

	@Override
	protected void onPostExecute(Boolean saved) {
		if (saved) {
			mListener.saveToDiskSuccessful();
		} else {
			mListener.saveToDiskFailed();
		}
	}
}

package com.p1.mobile.p1android.signup;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.p1.mobile.p1android.P1Application;
import com.p1.mobile.p1android.util.AsyncTaskLogic;
import com.p1.mobile.p1android.util.BitmapUtils;
import com.p1.mobile.p1android.util.FlurryLogger;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Image preloader. */
public abstract class ImagePreloader extends AsyncTaskLogic {

  private static final long serialVersionUID = 1L;

  public static final String TAG = ImagePreloader.class.getSimpleName();

  /**
   * Count of 1, released by either onError or onSuccess.
   */
  private transient CountDownLatch pictureLoadCountdown;
  private transient File mFileTemp;
  /** Held here because Picasso keeps targets weakly. */
  private transient PictureLoadTarget mPictureLoadTarget;

  /**
   * Preload a profile picture.
   * 
   * @param imageUrl
   *          the URL of a picture to preload. Must be a full URL.
   */
  protected void preloadProfilePicture(final String imageUrl) {
    // A new latch per call, so waitForPictureLoad waits on the most recent load.
    pictureLoadCountdown = new CountDownLatch(1);
    // load the url; the target stores the image in local storage
    mPictureLoadTarget = new PictureLoadTarget();
    // Picasso takes into(Target) on the main thread only; this runs in the background.
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        Picasso.with(P1Application.getP1ApplicationContext()).load(imageUrl).into(mPictureLoadTarget);
      }
    });
  }

  /**
   * Stall signup until the profile picture has loaded. If a timeout of 5 seconds occurs, we'll continue without loading the profile picture. Must be called
   * from a background thread.
   */
  protected void waitForPictureLoad() {
    // Null means no preload was started, so there is nothing to wait for.
    if (pictureLoadCountdown == null) {
      return;
    }
    try {
      // The boolean result is ignored. After 5 s, or on interrupt, signup continues whether or not
      // the picture arrived.
      pictureLoadCountdown.await(5, TimeUnit.SECONDS);
    } catch (InterruptedException ignore) {
    }
  }

  /**
   * Get a temporary file location to store the picture object in
   * 
   * @return a universal file/directory combination where the picture can be stored.
   */
  private File getTempFile() {
    // The path is chosen once and cached. Every preload writes the same temp_photo.jpg, so a later
    // load overwrites an earlier one.
    if (mFileTemp != null) {
      return mFileTemp;
    }
    String state = Environment.getExternalStorageState();
    // Uses external storage when it is mounted, otherwise the app's internal files directory.
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      mFileTemp = new File(Environment.getExternalStorageDirectory(), "temp_photo.jpg");
    } else {
      mFileTemp = new File(P1Application.getInstance().getFilesDir(), "temp_photo.jpg");
    }
    return mFileTemp;
  }

  /**
   * Get the signup data which carries the loaded data. This could vary depending on whether import or signup is used.
   * 
   * @return a SignupData object where the user's data, including profile picture, should be placed.
   */
  protected abstract SignupData getSignupData();

  /**
   * Picture Load Target, which does a picture load and stores that picture to a file.
   */
  private class PictureLoadTarget implements Target {
    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {
    }

    @Override
    public void onBitmapFailed(Drawable errorDrawable) {
      // Releasing on error keeps the waiter from blocking for the full timeout.
      pictureLoadCountdown.countDown();
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
      Log.d(TAG, "Loaded image from network");
      byte[] bytes = BitmapUtils.compressToJpegByteArray(bitmap);
      InputStream content;
      try {
        content = new ByteArrayInputStream(bytes);
        // Write the temp file!
        OutputStream output = new FileOutputStream(getTempFile());
        try {
          copyStream(content, output);
        } finally {
          output.close();
        }
        content.close();
        // Add to signup data
        getSignupData().mProfilePictureUri = getTempFile().getAbsolutePath();
        Log.d(TAG, "Saved image to disk");
        FlurryLogger.logSignupPreloadedPicture();
      } catch (IOException e) {
        e.printStackTrace();
      }
      // Counting down after the write means a thread returning from await sees the URI that was
      // set.
      pictureLoadCountdown.countDown();
    }

    /**
     * Copies data from one stream to another
     * 
     * @param input
     *          the input stream to read data from
     * @param output
     *          the output stream to write data to
     * @throws IOException
     *           if reading or writing fails
     */
    public void copyStream(InputStream input, OutputStream output) throws IOException {
      byte[] buffer = new byte[1024];
      int bytesRead;
      // read returns -1 at end of stream. For example, 2500 bytes are copied as 1024, 1024 and
      // 452.
      while ((bytesRead = input.read(buffer)) != -1) {
        output.write(buffer, 0, bytesRead);
      }
    }
  }
}

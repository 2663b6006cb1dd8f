/*
 * Decodes one image Uri off the main thread, optionally downsampling it toward target bounds, and
 * rotates it upright using its EXIF orientation tag. setContentResolver must be called before
 * execute, or the result is null. Without setTargetBounds, or with either bound zero, the image is
 * decoded at full size. Any failure is printed and yields a null bitmap.
 */
package eu.janmuller.android.simplecropimage;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

public class ProcessProfilePhotoTask extends AsyncTask<Uri, Void, Bitmap> {

    private int imageSizeW;
    private int imageSizeH;
    private ContentResolver contentResolver;
    private Context context;


    @Override
    protected Bitmap doInBackground(Uri... files) {
        Bitmap bitmap = null;

        // Exactly one Uri is accepted, and none or several give null.
        if (files != null && files.length == 1) {
            try {
                bitmap = getCorrectlyOrientedImage(contentResolver, files[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            new IllegalArgumentException("We expect to process one file").printStackTrace();
        }

        return bitmap;
    }

    public void setContentResolver(ContentResolver contentResolver, Context c) {
        this.contentResolver = contentResolver;
        this.context = c;
    }

    public void setTargetBounds(int imageW, int imageH) {
        this.imageSizeW = imageW;
        this.imageSizeH = imageH;
    }

    /**
     * Reads the EXIF tag by treating the Uri's path as a file path and maps the three rotation
     * values to clockwise degrees. Every other value, including flips and undefined, gives 0.
     */
    public static int getOrientation(Uri photoUri) throws IOException {

        ExifInterface exif = new ExifInterface(photoUri.getPath());
        int rotation = 0;
        int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_UNDEFINED);

        switch (exifOrientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotation = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotation = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotation = 270;
                break;
            default:
                break;
        }
        return rotation;
    }

    public Bitmap getCorrectlyOrientedImage(ContentResolver contentResolver, Uri photoUri) throws IOException {
        Bitmap srcBitmap;

        if (contentResolver != null && photoUri != null) {

            InputStream is = contentResolver.openInputStream(photoUri);

            // First pass only reads the image dimensions
            BitmapFactory.Options bmpInfoOptions = new BitmapFactory.Options();

            bmpInfoOptions.inJustDecodeBounds = true;
            // The bounds-only decode fills outWidth and outHeight without allocating pixels, and
            // its null return is ignored.
            getBitmapFromUri(contentResolver, photoUri, bmpInfoOptions);

            if (imageSizeH != 0 && imageSizeW != 0) {
                int photoW = bmpInfoOptions.outWidth;
                int photoH = bmpInfoOptions.outHeight;

                BitmapFactory.Options bmpLoadingOptions = new BitmapFactory.Options();
                // Uses integer division plus one. A 4000x3000 photo with 1000x1000 bounds gives
                // max(4,3)+1 = 5, and a photo smaller than the bounds gives 0+1 = 1, a full-size
                // decode.
                int scaleFactor = (Math.max(photoW/imageSizeW, photoH/imageSizeH)) + 1;

                bmpLoadingOptions.inJustDecodeBounds = false;
                bmpLoadingOptions.inSampleSize = scaleFactor;
                bmpLoadingOptions.inPurgeable = true;

                srcBitmap = getBitmapFromUri(contentResolver, photoUri, bmpLoadingOptions);

                int rotation = getOrientation(photoUri);
                // A rotation builds a new, filtered bitmap of the rotated pixels, while 0 keeps
                // the decoded one.
                if (rotation > 0) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(rotation);
                    srcBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(), srcBitmap.getHeight(), matrix, true);
                }
            } else {
                // Without bounds, the stream opened above is decoded directly at full size.
                srcBitmap = BitmapFactory.decodeStream(is);
                int rotation = getOrientation(photoUri);
                if (rotation > 0) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(rotation);
                    srcBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(), srcBitmap.getHeight(), matrix, true);
                }
            }

            is.close();

        } else {
            srcBitmap = null;
        }
        return srcBitmap;
    }

    /**
     * Opens a fresh read-only descriptor on each call, so both decode passes read from the start,
     * and closes it once decoding returns.
     */
    private Bitmap getBitmapFromUri(ContentResolver cr, Uri uri, BitmapFactory.Options opts) throws IOException {
        ParcelFileDescriptor parcelFileDescriptor =
                cr.openFileDescriptor(uri, "r");
        Bitmap image = BitmapFactory.decodeFileDescriptor(
                parcelFileDescriptor.getFileDescriptor(), null, opts);
        parcelFileDescriptor.close();

        return image;
    }
}

/*
 * Prepares images for display and upload: it decodes a content URI at a reduced size and upright
 * orientation, crops a centred square, and JPEG-compresses at a fixed quality while logging the
 * sizes. It also sizes an image cache from the heap limit. getCorrectlyOrientedImage opens the URI
 * three times, once each for bounds, pixels and EXIF, so the URI must be readable more than once.
 */
package com.p1.mobile.p1android.util;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils {

    private static final int JPEG_QUALITY = 85;

    /** An eighth of the memory the app may use. */
    public static int getImageCacheSizeInBytes() {
        // maxMemory may exceed the int range, so min caps it before the cast; a 64 MB heap gives 8
        // MB.
        return (int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE);
    }

    /**
     * Decodes the image at uri, sampled down by powers of two while its longest side stays at least
     * maxSize, and turned upright as its EXIF orientation says.
     *
     * @throws IOException when the context is gone or the image cannot be read
     */
    public static Bitmap getCorrectlyOrientedImage(Context context, String uri, int maxSize) throws IOException {
        if (context == null) {
            throw new IOException("No context to read " + uri);
        }
        ContentResolver resolver = context.getContentResolver();
        Uri imageUri = Uri.parse(uri);

        BitmapFactory.Options options = new BitmapFactory.Options();
        // With this flag the first pass reads only the width and height and allocates no pixels.
        options.inJustDecodeBounds = true;
        InputStream in = resolver.openInputStream(imageUri);
        try {
            BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
        int longest = Math.max(options.outWidth, options.outHeight);
        int sample = 1;
        // Halves while the next size still reaches maxSize: 4000x3000 with maxSize 1000 gives
        // 2000, then 1000, then stops at sample 4.
        while (longest / (sample * 2) >= maxSize) {
            sample *= 2;
        }

        // Fresh options, so the bounds-only flag is off for the real decode.
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap bitmap;
        int orientation;
        in = resolver.openInputStream(imageUri);
        try {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
        // decodeStream returns null when the data is not an image it can decode.
        if (bitmap == null) {
            throw new IOException("Cannot decode " + uri);
        }
        in = resolver.openInputStream(imageUri);
        try {
            // A missing orientation tag reads as normal, which returns the bitmap unrotated.
            orientation = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
        } finally {
            in.close();
        }
        Matrix matrix = new Matrix();
        if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
            matrix.postRotate(90);
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
            matrix.postRotate(180);
        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
            matrix.postRotate(270);
        } else {
            // Any other value, including the mirrored ones, returns the decoded bitmap as is.
            return bitmap;
        }
        // Filtering smooths the rotated pixels; for 90 and 270 the width and height swap.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /** The largest centred square of the bitmap. */
    public static Bitmap getBitmapThumbnail(Bitmap bitmap) {
        // A 400x300 bitmap gives side 300 at offset (50, 0).
        int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        return Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2, side, side);
    }

    public static byte[] compressToJpegByteArray(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
        byte[] bytes = out.toByteArray();
        // Logs the compressed length against the raw pixel bytes, the quality and the dimensions.
        FlurryLogger.logJpegCompression(bytes.length, bitmap.getByteCount(), JPEG_QUALITY, bitmap.getWidth(),
                bitmap.getHeight());
        return bytes;
    }
}

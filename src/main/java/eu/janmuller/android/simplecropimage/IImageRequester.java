/*
 * Callback through which an implementer is handed a Bitmap by imageChanged.
 */
package eu.janmuller.android.simplecropimage;

import android.graphics.Bitmap;

public interface IImageRequester {
    public void imageChanged(Bitmap bm);
}

/*
 * Declares image-loading operations. Each one loads either a single URI or one URI from a higher
 * and lower quality pair. The result goes into an ImageView or a Picasso Target, with an optional
 * fade, callback or center-crop resize. Cancelling a view's pending request is also declared.
 */
package com.p1.mobile.p1android.imageloader;

import android.net.Uri;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Target;

public interface ImageLoader {

    public void loadImageWithFade(Uri imageUri, ImageView targetImageview);

    public void loadImageWithFade(Uri imageUrlGood, Uri imageUrlBad, ImageView targetImageview);

    public void loadImage(Uri imageUri, ImageView targetImageview);

    public void loadImage(Uri imageUri, ImageView targetImageview, Callback callback);

    public void loadImage(Uri imageUrlGood, Uri imageUrlBad, ImageView targetImageview);

    public void loadImage(Uri imageUrlGood, Uri imageUrlBad, Target target);

    /**
     * Width and height give the pixel size the image is resized to before the center crop.
     */
    public void loadImageCenterCrop(Uri imageUri, ImageView targetImageview, int width, int height);

    public void loadImageCenterCrop(Uri imageUri, int width, int height, Target target);

    public void cancelRequest(ImageView imageView);

    public void loadImage(Uri imageUri, Target target);
}

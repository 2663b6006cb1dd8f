/*
 * Implements ImageLoader on one Picasso instance, which uses a 100 MB OkHttp disk cache and an LRU
 * memory cache sized by BitmapUtils. Methods that take a URI pair first pick one URI through
 * determineUri. That check reads the network state and updates the shared mLastImageQuality, then
 * hands off to the single-URI loaders. Only the loadImageWithFade paths leave out noFade, so only
 * they keep Picasso's default fade-in.
 */
package com.p1.mobile.p1android.imageloader;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

import com.p1.mobile.p1android.util.BitmapUtils;
import com.p1.mobile.p1android.util.ConnectivityUtils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.LruCache;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class PicassoImageLoader implements ImageLoader {

    /**
     * 100 * 1024 * 1024 bytes, which is 100 MB, passed to OkHttpDownloader as its disk cache
     * limit.
     */
    private static final int MAX_DISK_CACHE_SIZE = 100 * 1024 * 1024;
    /**
     * Computed once when the class loads and used as the LruCache limit in bytes.
     */
    private static final int MAX_MEM_CACHE_SIZE = BitmapUtils.getImageCacheSizeInBytes();

    private enum ImageQuality {
        GOOD,
        BAD
    }

    private final Picasso mPicasso;
    private final Context mContext;
    /**
     * Shared by every pair-taking call and starts at GOOD, so a device that is offline on the
     * first call gets the higher quality URI.
     */
    private ImageQuality mLastImageQuality = ImageQuality.GOOD;

    public PicassoImageLoader(Context context) {
        mContext = context;
        // Built per loader instance, so two PicassoImageLoader objects each get their own disk and
        // memory caches.
        mPicasso = new Picasso.Builder(mContext)
                .downloader(new OkHttpDownloader(mContext, MAX_DISK_CACHE_SIZE))
                .memoryCache(new LruCache(MAX_MEM_CACHE_SIZE)).debugging(false).build();
    }

    @Override
    public void loadImageWithFade(Uri imageUri, ImageView targetImageview) {
        mPicasso.load(imageUri).into(targetImageview);
    }

    @Override
    public void loadImage(Uri imageUri, ImageView targetImageview) {
        // Delegates with a null callback, so no completion or error is reported.
        loadImage(imageUri, targetImageview, null);
    }

    @Override
    public void loadImage(Uri imageUri, ImageView targetImageview, Callback callback) {
        mPicasso.load(imageUri).noFade().into(targetImageview, callback);
    }

    @Override
    public void loadImageWithFade(Uri imageUrlGood, Uri imageUrlBad, ImageView targetImageview) {
        Uri uriToLoad = determineUri(imageUrlGood, imageUrlBad);
        loadImageWithFade(uriToLoad, targetImageview);
    }

    @Override
    public void loadImage(Uri imageUrlGood, Uri imageUrlBad, ImageView targetImageview) {
        Uri uriToLoad = determineUri(imageUrlGood, imageUrlBad);
        loadImage(uriToLoad, targetImageview);
    }

    @Override
    public void loadImage(Uri imageUrlGood, Uri imageUrlBad, Target target) {
        Uri uriToLoad = determineUri(imageUrlGood, imageUrlBad);
        mPicasso.load(uriToLoad).noFade().into(target);
    }

    @Override
    public void loadImageCenterCrop(Uri imageUri, ImageView targetImageview, int width, int height) {
        // resize scales to width by height, and centerCrop then trims whatever overflows so the
        // image fills that box.
        mPicasso.load(imageUri).noFade().resize(width, height).centerCrop().into(targetImageview);
    }

    @Override
    public void loadImageCenterCrop(Uri imageUri, int width, int height, Target target) {
        mPicasso.load(imageUri).noFade().resize(width, height).centerCrop().into(target);
    }

    @Override
    public void loadImage(Uri imageUri, Target target) {
        mPicasso.load(imageUri).noFade().into(target);
    }

    /**
     * Not declared on ImageLoader, so callers need a PicassoImageLoader reference to use it.
     */
    public void loadImage(Uri imageUrlGood, Uri imageUrlBad, ImageView targetImageview,
            Callback callback) {
        Uri uriToLoad = determineUri(imageUrlGood, imageUrlBad);
        loadImage(uriToLoad, targetImageview, callback);
    }

    @Override
    public void cancelRequest(ImageView imageView) {
        // Detaches any in-flight Picasso request for this view so a late result doesn't overwrite
        // an image loaded into it afterwards.
        mPicasso.cancelRequest(imageView);
    }

    /**
     * For example, on a connection that is up but not fast, determineImageQuality yields BAD and
     * imageUrlBad is returned as is.
     */
    private Uri determineUri(Uri imageUrlGood, Uri imageUrlBad) {
        ImageQuality imageQuality = determineImageQuality();
        if (imageQuality == ImageQuality.GOOD) {
            return imageUrlGood;
        } else {
            return imageUrlBad;
        }
    }

    /*
     * Decides between the higher and the lower quality image based on the network connection.
     * While offline, the last decision is kept.
     */
    private ImageQuality determineImageQuality() {
        if (!ConnectivityUtils.isConnected(mContext)) {
            return mLastImageQuality;
        } else if (!ConnectivityUtils.isConnectedFast(mContext)) {
            // Each connected call overwrites the stored quality, so a slow connection followed by
            // going offline keeps serving the lower quality URI.
            mLastImageQuality = ImageQuality.BAD;
        } else {
            mLastImageQuality = ImageQuality.GOOD;
        }
        return mLastImageQuality;
    }
}

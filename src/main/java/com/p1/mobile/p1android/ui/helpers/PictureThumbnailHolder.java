package com.p1.mobile.p1android.ui.helpers;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;

import com.p1.mobile.p1android.P1Application;
import com.p1.mobile.p1android.content.Content;
import com.p1.mobile.p1android.content.ContentHandler;
import com.p1.mobile.p1android.content.IContentRequester;
import com.p1.mobile.p1android.content.Picture;
import com.p1.mobile.p1android.content.logic.ReadPicture;

import java.util.List;

/**
 * A square cell of a picture grid, showing the picture's square thumbnail. The holders are
 * registered requesters, so their owner removes them when its view goes.
 */
public class PictureThumbnailHolder implements IContentRequester {
    private final ImageView mImageView;
    private String mLoadedUrl;

    private PictureThumbnailHolder(ImageView imageView) {
        mImageView = imageView;
    }

    /**
     * Shows the picture in convertView, or in a new cell of this size whose holder is added to
     * holders; answers the cell.
     */
    public static View getView(Context context, View convertView, int size, List<PictureThumbnailHolder> holders,
            String pictureId) {
        PictureThumbnailHolder holder;
        if (convertView == null) {
            ImageView imageView = new ImageView(context);
            imageView.setLayoutParams(new AbsListView.LayoutParams(size, size));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            holder = new PictureThumbnailHolder(imageView);
            imageView.setTag(holder);
            holders.add(holder);
            convertView = imageView;
        } else {
            holder = (PictureThumbnailHolder) convertView.getTag();
            ContentHandler.getInstance().removeRequester(holder);
        }
        holder.mLoadedUrl = null;
        holder.mImageView.setImageDrawable(null);
        holder.contentChanged(ReadPicture.requestPicture(pictureId, holder));
        return convertView;
    }

    @Override
    public void contentChanged(Content content) {
        Picture.PictureIOSession io = ((Picture) content).getIOSession();
        String url;
        try {
            url = io.isValid() ? io.getImageUrl(Picture.ImageFormat.IMAGE_SQUARE_180) : null;
        } finally {
            io.close();
        }
        // A later update of the same picture does not load the image again.
        if (url != null && !url.equals(mLoadedUrl)) {
            mLoadedUrl = url;
            P1Application.imageLoader.loadImage(Uri.parse(url), mImageView);
        }
    }
}

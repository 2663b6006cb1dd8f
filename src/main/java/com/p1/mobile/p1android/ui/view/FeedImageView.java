package com.p1.mobile.p1android.ui.view;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Takes the full width and the height that the picture's size gives for it, so a feed row has its
 * final height before the image arrives.
 */
public class FeedImageView extends ImageView {

	private Point mImageSize;

	public FeedImageView(Context context) {
		super(context);
	}

	public FeedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** The picture's width (x) and height (y); null or an empty size leaves the height to the image. */
	public void setImageSize(Point size) {
		mImageSize = size;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mImageSize == null || mImageSize.x <= 0) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		int width = MeasureSpec.getSize(widthMeasureSpec);
		setMeasuredDimension(width, (int) ((long) width * mImageSize.y / mImageSize.x));
	}
}

package com.p1.mobile.p1android.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.p1.mobile.p1android.R;
import com.p1.mobile.p1android.ui.helpers.FeedItem;

/**
 * Root of a feed row. While its share uploads (FeedItem.UPLOADING) or after the upload failed
 * (FeedItem.FAILED) the row is veiled with a short note and its children get no touches; a tap on
 * a failed row retries the upload through the FeedItem in its tag.
 */
public class FeedLinearLayout extends LinearLayout {

	private int mState = FeedItem.NORMAL;
	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private final View.OnClickListener mRetryListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			((FeedItem) getTag()).retrySendingShare();
		}
	};

	public FeedLinearLayout(Context context) {
		super(context);
		init();
	}

	public FeedLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		mTextPaint.setColor(Color.DKGRAY);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16,
				getResources().getDisplayMetrics()));
	}

	public void setState(int state) {
		mState = state;
		setOnClickListener(state == FeedItem.FAILED ? mRetryListener : null);
		setClickable(state != FeedItem.NORMAL);
		invalidate();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return mState != FeedItem.NORMAL || super.onInterceptTouchEvent(ev);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mState != FeedItem.NORMAL) {
			canvas.drawColor(0xAAFFFFFF);
			String note = getResources().getString(
					mState == FeedItem.FAILED ? R.string.feed_upload_failed : R.string.feed_uploading);
			canvas.drawText(note, getWidth() / 2f, getHeight() / 2f, mTextPaint);
		}
	}
}

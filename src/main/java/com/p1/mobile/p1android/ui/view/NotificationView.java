/*
 * Shows an unread count on a bell icon: while the count is zero the bell drawable is drawn,
 * otherwise a red circle with the number replaces it. The count comes from the account content
 * when the view attaches, and later account updates arrive through contentChanged until detaching
 * removes the view as requester. Each change of the count plays a half flip with a shrink, redraws
 * at the midpoint, then flips back to full size.
 */
package com.p1.mobile.p1android.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.p1.mobile.p1android.R;
import com.p1.mobile.p1android.content.Account;
import com.p1.mobile.p1android.content.Content;
import com.p1.mobile.p1android.content.ContentHandler;
import com.p1.mobile.p1android.content.IContentRequester;
import com.p1.mobile.p1android.content.logic.ReadAccount;
import com.p1.mobile.p1android.ui.widget.P1TypefaceManager;

public class NotificationView extends ImageView implements IContentRequester {

	public static final String TAG = NotificationView.class.getSimpleName();
	
	/**
	 * Static, so every NotificationView in the process shares one count; whichever instance
	 * receives an update changes what all of them draw on their next redraw.
	 */
	private static int sNotificationNumber = 0;
	
	private Paint mCirclePaint;
	private Paint mTextPaint;
	private Rect mBounds = new Rect();
	
	public NotificationView(Context context) {
		super(context);
		init(context);
	}

	public NotificationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public NotificationView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Passes the account returned by the request straight to contentChanged, so the badge
		// reflects data already on hand without waiting for a change callback.
		contentChanged(ReadAccount.requestAccount(this));
	}
	
	@Override 
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		ContentHandler.getInstance().removeRequester(this);
	}
	
	private void init(Context context) {
		setImageResource(R.drawable.ic_bell);
		mCirclePaint = new Paint();
		mCirclePaint.setColor(Color.RED);
		mCirclePaint.setAntiAlias(true);
		
		mTextPaint = new Paint();
		mTextPaint.setColor(Color.WHITE);
		mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics()));
		mTextPaint.setTypeface(P1TypefaceManager.getTypeface(context, Typeface.NORMAL));
		mTextPaint.setSubpixelText(true);
		mTextPaint.setAntiAlias(true);
		
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if (sNotificationNumber == 0) {
			super.onDraw(canvas);
		}
		else {
			
			int height = getMeasuredHeight();
			int width =  getMeasuredWidth();
			
			// Radius is half the smaller padded side, with the int division done before the float
			// cast; a 48x48 view with 8 px padding on every side gives min(32, 32) / 2 = 16.
			float r = (float) (Math.min(height-getPaddingTop()-getPaddingBottom(), width-getPaddingLeft()-getPaddingRight())/2);
			canvas.drawCircle(width/2, height/2, r, mCirclePaint);
			String n = "" + sNotificationNumber;
			mTextPaint.getTextBounds(n, 0, n.length(), mBounds);
			// Subtracting the text bounds centre puts the visual centre of the digits, not the
			// baseline, at the view centre.
			canvas.drawText(n, width/2-mBounds.centerX(), height/2-mBounds.centerY(), mTextPaint);
		}
	}
	
	@Override
	public void contentChanged(Content content) {
		Account.AccountIOSession io = ((Account) content).getIOSession();
		try {
			if (io.isValid()) {
				int oldNotificationNumber = sNotificationNumber;
				sNotificationNumber = io.getUnreadNotifications();
				// A pending streetstyle adds one, so 3 unread notifications plus a pending
				// streetstyle show 4.
				if (io.hasPendingStreetstyle())
					sNotificationNumber++;
				
				// Only a change animates: the first half turns the view 180 degrees and shrinks
				// it, and its end listener redraws with the new count and runs the second half,
				// which turns another 180 degrees and restores the scale.
				if (oldNotificationNumber != sNotificationNumber)
					ViewPropertyAnimator
						.animate(this)
						.rotationYBy(180)
						.scaleY(0.8f)
						.setDuration(200)
						.setInterpolator(new AnticipateInterpolator())
						.setListener(new Animator.AnimatorListener() {
							
							@Override
							public void onAnimationStart(Animator animation) {}
							
							@Override
							public void onAnimationRepeat(Animator animation) {}
							
							@Override
							public void onAnimationEnd(Animator animation) {
								invalidate();
								ViewPropertyAnimator
									.animate(NotificationView.this)
									.rotationYBy(180)
									.scaleY(1)
									.setInterpolator(new OvershootInterpolator())
									.setDuration(200)
									.setListener(null);
							}
							
							@Override
							public void onAnimationCancel(Animator animation) {}
						});
			}
		}
		finally {
			// Closed in finally so the session is released even when the data is invalid or a
			// getter throws.
			io.close();
		}
	}

}

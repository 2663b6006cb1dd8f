package com.p1.mobile.p1android.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.p1.mobile.p1android.util.DensityUtil;

/**
 * Tells its listener when the soft keyboard opens or closes, seen as the frame's height shrinking
 * or growing by more than 100dp while its width stays the same (so a rotation does not count).
 */
public class KeyboardDetectorFrameLayout extends FrameLayout {

	public interface IKeyboardChanged {
		void onKeyboardShown();

		void onKeyboardHidden();
	}

	private IKeyboardChanged mListener;

	public KeyboardDetectorFrameLayout(Context context) {
		super(context);
	}

	public KeyboardDetectorFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setKeyboardStateChangedListener(IKeyboardChanged listener) {
		mListener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (mListener == null || w != oldw) {
			return;
		}
		int threshold = DensityUtil.dip2px(getContext(), 100);
		if (oldh - h > threshold) {
			mListener.onKeyboardShown();
		} else if (h - oldh > threshold) {
			mListener.onKeyboardHidden();
		}
	}
}

package com.p1.mobile.p1android.ui.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's pull-to-refresh container; Utils.initSwipeRefreshLayout gives it the app's colours.
 */
public class SwipeRefreshLayout extends android.support.v4.widget.SwipeRefreshLayout {

	public SwipeRefreshLayout(Context context) {
		super(context);
	}

	public SwipeRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}

package com.p1.mobile.p1android.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.p1.mobile.p1android.R;
import com.p1.mobile.p1android.ui.listeners.NavigationListener;
import com.p1.mobile.p1android.ui.listeners.OnBackPressedListener;
import com.p1.mobile.p1android.util.FlurryLogger;

/**
 * The bottom tab bar. Its tab buttons are children declared in the layout; a click tells the
 * hosting NavigationListener which screen to show and marks that tab selected. The camera button
 * opens another activity and so never becomes the selected tab.
 */
public class NavigationBar extends LinearLayout implements View.OnClickListener, OnBackPressedListener {

	private static final int[] BUTTON_IDS = { R.id.navigation_feed, R.id.navigation_browse,
			R.id.navigation_camera, R.id.navigation_me, R.id.navigation_chat };

	private int mSelectedId = R.id.navigation_feed;

	public NavigationBar(Context context) {
		super(context);
	}

	public NavigationBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		for (int id : BUTTON_IDS) {
			View button = findViewById(id);
			if (button != null) {
				button.setOnClickListener(this);
				button.setSelected(id == mSelectedId);
			}
		}
	}

	@Override
	public void onClick(View v) {
		NavigationListener listener = (NavigationListener) getContext();
		switch (v.getId()) {
		case R.id.navigation_feed:
			FlurryLogger.logTabBarButtonClick(FlurryLogger.TABBAR_FEED_BUTTON);
			listener.navigateToFeed();
			break;
		case R.id.navigation_browse:
			FlurryLogger.logTabBarButtonClick(FlurryLogger.TABBAR_BROWSE_BUTTON);
			listener.navigateToBrowse();
			break;
		case R.id.navigation_camera:
			FlurryLogger.logTabBarButtonClick(FlurryLogger.TABBAR_SHARE_BUTTON);
			listener.navigateToCamera();
			return;
		case R.id.navigation_me:
			FlurryLogger.logTabBarButtonClick(FlurryLogger.TABBAR_FOLLOWER_BUTTON);
			listener.navigateToMe();
			break;
		case R.id.navigation_chat:
			FlurryLogger.logTabBarButtonClick(FlurryLogger.TABBAR_CHAT_BUTTON);
			listener.navigateToChat();
			break;
		default:
			return;
		}
		findViewById(mSelectedId).setSelected(false);
		mSelectedId = v.getId();
		v.setSelected(true);
	}

	/**
	 * Back on any tab but the feed goes to the feed; on the feed it is not handled here.
	 */
	@Override
	public boolean onBackPressed() {
		if (mSelectedId == R.id.navigation_feed) {
			return false;
		}
		onClick(findViewById(R.id.navigation_feed));
		return true;
	}

	/**
	 * Slides the bar down out of sight, or back up.
	 */
	public void showNavigationBar(boolean show, boolean animate) {
		float y = show ? 0 : getHeight();
		ViewPropertyAnimator.animate(this).cancel();
		if (animate) {
			ViewPropertyAnimator.animate(this).translationY(y);
		} else {
			ViewHelper.setTranslationY(this, y);
		}
	}
}

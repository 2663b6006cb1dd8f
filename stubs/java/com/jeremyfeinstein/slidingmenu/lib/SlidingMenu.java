// Stand-in for the SlidingMenu library (com.jeremyfeinstein.slidingmenu), which no registry serves:
// a small working replacement that holds the above and behind views and shows or hides the menu.
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

/**
 * The above (content) view fills the frame; the behind (menu) view is laid over it on the side
 * given by the mode, as wide as the frame less the behind offset, and is visible only while the
 * menu is showing. Shadow, fade, above offset and touch mode are stored only.
 */
public class SlidingMenu extends FrameLayout {
    public static final int LEFT = 0;
    public static final int RIGHT = 1;

    public interface OnClosedListener {
        void onClosed();
    }

    private View mContent;
    private View mMenu;
    private boolean mMenuShowing;
    private OnClosedListener mOnClosedListener;
    private int mMode = LEFT;
    private int mBehindOffset;
    private int mAboveOffset;
    private int mShadowWidth;
    private int mShadowDrawableRes;
    private float mFadeDegree;
    private int mTouchModeAbove;

    public SlidingMenu(Context context) {
        super(context);
    }

    public void setContent(View view) {
        if (mContent != null) {
            removeView(mContent);
        }
        mContent = view;
        addView(view, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setMenu(View view) {
        if (mMenu != null) {
            removeView(mMenu);
        }
        mMenu = view;
        view.setVisibility(mMenuShowing ? VISIBLE : GONE);
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void showMenu() {
        mMenuShowing = true;
        if (mMenu != null) {
            mMenu.setVisibility(VISIBLE);
        }
    }

    /** There is only one menu here; the secondary one is the same. */
    public void showSecondaryMenu() {
        showMenu();
    }

    public void showContent() {
        if (!mMenuShowing) {
            return;
        }
        mMenuShowing = false;
        if (mMenu != null) {
            mMenu.setVisibility(GONE);
        }
        if (mOnClosedListener != null) {
            mOnClosedListener.onClosed();
        }
    }

    public void toggle() {
        if (mMenuShowing) {
            showContent();
        } else {
            showMenu();
        }
    }

    public boolean isMenuShowing() {
        return mMenuShowing;
    }

    public void setOnClosedListener(OnClosedListener listener) {
        mOnClosedListener = listener;
    }

    public void setMode(int mode) {
        mMode = mode;
        requestLayout();
    }

    public void setBehindOffsetRes(int resId) {
        mBehindOffset = getResources().getDimensionPixelSize(resId);
        requestLayout();
    }

    public void setAboveOffsetRes(int resId) {
        mAboveOffset = getResources().getDimensionPixelSize(resId);
    }

    public void setShadowWidthRes(int resId) {
        mShadowWidth = getResources().getDimensionPixelSize(resId);
    }

    public void setShadowDrawable(int resId) {
        mShadowDrawableRes = resId;
    }

    public void setFadeDegree(float degree) {
        mFadeDegree = degree;
    }

    public void setTouchModeAbove(int mode) {
        mTouchModeAbove = mode;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mMenu != null) {
            LayoutParams lp = (LayoutParams) mMenu.getLayoutParams();
            lp.width = Math.max(0, MeasureSpec.getSize(widthMeasureSpec) - mBehindOffset);
            lp.gravity = mMode == LEFT ? Gravity.LEFT : Gravity.RIGHT;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}

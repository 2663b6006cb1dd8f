// Stand-in for the SlidingMenu library (com.jeremyfeinstein.slidingmenu), which no registry serves:
// the helper an activity forwards to; it puts the above and behind views into one SlidingMenu.
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingActivityHelper {
    private final Activity mActivity;
    private SlidingMenu mSlidingMenu;
    private View mViewAbove;
    private boolean mSlidingActionBarEnabled = true;

    public SlidingActivityHelper(Activity activity) {
        mActivity = activity;
    }

    public void onCreate(Bundle savedInstanceState) {
        mSlidingMenu = new SlidingMenu(mActivity);
    }

    /**
     * Moves the above view out of the activity's content into the SlidingMenu, which takes its
     * place, then opens the menu if the bundle's "SlidingActivityHelper.open" is true.
     */
    public void onPostCreate(Bundle savedInstanceState) {
        if (mViewAbove != null) {
            ViewGroup parent = (ViewGroup) mViewAbove.getParent();
            parent.removeView(mViewAbove);
            mSlidingMenu.setContent(mViewAbove);
            parent.addView(mSlidingMenu, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        if (savedInstanceState != null && savedInstanceState.getBoolean("SlidingActivityHelper.open")) {
            showMenu();
        } else {
            showContent();
        }
    }

    public void setSlidingActionBarEnabled(boolean slidingActionBarEnabled) {
        mSlidingActionBarEnabled = slidingActionBarEnabled;
    }

    /** Finds views in the behind view as soon as it is set, and in the above view after onPostCreate. */
    public View findViewById(int id) {
        return mSlidingMenu.findViewById(id);
    }

    public void registerAboveContentView(View view, ViewGroup.LayoutParams params) {
        mViewAbove = view;
    }

    public void setBehindContentView(View view, ViewGroup.LayoutParams layoutParams) {
        mSlidingMenu.setMenu(view);
    }

    public SlidingMenu getSlidingMenu() {
        return mSlidingMenu;
    }

    public void toggle() {
        mSlidingMenu.toggle();
    }

    public void showContent() {
        mSlidingMenu.showContent();
    }

    public void showMenu() {
        mSlidingMenu.showMenu();
    }

    public void showSecondaryMenu() {
        mSlidingMenu.showSecondaryMenu();
    }

    /** Back closes an open menu; any other key-up is left to the activity. */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && mSlidingMenu.isMenuShowing()) {
            showContent();
            return true;
        }
        return false;
    }
}

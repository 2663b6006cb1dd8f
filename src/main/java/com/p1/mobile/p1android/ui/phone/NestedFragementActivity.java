/*
 * Back presses first pop the child back stack of the fragment tagged MAIN_FRAG while it is visible
 * and holds more than one entry, finishing if nothing pops; otherwise default back handling runs.
 */
package com.p1.mobile.p1android.ui.phone;

import android.support.v4.app.Fragment;

public abstract class NestedFragementActivity extends FlurryActivity {
    protected static final String MAIN_FRAG = "main_frag!";

    @Override
    public void onBackPressed() {
        Fragment f = getSupportFragmentManager().findFragmentByTag(MAIN_FRAG);
        if (f != null &&
                f.isVisible() &&
                f.getChildFragmentManager().getBackStackEntryCount() > 1) {
            if (!f.getChildFragmentManager().popBackStackImmediate())
                finish();
        } else
            super.onBackPressed();
    }
}

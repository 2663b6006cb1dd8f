/*
 * Picks the title from the "type" extra, then adds FollowingFragment for the logged-in user only
 * when no fragment is found under MAIN_FRAG, which keeps a restored one.
 */
package com.p1.mobile.p1android.ui.phone;

import android.os.Bundle;

import com.p1.mobile.p1android.R;
import com.p1.mobile.p1android.content.FollowList;
import com.p1.mobile.p1android.net.NetworkUtilities;
import com.p1.mobile.p1android.ui.fragment.FollowingFragment;

/**
 * Hosts FollowingFragment for the logged-in user. The "type" extra is "followers" or "following".
 */
public class FollowListActivity extends NestedFragementActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_wrapper_activity);
        showUpButton();

        String type = getIntent().getStringExtra("type");
        // Any type other than FollowList.FOLLOWERS, null included, gets the Following title. The
        // type itself goes to the fragment unchanged.
        setActionBarTitle(FollowList.FOLLOWERS.equals(type) ? R.string.followers : R.string.following);
        if (getSupportFragmentManager().findFragmentByTag(MAIN_FRAG) == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container,
                    FollowingFragment.newInstance(NetworkUtilities.getLoggedInUserId(), type), MAIN_FRAG).commit();
        }
    }
}

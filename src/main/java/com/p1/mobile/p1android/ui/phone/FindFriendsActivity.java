/*
 * Creates FindFriendsFragment only when none is found under MAIN_FRAG, so a re-created activity
 * keeps the restored fragment. It sets itself as the fragment's follow-list listener on every
 * creation, including for a restored fragment. The navigation callbacks forward to Utils helpers.
 * switchToFindFriends does nothing, and a contextual back finishes the activity.
 */
package com.p1.mobile.p1android.ui.phone;

import android.os.Bundle;

import com.p1.mobile.p1android.R;
import com.p1.mobile.p1android.ui.fragment.FindFriendsFragment;
import com.p1.mobile.p1android.ui.fragment.FollowListListener;
import com.p1.mobile.p1android.ui.listeners.ContextualBackListener;
import com.p1.mobile.p1android.ui.listeners.OnStartProfileListener;
import com.p1.mobile.p1android.util.FlurryLogger;
import com.p1.mobile.p1android.util.Utils;

/**
 * Hosts FindFriendsFragment: recommended users, and in FULL mode the search box and the address-book
 * header. The "mode" extra is a Mode ordinal.
 */
public class FindFriendsActivity extends NestedFragementActivity implements OnStartProfileListener,
        FollowListListener, ContextualBackListener {

    /** The order matters: FindFriendsFragment indexes values() with the ordinal. */
    public static enum Mode {
        FULL, LIST_ONLY
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_wrapper_activity);
        showUpButton();
        FlurryLogger.logFindFriendsEntered();

        FindFriendsFragment frag = (FindFriendsFragment) getSupportFragmentManager().findFragmentByTag(MAIN_FRAG);
        if (frag == null) {
            // When the intent has no "mode" extra, FULL's ordinal is passed.
            frag = FindFriendsFragment.newInstance(getIntent().getIntExtra("mode", Mode.FULL.ordinal()));
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, frag, MAIN_FRAG).commit();
        }
        frag.setFollowListListener(this);
    }

    @Override
    public void startUserProfileActivity(String id) {
        Utils.openProfile(this, id);
    }

    @Override
    public void switchToFollower() {
        Utils.startFollowersActivity(this);
    }

    @Override
    public void switchToFollowing() {
        Utils.startFollowingActivity(this);
    }

    @Override
    public void switchToAddressBook() {
        Utils.startAddressBookActivity(this);
    }

    @Override
    public void switchToFindFriends() {
    }

    @Override
    public void onContextualBack() {
        // A contextual back from the fragment closes the whole screen.
        finish();
    }
}

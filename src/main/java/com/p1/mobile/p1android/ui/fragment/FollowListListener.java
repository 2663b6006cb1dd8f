/*
 * Callbacks a host implements to switch between follower, following, address-book and find-friends
 * views.
 */
package com.p1.mobile.p1android.ui.fragment;

public interface FollowListListener {
    
    public void switchToFollower();
    
    public void switchToFollowing();

    public void switchToAddressBook();

    public void switchToFindFriends();
    
}

package com.p1.mobile.p1android.ui.listeners;

/**
 * This interaction is created to avoid interactions between Fragments. Implement this interface inside your Activity
 * provide a method to start a user profile. Call this method as {@link Fragment} if you need to start your profile. The
 * background here is that if there is no activity this Fragment will fail.
 */
public interface OnStartProfileListener {
	/**
	 * The id is a user id; AddressBookActivity passes it to Utils.openProfile.
	 */
	void startUserProfileActivity(String id);
}

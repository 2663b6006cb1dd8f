/*
 * Six no-argument navigateTo methods plus two showNavigationBar overloads, the second adding a
 * resetToFeed flag.
 */
package com.p1.mobile.p1android.ui.listeners;

public interface NavigationListener {
	void navigateToBrowse();

	void navigateToCamera();

	void navigateToMe();

	void showNavigationBar(boolean show);

	void navigateToFeed();

	void navigateToChat();

	void navigateToNotifications();

	void showNavigationBar(boolean show, boolean resetToFeed);
}

package com.p1.mobile.p1android.ui.listeners;

/**
 * When a {@link ContextualBackListener} is in the chain, {@link FragmentActivity#onBackPressed()} wont be called. You
 * can implement your own handling of onContextualBack it however you want.
 */
public interface ContextualBackListener {
	/**
	 * Gets called when a contextual back event occurs.
	 */
	void onContextualBack();
}

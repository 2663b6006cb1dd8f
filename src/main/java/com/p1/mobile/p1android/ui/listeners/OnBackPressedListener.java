package com.p1.mobile.p1android.ui.listeners;

/**
 * Implement the listener in a {@link Fragment} to allocate the {@link FragmentActivity#onBackPressed()} to the
 * {@link Fragment}
 */
public interface OnBackPressedListener {
	/**
	 * The boolean result is returned to whatever dispatched the back press.
	 */
	boolean onBackPressed();
}

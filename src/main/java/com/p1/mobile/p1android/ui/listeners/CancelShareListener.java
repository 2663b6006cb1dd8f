/*
 * Callback contract with a single no-argument onCancelShare method.
 */
package com.p1.mobile.p1android.ui.listeners;

public interface CancelShareListener {
	void onCancelShare();
}

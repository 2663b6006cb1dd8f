/*
 * Callback contract with a single no-argument onViewMeasured method.
 */
package com.p1.mobile.p1android.ui.listeners;

public interface OnViewMeasuredListener {
	void onViewMeasured();
}

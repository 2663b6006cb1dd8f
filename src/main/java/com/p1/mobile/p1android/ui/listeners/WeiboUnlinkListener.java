/*
 * Callback contract reporting an unlink outcome through separate success and failure methods.
 */
package com.p1.mobile.p1android.ui.listeners;

public interface WeiboUnlinkListener {
	void weiboUnlinkSuccessful();

	void weiboUnlinkFailed();
}

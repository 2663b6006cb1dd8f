/*
 * Callback contract reporting a link outcome through separate success and failure methods.
 */
package com.p1.mobile.p1android.ui.listeners;

public interface WeiboLinkListener {
	void weiboLinkSuccessful();

	void weiboLinkFailed();
}

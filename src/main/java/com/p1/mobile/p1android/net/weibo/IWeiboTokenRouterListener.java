package com.p1.mobile.p1android.net.weibo;

/** Where WeiboTokenRerouter reports, on the UI thread, what a Weibo token leads to. Exactly one call per route. */
public interface IWeiboTokenRouterListener {

	/** The Weibo account is linked to an account, whose auth data is now stored. */
	void onSuccessfulWeiboLogin();

	void onWeiboFailure();

	/** No account is linked to this Weibo account yet. */
	void onUnlinkedWeiboDetected(String weiboAuthToken, String weiboUserId);
}

/*
 * Connects the Weibo signup flow. The constructor builds a bearer-auth network from the Weibo
 * access token and keeps the injected preloader and account creator. preload and createAccount
 * re-initiate those tasks with the inherited signup data and run each one on a new
 * AsyncTaskLogicRunner. Preloading uses the non-authenticated network, while account creation uses
 * the bearer one.
 */
package com.p1.mobile.p1android.signup;

import com.p1.mobile.p1android.net.BearerAuthNetwork;
import com.p1.mobile.p1android.net.Network;
import com.p1.mobile.p1android.net.NonAuthNetwork;
import com.p1.mobile.p1android.util.AsyncTaskLogicRunner;

import java.io.Serializable;
import java.util.List;

public class WeiboProcess extends SignupProcess implements Serializable{
	
	public final static String TAG = WeiboProcess.class.getSimpleName();

	private Network		mAuthNetwork;
	private Network		mNonAuthNetwork = new NonAuthNetwork();

	private String					mWeiboUserId;
	private String					mWeiboAccessToken;

	private WeiboPreloader			mPreloader;
	private WeiboAccountCreator		mCreator;

	public WeiboProcess(String accessToken, String userId, WeiboPreloader preloader, WeiboAccountCreator creator) {
		// The same Weibo token serves as the bearer credential for the signup request and as the
		// Weibo API token for preloading.
		mAuthNetwork = new BearerAuthNetwork(accessToken);
		mWeiboAccessToken = accessToken;
		mWeiboUserId = userId;
		mPreloader = preloader;
		mCreator = creator;
	}

	@Override
	public void preload(PreloadCallback callback) {
		mPreloader.initiate(data, mNonAuthNetwork, callback, mWeiboAccessToken, mWeiboUserId).runOn(new AsyncTaskLogicRunner());
	}

	@Override
	public void createAccount(AccountCreationCallback accountCreationCallback) {
		mCreator.initiate(data, mAuthNetwork, accountCreationCallback).runOn(new AsyncTaskLogicRunner());
	}

	/**
	 * This process does not support contact matching, so callers must not ask it for the matches.
	 */
	@Override
	public boolean hasContactMatchStep() {
		return false;
	}

	@Override
	public List<Integer> getMatchedContacts() {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean mayModifyEmail() {
		return true;
	}

	@Override
	public boolean mayModifyPassword() {
		return true;
	}

}

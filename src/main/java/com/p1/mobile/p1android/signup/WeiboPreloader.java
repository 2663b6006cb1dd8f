/*
 * Fills signup data from a Weibo account in the background. It fetches the Weibo user over the
 * non-authenticated network, starts preloading the profile picture, maps the Weibo gender code
 * onto the signup gender, then tries to fetch the email and waits for the picture to load. Success
 * depends only on the user fetch, and onPostExecute reports completion or failure to the callback.
 */
package com.p1.mobile.p1android.signup;

import com.p1.mobile.p1android.net.Network;
import com.p1.mobile.p1android.net.weibo.WeiboMethods;
import com.p1.mobile.p1android.util.FlurryLogger;

public class WeiboPreloader extends ImagePreloader {

	public final static String TAG = WeiboPreloader.class.getSimpleName();
	
	private transient SignupData	mSignupData;
	private transient Network		mNonAuthNetwork;
	private transient PreloadCallback	mCallback;
	private transient String		mWeiboAccessToken;
	private transient String		mWeiboUserId;
	private transient boolean		mSuccess;

	public WeiboPreloader initiate(SignupData data, Network nonAuthNW, PreloadCallback callback, String accessToken, String weiboUserID) {
		mSignupData = data;
		mNonAuthNetwork = nonAuthNW;
		mCallback = callback;
		mWeiboAccessToken = accessToken;
		mWeiboUserId = weiboUserID;
		mSuccess = false;

		return this;
	}

	@Override
	public void onPreExecute() {
		mCallback.showLoading();
	}

	@Override
	public void doInBackground() {
		// The picture preload must be started before waitForPictureLoad. A failed email fetch is
		// ignored, so it cannot change mSuccess.
		fillGenderAndPicture();
		fillEmail();
		waitForPictureLoad();
	}

	@Override
	public void onPostExecute() {
		mCallback.hideLoading();
		if (mSuccess)
			mCallback.preloadCompleted();
		else {
			mCallback.preloadFailed();
		}
	}

	private void fillGenderAndPicture() {
		try {
			final WeiboMethods.TinyWeiboUser weiboUser = WeiboMethods.getWeiboUser(mNonAuthNetwork, mWeiboUserId, mWeiboAccessToken);
			preloadProfilePicture(weiboUser.getProfilePictureUrl());
			// Only "m" and "f" are mapped; any other code, including null, leaves mGender
			// unchanged.
			if ("m".equals(weiboUser.getWeiboGender()))
				mSignupData.mGender = "male";
			else if ("f".equals(weiboUser.getWeiboGender()))
				mSignupData.mGender = "female";
			// Reached only if the user fetch and the start of the picture preload did not throw.
			mSuccess = true;
		} catch (final Exception e) {
			FlurryLogger.logFailedWeiboPreload();
		}
	}

	private void fillEmail() {
		try {
			// Any exception is swallowed here, leaving mEmail as it was and mSuccess unaffected.
			mSignupData.mEmail = WeiboMethods.getWeiboEmail(mNonAuthNetwork, mWeiboAccessToken);
		} catch (final Exception e) {
		}

	}

	@Override
	protected SignupData getSignupData() {
		return mSignupData;
	}
}

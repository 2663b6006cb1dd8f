/*
 * Runs Weibo sign-up as an AsyncTaskLogic. initiate stores the signup data, network and callback
 * and resets the outcome. onPreExecute shows loading. doInBackground posts the Weibo signup entity
 * to the server and installs the returned auth data in the application. onPostExecute hides
 * loading and then either starts the main activity or reports the recorded failure. The result
 * passes from the background step to onPostExecute only through mSuccessful and mFailure, so
 * initiate must run before each execution.
 */
package com.p1.mobile.p1android.signup;

import com.google.gson.JsonObject;
import com.p1.mobile.p1android.P1Application;
import com.p1.mobile.p1android.content.parsing.AuthenticationParser;
import com.p1.mobile.p1android.io.model.AuthData;
import com.p1.mobile.p1android.net.Network;
import com.p1.mobile.p1android.net.NetworkException;
import com.p1.mobile.p1android.net.NetworkUtilities;
import com.p1.mobile.p1android.util.AsyncTaskLogic;
import com.p1.mobile.p1android.util.FlurryLogger;

public class WeiboAccountCreator extends AsyncTaskLogic {

	private transient boolean			mSuccessful;
	private transient SignupData		mSignupData;
	private transient AccountCreationCallback mCallback;
	private transient Network			mNetwork;

	private transient AccountCreationCallback.AccountCreationFailure	mFailure;

	public WeiboAccountCreator initiate(SignupData data, Network network, AccountCreationCallback callback) {
		mSignupData = data;
		mCallback = callback;
		mNetwork = network;
		// Both outcome fields are reset so a reused instance does not carry a previous run's
		// success or failure into onPostExecute.
		mSuccessful = false;

		mFailure = null;

		return this;
	}

	@Override
	public void onPreExecute() {
		mCallback.showLoading();
	}

	@Override
	public void doInBackground() {
		createAccount();
	}

	@Override
	public void onPostExecute() {
		mCallback.hideLoading();
		if (mSuccessful) {
			mCallback.startMainActivity();
		} else {
			mCallback.failedAccountCreation(mFailure);
		}
	}

	protected void createAccount() {
		try {
			JsonObject data;
			data = mNetwork.makeBatchRequest(NetworkUtilities.getServerUrl() + "/v2/weibo/signup", SignupMultipartFactory.createWeiboSignupEntity(mSignupData));
			final AuthData authData = AuthenticationParser.parseAuthData(data);
			P1Application.getInstance().changeAuthData(authData);
			// Set only after the auth data has been parsed and installed, so a
			// NullPointerException in those steps leaves the run unsuccessful with mFailure set to
			// UNKNOWN.
			mSuccessful = true;
			FlurryLogger.logSuccessfulAuthentication(FlurryLogger.AUTHENTICATION_NEW_WEIBO);
		} catch (final NetworkException e) {
			// Only a bad-request response whose body contains EMAIL_ALREADY_EXISTS maps to
			// EMAIL_TAKEN; any other bad request falls through to UNKNOWN.
			if (e instanceof NetworkException.BadRequestException
					&& ((NetworkException.BadRequestException) e).getResponseString().contains("EMAIL_ALREADY_EXISTS")) {
				mFailure = AccountCreationCallback.AccountCreationFailure.EMAIL_TAKEN;
			} else if (e instanceof NetworkException.NetworkFailureException) {
				mFailure = AccountCreationCallback.AccountCreationFailure.NO_NETWORK;
			} else {
				mFailure = AccountCreationCallback.AccountCreationFailure.UNKNOWN;
			}
		} catch (NullPointerException e) {
			mFailure = AccountCreationCallback.AccountCreationFailure.UNKNOWN;
		}
	}
}

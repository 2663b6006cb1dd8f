package com.p1.mobile.p1android.net.weibo;

import android.os.AsyncTask;

import com.google.gson.JsonObject;
import com.p1.mobile.p1android.P1Application;
import com.p1.mobile.p1android.content.parsing.AuthenticationParser;
import com.p1.mobile.p1android.io.model.AuthData;
import com.p1.mobile.p1android.net.BearerAuthNetwork;
import com.p1.mobile.p1android.net.NetworkException;
import com.p1.mobile.p1android.net.NetworkUtilities;
import com.p1.mobile.p1android.util.FlurryLogger;

/** Logs in with a Weibo token when the Weibo account is linked, else reports it unlinked. */
public class WeiboTokenRerouter {

	private enum Route {
		LOGGED_IN, UNLINKED, FAILED
	}

	/** Must be called on the UI thread; the listener is called there too. */
	public static void routeWeibo(final String weiboAccessToken, final String weiboUid, final IWeiboTokenRouterListener listener) {
		new AsyncTask<Void, Void, Route>() {

			@Override
			protected Route doInBackground(Void... params) {
				JsonObject body = new JsonObject();
				body.addProperty("uid", weiboUid);
				try {
					// The Weibo token is the bearer, as for Weibo signup.
					JsonObject result = new BearerAuthNetwork(weiboAccessToken).makePostRequest(
							NetworkUtilities.getServerUrl() + "/v2/weibo/login", body);
					AuthData authData = AuthenticationParser.parseAuthData(result);
					P1Application.getInstance().changeAuthData(authData);
					FlurryLogger.logSuccessfulAuthentication(FlurryLogger.AUTHENTICATION_EXISTING_WEIBO);
					return Route.LOGGED_IN;
				} catch (NetworkException.NotFoundException e) {
					return Route.UNLINKED;
				} catch (RuntimeException e) {
					return Route.FAILED;
				}
			}

			@Override
			protected void onPostExecute(Route route) {
				switch (route) {
				case LOGGED_IN:
					listener.onSuccessfulWeiboLogin();
					break;
				case UNLINKED:
					listener.onUnlinkedWeiboDetected(weiboAccessToken, weiboUid);
					break;
				default:
					listener.onWeiboFailure();
					break;
				}
			}
		}.execute();
	}
}

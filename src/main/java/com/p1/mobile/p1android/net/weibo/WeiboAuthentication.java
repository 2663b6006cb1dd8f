/*
 * Sends the OAuth authorization-code grant as form parameters to the Weibo token endpoint over the
 * non-auth network, then maps the JSON answer onto WeiboAuthData with Gson. The endpoint base
 * comes from WeiboMethods, so the "p1pref" setting can point it elsewhere.
 */
package com.p1.mobile.p1android.net.weibo;

import android.util.Log;

import com.google.gson.Gson;
import com.p1.mobile.p1android.io.model.WeiboAuthData;
import com.p1.mobile.p1android.net.NetworkUtilities;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/** Exchanges a Weibo OAuth code for a Weibo access token. */
public class WeiboAuthentication {

	public static final String TAG = WeiboAuthentication.class.getSimpleName();

	private static final String CLIENT_ID = "YOUR_WEIBO_APP_KEY";
	private static final String CLIENT_SECRET = "YOUR_WEIBO_APP_SECRET";
	private static final String REDIRECT_URI = "http://social-app.example/weibo/authorize";

	/** Blocking. Returns null on any failure. */
	public static WeiboAuthData getWeiboAuthData(String oauthCode) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("client_id", CLIENT_ID));
		params.add(new BasicNameValuePair("client_secret", CLIENT_SECRET));
		params.add(new BasicNameValuePair("grant_type", "authorization_code"));
		params.add(new BasicNameValuePair("code", oauthCode));
		params.add(new BasicNameValuePair("redirect_uri", REDIRECT_URI));
		try {
			return new Gson().fromJson(NetworkUtilities.getNonAuthNetwork().makePostRequest(
					WeiboMethods.getWeiboApiUrl() + "/oauth2/access_token", params), WeiboAuthData.class);
		} catch (RuntimeException e) {
			Log.w(TAG, "Weibo code exchange failed", e);
			return null;
		}
	}
}

package com.p1.mobile.p1android.net.weibo;

import android.net.Uri;

import com.google.gson.Gson;
import com.p1.mobile.p1android.R;
import com.p1.mobile.p1android.net.Network;
import com.p1.mobile.p1android.net.NetworkUtilities;

/** Weibo API calls made before signup. The token goes in the query, so a non-auth network is used. */
public class WeiboMethods {

	/** Weibo's own API, unless the "p1pref" setting points elsewhere. */
	static String getWeiboApiUrl() {
		return NetworkUtilities.getUrlSetting(NetworkUtilities.PREF_WEIBO_API_URL, R.string.weibo_api_url);
	}

	/** Blocking; throws on failure. */
	public static TinyWeiboUser getWeiboUser(Network nonAuthNetwork, String weiboUid, String accessToken) {
		return new Gson().fromJson(nonAuthNetwork.makeGetRequest(getWeiboApiUrl() + "/2/users/show.json?uid="
				+ Uri.encode(weiboUid) + "&access_token=" + Uri.encode(accessToken)), TinyWeiboUser.class);
	}

	/** Blocking; throws on failure. */
	public static String getWeiboEmail(Network nonAuthNetwork, String accessToken) {
		return nonAuthNetwork.makeGetRequest(getWeiboApiUrl() + "/2/account/profile/email.json?access_token="
				+ Uri.encode(accessToken)).get("email").getAsString();
	}

	/** The fields of a Weibo user that signup uses. */
	public static class TinyWeiboUser {
		private String avatar_large;
		private String gender;

		public String getProfilePictureUrl() {
			return avatar_large;
		}

		/** "m", "f" or "n". */
		public String getWeiboGender() {
			return gender;
		}
	}
}

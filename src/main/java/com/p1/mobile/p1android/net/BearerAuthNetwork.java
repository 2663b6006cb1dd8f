/*
 * Fills BasicNetwork's authentication hook by sending the access token given at construction as a
 * Bearer Authorization header on every request.
 */
package com.p1.mobile.p1android.net;

import org.apache.http.client.methods.HttpRequestBase;

public class BearerAuthNetwork extends BasicNetwork {
	private static final long serialVersionUID = 1L;
	private String mAccessToken;
	
	public BearerAuthNetwork(String accessToken) {
		mAccessToken = accessToken;
	}

	@Override
	public void addAuthenticationHeader(HttpRequestBase request) {
		request.addHeader("Authorization", "Bearer "+mAccessToken);
	}
}

package com.p1.mobile.p1android.net;

import org.apache.http.client.methods.HttpRequestBase;

public class NonAuthNetwork extends BasicNetwork {
	private static final long serialVersionUID = 1L;

	@Override
	public void addAuthenticationHeader(HttpRequestBase request) {
		// Calls without a P1 login carry any token in the query string instead.
	}
}

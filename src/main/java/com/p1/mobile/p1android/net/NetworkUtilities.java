package com.p1.mobile.p1android.net;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.GzipDecompressingEntity;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;

import android.content.Context;

import com.p1.mobile.p1android.P1Application;
import com.p1.mobile.p1android.R;
import com.p1.mobile.p1android.io.model.AuthData;

public final class NetworkUtilities {
	public static final String PREF_SERVER_URL = "server_url";
	public static final String PREF_WEIBO_API_URL = "weibo_api_url";
	private static final int TIMEOUT_MILLIS = 30 * 1000;

	private static HttpClient sHttpClient;
	private static final NonAuthNetwork sNonAuthNetwork = new NonAuthNetwork();

	private NetworkUtilities() {
	}

	/**
	 * One client shared by all threads. Content decompression is left to extractString, since
	 * BasicNetwork asks for gzip itself.
	 */
	public static synchronized HttpClient getHttpClient() {
		if (sHttpClient == null) {
			// Plain http only: the platform's own org.apache.http.conn.ssl classes clash with the
			// library's SSLConnectionSocketFactory.
			PoolingHttpClientConnectionManager manager = new PoolingHttpClientConnectionManager(
					RegistryBuilder.<ConnectionSocketFactory> create()
							.register("http", PlainConnectionSocketFactory.getSocketFactory()).build());
			manager.setMaxTotal(20);
			manager.setDefaultMaxPerRoute(10);
			RequestConfig config = RequestConfig.custom().setConnectTimeout(TIMEOUT_MILLIS)
					.setConnectionRequestTimeout(TIMEOUT_MILLIS).setSocketTimeout(TIMEOUT_MILLIS).build();
			sHttpClient = HttpClientBuilder.create().setConnectionManager(manager)
					.setDefaultRequestConfig(config).disableContentCompression().build();
		}
		return sHttpClient;
	}

	/** The body as UTF-8 text, gunzipped when the server says so; "" when there is no body. */
	public static String extractString(HttpResponse resp) throws IOException {
		HttpEntity entity = resp.getEntity();
		if (entity == null) {
			return "";
		}
		Header encoding = resp.getFirstHeader("Content-Encoding");
		if (encoding == null || !encoding.getValue().toLowerCase().contains("gzip")) {
			return EntityUtils.toString(entity, BasicNetwork.CHARSET);
		}
		return EntityUtils.toString(new GzipDecompressingEntity(entity), BasicNetwork.CHARSET);
	}

	/** The network of the logged-in user. Throws when nobody is logged in. */
	public static Network getNetwork() {
		AuthData authData = P1Application.getInstance().getAuthData();
		if (authData == null) {
			throw new IllegalStateException("Not logged in");
		}
		return new BearerAuthNetwork(authData.access_token);
	}

	public static Network getNonAuthNetwork() {
		return sNonAuthNetwork;
	}

	/** Null only when nobody is logged in. */
	public static String getLoggedInUserId() {
		AuthData authData = P1Application.getInstance().getAuthData();
		return authData == null ? null : authData.user_id;
	}

	/** The server base URL without a trailing slash: the "p1pref" setting, else the resource. */
	public static String getServerUrl() {
		return getUrlSetting(PREF_SERVER_URL, R.string.server_url);
	}

	/** A base URL without a trailing slash: the "p1pref" setting under key, else the resource. */
	public static String getUrlSetting(String key, int defaultUrlId) {
		Context context = P1Application.getP1ApplicationContext();
		String url = context.getSharedPreferences(P1Application.PREFS_NAME, Context.MODE_PRIVATE)
				.getString(key, null);
		if (url == null) {
			url = context.getString(defaultUrlId);
		}
		return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
	}
}

/*
 * Runs Weibo's OAuth login in a WebView and returns the resulting access token and user id to the
 * caller as an activity result. onCreate clears cookies and loads the authorize page. WeiboClient
 * watches navigation for the redirect carrying a code, extracts the code and starts
 * AuthenticationTask, which exchanges it off the main thread. onPostExecute passes the result to
 * finishActivityWithResult, which sets RESULT_OK with the two extras, or RESULT_CANCELED when the
 * exchange returned null. When offline, the result is RESULT_NO_INTERNET.
 */
package com.p1.mobile.p1android.ui.phone;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.p1.mobile.p1android.io.model.WeiboAuthData;
import com.p1.mobile.p1android.net.weibo.WeiboAuthentication;
import com.p1.mobile.p1android.util.ConnectivityUtils;

public class WeiboAuthenticationActivity extends FlurryActivity {

    /**
     * Differs from RESULT_OK (-1) and RESULT_CANCELED (0), so the caller can tell a missing
     * connection apart from a cancelled login.
     */
    public static final int RESULT_NO_INTERNET = 10;
    public static final String TAG = WeiboAuthenticationActivity.class.getSimpleName();
    /**
     * Extra keys under which the result intent carries the token and user id.
     */
    public static final String WEIBO_ACCESS_TOKEN_PARAM = "access_token";
    public static final String WEIBO_USER_ID_PARAM = "uid";

    private WebView mWebView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

        if (!ConnectivityUtils.isConnected(this)) {
            setResult(RESULT_NO_INTERNET);
            finish();
        }
        // Create an instance of cookie manager and remove all cookies. This logs out any
        // Weibo account that is logged in on the WebView.
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
        mWebView = new WebView(this);
        setContentView(mWebView);
        mWebView.setWebViewClient(new WeiboClient());
        WebSettings settings = mWebView.getSettings();
        // JavaScript is on for the login page, while form data, passwords and the cache are turned
        // off so the WebView keeps none of the entered credentials.
        settings.setJavaScriptEnabled(true);
        settings.setBuiltInZoomControls(false);
        settings.setSaveFormData(false);
        settings.setSavePassword(false);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Log the user into weibo
        mWebView.loadUrl("https://open.weibo.cn/2/oauth2/authorize?client_id=YOUR_WEIBO_APP_KEY&response_type=code&redirect_uri=http%3A%2F%2Fsocial-app.example%2Fweibo%2Fauthorize&display=mobile");
        Log.d(TAG,
                "loading url: https://open.weibo.cn/2/oauth2/authorize?client_id=YOUR_WEIBO_APP_KEY&response_type=code&redirect_uri=http%3A%2F%2Fsocial-app.example%2Fweibo%2Fauthorize&display=mobile");
        mWebView.requestFocus();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Wipe the WebView cache.
        mWebView.clearCache(true);
    }

    private void finishActivityWithResult(WeiboAuthData data) {
        Log.d(TAG, "Finishing activity");
        Intent intent = new Intent();
        // A null result ends with RESULT_CANCELED and no extras; otherwise both fields of data go
        // into the result intent.
        if (data == null) {
            setResult(RESULT_CANCELED);
        } else {
            if (data != null) {
                intent.putExtra(WEIBO_ACCESS_TOKEN_PARAM, data.access_token);
                intent.putExtra(WEIBO_USER_ID_PARAM, data.uid);
            }
            setResult(RESULT_OK, intent);
        }
        finish();
    }

    private class WeiboClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean handled = true;
            // Only the redirect URL with a "code=" parameter is intercepted; returning true stops
            // the WebView from loading the redirect page itself.
            if (url.startsWith("http://social-app.example/weibo/authorize") && url.contains("code=")) {
                Log.d(TAG, "All went well! Returned to the redirect url.");
                String accessCode = extractAccessCode(url);
                new AuthenticationTask().execute(accessCode);
            } else {
                Log.d(TAG, "All went well! Returned url is: " + url);
                // Every other URL uses the default handling, which lets the WebView load it
                // normally.
                handled = super.shouldOverrideUrlLoading(view, url);
            }
            return handled;
        }

        private String extractAccessCode(String url) {
            // Takes the text between the first "code=" and any later one, so trailing parameters
            // stay attached; "…authorize?code=abc&state=1" gives "abc&state=1".
            String[] paths = url.split("code=");
            return paths.length > 1 ? paths[1] : "";
        }
    }

    private class AuthenticationTask extends AsyncTask<String, WeiboAuthData, WeiboAuthData> {

        @Override
        protected WeiboAuthData doInBackground(String... params) {
            Log.d(TAG, "Authenticating with access code");
            // A null return stands for a failed exchange, and onPostExecute turns it into
            // RESULT_CANCELED.
            WeiboAuthData data = WeiboAuthentication.getWeiboAuthData(params[0]);
            if (data == null) {
                Log.d(TAG, "Task failed. Data is null.");
            }
            return data;
        }

        @Override
        protected void onPostExecute(WeiboAuthData result) {
            if (result == null) {
                Log.d(TAG, "Null access token post execute.");
            } else {
                Log.d(TAG, "All went well! Received access token.");
            }
            finishActivityWithResult(result);
        }
    };
}

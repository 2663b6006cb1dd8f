/*
 * Hosts a web login page in a full-screen WebView and reports the login outcome as this activity's
 * result. The page's JavaScript sees the activity as "android". When the page calls success with
 * JSON auth data, it is used only if the last page that started loading has the same scheme and
 * host as the launch URL. The data is then parsed, handed to the application, and the activity
 * finishes. The page can also call showDatePicker to open a native date dialog whose choice is
 * pushed back into the page through a javascript: URL. File-upload requests from the page open an
 * image picker, and its result goes back to the stored callback.
 */
package com.p1.mobile.p1android.ui.phone;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.DatePicker;

import com.p1.mobile.p1android.P1Application;
import com.p1.mobile.p1android.content.parsing.AuthenticationParser;
import com.p1.mobile.p1android.io.model.AuthData;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class LoginWebViewActivity extends FlurryActivity implements DatePickerDialog.OnDateSetListener {

    public static final String TAG = LoginWebViewActivity.class.getSimpleName();
    /**
     * Request code that picFile sends and onActivityResult checks, so it can tell the picker's
     * result apart from others.
     */
    private static final int FILECHOOSER_RESULTCODE = 1;

    /**
     * Intent extra holding the login page URL; its scheme and host become the only origin whose
     * success calls are accepted.
     */
    public static final String URL_KEY = "url";

    private WebView mWebView;

    /**
     * Initial date for the picker; the month is zero-based as DatePicker expects, so 0 means
     * January.
     */
    private int mYear = 1989;
    private int mMonthOfYear = 0;
    private int mDayOfMonth = 1;

    /**
     * Makes the first onDateSet push the date to the page even if the user confirms the default
     * date unchanged.
     */
    private boolean mFirstRun = true;

    /**
     * Upload callback from openFileChooser, kept until onActivityResult answers it and clears it.
     */
    private ValueCallback<Uri> mUploadMessage;

    private String mLoginScheme;
    private String mLoginHost;
    /**
     * Volatile because it is written in onPageStarted and read in success, which the JavaScript
     * bridge calls off the UI thread.
     */
    private volatile String mCurrentPageUrl;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CookieSyncManager.createInstance(this);
        final CookieManager cookieManager = CookieManager.getInstance();
        // Drops every cookie so this login page starts with no earlier session.
        cookieManager.removeAllCookie();

        final Intent intent = getIntent();
        final String url = intent.getStringExtra(URL_KEY);
        // Without the extra, scheme and host stay null and isLoginOrigin rejects every success
        // call.
        if (url != null) {
            final Uri loginUri = Uri.parse(url);
            mLoginScheme = loginUri.getScheme();
            mLoginHost = loginUri.getHost();
        }
        mWebView = new WebView(this);
        setContentView(mWebView);

        final Map<String,String> extraHeaders = new HashMap<String, String>();
        final String lang = Locale.getDefault().getLanguage();
        // Sends the device language code, such as "en", so the server can localize the page.
        extraHeaders.put("Accept-Language", lang);

        mWebView.setWebViewClient(new Client());
        mWebView.setWebChromeClient(new WeiboWebChromeClient());
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setBuiltInZoomControls(false);
        Log.d(TAG, "Locale " + Locale.getDefault().getLanguage());

        mWebView.loadUrl(url,extraHeaders);
        // Makes the public @JavascriptInterface methods, success and showDatePicker, callable from
        // page scripts as window.android.
        mWebView.addJavascriptInterface(this, "android");

        Log.d(TAG, "loading url " + url);

        mWebView.requestFocus();
        // On press or release, gives focus back to the WebView if it lost it; returning false
        // leaves the event to the WebView.
        mWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                }
                return false;
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Passing true also clears cached files on disk, before the view is destroyed.
        mWebView.clearCache(true);
        mWebView.destroy();
    }

    @JavascriptInterface
    public void success(final String json) {
        if (!isLoginOrigin(mCurrentPageUrl)) {
            Log.w(TAG, "Ignoring auth data from page " + mCurrentPageUrl);
            return;
        }
        // OK is set first and replaced with CANCELED if parsing or handing over throws a
        // RuntimeException; finish runs in both cases.
        setResult(Activity.RESULT_OK);
        Log.d("TAG", "All went well! Returned json received");
        try {
            final AuthData authData = AuthenticationParser.parseWebViewAuthData(json);
            ((P1Application) getApplication()).changeAuthData(authData);
        } catch (final RuntimeException e) {
            Log.e(TAG, "Failed to handle webview response", e);
            setResult(Activity.RESULT_CANCELED);
        }
        finish();
    }

    @JavascriptInterface
    public void showDatePicker() {

        final DialogFragment newFragment = new DatePickerFragment();

        newFragment.show(getSupportFragmentManager(), "picker");
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // Other request codes are ignored, and any other result code leaves the callback pending.
        if (requestCode==FILECHOOSER_RESULTCODE) {
            if (resultCode==RESULT_OK) {
                Log.d(TAG, "On Activity result " + resultCode);
                Log.d(TAG, "On Activity intent == null : " + (intent == null));
                // A null intent yields a null URI.
                Uri result = intent == null ? null : intent.getData();
                Log.d(TAG, "On Activity result uri " + result);
                mUploadMessage.onReceiveValue(result);
                mUploadMessage = null;
            }else if (resultCode== RESULT_CANCELED ) {
                mUploadMessage.onReceiveValue(null);
                mUploadMessage = null;
            }
        }
    }


    /**
     * Compares only scheme and host, ignoring case, port and path. An HTTPS page on the same host
     * but a different path matches; an HTTP page on that host does not.
     */
    private boolean isLoginOrigin(final String pageUrl) {
        if (pageUrl == null || mLoginHost == null || mLoginScheme == null) {
            return false;
        }
        final Uri pageUri = Uri.parse(pageUrl);
        return mLoginScheme.equalsIgnoreCase(pageUri.getScheme())
                && mLoginHost.equalsIgnoreCase(pageUri.getHost());
    }

    /**
     * Asks for any openable image; the pick comes back through onActivityResult with
     * FILECHOOSER_RESULTCODE.
     */
    private void picFile()
    {
        final Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        startActivityForResult(i, FILECHOOSER_RESULTCODE);
    }


    /**
     * Reads the activity's stored date each time the dialog is built and passes the activity as
     * listener, so onDateSet gets the choice.
     */
    public static class DatePickerFragment extends DialogFragment  {

        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {

            final LoginWebViewActivity activity = (LoginWebViewActivity) getActivity();
            return new DatePickerDialog(activity, activity, activity.mYear, activity.mMonthOfYear, activity.mDayOfMonth);
        }

    }

    @Override
    public void onDateSet(final DatePicker view, final int year, final int monthOfYear, final int dayOfMonth) {
        Log.d(TAG, "old y:" + mYear + " m:" + mMonthOfYear + " d:" + mDayOfMonth);
        Log.d(TAG, "new y:" + year + " m:" + monthOfYear + " d:" + dayOfMonth);
        // Skips reloading the page when the same date is confirmed again after the first time.
        if (mYear != year || mMonthOfYear != monthOfYear || mDayOfMonth != dayOfMonth || mFirstRun) {
            mFirstRun = false;
            mYear = year;
            mMonthOfYear = monthOfYear;
            mDayOfMonth = dayOfMonth;

            // Makes the month one-based and zero-pads both parts: monthOfYear 2 and dayOfMonth 7
            // give "03" and "07", so the page gets "1989-03-07".
            final String month = monthOfYear + 1 < 10 ? "0" + (monthOfYear + 1) : String.valueOf(monthOfYear + 1);
            final String day = dayOfMonth < 10 ? "0" + dayOfMonth : String.valueOf(dayOfMonth);

            Log.d(TAG, "Loading javascript:window.App.components.datePicker.setDate('" + year + "-" + month + "-"
                    + day + "')");

            // A javascript: URL runs the script in the current page instead of navigating away.
            mWebView.loadUrl("javascript:window.App.components.datePicker.setDate('" + year + "-" + month + "-"
                    + day + "')");
        }



    }

    /**
     * Keeps every navigation inside this WebView and records each page's URL as it starts loading.
     */
    private class Client extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            // Loading the URL here and returning true stops the link from leaving this view.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
            // The latest started page is the one success checks against the login origin.
            mCurrentPageUrl = url;
            super.onPageStarted(view, url, favicon);
        }
    }

    private class WeiboWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(final WebView view, final int progress) {
            LoginWebViewActivity.this.setTitle("Loading...");
            // Scales progress from 0–100 to 0–10000, the range Activity.setProgress uses.
            LoginWebViewActivity.this.setProgress(progress * 100);
        }

        @Override
        public boolean onConsoleMessage(final ConsoleMessage cm) {

            Log.d(TAG+" WebConsole", cm.message());
            // Returning false keeps the default console handling after logging.
            return false;
        }

        // Invoked by the WebView when a page asks for a file upload
        public void openFileChooser(final ValueCallback<Uri> uploadMsg) {
            // Stores the callback before launching the picker so onActivityResult can answer it.
            mUploadMessage = uploadMsg;
            picFile();
        }

        /**
         * The accept type and capture arguments are ignored; an image picker is always opened.
         */
        public void openFileChooser(final ValueCallback<Uri> uploadMsg, final String acceptType) {
            openFileChooser(uploadMsg);
        }

        public void openFileChooser(final ValueCallback<Uri> uploadMsg, final String acceptType, final String capture) {
            openFileChooser(uploadMsg);
        }

    }

}

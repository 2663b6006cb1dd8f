/*
 * Application subclass that, at startup, publishes static handles to itself and its context,
 * builds the User-Agent string and the image loader, and restores the saved login from a private
 * preferences file. The login lives in memory as one AuthData and in five preference keys.
 * changeAuthData writes both, and loadAuthData reads the keys back once, in onCreate. The auth
 * methods synchronize on the instance, so a reader never sees a login half replaced.
 */
package com.p1.mobile.p1android;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import com.p1.mobile.p1android.imageloader.ImageLoader;
import com.p1.mobile.p1android.imageloader.PicassoImageLoader;
import com.p1.mobile.p1android.io.model.AuthData;

public class P1Application extends Application {
    /** The app-wide preferences file. */
    public static final String PREFS_NAME = "p1pref";

    /**
     * Each AuthData field has its own key, and changeAuthData and loadAuthData must use the same
     * set, or that field is lost across a restart.
     */
    private static final String KEY_ACCESS_TOKEN = "auth_access_token";
    private static final String KEY_TOKEN_TYPE = "auth_token_type";
    private static final String KEY_EXPIRES_IN = "auth_expires_in";
    private static final String KEY_REFRESH_TOKEN = "auth_refresh_token";
    private static final String KEY_USER_ID = "auth_user_id";

    /** Sent as the User-Agent of every request; set in onCreate. */
    public static String USER_AGENT = "P1Android (Android " + Build.VERSION.RELEASE + ")";
    public static ImageLoader imageLoader;

    private static P1Application sInstance;
    private static Context sContext;

    private AuthData mAuthData;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so the static getters return non-null from here on; before onCreate they
        // return null.
        sInstance = this;
        sContext = getApplicationContext();
        // Example: version name 2.1 on Android 4.4 with model X1 gives "P1Android/2.1 (Android
        // 4.4; X1)". If the package lookup fails, the version part is empty.
        USER_AGENT = "P1Android/" + getVersionName() + " (Android " + Build.VERSION.RELEASE + "; "
                + Build.MODEL + ")";
        mAuthData = loadAuthData();
        imageLoader = new PicassoImageLoader(this);
    }

    public static P1Application getInstance() {
        return sInstance;
    }

    public static Context getP1ApplicationContext() {
        return sContext;
    }

    public synchronized boolean isLoggedIn() {
        return mAuthData != null;
    }

    public synchronized AuthData getAuthData() {
        return mAuthData;
    }

    /**
     * Stores the login in memory and in the prefs, so it survives a restart. Null logs out.
     * Called from background threads.
     */
    public synchronized void changeAuthData(AuthData authData) {
        SharedPreferences.Editor editor = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
        if (authData == null) {
            editor.remove(KEY_ACCESS_TOKEN).remove(KEY_TOKEN_TYPE).remove(KEY_EXPIRES_IN)
                    .remove(KEY_REFRESH_TOKEN).remove(KEY_USER_ID);
        } else {
            editor.putString(KEY_ACCESS_TOKEN, authData.access_token)
                    .putString(KEY_TOKEN_TYPE, authData.token_type)
                    .putInt(KEY_EXPIRES_IN, authData.expires_in)
                    .putString(KEY_REFRESH_TOKEN, authData.refresh_token)
                    .putString(KEY_USER_ID, authData.user_id);
        }
        // commit writes synchronously and blocks the caller until it is done. The in-memory login
        // changes only after it, inside the same lock.
        editor.commit();
        mAuthData = authData;
    }

    private AuthData loadAuthData() {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // A stored access token is what marks a saved login. Without it the other keys are ignored
        // and the user counts as logged out.
        if (prefs.getString(KEY_ACCESS_TOKEN, null) == null) {
            return null;
        }
        AuthData authData = new AuthData();
        authData.access_token = prefs.getString(KEY_ACCESS_TOKEN, null);
        authData.token_type = prefs.getString(KEY_TOKEN_TYPE, null);
        authData.expires_in = prefs.getInt(KEY_EXPIRES_IN, 0);
        authData.refresh_token = prefs.getString(KEY_REFRESH_TOKEN, null);
        authData.user_id = prefs.getString(KEY_USER_ID, null);
        return authData;
    }

    private String getVersionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}

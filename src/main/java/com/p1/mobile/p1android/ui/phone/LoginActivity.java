/*
 * Offers two ways in: the server's web login page in LoginWebViewActivity, or an email signup
 * process that is preloaded before its details screen opens. Both screens are started for a
 * result, and onActivityResult treats RESULT_OK from either one as a login and opens the main
 * screen.
 */
package com.p1.mobile.p1android.ui.phone;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.p1.mobile.p1android.R;
import com.p1.mobile.p1android.net.NetworkUtilities;
import com.p1.mobile.p1android.signup.PreloadCallback;
import com.p1.mobile.p1android.signup.SignupProcess;
import com.p1.mobile.p1android.signup.SignupProcessFactory;
import com.p1.mobile.p1android.util.FlurryLogger;

/**
 * Login by the server's web login page, or signup by email. Either success opens the main
 * screen from here, since the caller only finishes itself.
 */
public class LoginActivity extends FlurryActivity implements PreloadCallback {

    /**
     * Request codes that onActivityResult tells apart; only a web login is logged as an
     * authentication there, and only a cancelled web login is logged as a cancel.
     */
    private static final int WEB_LOGIN_REQUEST_CODE = 1;
    private static final int EMAIL_SIGNUP_REQUEST_CODE = 2;

    /**
     * Kept so that preloadCompleted hands the same preloaded process to the details screen; null
     * until email signup is tapped.
     */
    private SignupProcess mSignup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity);

        findViewById(R.id.login_web_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startWebLogin();
            }
        });
        findViewById(R.id.login_email_signup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startEmailSignup();
            }
        });
    }

    private void startWebLogin() {
        FlurryLogger.logWebViewActivation();
        Intent intent = new Intent(this, LoginWebViewActivity.class);
        intent.putExtra(LoginWebViewActivity.URL_KEY, NetworkUtilities.getServerUrl() + "/login");
        startActivityForResult(intent, WEB_LOGIN_REQUEST_CODE);
    }

    private void startEmailSignup() {
        FlurryLogger.logEmailSignupEntered();
        mSignup = SignupProcessFactory.createEmailProcess();
        mSignup.preload(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_OK from any request code counts as success, so a finished email signup ends here
        // the same way as a web login.
        if (resultCode == RESULT_OK) {
            if (requestCode == WEB_LOGIN_REQUEST_CODE) {
                FlurryLogger.logSuccessfulAuthentication(FlurryLogger.AUTHENTICATION_CN);
            }
            setResult(RESULT_OK);
            MainActivity.startMainActivity(this);
        } else if (requestCode == WEB_LOGIN_REQUEST_CODE) {
            FlurryLogger.logCanceledWebView();
        }
    }

    @Override
    public void showLoading() {
    }

    @Override
    public void hideLoading() {
    }

    @Override
    public void preloadCompleted() {
        Intent intent = new Intent(this, SignupAccountDetailsActivity.class);
        // The process, with whatever it preloaded, travels in the intent under the key
        // "signup_process".
        intent.putExtra("signup_process", mSignup);
        startActivityForResult(intent, EMAIL_SIGNUP_REQUEST_CODE);
    }

    @Override
    public void preloadFailed() {
    }
}

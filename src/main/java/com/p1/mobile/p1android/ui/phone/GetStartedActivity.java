/*
 * Landing screen that sends a user into the app by one of three paths, each launched for a result
 * and handled in onActivityResult. Login opens LoginActivity, and phone signup opens
 * PhoneVerificationActivity. Weibo signup opens WeiboAuthenticationActivity, then hands the
 * returned token and user id to WeiboTokenRerouter with this activity as listener. If the rerouter
 * reports an unlinked account, a Weibo SignupProcess is stored in mSignup and preloaded with this
 * activity as callback, then passed to SignupAccountDetailsActivity. One progress dialog, kept in
 * mProgressDialog, covers both the routing and the preload.
 */
package com.p1.mobile.p1android.ui.phone;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import com.p1.mobile.p1android.R;
import com.p1.mobile.p1android.net.weibo.IWeiboTokenRouterListener;
import com.p1.mobile.p1android.net.weibo.WeiboTokenRerouter;
import com.p1.mobile.p1android.signup.PreloadCallback;
import com.p1.mobile.p1android.signup.SignupProcess;
import com.p1.mobile.p1android.signup.SignupProcessFactory;
import com.p1.mobile.p1android.ui.widget.P1Button;
import com.p1.mobile.p1android.util.FlurryLogger;
import com.p1.mobile.p1android.util.ParseCountriesTask;
import com.p1.mobile.p1android.util.SdkUtils;
import com.p1.mobile.p1android.util.Utils;

public class GetStartedActivity extends FlurryActivity implements IWeiboTokenRouterListener, PreloadCallback {

    /**
     * REQUEST_LOGIN is 1, distinct from the 3000-3002 codes below, so onActivityResult can tell
     * apart the result of each child activity.
     */
    private static final int REQUEST_LOGIN = 1;

    public static final String TAG = GetStartedActivity.class.getSimpleName();
    public static final int WEIBO_REQUEST_CODE = 3000;
    public static final int SIGNUP_REQUEST_CODE = 3001;
    public static final int VERIFICATION_REQUEST_CODE = 3002;

    private P1Button mLoginButton;
    private P1Button mSignupButton;
    private P1Button mPhoneSignupButton;
    private P1Button mWeiboSignupButton;
    private View mLandingLogo;
    /**
     * Set only when the framework first builds dialog 0 in onCreateDialog, so it stays null until
     * the first showProgress.
     */
    private ProgressDialog mProgressDialog;

    /**
     * Created in onUnlinkedWeiboDetected and read later in preloadCompleted, so it must live
     * across the preload.
     */
    private SignupProcess mSignup;

    @Override
    protected void onResume() {
        super.onResume();
        // View.getAlpha needs API 11, hence the guard. The logo fades from wherever
        // useFadingInActivityTransition left it (normally 0) back to fully opaque in 150 ms, and
        // setFillAfter keeps that final alpha.
        if (SdkUtils.hasHoneycomb()) {
            Animation a = new AlphaAnimation(mLandingLogo.getAlpha(), 1.0f);
            a.setDuration(150);
            a.setFillAfter(true);
            mLandingLogo.startAnimation(a);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(R.drawable.landing_background);
        ParseCountriesTask.getInstance().parseCountriesString(this);

        setContentView(R.layout.login_welcome_activity);

        mLoginButton = (P1Button) findViewById(R.id.login_welcome_login);
        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(GetStartedActivity.this, LoginActivity.class), REQUEST_LOGIN);
                useFadingInActivityTransition();
            }
        });

        mLandingLogo = findViewById(R.id.landing_logo);

        mWeiboSignupButton = (P1Button) findViewById(R.id.login_weibo_signup);
        mPhoneSignupButton = (P1Button) findViewById(R.id.login_phone_signup);

        mWeiboSignupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startWeiboActivity();
            }
        });

        mPhoneSignupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPhoneSignup();
            }
        });

        mSignupButton = (P1Button) findViewById(R.id.login_welcome_signup);
        mSignupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The generic signup button slides out to the right while the phone and Weibo
                // buttons slide in from the left, with start offsets of 50 ms and 150 ms so the
                // phone button arrives first.
                Animation right = AnimationUtils.loadAnimation(
                        GetStartedActivity.this, R.anim.slide_out_to_right);
                Animation phone = AnimationUtils.loadAnimation(
                        GetStartedActivity.this, R.anim.slide_in_left);
                Animation weibo = AnimationUtils.loadAnimation(
                        GetStartedActivity.this, R.anim.slide_in_left);

                phone.setStartOffset(50);
                weibo.setStartOffset(150);

                mSignupButton.startAnimation(right);
                mSignupButton.setVisibility(View.GONE);
                mPhoneSignupButton.startAnimation(phone);
                mPhoneSignupButton.setVisibility(View.VISIBLE);
                mWeiboSignupButton.startAnimation(weibo);
                mWeiboSignupButton.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        FlurryLogger.logDistributor();
    }

    private void startWeiboActivity() {
        Log.d(TAG, "Start weibo authentication");

        FlurryLogger.logWebViewWeiboToken();

        Intent intent = new Intent(this, WeiboAuthenticationActivity.class);
        startActivityForResult(intent, WEIBO_REQUEST_CODE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "requestCode " + requestCode + " resultCode " + resultCode);

        // A login result other than RESULT_OK matches no branch and does nothing, so the landing
        // screen stays.
        if (requestCode == REQUEST_LOGIN && resultCode == RESULT_OK) {
            finish();
        } else if (WEIBO_REQUEST_CODE == requestCode) {
            // On success, data is read directly, so the Weibo screen must return an Intent
            // carrying both the token and the user id. The dialog shown here is dismissed by
            // whichever router callback fires.
            if (resultCode == RESULT_OK) {
                showProgress();
                WeiboTokenRerouter.routeWeibo(data.getStringExtra(WeiboAuthenticationActivity.WEIBO_ACCESS_TOKEN_PARAM),
                        data.getStringExtra(WeiboAuthenticationActivity.WEIBO_USER_ID_PARAM), this);
            } else if (resultCode == WeiboAuthenticationActivity.RESULT_NO_INTERNET) {
                // Weibo authentication reported no network
                Log.d(TAG, "Network unavailable");
                Utils.showCenteredToast(this, getResources().getString(R.string.failed_refresh));
            } else {
                FlurryLogger.logCanceledWebView();
            }
        } else if (requestCode == SIGNUP_REQUEST_CODE && resultCode == RESULT_OK) {
            onSuccessfulLogin();
        } else if (requestCode == VERIFICATION_REQUEST_CODE && resultCode == RESULT_OK) {
            // Phone verification success is passed up to whoever started this screen, and the
            // landing screen closes.
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onSuccessfulWeiboLogin() {
        onSuccessfulLogin();
    }

    /**
     * Shared end point for a linked Weibo login and a finished Weibo signup: it clears the dialog,
     * marks the result OK for the caller and opens the main screen.
     */
    public void onSuccessfulLogin() {
        hideProgress();

        Log.d(TAG, "Login success");

        setResult(RESULT_OK);

        MainActivity.startMainActivity(this);
    }

    @Override
    public void onWeiboFailure() {
        hideProgress();
        Toast.makeText(this, R.string.failed_refresh_title, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onUnlinkedWeiboDetected(String weiboAuthToken, String weiboUserId) {
        hideProgress();

        // go to sign up page
        FlurryLogger.logWeiboSignupEntered();
        // Preload reports back through showLoading, hideLoading, preloadCompleted or preloadFailed
        // on this activity.
        mSignup = SignupProcessFactory.createWeiboProcess(weiboAuthToken, weiboUserId);
        mSignup.preload(this);
    }

    private void startPhoneSignup() {
        Intent intent = new Intent(this, PhoneVerificationActivity.class);
        startActivityForResult(intent, VERIFICATION_REQUEST_CODE);
    }

    /**
     * The login button also calls this. It swaps the default transition for a fade-in and fades
     * the logo to transparent in 200 ms, which onResume reverses on return.
     */
    public void useFadingInActivityTransition() {
        overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_still);

        if (SdkUtils.hasHoneycomb()) {
            Animation a = new AlphaAnimation(mLandingLogo.getAlpha(), 0.0f);
            a.setDuration(200);
            a.setFillAfter(true);
            mLandingLogo.startAnimation(a);
        }
    }

    private void showProgress() {
        // Managed dialog id 0: the framework calls onCreateDialog only the first time and reuses
        // that dialog afterwards.
        showDialog(0);
    }

    private void hideProgress() {
        // Null if the dialog was never shown, in which case there is nothing to dismiss.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        mProgressDialog = dialog;

        return dialog;
    }

    @Override
    public void showLoading() {
        showProgress();
    }

    @Override
    public void hideLoading() {
        hideProgress();
    }

    @Override
    public void preloadCompleted() {
        // mSignup travels as an extra under "signup_process", so it must be Parcelable or
        // Serializable. The details screen's OK result returns as SIGNUP_REQUEST_CODE and ends in
        // onSuccessfulLogin.
        Intent signupIntent = new Intent(this, SignupAccountDetailsActivity.class);
        signupIntent.putExtra("signup_process", mSignup);
        startActivityForResult(signupIntent, SIGNUP_REQUEST_CODE);
    }

    @Override
    public void preloadFailed() {
    }
}

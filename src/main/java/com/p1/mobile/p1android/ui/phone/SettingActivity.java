/*
 * Shows the account's email and whether Weibo is linked, kept current through the content
 * requester callbacks between onResume and onPause. Taps open the change-email or Weibo settings
 * fragment, start Weibo authentication and link the returned token, open profile editing, or log
 * out. The back stack listener hides the settings menu whenever a fragment is shown and restores
 * the menu and title when the stack empties. Up goes through onBackPressed, so it pops a fragment
 * before it leaves the screen.
 */
package com.p1.mobile.p1android.ui.phone;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.p1.mobile.p1android.P1Application;
import com.p1.mobile.p1android.R;
import com.p1.mobile.p1android.content.Account;
import com.p1.mobile.p1android.content.Content;
import com.p1.mobile.p1android.content.ContentHandler;
import com.p1.mobile.p1android.content.IContentRequester;
import com.p1.mobile.p1android.content.LinkedNetwork;
import com.p1.mobile.p1android.content.logic.ReadAccount;
import com.p1.mobile.p1android.content.logic.ReadLinkedNetwork;
import com.p1.mobile.p1android.content.logic.WriteDevice;
import com.p1.mobile.p1android.content.logic.WriteWeibo;
import com.p1.mobile.p1android.ui.fragment.ChangeEmailFragment;
import com.p1.mobile.p1android.ui.fragment.WeiboSettingsFragment;
import com.p1.mobile.p1android.ui.listeners.WeiboLinkListener;
import com.p1.mobile.p1android.util.FlurryLogger;

/**
 * Settings: change email, link or unlink Weibo, edit profile, log out. The email and Weibo screens
 * are fragments on the back stack; the menu is hidden while one is shown.
 */
public class SettingActivity extends FlurryActivity implements IContentRequester, WeiboLinkListener,
        View.OnClickListener, FragmentManager.OnBackStackChangedListener {

    /**
     * The only request code this screen starts for a result: Weibo authentication, used when no
     * Weibo account is linked.
     */
    private static final int REQUEST_WEIBO = 1;

    private TextView mEmail;
    private TextView mWeibo;
    /**
     * Null until a valid Account arrives, so tapping email before loading creates the change-email
     * fragment with null.
     */
    private String mCurrentEmail;
    /**
     * Null means not linked; onClick uses it to choose between the Weibo settings fragment and
     * authentication.
     */
    private String mWeiboUserId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_activity);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setActionBarTitle(R.string.setting_title);

        mEmail = (TextView) findViewById(R.id.settings_email);
        mWeibo = (TextView) findViewById(R.id.settings_weibo);
        mEmail.setOnClickListener(this);
        mWeibo.setOnClickListener(this);
        findViewById(R.id.settings_edit_profile).setOnClickListener(this);
        findViewById(R.id.settings_log_out).setOnClickListener(this);
        getSupportFragmentManager().addOnBackStackChangedListener(this);
        // Sets the menu once for the current back stack: empty on a fresh start, so the menu
        // shows, but not necessarily after recreation restores fragments.
        onBackStackChanged();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each request hands back the current content at once, which is shown here directly; later
        // changes arrive through contentChanged while registered.
        contentChanged(ReadAccount.requestAccount(this));
        contentChanged(ReadLinkedNetwork.requestWeiboNetwork(this));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregisters from every request, so no updates reach the views while paused; onResume
        // requests again.
        ContentHandler.getInstance().removeRequester(this);
    }

    @Override
    public void contentChanged(Content content) {
        if (content instanceof Account) {
            Account.AccountIOSession io = ((Account) content).getIOSession();
            try {
                if (io.isValid()) {
                    mCurrentEmail = io.getEmail();
                    // A null email is shown as an empty string rather than the text "null".
                    mEmail.setText(getString(R.string.settings_email, mCurrentEmail == null ? "" : mCurrentEmail));
                }
            } finally {
                io.close();
            }
        } else if (content instanceof LinkedNetwork) {
            LinkedNetwork.LinkedNetworkIOSession io = ((LinkedNetwork) content).getIOSession();
            try {
                mWeiboUserId = io.isLinkedToThisNetwork() ? io.getNetworkUserId() : null;
                mWeibo.setText(mWeiboUserId != null ? R.string.settings_weibo_linked : R.string.settings_link_weibo);
            } finally {
                io.close();
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.settings_email:
                showFragment(ChangeEmailFragment.newInstance(mCurrentEmail));
                break;
            case R.id.settings_weibo:
                if (mWeiboUserId != null) {
                    showFragment(WeiboSettingsFragment.newInstance(mWeiboUserId));
                } else {
                    startActivityForResult(new Intent(this, WeiboAuthenticationActivity.class), REQUEST_WEIBO);
                }
                break;
            case R.id.settings_edit_profile:
                startActivity(new Intent(this, EditProfileWrapperActivity.class));
                break;
            case R.id.settings_log_out:
                logOut();
                break;
            default:
                break;
        }
    }

    private void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.settings_fragment_container, fragment)
                .addToBackStack(null).commit();
    }

    @Override
    public void onBackStackChanged() {
        // An empty back stack means no fragment is shown; the title is reset only on the way back
        // to the menu and left alone while a fragment shows.
        boolean menuShown = getSupportFragmentManager().getBackStackEntryCount() == 0;
        findViewById(R.id.settings_menu).setVisibility(menuShown ? View.VISIBLE : View.GONE);
        if (menuShown) {
            setActionBarTitle(R.string.setting_title);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_WEIBO && resultCode == RESULT_OK) {
            // Links the token and user id returned by WeiboAuthenticationActivity; the outcome
            // comes back through weiboLinkSuccessful or weiboLinkFailed.
            WriteWeibo.linkWeiboAccount(data.getStringExtra(WeiboAuthenticationActivity.WEIBO_ACCESS_TOKEN_PARAM),
                    data.getStringExtra(WeiboAuthenticationActivity.WEIBO_USER_ID_PARAM), this);
        }
    }

    @Override
    public void weiboLinkSuccessful() {
        Toast.makeText(this, R.string.edit_profile_feedback, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void weiboLinkFailed() {
        Toast.makeText(this, R.string.settings_weibo_link_failed, Toast.LENGTH_SHORT).show();
    }

    /** Forgets the login and goes back to the start screen, clearing the task. */
    private void logOut() {
        FlurryLogger.logLogout();
        // If deleting the device needs the logged-in network, it must stay before the auth data is
        // cleared, since NetworkUtilities.getNetwork throws once that is null.
        WriteDevice.deleteMyDevice();
        P1Application.getInstance().changeAuthData(null);
        // Drops cached content so nothing loaded for this account is served after logout.
        ContentHandler.getInstance().clearAll();
        Intent intent = new Intent(this, GetStartedActivity.class);
        // NEW_TASK with CLEAR_TASK removes every activity of the task, so Back cannot return to a
        // logged-in screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up acts like Back: it pops a shown fragment first and finishes the activity only
            // from the menu.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

/*
 * Drives the settings screen and checks every change on the server: email change with validation,
 * linking and unlinking Weibo, logging out, and editing the profile. setUp starts the server, logs
 * in a new user and builds the settings activity. click taps a view and then idles that activity's
 * main looper, so posted UI work runs before the next step. Server state is read with
 * FeedTestUtil.call, and the local feed's validity is read in an IO session that isValid always
 * closes.
 */
package com.p1.mobile.p1android.ui.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.p1.mobile.p1android.P1Application;
import com.p1.mobile.p1android.R;
import com.p1.mobile.p1android.content.ContentHandler;
import com.p1.mobile.p1android.content.Feed;
import com.p1.mobile.p1android.content.logic.ReadFeed;
import com.p1.mobile.p1android.content.logic.WriteDevice;
import com.p1.mobile.p1android.io.model.AuthData;
import com.p1.mobile.p1android.io.model.WeiboAuthData;
import com.p1.mobile.p1android.net.weibo.WeiboAuthentication;
import com.p1.mobile.p1android.stubserver.StubServer;
import com.p1.mobile.p1android.testutil.FeedTestUtil;
import com.p1.mobile.p1android.testutil.NetworkTestUtil;
import com.p1.mobile.p1android.testutil.TestServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = P1Application.class)
public class SettingActivityTest {
    private AuthData mMe;
    private SettingActivity mActivity;

    @Before
    public void setUp() {
        TestServer.start();
        mMe = TestServer.logInNewUser("Sam", "Settings");
        mActivity = Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    private String serverEmail() {
        // Returns the whole account response as text; callers either search it for a quoted email
        // or compare it whole.
        return FeedTestUtil.call(mMe, "GET", "me/account", null).toString();
    }

    private static boolean isValid(Feed feed) {
        Feed.FeedIOSession io = feed.getIOSession();
        try {
            return io.isValid();
        } finally {
            io.close();
        }
    }

    private void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling runs the work the click posted, such as showing a sub-screen, before the test
        // reads any views.
        shadowOf(activity.getMainLooper()).idle();
    }

    /** Taps the Weibo row and hands back what the Weibo login returns for this Weibo user. */
    private void linkWeibo(WeiboAuthData weibo) {
        // The click starts the Weibo login, and the test answers that started intent with the
        // token and uid as a successful result.
        click(mActivity, R.id.settings_weibo);
        shadowOf(mActivity).receiveResult(shadowOf(mActivity).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra(WeiboAuthenticationActivity.WEIBO_ACCESS_TOKEN_PARAM, weibo.access_token)
                        .putExtra(WeiboAuthenticationActivity.WEIBO_USER_ID_PARAM, weibo.uid));
    }

    private void changeEmail(String email) {
        click(mActivity, R.id.settings_email);
        ((TextView) mActivity.findViewById(R.id.et_change_email)).setText(email);
        click(mActivity, R.id.btn_done);
    }

    @Test
    public void changesEmail() {
        changeEmail(" Sam.New@Mail.org ");
        FeedTestUtil.waitFor(() -> serverEmail().contains("\"sam.new@mail.org\""));
        // After a successful change, the settings menu is visible again.
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.settings_menu).getVisibility());
    }

    @Test
    public void refusesInvalidEmail() {
        // Captures the account first, so the test can show that the refused address changed
        // nothing.
        String before = serverEmail();
        changeEmail("not-an-email");
        assertEquals(mActivity.getString(R.string.invalid_email_format), ShadowToast.getTextOfLatestToast());
        // After the refusal, the settings menu stays hidden.
        assertEquals(View.GONE, mActivity.findViewById(R.id.settings_menu).getVisibility());
        assertEquals(before, serverEmail());
    }

    @Test
    public void linksThenUnlinksWeibo() {
        StubServer server = TestServer.start();
        // Creates a Weibo user on the server, gets a code for it, and exchanges the code for the
        // auth data passed to linkWeibo.
        WeiboAuthData weibo = WeiboAuthentication.getWeiboAuthData(server.weiboCode(server.createWeiboUser("f", null, null)));
        linkWeibo(weibo);
        // Linking is complete once the server returns the network and the success toast has been
        // shown.
        FeedTestUtil.waitFor(() -> FeedTestUtil.call(mMe, "GET", "me/networks/sina_weibo", null) != null
                && mActivity.getString(R.string.edit_profile_feedback).equals(ShadowToast.getTextOfLatestToast()));

        click(mActivity, R.id.settings_weibo);
        click(mActivity, R.id.btn_setting_weibo_unlink);
        FeedTestUtil.waitFor(() -> FeedTestUtil.call(mMe, "GET", "me/networks/sina_weibo", null) == null
                && mActivity.findViewById(R.id.settings_menu).getVisibility() == View.VISIBLE);
        // Once the account is unlinked, the row text goes back to the link label.
        assertEquals(mActivity.getString(R.string.settings_link_weibo),
                ((TextView) mActivity.findViewById(R.id.settings_weibo)).getText().toString());

        // An unlink that succeeds after the user has gone back leaves the settings open.
        linkWeibo(weibo);
        FeedTestUtil.waitFor(() -> FeedTestUtil.call(mMe, "GET", "me/networks/sina_weibo", null) != null);
        click(mActivity, R.id.settings_weibo);
        click(mActivity, R.id.btn_setting_weibo_unlink);
        // Back is pressed while the unlink request is still pending; draining network work and
        // idling the looper let its late reply be handled before the check on finishing.
        mActivity.onBackPressed();
        FeedTestUtil.waitFor(() -> FeedTestUtil.call(mMe, "GET", "me/networks/sina_weibo", null) == null);
        NetworkTestUtil.drainNetwork();
        ShadowLooper.idleMainLooper();
        assertFalse(mActivity.isFinishing());
    }

    private int serverDevices() {
        return FeedTestUtil.call(mMe, "GET", "me/devices", null).getAsJsonObject("data").getAsJsonArray("devices").size();
    }

    @Test
    public void logsOutForGood() {
        // As on a phone where nobody else was logged in before: no device of another account is kept.
        ContentHandler.getInstance().clearAll();
        // Registers this device, advances the looper three seconds and drains network work, so
        // exactly one device is on the server before logout.
        WriteDevice.updateDevice();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        NetworkTestUtil.drainNetwork();
        assertEquals(1, serverDevices());
        // Requests the feed and waits until it is valid, so the test can show that logout
        // invalidates a feed that was loaded.
        Feed feed = ReadFeed.requestFeed(null);
        FeedTestUtil.waitFor(() -> isValid(feed));
        click(mActivity, R.id.settings_log_out);
        // Logout must remove the device from the server.
        FeedTestUtil.waitFor(() -> serverDevices() == 0);
        // The next user to log in gets a feed of their own, not this one.
        assertFalse(isValid(ContentHandler.getInstance().getFeed(null)));
        Intent started = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(GetStartedActivity.class.getName(), started.getComponent().getClassName());
        // The get started screen is started with the clear-task flag, so no earlier screen stays
        // on the back stack.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);

        P1Application restarted = (P1Application) RuntimeEnvironment.getApplication();
        // Runs onCreate again as a restart: the login must not survive it, and a new main activity
        // must send the user to get started.
        restarted.onCreate();
        assertFalse(restarted.isLoggedIn());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        assertEquals(GetStartedActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void editedNameShowsOnTheProfile() {
        click(mActivity, R.id.settings_edit_profile);
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        EditProfileWrapperActivity edit = Robolectric.buildActivity(EditProfileWrapperActivity.class, intent).setup().get();
        TextView givenName = (TextView) edit.findViewById(R.id.edit_profile_given_name);
        // Waits for the editor to show the loaded given name before typing, so the loaded value
        // cannot overwrite the edit.
        FeedTestUtil.waitFor(() -> givenName.getText().toString().equals("Sam"));
        givenName.setText("Samuel");
        ((TextView) edit.findViewById(R.id.edit_profile_city)).setText("Oslo");
        click(edit, R.id.edit_profile_save);
        FeedTestUtil.waitFor(() -> FeedTestUtil.call(mMe, "GET", "me", null).toString().contains("Samuel"));

        // Opens this user's profile, which must show the full name and the city.
        intent = new Intent(edit, UserProfileWrapperActivity.class).putExtra("userId", mMe.user_id);
        UserProfileWrapperActivity profile = Robolectric.buildActivity(UserProfileWrapperActivity.class, intent).setup().get();
        FeedTestUtil.waitFor(() -> ((TextView) profile.findViewById(R.id.profile_name)).getText().toString().equals("Samuel Settings")
                && ((TextView) profile.findViewById(R.id.profile_city)).getText().toString().contains("Oslo"));
    }
}

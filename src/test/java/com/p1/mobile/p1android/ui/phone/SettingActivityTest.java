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
import com.p1.mobile.p1android.io.model.AuthData;
import com.p1.mobile.p1android.io.model.WeiboAuthData;
import com.p1.mobile.p1android.net.weibo.WeiboAuthentication;
import com.p1.mobile.p1android.stubserver.StubServer;
import com.p1.mobile.p1android.testutil.FeedTestUtil;
import com.p1.mobile.p1android.testutil.TestServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(application = P1Application.class)
public class SettingActivityTest {
    private StubServer mServer;
    private AuthData mMe;
    private SettingActivity mActivity;

    @Before
    public void setUp() {
        mServer = TestServer.start();
        mMe = TestServer.logInNewUser("Sam", "Settings");
        mActivity = Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    private String serverEmail() {
        return FeedTestUtil.call(mMe, "GET", "me/account", null).getAsJsonObject("data")
                .getAsJsonArray("accounts").get(0).getAsJsonObject().get("email").getAsString();
    }

    private void changeEmail(String email) {
        mActivity.findViewById(R.id.settings_email).performClick();
        shadowOf(mActivity.getMainLooper()).idle();
        ((TextView) mActivity.findViewById(R.id.et_change_email)).setText(email);
        mActivity.findViewById(R.id.btn_done).performClick();
        shadowOf(mActivity.getMainLooper()).idle();
    }

    @Test
    public void changesEmail() {
        changeEmail(" Sam.New@Mail.example ");
        FeedTestUtil.waitFor(() -> "sam.new@mail.example".equals(serverEmail()));
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.settings_menu).getVisibility());
    }

    @Test
    public void refusesInvalidEmail() {
        String before = serverEmail();
        changeEmail("not-an-email");
        assertEquals(mActivity.getString(R.string.invalid_email_format), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, mActivity.findViewById(R.id.settings_menu).getVisibility());
        assertEquals(before, serverEmail());
    }

    @Test
    public void linksThenUnlinksWeibo() {
        String uid = mServer.createWeiboUser("f", "sam@weibo.example", null);
        WeiboAuthData weibo = WeiboAuthentication.getWeiboAuthData(mServer.weiboCode(uid));
        mActivity.findViewById(R.id.settings_weibo).performClick();
        Intent auth = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(WeiboAuthenticationActivity.class.getName(), auth.getComponent().getClassName());
        shadowOf(mActivity).receiveResult(auth, Activity.RESULT_OK, new Intent()
                .putExtra("access_token", weibo.access_token).putExtra("uid", weibo.uid));
        FeedTestUtil.waitFor(() -> FeedTestUtil.call(mMe, "GET", "me/networks/sina_weibo", null) != null);
        FeedTestUtil.waitFor(() -> mActivity.getString(R.string.edit_profile_feedback).equals(ShadowToast.getTextOfLatestToast()));

        mActivity.findViewById(R.id.settings_weibo).performClick();
        shadowOf(mActivity.getMainLooper()).idle();
        mActivity.findViewById(R.id.btn_setting_weibo_unlink).performClick();
        FeedTestUtil.waitFor(() -> FeedTestUtil.call(mMe, "GET", "me/networks/sina_weibo", null) == null
                && mActivity.findViewById(R.id.settings_menu).getVisibility() == View.VISIBLE);
        assertEquals(mActivity.getString(R.string.settings_link_weibo),
                ((TextView) mActivity.findViewById(R.id.settings_weibo)).getText().toString());
    }

    @Test
    public void logsOutForGood() {
        mActivity.findViewById(R.id.settings_log_out).performClick();
        Intent started = shadowOf(mActivity).getNextStartedActivity();
        assertEquals("com.p1.mobile.p1android.ui.phone.GetStartedActivity", started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(mActivity.isFinishing());

        P1Application restarted = (P1Application) RuntimeEnvironment.getApplication();
        restarted.onCreate();
        assertFalse(restarted.isLoggedIn());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        assertEquals(GetStartedActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}

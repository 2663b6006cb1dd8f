package com.p1.mobile.p1android.ui.phone;

import static com.p1.mobile.p1android.testutil.ProfileTestUtil.relationship;
import static com.p1.mobile.p1android.testutil.ProfileTestUtil.shown;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ToggleButton;

import com.p1.mobile.p1android.P1Application;
import com.p1.mobile.p1android.R;
import com.p1.mobile.p1android.io.model.AuthData;
import com.p1.mobile.p1android.testutil.FeedTestUtil;
import com.p1.mobile.p1android.testutil.TestServer;
import com.p1.mobile.p1android.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = P1Application.class)
public class UserProfileWrapperActivityTest {
    private AuthData mBen;
    private AuthData mAnna;
    private UserProfileWrapperActivity mProfile;
    private ToggleButton mFollow;

    @Before
    public void setUp() {
        TestServer.start();
        mBen = TestServer.logInNewUser("Ben", "Profiled");
        mAnna = TestServer.logInNewUser("Anna", "Visitor");
        mProfile = Robolectric.buildActivity(UserProfileWrapperActivity.class,
                Utils.createProfileIntent(RuntimeEnvironment.getApplication(), mBen.user_id, false)).setup().get();
        mFollow = (ToggleButton) mProfile.findViewById(R.id.profile_follow_button);
        FeedTestUtil.waitFor(() -> mFollow.getVisibility() == View.VISIBLE);
        assertTrue(shown(mProfile.findViewById(R.id.profile_name)).contains("Ben Profiled"));
    }

    @Test
    public void followThenUnfollow() {
        mFollow.performClick();
        FeedTestUtil.waitFor(() -> relationship(mAnna, mBen.user_id).get("following").getAsBoolean());
        assertTrue(mFollow.isChecked());

        mFollow.performClick();
        FeedTestUtil.waitFor(() -> !relationship(mAnna, mBen.user_id).get("following").getAsBoolean());
        assertFalse(mFollow.isChecked());
    }

    @Test
    public void blockFromTheMenu() {
        mProfile.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        FeedTestUtil.waitFor(() -> relationship(mAnna, mBen.user_id).get("blocked").getAsBoolean()
                && mFollow.getVisibility() == View.GONE);
    }
}

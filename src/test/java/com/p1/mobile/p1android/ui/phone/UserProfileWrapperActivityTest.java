/*
 * Opens mBen's profile while mAnna is logged in, through an intent from Utils.createProfileIntent,
 * and waits until its follow button shows. Tests then follow and unfollow, block from the menu,
 * open the picture viewer from the grid, and open the followers list. Each result is checked both
 * in the views and on the server through relationship or the extras of the next started intent.
 */
package com.p1.mobile.p1android.ui.phone;

import static com.p1.mobile.p1android.testutil.ProfileTestUtil.relationship;
import static com.p1.mobile.p1android.testutil.ProfileTestUtil.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.p1.mobile.p1android.P1Application;
import com.p1.mobile.p1android.R;
import com.p1.mobile.p1android.io.model.AuthData;
import com.p1.mobile.p1android.testutil.FeedTestUtil;
import com.p1.mobile.p1android.testutil.NetworkTestUtil;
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

/**
 * Ben's profile as Anna sees it, the picture viewer (UserPicturesActivity) that its grid opens, and the
 * followers list (FollowListActivity).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = P1Application.class)
public class UserProfileWrapperActivityTest {
    private AuthData mBen;
    private AuthData mAnna;
    private String[] mPictures;
    private UserProfileWrapperActivity mProfile;
    private ToggleButton mFollow;

    @Before
    public void setUp() {
        TestServer.start();
        mBen = TestServer.logInNewUser("Ben", "Profiled");
        // Each share posts a captioned picture, and index 1 of what share returns is kept as that
        // picture's id.
        mPictures = new String[] {FeedTestUtil.share(mBen, "First light")[1], FeedTestUtil.share(mBen, "Second wind")[1]};
        // Logging in second makes mAnna the current user, so the profile is seen by a visitor.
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
        // The server must show the follow before the toggle is checked.
        FeedTestUtil.waitFor(() -> relationship(mAnna, mBen.user_id).get("following").getAsBoolean());
        // The follow reloads the feed; that reload lands before the next tap, as a person's would.
        NetworkTestUtil.drainNetwork();
        NetworkTestUtil.drainNetwork();
        shadowOf(mProfile.getMainLooper()).idle();
        assertTrue(mFollow.isChecked());

        mFollow.performClick();
        FeedTestUtil.waitFor(() -> !relationship(mAnna, mBen.user_id).get("following").getAsBoolean());
        assertFalse(mFollow.isChecked());
    }

    @Test
    public void blockFromTheMenu() {
        // Item 0 of the settings dialog is block, and blocking must also hide the follow button.
        mProfile.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        FeedTestUtil.waitFor(() -> relationship(mAnna, mBen.user_id).get("blocked").getAsBoolean()
                && mFollow.getVisibility() == View.GONE);
    }

    @Test
    public void viewerPagesFromTheTappedPictureToTheNextAndLinksItsComments() {
        GridView grid = (GridView) mProfile.findViewById(R.id.profile_pictures);
        FeedTestUtil.waitFor(() -> grid.getChildCount() == 2);
        // The test does not assume a grid order: whichever picture id the viewer intent carries,
        // other is the index of the picture that was not tapped.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        Intent viewer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.p1.mobile.p1android.USER_PICTURES", viewer.getAction());
        int other = viewer.getStringExtra("pictureId").equals(mPictures[0]) ? 1 : 0;
        ViewPager pager = (ViewPager) Robolectric.buildActivity(UserPicturesActivity.class, viewer).setup().get()
                .findViewById(R.id.user_pictures_pager);
        // The pager holds both pictures and opens on item 1, the tapped one.
        FeedTestUtil.waitFor(() -> pager.getAdapter().getCount() == 2 && pager.getCurrentItem() == 1);

        pager.setCurrentItem(0);
        FeedTestUtil.waitFor(() -> pager.findViewWithTag(mPictures[other]) != null);
        View page = pager.findViewWithTag(mPictures[other]);
        // Pages are found by their picture id tag, and the caption must be the one posted with
        // that picture.
        assertEquals(other == 0 ? "First light|" : "Second wind|", shown(page.findViewById(R.id.user_pictures_caption)));
        page.findViewById(R.id.user_pictures_comments).performClick();
        assertEquals(mPictures[other], shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("pictureId"));
    }

    @Test
    public void followersListShowsWhoFollowsAndOpensTheirProfile() {
        // The follow is made through the API, and mBen is then logged in before the followers
        // screen opens.
        FeedTestUtil.call(mAnna, "PUT", "me/relationships/" + mBen.user_id, null);
        TestServer.logIn(mBen);
        Utils.startFollowersActivity(mProfile);
        ListView list = (ListView) Robolectric.buildActivity(FollowListActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get().findViewById(R.id.user_list);
        FeedTestUtil.waitFor(() -> shown(list).contains("Anna Visitor|"));

        list.performItemClick(list.getChildAt(0), 0, 0);
        // Tapping a follower starts a screen whose userId extra is that follower.
        assertEquals(mAnna.user_id, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("userId"));
    }
}

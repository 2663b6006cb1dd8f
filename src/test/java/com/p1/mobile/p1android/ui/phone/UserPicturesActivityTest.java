package com.p1.mobile.p1android.ui.phone;

import static com.p1.mobile.p1android.testutil.ProfileTestUtil.shown;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;

import com.p1.mobile.p1android.P1Application;
import com.p1.mobile.p1android.R;
import com.p1.mobile.p1android.io.model.AuthData;
import com.p1.mobile.p1android.testutil.FeedTestUtil;
import com.p1.mobile.p1android.testutil.TestServer;
import com.p1.mobile.p1android.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = P1Application.class)
public class UserPicturesActivityTest {

    @Test
    public void pagesFromTheTappedProfilePictureToTheNext() {
        TestServer.start();
        AuthData anna = TestServer.logInNewUser("Anna", "Shooter");
        String first = FeedTestUtil.share(anna, "First light")[1];
        String second = FeedTestUtil.share(anna, "Second wind")[1];
        GridView grid = (GridView) Robolectric.buildActivity(UserProfileWrapperActivity.class,
                Utils.createProfileIntent(RuntimeEnvironment.getApplication(), anna.user_id, false)).setup().get()
                .findViewById(R.id.profile_pictures);
        FeedTestUtil.waitFor(() -> grid.getChildCount() == 2);

        grid.performItemClick(grid.getChildAt(1), 1, 1);
        Intent viewerIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.p1.mobile.p1android.USER_PICTURES", viewerIntent.getAction());
        String tapped = viewerIntent.getStringExtra("pictureId");
        String other = tapped.equals(first) ? second : first;
        ViewPager pager = (ViewPager) Robolectric.buildActivity(UserPicturesActivity.class, viewerIntent).setup().get()
                .findViewById(R.id.user_pictures_pager);
        FeedTestUtil.waitFor(() -> pager.getAdapter().getCount() == 2 && pager.getCurrentItem() == 1);

        pager.setCurrentItem(0);
        FeedTestUtil.waitFor(() -> pager.findViewWithTag(other) != null);
        View page = pager.findViewWithTag(other);
        assertEquals(other.equals(first) ? "First light|" : "Second wind|", shown(page.findViewById(R.id.user_pictures_caption)));
        page.findViewById(R.id.user_pictures_comments).performClick();
        assertEquals(other, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("pictureId"));
        page.findViewById(R.id.user_pictures_likes).performClick();
        assertEquals(other, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("share_id"));
    }
}

package com.p1.mobile.p1android.ui.phone;

import static com.p1.mobile.p1android.testutil.ProfileTestUtil.shown;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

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
public class FollowListActivityTest {

    @Test
    public void followersListShowsWhoFollowsAndOpensTheirProfile() {
        TestServer.start();
        AuthData ben = TestServer.logInNewUser("Ben", "Follower");
        AuthData anna = TestServer.logInNewUser("Anna", "Followed");
        FeedTestUtil.call(ben, "PUT", "me/relationships/" + anna.user_id, null);

        Utils.startFollowersActivity(Robolectric.buildActivity(FragmentActivity.class).setup().get());
        ListView list = (ListView) Robolectric.buildActivity(FollowListActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get().findViewById(R.id.user_list);
        FeedTestUtil.waitFor(() -> shown(list).contains("Ben Follower|"));

        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(ben.user_id, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("userId"));
    }
}

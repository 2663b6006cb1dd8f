package com.p1.mobile.p1android.ui.phone;

import static com.p1.mobile.p1android.testutil.ProfileTestUtil.shown;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import com.p1.mobile.p1android.P1Application;
import com.p1.mobile.p1android.R;
import com.p1.mobile.p1android.io.model.AuthData;
import com.p1.mobile.p1android.testutil.FeedTestUtil;
import com.p1.mobile.p1android.testutil.ProfileTestUtil;
import com.p1.mobile.p1android.testutil.TestServer;
import com.p1.mobile.p1android.ui.fragment.LikerFragment;
import com.p1.mobile.p1android.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = P1Application.class)
public class LikersWrapperActivityTest {
    private AuthData mBen;
    private AuthData mAnna;
    private String[] mShare;

    @Before
    public void setUp() {
        TestServer.start();
        mBen = TestServer.logInNewUser("Ben", "Liker");
        mAnna = TestServer.logInNewUser("Anna", "Shooter");
        mShare = FeedTestUtil.share(mAnna, "Sunset");
        FeedTestUtil.call(mBen, "PUT", "pictures/" + mShare[1] + "/like", null);
    }

    private static ListView likers(Intent intent) {
        return (ListView) Robolectric.buildActivity(LikersWrapperActivity.class, intent).setup().get().findViewById(R.id.user_list);
    }

    @Test
    public void likersOfAPictureFromCommentsCanBeFollowedAndOpened() {
        ProfileTestUtil.loadPicture(mShare[1]);
        Intent comments = new Intent(RuntimeEnvironment.getApplication(), CommentsActivity.class).putExtra("pictureId", mShare[1]);
        Robolectric.buildActivity(CommentsActivity.class, comments).setup().get().findViewById(R.id.likes_view).performClick();
        ListView list = likers(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        FeedTestUtil.waitFor(() -> shown(list).contains("Ben Liker|"));

        list.getChildAt(0).findViewById(R.id.follow_button).performClick();
        FeedTestUtil.waitFor(() -> ProfileTestUtil.relationship(mAnna, mBen.user_id).get("following").getAsBoolean());
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(mBen.user_id, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("userId"));
    }

    @Test
    public void likersOfAShareAreThoseOfItsFirstPicture() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Utils.startLikerActivity(host, mShare[0], LikerFragment.LikeContentType.SHARE);
        ListView list = likers(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        FeedTestUtil.waitFor(() -> shown(list).contains("Ben Liker|"));
    }
}

/*
 * Robolectric tests of CommentsActivity and the likers screen against the test server. setUp signs
 * up a liker and then the picture's owner, which leaves the app logged in as the owner, and has
 * the owner share a captioned picture. mShare[1] is that picture's id and mShare[0] its share id.
 * Tests post, delete, report or like through both the screens and direct server calls, then wait
 * until list and server agree.
 */
package com.p1.mobile.p1android.ui.phone;

import static com.p1.mobile.p1android.testutil.ProfileTestUtil.shown;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.p1.mobile.p1android.P1Application;
import com.p1.mobile.p1android.R;
import com.p1.mobile.p1android.io.model.AuthData;
import com.p1.mobile.p1android.testutil.FeedTestUtil;
import com.p1.mobile.p1android.testutil.NetworkTestUtil;
import com.p1.mobile.p1android.testutil.ProfileTestUtil;
import com.p1.mobile.p1android.testutil.TestServer;
import com.p1.mobile.p1android.ui.fragment.LikerFragment;
import com.p1.mobile.p1android.util.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.charset.StandardCharsets;

/** Comments of a picture, and its likers (LikersWrapperActivity), which open from there or from a share. */
@RunWith(RobolectricTestRunner.class)
@Config(application = P1Application.class)
public class CommentsActivityTest {
    private AuthData mBen;
    private AuthData mAnna;
    private String[] mShare;

    @Before
    public void setUp() {
        TestServer.start();
        mBen = TestServer.logInNewUser("Ben", "Liker");
        // Logged in last, so the app runs as the owner until a test calls logIn.
        mAnna = TestServer.logInNewUser("Anna", "Shooter");
        mShare = FeedTestUtil.share(mAnna, "Sunset");
    }

    /** Replies still on their way would otherwise reach this test's screens during the next test. */
    @After
    public void tearDown() {
        NetworkTestUtil.drainNetwork();
    }

    private CommentsActivity open() {
        // Loads the picture into local content first so the screen opens with it already there.
        ProfileTestUtil.loadPicture(mShare[1]);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommentsActivity.class).putExtra("pictureId", mShare[1]);
        return Robolectric.buildActivity(CommentsActivity.class, intent).setup().get();
    }

    private int serverComments() {
        // Counts the comments as the server holds them, asked with the owner's token.
        return FeedTestUtil.call(mAnna, "GET", "pictures/" + mShare[1] + "/comments", null)
                .getAsJsonObject("data").getAsJsonArray("comments").size();
    }

    private static ListView startedLikers() {
        // The likers screen is built here from the intent recorded on the application, then waited
        // on until the liker's name shows.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ListView list = (ListView) Robolectric.buildActivity(LikersWrapperActivity.class, intent).setup().get().findViewById(R.id.user_list);
        FeedTestUtil.waitFor(() -> shown(list).contains("Ben Liker|"));
        return list;
    }

    @Test
    public void commentIsSentAndListedButAnEmptyOneIsNot() {
        CommentsActivity activity = open();
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // Sending with an empty field must add nothing.
        activity.findViewById(R.id.sendbar_button).performClick();
        assertEquals(0, list.getAdapter().getCount());

        TextView text = (TextView) activity.findViewById(R.id.sendbar_msg_txt);
        text.setText("Nice light");
        // Sends through the keyboard's send action rather than the button.
        text.onEditorAction(EditorInfo.IME_ACTION_SEND);
        // The wait ends only once the comment shows, its sending text is gone and the server holds
        // one comment.
        FeedTestUtil.waitFor(() -> shown(list).contains("Nice light|")
                && !shown(list).contains(activity.getString(R.string.messages_sending)) && serverComments() == 1);
    }

    @Test
    public void opensBeforeThePictureHasArrivedAndShowsItsCaptionOnceItHas() {
        // Unlike open(), this skips loadPicture, so the screen starts before the picture is in
        // local content.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommentsActivity.class).putExtra("pictureId", mShare[1]);
        CommentsActivity activity = Robolectric.buildActivity(CommentsActivity.class, intent).setup().get();
        FeedTestUtil.waitFor(() -> shown(activity.findViewById(R.id.comments_caption)).equals("Sunset|"));
    }

    @Test
    public void ownCommentIsDeletedFromLongPress() {
        // Posted as the logged-in owner, so this is the user's own comment.
        FeedTestUtil.call(mAnna, "POST", "pictures/" + mShare[1] + "/comments", "{\"value\":\"Delete me\"}".getBytes(StandardCharsets.UTF_8));
        ListView list = (ListView) open().findViewById(android.R.id.list);
        FeedTestUtil.waitFor(() -> shown(list).contains("Delete me|"));

        list.getChildAt(0).performLongClick();
        // Item 1 of the long-press menu deletes an own comment and reports another user's, as this
        // test and the next show.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        FeedTestUtil.waitFor(() -> list.getAdapter().getCount() == 0 && serverComments() == 0);
    }

    @Test
    public void othersCommentIsReportedFromLongPress() {
        String commentId = FeedTestUtil.call(mAnna, "POST", "pictures/" + mShare[1] + "/comments", "{\"value\":\"Report me\"}".getBytes(StandardCharsets.UTF_8))
                .getAsJsonObject("data").getAsJsonArray("comments").get(0).getAsJsonObject().get("id").getAsString();
        // Switching to the liker makes the owner's comment someone else's.
        TestServer.logIn(mBen);
        ListView list = (ListView) open().findViewById(android.R.id.list);
        FeedTestUtil.waitFor(() -> shown(list).contains("Report me|"));

        list.getChildAt(0).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // start() returns the server already running, whose reports list is checked.
        FeedTestUtil.waitFor(() -> TestServer.start().reports().contains("comment/" + commentId + "/inappropriate"));
        // Reporting leaves the comment on the server.
        assertEquals(1, serverComments());
    }

    @Test
    public void likersOfThePictureCanBeFollowedAndOpened() {
        FeedTestUtil.call(mBen, "PUT", "pictures/" + mShare[1] + "/like", null);
        open().findViewById(R.id.likes_view).performClick();
        ListView list = startedLikers();

        // Follows the liker as the owner, and the wait reads the relationship back from the
        // server.
        list.getChildAt(0).findViewById(R.id.follow_button).performClick();
        FeedTestUtil.waitFor(() -> ProfileTestUtil.relationship(mAnna, mBen.user_id).get("following").getAsBoolean());
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(mBen.user_id, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("userId"));
    }

    @Test
    public void likersOfAShareAreThoseOfItsFirstPicture() {
        FeedTestUtil.call(mBen, "PUT", "pictures/" + mShare[1] + "/like", null);
        // Starts the likers screen for the share id with type SHARE; startedLikers passes only if
        // the like on the share's picture lists the liker.
        Utils.startLikerActivity(Robolectric.buildActivity(FragmentActivity.class).setup().get(), mShare[0], LikerFragment.LikeContentType.SHARE);
        startedLikers();
    }
}

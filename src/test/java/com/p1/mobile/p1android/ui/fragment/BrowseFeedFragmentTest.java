/*
 * Drives the feed screen of MainActivity against the test server with Robolectric. setUp signs up
 * a friend and then the user the app stays logged in as, and has that user follow the friend on
 * the server. Each test shares pictures through FeedTestUtil, opens and refreshes the feed through
 * openFeed, acts on the first row, and waits until both the list and the server show the result.
 * Each share result is read as [0] the share id and [1] the picture id, matching the server paths
 * used below.
 */
package com.p1.mobile.p1android.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.p1.mobile.p1android.P1Application;
import com.p1.mobile.p1android.R;
import com.p1.mobile.p1android.content.logic.WriteRelationship;
import com.p1.mobile.p1android.io.model.AuthData;
import com.p1.mobile.p1android.stubserver.StubServer;
import com.p1.mobile.p1android.testutil.FeedTestUtil;
import com.p1.mobile.p1android.testutil.TestServer;
import com.p1.mobile.p1android.ui.helpers.FeedItem;
import com.p1.mobile.p1android.ui.phone.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = P1Application.class)
public class BrowseFeedFragmentTest {
    private StubServer mServer;
    private AuthData mFriend;
    private AuthData mMe;
    /**
     * Set by openFeed; every helper below reads this list's rows, so openFeed must run first.
     */
    private ListView mList;

    @Before
    public void setUp() {
        mServer = TestServer.start();
        mFriend = TestServer.logInNewUser("Fay", "Friend");
        // Signed up after the friend because logInNewUser logs the app in, so this last call
        // decides whose feed opens.
        mMe = TestServer.logInNewUser("Max", "Me");
        // Following the friend is what puts the friend's shares into this user's feed.
        FeedTestUtil.call(mMe, "PUT", "me/relationships/" + mFriend.user_id, null);
    }

    /** Opens the feed and pulls it, since an earlier test may have left it cached for its own user. */
    private void openFeed(String newestCaption) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BrowseFeedFragment feed = (BrowseFeedFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(BrowseFeedFragment.class.getSimpleName());
        mList = (ListView) feed.getView().findViewById(R.id.feed_list);
        feed.onRefresh();
        // Rows are newest first, so the wait ends once the newest caption tops the list.
        FeedTestUtil.waitFor(() -> textOfFirstRow(R.id.feed_caption).contains(newestCaption));
    }

    private String textOfFirstRow(int id) {
        View row = mList.getChildAt(0);
        // Returns "" while no row is laid out yet, so a waiting condition keeps polling instead of
        // throwing.
        return row == null ? "" : ((TextView) row.findViewById(id)).getText().toString();
    }

    private void chooseFirstOption() {
        mList.getChildAt(0).findViewById(R.id.feed_event_options).performClick();
        // Item 0 of the options dialog deletes an own share and reports someone else's, as the
        // delete and report tests rely on.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
    }

    @Test
    public void showsSharesOfFollowedUsersNewestFirst() {
        String[] first = FeedTestUtil.share(mFriend, "first");
        // The stranger gets a unique email from the clock and is never followed or logged in, so
        // "hidden" must stay out of the feed.
        FeedTestUtil.share(TestServer.signUp("stranger" + System.nanoTime() + "@test.example", "secret", "Sam", "Stranger"), "hidden");
        String[] second = FeedTestUtil.share(mFriend, "second");
        openFeed("second");

        assertEquals(2, mList.getCount());
        // Items are share ids; three shares exist but only the friend's two are listed.
        assertEquals(second[0], mList.getItemAtPosition(0));
        assertEquals(first[0], mList.getItemAtPosition(1));

        // A row whose share has not arrived yet opens nothing when its image is tapped.
        Activity activity = (Activity) mList.getContext();
        View row = activity.getLayoutInflater().inflate(R.layout.feed_item, mList, false);
        FeedItem item = new FeedItem(activity);
        item.setView(row);
        // Binds a fresh row to a share id that does not exist, and the tap on its image must not
        // throw.
        item.requestUpdatesForShare("missing");
        assertTrue(row.findViewById(R.id.feed_image).performClick());
    }

    @Test
    public void likeChangesTheCountInTheFeedAndOnTheServer() {
        String[] shared = FeedTestUtil.share(mFriend, "like me");
        openFeed("like me");
        assertEquals("0", textOfFirstRow(R.id.feed_heart_icon));

        mList.getChildAt(0).findViewById(R.id.feed_heart_icon).performClick();

        // Waits on both the row's count and the server's likers list, read with the friend's
        // token.
        FeedTestUtil.waitFor(() -> "1".equals(textOfFirstRow(R.id.feed_heart_icon))
                && FeedTestUtil.call(mFriend, "GET", "pictures/" + shared[1] + "/likes", null)
                        .getAsJsonObject("data").getAsJsonArray("users").size() == 1);
        assertEquals("1 like", textOfFirstRow(R.id.feed_heart_bottom));
    }

    @Test
    public void deletingOwnShareRemovesItFromTheFeedAndTheServer() {
        String[] mine = FeedTestUtil.share(mMe, "mine");
        openFeed("mine");

        chooseFirstOption();

        // The test expects call to return null once the share is gone from the server.
        FeedTestUtil.waitFor(() -> mList.getCount() == 0
                && FeedTestUtil.call(mMe, "GET", "shares/" + mine[0], null) == null);
    }

    @Test
    public void reportingReachesTheServer() {
        String[] theirs = FeedTestUtil.share(mFriend, "rude");
        openFeed("rude");

        chooseFirstOption();

        FeedTestUtil.waitFor(() -> mServer.reports().contains("share/" + theirs[0] + "/inappropriate"));
        assertEquals(1, mList.getCount());
    }

    @Test
    public void aReusedRowShowsTheLikeAgainAfterABlockedOwnersShare() {
        String[] theirs = FeedTestUtil.share(mFriend, "theirs");
        FeedTestUtil.share(mMe, "mine");
        openFeed("mine");
        // Blocking the friend drops their share from the feed, leaving only the user's own.
        WriteRelationship.toggleBlocked(mFriend.user_id);
        FeedTestUtil.waitFor(() -> mList.getCount() == 1);
        View row = mList.getChildAt(0);
        ((FeedItem) row.getTag()).requestUpdatesForShare(theirs[0]);
        assertEquals(View.GONE, row.findViewById(R.id.feed_heart_icon).getVisibility());

        // The adapter binds the same row again for the own share, which must make the heart
        // visible again after the blocked owner's share hid it.
        mList.getAdapter().getView(0, row, mList);
        assertEquals(View.VISIBLE, row.findViewById(R.id.feed_heart_icon).getVisibility());
    }
}

/*
 * Runs the write and read logic end to end against the local test server, with a new user logged
 * in before each test. Each write is queued on ContentHandler's network handler. drain waits for
 * that queue and then idles the main looper so that notifications arrive; only then are cached
 * objects read through their IO sessions. The tests cover shares, likes, comments and messages
 * moving from fake ids to server ids, a follow, a new-conversation fetch that must not be retried,
 * and a failed browse refresh.
 */
package com.p1.mobile.p1android.content.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.p1.mobile.p1android.P1Application;
import com.p1.mobile.p1android.content.BrowseFilter;
import com.p1.mobile.p1android.content.BrowseList;
import com.p1.mobile.p1android.content.Comment;
import com.p1.mobile.p1android.content.Content;
import com.p1.mobile.p1android.content.ContentHandler;
import com.p1.mobile.p1android.content.Conversation;
import com.p1.mobile.p1android.content.Feed;
import com.p1.mobile.p1android.content.FreetextEntity;
import com.p1.mobile.p1android.content.IContentRequester;
import com.p1.mobile.p1android.content.Picture;
import com.p1.mobile.p1android.content.NewConversationList;
import com.p1.mobile.p1android.content.Share;
import com.p1.mobile.p1android.content.background.RetryRunnable;
import com.p1.mobile.p1android.io.model.AuthData;
import com.p1.mobile.p1android.net.NetworkUtilities;
import com.p1.mobile.p1android.testutil.NetworkTestUtil;
import com.p1.mobile.p1android.testutil.ProfileTestUtil;
import com.p1.mobile.p1android.testutil.TestServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ReadWriteLogicTest {
    /**
     * Auth data of the user logged in before each test; relationship checks are read as this user.
     */
    private AuthData mAnn;

    @Before
    public void logIn() {
        TestServer.start();
        mAnn = TestServer.logInNewUser("Ann", "Lee");
    }

    /** Waits until the network handler has run everything posted so far, then delivers notifications. */
    private static void drain() throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        // The handler runs its posts in order, so the latch opens only after every task posted
        // earlier has finished; a task posted while waiting goes behind the latch and is not
        // awaited.
        ContentHandler.getInstance().getNetworkHandler().post(done::countDown);
        // A stuck network queue fails the test after 30 s instead of hanging it.
        assertTrue(done.await(30, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Share shareOnePicture() throws InterruptedException {
        Share share = WriteShare.createShare("sunny #day", null, new ArrayList<FreetextEntity>());
        WriteShare.addSinglePicture(share, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        WriteShare.send(share);
        drain();
        return share;
    }

    private static Picture firstPicture(Share share) {
        Share.ShareIOSession io = share.getIOSession();
        try {
            // The lookup goes through the handler, so it returns the cached Picture object that
            // later writes act on.
            return ContentHandler.getInstance().getPicture(io.getPictureIds().get(0), null);
        } finally {
            io.close();
        }
    }

    @Test
    public void sentShareEndsUnderServerIdsFirstInFeed() throws InterruptedException {
        Share share = shareOnePicture();

        // After drain, the fake ids given at creation must have been replaced by server ids for
        // both the share and its picture.
        assertFalse(FakeIdGenerator.isFakeId(share.getId()));
        assertFalse(FakeIdGenerator.isFakeId(firstPicture(share).getId()));
        Share.ShareIOSession io = share.getIOSession();
        try {
            assertFalse(io.isSending());
            assertNotNull(io.getPublicLink());
        } finally {
            io.close();
        }
        Feed.FeedIOSession feedIO = ContentHandler.getInstance().getFeed(null).getIOSession();
        try {
            assertEquals(share.getId(), feedIO.getShareIdList().get(0));
        } finally {
            feedIO.close();
        }
    }

    @Test
    public void likeToggledTwiceReturnsToServerState() throws InterruptedException {
        Picture picture = firstPicture(shareOnePicture());
        // The URL is built once, before the toggles, so both server reads fetch the same picture
        // id.
        String url = ReadContentUtil.netFactory.createGetPictureRequest(picture.getId());

        WriteLike.toggleLike(picture);
        drain();
        // Reads the server's own record instead of the cache, so the assertion shows that the like
        // was really sent.
        JsonObject server = NetworkUtilities.getNetwork().makeGetRequest(url).getAsJsonObject("data")
                .getAsJsonArray("pictures").get(0).getAsJsonObject();
        assertTrue(server.get("has_liked").getAsBoolean());

        WriteLike.toggleLike(picture);
        drain();
        server = NetworkUtilities.getNetwork().makeGetRequest(url).getAsJsonObject("data")
                .getAsJsonArray("pictures").get(0).getAsJsonObject();
        Picture.PictureIOSession io = picture.getIOSession();
        try {
            assertFalse(server.get("has_liked").getAsBoolean());
            assertEquals(server.get("total_likes").getAsInt(), io.getTotalLikes());
            assertFalse(io.hasLiked());
            // Zero unfinished modifications means both toggles were settled, so no local override
            // can hide the server values compared above.
            assertEquals(0, io.getUnfinishedUserModifications());
        } finally {
            io.close();
        }
    }

    @Test
    public void commentSentUnderFakeIdEndsUnderServerId() throws InterruptedException {
        Picture picture = firstPicture(shareOnePicture());

        WriteComment.sendComment("nice", picture, null);
        Picture.PictureIOSession io = picture.getIOSession();
        String fakeId;
        try {
            // The comment id is on the picture before any drain, so it is still the fake id at
            // this point.
            fakeId = io.getCommentIds().get(0);
        } finally {
            io.close();
        }
        assertTrue(FakeIdGenerator.isFakeId(fakeId));
        Comment comment = ContentHandler.getInstance().getComment(fakeId, null);
        drain();

        String realId = comment.getId();
        assertFalse(FakeIdGenerator.isFakeId(realId));
        // The same Comment object is reachable under the new id, so code holding the fake-id
        // reference sees the rename.
        assertSame(comment, ContentHandler.getInstance().getComment(realId, null));
        io = picture.getIOSession();
        try {
            assertEquals(realId, io.getCommentIds().get(0));
            assertEquals(1, io.getTotalComments());
        } finally {
            io.close();
        }
    }

    @Test
    public void sentMessageIsListedOnceAfterReload() throws InterruptedException {
        String otherId = TestServer.signUp("other" + System.nanoTime() + "@test.example", "secret", "Bo", "Ma").user_id;
        Conversation conversation = ReadConversation.requestConversation(otherId, null);
        drain();

        WriteConversation.sendMessage(conversation, "hi");
        drain();
        // If the sent message kept its fake id, the reload would list it a second time; a size of
        // one shows that the two entries merged.
        ReadConversation.requestConversation(otherId, null);
        drain();

        Conversation.ConversationIOSession io = conversation.getIOSession();
        try {
            assertEquals(1, io.getMessageIdList().size());
            assertFalse(FakeIdGenerator.isFakeId(io.getNewestMessageId()));
        } finally {
            io.close();
        }
    }

    @Test
    public void followOfUserWithoutLoadedRelationshipIsSentAndTheNewConversationFetchNotRetried() throws InterruptedException {
        String otherId = TestServer.signUp("other" + System.nanoTime() + "@test.example", "secret", "Bo", "Ma").user_id;

        // This user's relationship was never fetched, so the toggle must work from the id alone;
        // the server record read below confirms that the follow was sent.
        WriteRelationship.toggleFollow(otherId);
        drain();
        assertTrue(ProfileTestUtil.relationship(mAnn, otherId).get("following").getAsBoolean());

        NewConversationList list = ReadNewConversation.requestNewConversation(null);
        drain();
        // A fetch that succeeded is not retried until it counts as failed.
        for (int i = 0; i < RetryRunnable.MAX_RETRIES; i++) {
            // Each pass moves the main clock five seconds so that any retry timer fires, then runs
            // the network work such a timer posted.
            ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
            NetworkTestUtil.drainNetwork();
        }
        NewConversationList.NewConversationIOSession io = list.getIOSession();
        try {
            // Only the followed user is offered, and the failed flag stays clear.
            assertEquals(Collections.singletonList(otherId), io.getUserIdList());
            assertFalse(io.hasFailedNetworkOperation());
        } finally {
            io.close();
        }
    }

    @Test
    public void failedBrowseRefreshStillNotifiesWithFailedFlag() throws InterruptedException {
        final List<Content> changed = new ArrayList<Content>();
        BrowseFilter filter = new BrowseFilter("nowhere");
        BrowseList list = ContentHandler.getInstance().getBrowseList(filter, new IContentRequester() {
            @Override
            public void contentChanged(Content content) {
                changed.add(content);
            }
        });
        // The server URL is switched to a local port after the list was created, so the refresh
        // itself fails to connect.
        RuntimeEnvironment.getApplication().getSharedPreferences(P1Application.PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putString(NetworkUtilities.PREF_SERVER_URL, "http://127.0.0.1:1").commit();

        ReadBrowse.refreshPictures(filter);
        drain();

        assertTrue(changed.contains(list));
        BrowseList.BrowseListIOSession io = list.getIOSession();
        try {
            assertTrue(io.hasFailedNetworkOperation());
            // A failed refresh leaves the last request time at zero.
            assertEquals(0, io.getLastAPIRequest());
        } finally {
            io.close();
        }
    }
}

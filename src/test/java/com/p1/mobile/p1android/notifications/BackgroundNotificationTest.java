/*
 * Drives BackgroundNetworkService's poll against the local test server and inspects the system
 * notifications it posts through Robolectric's NotificationManager shadow. Another user first
 * creates the message, comment or like over plain HTTP. The started-activity count is forced to
 * zero before each test, and the service is then started with ACTION_RESET_TIMER. waitFor runs the
 * main looper until the expected number of notifications has been posted.
 */
package com.p1.mobile.p1android.notifications;

import static com.p1.mobile.p1android.testutil.FeedTestUtil.call;
import static com.p1.mobile.p1android.testutil.FeedTestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.p1.mobile.p1android.content.background.BackgroundNetworkService;
import com.p1.mobile.p1android.io.model.AuthData;
import com.p1.mobile.p1android.testutil.FeedTestUtil;
import com.p1.mobile.p1android.testutil.NetworkTestUtil;
import com.p1.mobile.p1android.testutil.TestServer;
import com.p1.mobile.p1android.ui.phone.FlurryActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/** System notifications from the background poll, in the same sandbox as MainActivityTest. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BackgroundNotificationTest {

    /** The app is in the background: activities that earlier tests left started do not count. */
    @Before
    public void noActivityStarted() throws Exception {
        // The counter is private static state that lasts across tests in the same process, so it
        // is reset through reflection.
        Field started = FlurryActivity.class.getDeclaredField("sStartedActivities");
        started.setAccessible(true);
        started.setInt(null, 0);
    }

    @Test
    public void pollingInTheBackgroundPostsANewMessageOnce() {
        TestServer.start();
        AuthData me = TestServer.logInNewUser("Eve", "Ho");
        AuthData other = TestServer.signUp("max" + System.nanoTime() + "@test.example", "secret", "Max", "Yu");
        call(other, "POST", "conversations/" + me.user_id + "/messages",
                "{\"value\":\"Are you there?\"}".getBytes(StandardCharsets.UTF_8));
        assertEquals(0, FlurryActivity.getStartedActivitiesCount());

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager shadow = shadowOf(manager);
        // Starting the command with the reset-timer action begins the polling that the rest of the
        // test waits on.
        Robolectric.buildService(BackgroundNetworkService.class,
                new Intent(BackgroundNetworkService.ACTION_RESET_TIMER)).create().startCommand(0, 1);
        waitFor(() -> shadow.size() == 1);
        Notification n = shadow.getNotification(NotificationUtils.MESSAGE_NOTIFICATION_ID);
        assertEquals("Max Yu", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Are you there?", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Cancelling empties the shadow, so any notification seen after the next poll would be a
        // second post of the same message.
        manager.cancelAll();
        // Advancing the clock by the shortest poll interval lets one more poll run; its network
        // work is then drained and its results delivered on the main looper.
        ShadowLooper.idleMainLooper(BackgroundNetworkService.SHORTEST_INTERVAL_MILLIS, TimeUnit.MILLISECONDS);
        NetworkTestUtil.drainNetwork();
        ShadowLooper.idleMainLooper();
        // No notification after the second poll shows that a message already reported is not
        // posted again.
        assertEquals(0, shadow.size());
    }

    @Test
    public void aLikeLeavesTheCommentNotificationTappable() {
        TestServer.start();
        AuthData me = TestServer.logInNewUser("Ada", "Li");
        AuthData other = TestServer.signUp("kim" + System.nanoTime() + "@test.example", "secret", "Kim", "Wu");
        // share answers {shareId, pictureId}; index 1 is the picture the other user then comments
        // on and likes.
        String pictureId = FeedTestUtil.share(me, "Sea")[1];
        call(other, "POST", "pictures/" + pictureId + "/comments", "{\"value\":\"Nice\"}".getBytes(StandardCharsets.UTF_8));
        call(other, "PUT", "pictures/" + pictureId + "/like", null);

        ShadowNotificationManager shadow = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE));
        Robolectric.buildService(BackgroundNetworkService.class,
                new Intent(BackgroundNetworkService.ACTION_RESET_TIMER)).create().startCommand(0, 1);
        // Two notifications are expected, one for the comment and one for the like.
        waitFor(() -> shadow.size() == 2);
        // Posting the like must not cancel the comment notification's PendingIntent, so that
        // notification can still be tapped.
        assertFalse(shadowOf(shadow.getNotification(NotificationUtils.COMMENT_NOTIFICATION_ID).contentIntent).isCanceled());
        // Lets the remaining network work finish before the test ends.
        NetworkTestUtil.drainNetwork();
    }
}

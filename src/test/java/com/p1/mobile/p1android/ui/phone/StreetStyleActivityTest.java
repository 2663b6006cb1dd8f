/*
 * Runs a pending street style from start to finish with Robolectric and a StubServer. A new user
 * is given a pending street style and the account is refreshed, so MainActivity opens
 * StreetStyleActivity on its own. The test saves the picture into a content stream it registered,
 * then shares it. The share screen intent goes back to main through newIntent, and main must then
 * open WeChatSharingActivity with a public link, which is checked against the server.
 */
package com.p1.mobile.p1android.ui.phone;

import static com.p1.mobile.p1android.testutil.FeedTestUtil.call;
import static com.p1.mobile.p1android.testutil.FeedTestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;

import com.p1.mobile.p1android.R;
import com.p1.mobile.p1android.content.logic.ReadAccount;
import com.p1.mobile.p1android.io.model.AuthData;
import com.p1.mobile.p1android.stubserver.StubServer;
import com.p1.mobile.p1android.testutil.NetworkTestUtil;
import com.p1.mobile.p1android.testutil.PostingTestUtil;
import com.p1.mobile.p1android.testutil.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;

/** A pending street style, from the feed to the share screen, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StreetStyleActivityTest {

    @Test
    public void pendingStreetStyleOpensIsSavedAndSharedEndingInTheShareScreenWithThePublicLink() {
        StubServer server = TestServer.start();
        AuthData me = TestServer.logInNewUser("Stella", "Style");
        server.giveStreetstyle(me.user_id, PostingTestUtil.png(80, 60));
        // Draining after the refresh puts the pending flag into the local account before main
        // starts.
        ReadAccount.refreshAccount();
        NetworkTestUtil.drainNetwork();

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> shadowOf(main.get()).peekNextStartedActivity() != null);
        Intent open = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(StreetStyleActivity.class.getName(), open.getComponent().getClassName());
        StreetStyleActivity street = Robolectric.buildActivity(StreetStyleActivity.class, open).setup().get();
        View save = street.findViewById(R.id.streetStyleSaveTextView);
        // Waits for the save button to appear before tapping it.
        waitFor(() -> save.getVisibility() == View.VISIBLE);

        // Robolectric has no media provider: the first gallery entry's bytes go to a registered stream.
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        shadowOf(street.getContentResolver()).registerOutputStream(
                Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), saved);
        save.performClick();
        waitFor(() -> street.getString(R.string.street_style_succesful_save).equals(ShadowToast.getTextOfLatestToast()));
        // The saved image must be 80 pixels wide, like the 80 by 60 PNG the server was given.
        assertEquals(80, BitmapFactory.decodeByteArray(saved.toByteArray(), 0, saved.size()).getWidth());

        Button post = (Button) street.findViewById(R.id.menu_share);
        assertTrue(post.isEnabled());
        post.performClick();
        assertTrue(street.isFinishing());
        // The intent the street style screen started is handed to main as a new intent.
        main.newIntent(shadowOf(street).getNextStartedActivity());
        // A pause and resume before the link arrives must not hold the share screen back.
        main.pause().resume();

        waitFor(() -> shadowOf(main.get()).peekNextStartedActivity() != null);
        Intent share = shadowOf(main.get()).getNextStartedActivity();
        String link = share.getStringExtra(WeChatSharingActivity.URL);
        // The link has the form server url + "/s/" + id, so cutting off that prefix leaves the
        // share id.
        String shareId = link.substring((server.url() + "/s/").length());
        assertEquals(me.user_id, call(me, "GET", "shares/" + shareId, null).getAsJsonObject("data")
                .getAsJsonArray("shares").get(0).getAsJsonObject().get("owner").getAsString());
        // Sharing must also clear the account's pending_streetstyle flag on the server.
        assertFalse(call(me, "GET", "me/account", null).getAsJsonObject("data").getAsJsonArray("accounts")
                .get(0).getAsJsonObject().get("pending_streetstyle").getAsBoolean());

        WeChatSharingActivity screen = Robolectric.buildActivity(WeChatSharingActivity.class, share).setup().get();
        assertNotNull(screen.getWindow().getDecorView().getBackground());
        screen.findViewById(R.id.wechat_toggle).performClick();
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The text sent must end in a space followed by the link.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(" " + link));
        // Main is torn down before the last drain, so no later work reaches a live activity.
        main.pause().stop().destroy();
        NetworkTestUtil.drainNetwork();
    }
}

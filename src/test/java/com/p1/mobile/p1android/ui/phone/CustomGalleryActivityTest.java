/*
 * Posts a picture through the camera tab's gallery screen and checks the result both in the feed
 * list and on the server. setUp starts the server, logs in a new user, builds the main activity,
 * waits for its feed list and drains network work so each test starts idle. tearDown calls
 * TestServer.start again before destroying the activity, then drains once more. The post helper
 * goes through the whole flow: resolve the started intent, pick the second dialog item, return a
 * generated PNG as the picked result, set the caption, post, and hand the resulting intent back to
 * the main activity.
 */
package com.p1.mobile.p1android.ui.phone;

import static com.p1.mobile.p1android.testutil.FeedTestUtil.call;
import static com.p1.mobile.p1android.testutil.FeedTestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.p1.mobile.p1android.P1Application;
import com.p1.mobile.p1android.R;
import com.p1.mobile.p1android.io.model.AuthData;
import com.p1.mobile.p1android.net.NetworkUtilities;
import com.p1.mobile.p1android.testutil.NetworkTestUtil;
import com.p1.mobile.p1android.testutil.PostingTestUtil;
import com.p1.mobile.p1android.testutil.TestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

/** Posting a picture from the camera button's screen, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomGalleryActivityTest {
    private AuthData mMe;
    private ActivityController<MainActivity> mMain;
    private ListView mFeed;

    @Before
    public void setUp() {
        TestServer.start();
        mMe = TestServer.logInNewUser("Gail", "Gallery");
        mMain = Robolectric.buildActivity(MainActivity.class).setup();
        // The lambda stores the feed list as soon as findViewById returns it, and waitFor keeps
        // retrying while it is null.
        waitFor(() -> (mFeed = (ListView) mMain.get().findViewById(R.id.feed_list)) != null);
        NetworkTestUtil.drainNetwork();
    }

    @After
    public void tearDown() {
        TestServer.start();
        mMain.pause().stop().destroy();
        NetworkTestUtil.drainNetwork();
    }

    /** The camera button, a picture from the gallery, the caption, then Post; back on the feed. */
    private void post(String caption) throws Exception {
        mMain.get().findViewById(R.id.navigation_camera).performClick();
        Intent open = shadowOf(mMain.get()).getNextStartedActivity();
        // Resolving through the package manager proves that the camera tab targets the gallery
        // activity, not merely that some activity was started.
        assertEquals(CustomGalleryActivity.class.getName(),
                mMain.get().getPackageManager().resolveActivity(open, 0).activityInfo.name);
        CustomGalleryActivity gallery = Robolectric.buildActivity(CustomGalleryActivity.class, open).setup().get();
        // Picks the second dialog item, which starts the picker whose result is faked below.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        File picked = new File(gallery.getCacheDir(), "picked.png");
        // Writes a generated 60 by 40 PNG to the cache directory, so the returned file URI points
        // to a real image.
        Files.write(picked.toPath(), PostingTestUtil.png(60, 40));
        shadowOf(gallery).receiveResult(shadowOf(gallery).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picked)));
        ((EditText) gallery.findViewById(R.id.gallery_caption)).setText(caption);
        gallery.findViewById(R.id.gallery_post).performClick();
        // Posting must finish the gallery; the intent it starts is then delivered to the existing
        // main activity through newIntent.
        assertTrue(gallery.isFinishing());
        mMain.newIntent(shadowOf(gallery).getNextStartedActivity());
    }

    private View firstRow() {
        return mFeed.getChildAt(0);
    }

    private boolean firstCaptionIs(String caption) {
        // firstRow is null until the list has laid out a child, and the null check keeps the wait
        // from throwing.
        return firstRow() != null && caption.equals(((TextView) firstRow().findViewById(R.id.feed_caption)).getText().toString());
    }

    private JsonArray picturesTagged(String tag) {
        return call(mMe, "GET", "pictures?hashtag=" + tag, null).getAsJsonObject("data").getAsJsonArray("pictures");
    }

    @Test
    public void postedPictureShowsFirstInTheFeedAndIsOnTheServerUnderItsHashtag() throws Exception {
        // nanoTime keeps the hashtag unique, so the hashtag query returns only this test's
        // picture.
        String tag = "beach" + System.nanoTime();
        post("Sand #" + tag + " and sea");

        waitFor(() -> firstCaptionIs("Sand #" + tag + " and sea") && picturesTagged(tag).size() == 1);
        JsonObject picture = picturesTagged(tag).get(0).getAsJsonObject();
        assertEquals(tag, picture.getAsJsonArray("entities").get(0).getAsJsonObject()
                .getAsJsonObject("resource").get("id").getAsString());
        // The feed's first item must equal the picture's share value, so the local row has to be
        // replaced by the server's share once the upload is done.
        waitFor(() -> picture.get("share").getAsString().equals(mFeed.getItemAtPosition(0)));
    }

    @Test
    public void failedUploadShowsFailedAndATapSendsItAgain() throws Exception {
        String tag = "rain" + System.nanoTime();
        // Points the server URL preference at an address the upload cannot reach; commit writes it
        // before the post starts.
        mMain.get().getSharedPreferences(P1Application.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(NetworkUtilities.PREF_SERVER_URL, "http://127.0.0.1:1").commit();
        post("Wet #" + tag);

        // A failed row gets a click listener, and the wait lasts through the upload retries until
        // that listener appears.
        PostingTestUtil.waitThroughRetries(() -> firstRow() != null && firstRow().hasOnClickListeners());
        // TestServer.start runs before the tap so that the upload sent again can reach a server.
        TestServer.start();
        firstRow().performClick();

        // Success means one tagged picture on the server and the row losing its retry listener
        // while keeping its caption.
        waitFor(() -> picturesTagged(tag).size() == 1 && !firstRow().hasOnClickListeners() && firstCaptionIs("Wet #" + tag));
    }
}

/*
 * Exercises the main screen: where a start leads with and without a login, tab selection, back
 * navigation, the promotion screen, and the notification menu with its bell badge. Every activity
 * is built through start, which records its controller so that tearDown can pause, stop and
 * destroy each one and then drain network work. setUp only starts the server, so any test that
 * needs a user logs one in first. shown finds a tab's fragment by its class-name tag and tests
 * whether it is visible. bellIsRed draws the NotificationView into a bitmap and samples one pixel;
 * find locates that view with a recursive search of the view tree.
 */
package com.p1.mobile.p1android.ui.phone;

import static com.p1.mobile.p1android.testutil.FeedTestUtil.call;
import static com.p1.mobile.p1android.testutil.FeedTestUtil.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.p1.mobile.p1android.R;
import com.p1.mobile.p1android.content.background.BackgroundNetworkService;
import com.p1.mobile.p1android.io.model.AuthData;
import com.p1.mobile.p1android.testutil.FeedTestUtil;
import com.p1.mobile.p1android.testutil.NetworkTestUtil;
import com.p1.mobile.p1android.testutil.TestServer;
import com.p1.mobile.p1android.ui.fragment.BrowseFeedFragment;
import com.p1.mobile.p1android.ui.fragment.BrowsePicturesFragment;
import com.p1.mobile.p1android.ui.fragment.ConversationsFragment;
import com.p1.mobile.p1android.ui.fragment.MeFragment;
import com.p1.mobile.p1android.ui.fragment.MenuFragment;
import com.p1.mobile.p1android.ui.view.NotificationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The main screen against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {
    /**
     * Holds the controllers built during the current test, so that every activity is torn down.
     */
    private final List<ActivityController<MainActivity>> mStarted = new ArrayList<>();

    @Before
    public void setUp() {
        TestServer.start();
    }

    @After
    public void tearDown() {
        for (ActivityController<MainActivity> c : mStarted) c.pause().stop().destroy();
        NetworkTestUtil.drainNetwork();
    }

    private MainActivity start(Intent intent) {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup();
        mStarted.add(c);
        return c.get();
    }

    private static boolean shown(MainActivity a, Class<? extends Fragment> tab) {
        Fragment f = a.getSupportFragmentManager().findFragmentByTag(tab.getSimpleName());
        return f != null && f.isVisible();
    }

    @Test
    public void loggedOutStartLandsOnGetStarted() {
        // With nobody logged in, the activity finishes at once and starts the get started screen.
        MainActivity a = start(null);
        assertTrue(a.isFinishing());
        assertEquals(GetStartedActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loggedInStartShowsTheTabsAndRegistersTheDevice() {
        AuthData me = TestServer.logInNewUser("Ann", "Lee");
        MainActivity a = start(null);
        waitFor(() -> shown(a, BrowseFeedFragment.class));
        // The navigation bar must hold five children.
        assertEquals(5, ((ViewGroup) a.findViewById(R.id.navigationBar)).getChildCount());
        // Advances the main looper three seconds so that work posted with a delay can run, then
        // waits for the server to list exactly one device.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        waitFor(() -> call(me, "GET", "me/devices", null).getAsJsonObject("data").getAsJsonArray("devices").size() == 1);
    }

    @Test
    public void eachStartFragmentValueShowsItsTab() {
        TestServer.logInNewUser("Ben", "Fox");
        List<Class<? extends Fragment>> tabs = Arrays.asList(BrowseFeedFragment.class, BrowsePicturesFragment.class,
                MeFragment.class, ConversationsFragment.class);
        // The extra is an index into tabs: 0 feed, 1 pictures, 2 me, 3 conversations, and each
        // value starts a new activity.
        for (int i = 0; i < tabs.size(); i++) {
            MainActivity a = start(new Intent().putExtra(MainActivity.KEY_START_SPECIFIC_FRAGMENT, i));
            Class<? extends Fragment> tab = tabs.get(i);
            waitFor(() -> shown(a, tab));
        }
    }

    @Test
    public void backOnTheMeTabGoesToTheFeed() {
        TestServer.logInNewUser("Bo", "Kay");
        MainActivity a = start(null);
        a.findViewById(R.id.navigation_me).performClick();
        waitFor(() -> shown(a, MeFragment.class));
        // Back on the me tab must return to the feed rather than finish the activity.
        a.onBackPressed();
        waitFor(() -> shown(a, BrowseFeedFragment.class));
        assertFalse(a.isFinishing());
    }

    @Test
    public void promotionStartsOnceAtItsThresholdsAndNotNowClosesIt() {
        TestServer.logInNewUser("Pat", "Ma");
        MainActivity a = start(null);
        // A start with a fresh counter opens no promotion.
        assertNull(shadowOf(a).getNextStartedActivity());
        // Sets the counter one below the trigger amount. The next start is expected to reach it
        // and open the promotion, and the start after that opens nothing, so the promotion shows
        // once.
        a.getPreferences(MainActivity.MODE_PRIVATE).edit().putInt(TantanPromotionActivity.NOT_ON_WIFI_COUNTER,
                TantanPromotionActivity.NOT_ON_WIFI_PROMOTION_TRIGGER_AMOUNT - 1).commit();
        Intent promo = shadowOf(start(null)).getNextStartedActivity();
        assertEquals(TantanPromotionActivity.class.getName(), promo.getComponent().getClassName());
        assertNull(shadowOf(start(null)).getNextStartedActivity());

        TantanPromotionActivity t = Robolectric.buildActivity(TantanPromotionActivity.class, promo).setup().get();
        Spanned title = (Spanned) ((TextView) t.findViewById(R.id.tantan_promotion_title)).getText();
        // Locates the highlight text in the title and checks that exactly one color span covers
        // its first character, in the app's red.
        int at = title.toString().indexOf(t.getString(R.string.tantan_promotion_title_highlight));
        ForegroundColorSpan[] red = title.getSpans(at, at + 1, ForegroundColorSpan.class);
        assertEquals(1, red.length);
        assertEquals(t.getResources().getColor(R.color.tantan_red), red[0].getForegroundColor());
        t.findViewById(R.id.not_now).performClick();
        assertTrue(t.isFinishing());
    }

    @Test
    public void openNotificationsExtraOpensTheMenu() {
        TestServer.logInNewUser("Cy", "Ng");
        MainActivity a = start(new Intent().putExtra(MainActivity.KEY_OPEN_NOTIFICATIONS, true));
        waitFor(() -> a.getSupportFragmentManager().findFragmentById(R.id.menu_frame) instanceof MenuFragment);
        assertTrue(a.getSlidingMenu().isMenuShowing());
    }

    @Test
    public void othersActionsReachTheMenuAndTheBellAndClosingTheMenuClearsThem() {
        AuthData me = TestServer.logInNewUser("Dee", "Ox");
        AuthData other = TestServer.signUp("bob" + System.nanoTime() + "@test.example", "secret", "Bob", "Ray");
        // share returns an array whose second element is used as the picture id.
        String pictureId = FeedTestUtil.share(me, "Sunset")[1];
        // The other user likes, comments, follows and sends a message, which should give four
        // notifications.
        call(other, "PUT", "pictures/" + pictureId + "/like", null);
        call(other, "POST", "pictures/" + pictureId + "/comments", "{\"value\":\"Nice\"}".getBytes(StandardCharsets.UTF_8));
        call(other, "PUT", "me/relationships/" + me.user_id, "{}".getBytes(StandardCharsets.UTF_8));
        call(other, "POST", "conversations/" + me.user_id + "/messages", "{\"value\":\"Hi\"}".getBytes(StandardCharsets.UTF_8));

        MainActivity a = start(null);
        // Starting the background service with the reset-timer action is expected to fetch the
        // notifications without waiting for a timer.
        Robolectric.buildService(BackgroundNetworkService.class,
                new Intent(BackgroundNetworkService.ACTION_RESET_TIMER)).create().startCommand(0, 1);
        ListView list = (ListView) a.findViewById(R.id.menu_notification_list);
        // Waits for the four rows and the red badge together.
        waitFor(() -> list.getAdapter().getCount() == 4 && bellIsRed(a));
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.noti_main_text)).getText().toString());
        }
        // Newest first: the message, the follow, the comment, then the like, the reverse of the
        // order in which they were made.
        assertEquals(Arrays.asList("Bob Ray sent you a message", "Bob Ray started following you",
                "Bob Ray commented on your picture", "Bob Ray liked your picture"), rows);

        // Opening and then closing the menu must clear the badge and bring the server's unread
        // count to zero.
        a.showMenu();
        a.showContent();
        waitFor(() -> !bellIsRed(a) && call(me, "GET", "me/account", null).getAsJsonObject("data")
                .getAsJsonArray("accounts").get(0).getAsJsonObject().get("unread_notifications").getAsInt() == 0);
    }

    /** The bell draws a red badge while the count is above zero, and the plain bell at zero. */
    private static boolean bellIsRed(MainActivity a) {
        NotificationView bell = find(a.getWindow().getDecorView());
        // A bell that is missing or not yet laid out counts as not red, so a wait keeps polling.
        if (bell == null || bell.getWidth() == 0) return false;
        Bitmap bitmap = Bitmap.createBitmap(bell.getWidth(), bell.getHeight(), Bitmap.Config.ARGB_8888);
        bell.draw(new Canvas(bitmap));
        // Samples a quarter of the width plus two and half the height; for a 40 by 40 bell that is
        // pixel (12, 20).
        return bitmap.getPixel(bell.getWidth() / 4 + 2, bell.getHeight() / 2) == Color.RED;
    }

    /**
     * Depth-first search that returns the first NotificationView; for a view that is not a group
     * the loop ends at once.
     */
    private static NotificationView find(View v) {
        if (v instanceof NotificationView) return (NotificationView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            NotificationView found = find(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
}

/*
 * Inflates the navigation bar from main_activity inside a Host context that records
 * NavigationListener calls, then checks back handling. Back is not consumed while the feed tab is
 * selected, and from another tab it returns to the feed first.
 */
package com.p1.mobile.p1android.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.view.LayoutInflater;

import com.p1.mobile.p1android.R;
import com.p1.mobile.p1android.ui.listeners.NavigationListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NavigationBarTest {

    /**
     * The bar is inflated with this as its context, and calls records the navigation methods in
     * the order they ran.
     */
    private static class Host extends ContextWrapper implements NavigationListener {
        final List<String> calls = new ArrayList<String>();

        Host(Context base) {
            super(base);
        }

        public void navigateToBrowse() { calls.add("browse"); }
        public void navigateToCamera() { calls.add("camera"); }
        public void navigateToMe() { calls.add("me"); }
        public void navigateToFeed() { calls.add("feed"); }
        public void navigateToChat() { calls.add("chat"); }
        public void navigateToNotifications() { }
        public void showNavigationBar(boolean show) { }
        public void showNavigationBar(boolean show, boolean anim) { }
    }

    @Test
    public void backLeadsToTheFeedBeforeLeaving() {
        Host host = new Host(RuntimeEnvironment.getApplication());
        // cloneInContext makes the inflated views use host as their context.
        NavigationBar bar = (NavigationBar) LayoutInflater.from(host).cloneInContext(host)
                .inflate(R.layout.main_activity, null).findViewById(R.id.navigationBar);

        // The camera opens another screen, so the feed stays the selected tab.
        bar.findViewById(R.id.navigation_camera).performClick();
        // false means back was not consumed, so the screen may close.
        assertFalse(bar.onBackPressed());

        bar.findViewById(R.id.navigation_me).performClick();
        // From the me tab, back is consumed and goes to the feed, which adds "feed" to the calls.
        assertTrue(bar.onBackPressed());
        assertTrue(bar.findViewById(R.id.navigation_feed).isSelected());
        assertFalse(bar.onBackPressed());
        assertEquals(Arrays.asList("camera", "me", "feed"), host.calls);
    }
}

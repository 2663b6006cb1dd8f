package com.p1.mobile.p1android.ui.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.p1.mobile.p1android.P1Application;
import com.p1.mobile.p1android.R;
import com.p1.mobile.p1android.io.model.AuthData;
import com.p1.mobile.p1android.testutil.FeedTestUtil;
import com.p1.mobile.p1android.testutil.FriendsTestUtil;
import com.p1.mobile.p1android.testutil.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = P1Application.class)
public class FindFriendsActivityTest {

    @Test
    public void recommendedUserIsListedFollowedAndContactsOpen() {
        TestServer.start();
        String rita = TestServer.logInNewUser("Rita", "Recommended").user_id;
        AuthData me = TestServer.logInNewUser("Finn", "Finder");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FindFriendsActivity.class)
                .putExtra("mode", FindFriendsActivity.Mode.FULL.ordinal());
        FindFriendsActivity activity = Robolectric.buildActivity(FindFriendsActivity.class, intent).setup().get();
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        ListAdapter adapter = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();

        int[] position = {-1};
        FeedTestUtil.waitFor(() -> {
            for (int i = 0; i < adapter.getCount() && position[0] < 0; i++) {
                if (rita.equals(adapter.getItem(i))) position[0] = i;
            }
            return position[0] >= 0;
        });
        View row = adapter.getView(position[0], null, list);
        FeedTestUtil.waitFor(() -> FriendsTestUtil.shown(row).contains("Rita Recommended|")
                && row.findViewById(R.id.follow_button).isEnabled());
        row.findViewById(R.id.follow_button).performClick();
        FeedTestUtil.waitFor(() -> FeedTestUtil.call(me, "GET", "users/" + me.user_id + "/following", null)
                .toString().contains("\"" + rita + "\""));

        activity.findViewById(R.id.rl_find_friends_header_contacts).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(AddressBookActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void listOnlyModeHidesSearchAndContacts() {
        TestServer.start();
        TestServer.logInNewUser("Lisa", "Lister");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FindFriendsActivity.class)
                .putExtra("mode", FindFriendsActivity.Mode.LIST_ONLY.ordinal());
        FindFriendsActivity activity = Robolectric.buildActivity(FindFriendsActivity.class, intent).setup().get();
        assertEquals(View.GONE, activity.findViewById(R.id.search_people_bar).getVisibility());
        assertTrue(activity.findViewById(R.id.rl_find_friends_header_contacts) == null);
    }
}

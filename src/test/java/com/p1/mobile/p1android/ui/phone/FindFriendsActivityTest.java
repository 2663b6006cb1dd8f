/*
 * Checks the two paths on the find-friends screen that lead to following someone: a list of
 * recommended users, and an address book matched against server accounts. Each test starts the
 * server and logs in a new user. follows reads the user's following list from the server and looks
 * for the quoted id. row returns the laid-out list child whose shown text contains a given text
 * followed by "|". The contacts test fills a test contacts provider and opens the address book
 * from the header. It then checks matching, filtering, following, the SMS invitation and the stock
 * of invitations.
 */
package com.p1.mobile.p1android.ui.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.p1.mobile.p1android.P1Application;
import com.p1.mobile.p1android.R;
import com.p1.mobile.p1android.content.ContentHandler;
import com.p1.mobile.p1android.content.Invitation;
import com.p1.mobile.p1android.content.logic.ReadInvitation;
import com.p1.mobile.p1android.io.model.AuthData;
import com.p1.mobile.p1android.testutil.FeedTestUtil;
import com.p1.mobile.p1android.testutil.FriendsTestUtil;
import com.p1.mobile.p1android.testutil.ProfileTestUtil;
import com.p1.mobile.p1android.testutil.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = P1Application.class)
public class FindFriendsActivityTest {

    private static boolean follows(AuthData me, String userId) {
        // Searching for the id wrapped in quotes keeps a longer id that only contains this one
        // from matching.
        return FeedTestUtil.call(me, "GET", "users/" + me.user_id + "/following", null).toString().contains("\"" + userId + "\"");
    }

    private static View row(ListView list, String text) {
        // Only children that are laid out are searched, so a row outside them gives null.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (ProfileTestUtil.shown(list.getChildAt(i)).contains(text + "|")) return list.getChildAt(i);
        }
        return null;
    }

    @Test
    public void recommendedUserIsListedAndFollowed() {
        TestServer.start();
        String rita = TestServer.logInNewUser("Rita", "Recommended").user_id;
        AuthData me = TestServer.logInNewUser("Finn", "Finder");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FindFriendsActivity.class)
                .putExtra("mode", FindFriendsActivity.Mode.FULL.ordinal());
        ListView list = (ListView) Robolectric.buildActivity(FindFriendsActivity.class, intent).setup().get()
                .findViewById(android.R.id.list);
        // The list carries header views, so the wrapped adapter is used to index items without
        // counting the headers.
        ListAdapter adapter = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        // A one-element array lets the lambda record the position, and the loop stops at the first
        // match.
        int[] position = {-1};
        FeedTestUtil.waitFor(() -> {
            for (int i = 0; i < adapter.getCount() && position[0] < 0; i++) {
                if (rita.equals(adapter.getItem(i))) position[0] = i;
            }
            return position[0] >= 0;
        });
        // Builds the row straight from the adapter, because it may lie outside the laid-out
        // children.
        View row = adapter.getView(position[0], null, list);
        // Waits until the row shows the name and its follow button is enabled, then clicks it.
        FeedTestUtil.waitFor(() -> ProfileTestUtil.shown(row).contains("Rita Recommended|")
                && row.findViewById(R.id.follow_button).isEnabled());
        row.findViewById(R.id.follow_button).performClick();
        FeedTestUtil.waitFor(() -> follows(me, rita));
    }

    @Test
    public void contactsAreMatchedFollowedAndInvited() {
        TestServer.start();
        // The account's email is lower case while the contact below uses mixed case, so the match
        // must ignore case.
        String carol = TestServer.signUp("carol@friends.example", "secret", "Carol", "Match").user_id;
        AuthData me = TestServer.logInNewUser("Abe", "Book");
        // Each contact entry holds a display name, a data MIME type and the value.
        FriendsTestUtil.Contacts.CONTACTS.add(new String[] {"C. from work", CommonDataKinds.Email.CONTENT_ITEM_TYPE, "Carol@Friends.example"});
        // A contact with only a phone number has no matching account and must show no follow
        // button.
        FriendsTestUtil.Contacts.CONTACTS.add(new String[] {"Nina Nobody", CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "+46 70 123"});
        // Registers the test provider under the contacts authority, so the app's contact queries
        // read these entries.
        Robolectric.setupContentProvider(FriendsTestUtil.Contacts.class, ContactsContract.AUTHORITY);
        FindFriendsActivity findFriends = Robolectric.buildActivity(FindFriendsActivity.class).setup().get();
        findFriends.findViewById(R.id.rl_find_friends_header_contacts).performClick();

        Intent started = shadowOf(findFriends).getNextStartedActivity();
        AddressBookActivity activity = Robolectric.buildActivity(AddressBookActivity.class, started).setup().get();
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // Waits for both rows and for the matched row's follow button to become visible, which
        // depends on the server match.
        FeedTestUtil.waitFor(() -> row(list, "Nina Nobody") != null && row(list, "Carol Match") != null
                && row(list, "Carol Match").findViewById(R.id.address_book_follow_button).getVisibility() == View.VISIBLE);
        View nina = row(list, "Nina Nobody");
        assertEquals(View.GONE, nina.findViewById(R.id.address_book_follow_button).getVisibility());
        TextView search = (TextView) activity.findViewById(R.id.search_contacts_edittext);
        search.requestFocus();
        // Text that matches no contact hides the list, and clearing it shows the list again.
        search.setText("zzz");
        assertEquals(View.GONE, list.getVisibility());
        search.setText("");
        assertEquals(View.VISIBLE, list.getVisibility());
        row(list, "Carol Match").findViewById(R.id.address_book_follow_button).performClick();
        FeedTestUtil.waitFor(() -> follows(me, carol));

        nina.findViewById(R.id.address_book_invite_button).performClick();
        // The first dialog item is expected to invite by SMS.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent sms = shadowOf(activity).getNextStartedActivity();
        // The number is expected with "+" turned into "00" and the spaces removed: "+46 70 123"
        // becomes "004670123".
        assertEquals("smsto:004670123", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").endsWith(ReadInvitation.getInvitationUrl()));
        // Opening the address book tops up the stock of invitations from the server.
        FeedTestUtil.waitFor(() -> {
            // Reads the count inside an IO session that finally closes even when the read throws.
            Invitation.InvitationIOSession io = ContentHandler.getInstance().getInvitation(null).getIOSession();
            try {
                return io.getInvitationCount() > 0;
            } finally {
                io.close();
            }
        });
    }
}

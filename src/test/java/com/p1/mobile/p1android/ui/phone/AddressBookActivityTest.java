package com.p1.mobile.p1android.ui.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;

import com.p1.mobile.p1android.P1Application;
import com.p1.mobile.p1android.R;
import com.p1.mobile.p1android.content.logic.ReadInvitation;
import com.p1.mobile.p1android.io.model.AuthData;
import com.p1.mobile.p1android.testutil.FeedTestUtil;
import com.p1.mobile.p1android.testutil.FriendsTestUtil;
import com.p1.mobile.p1android.testutil.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = P1Application.class)
public class AddressBookActivityTest {

    private static View row(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (FriendsTestUtil.shown(list.getChildAt(i)).contains(text + "|")) return list.getChildAt(i);
        }
        return null;
    }

    @Test
    public void contactsAreMatchedFollowedAndInvited() {
        TestServer.start();
        String carol = TestServer.signUp("carol@friends.example", "secret", "Carol", "Match").user_id;
        AuthData me = TestServer.logInNewUser("Abe", "Book");
        FriendsTestUtil.Contacts.CONTACTS.clear();
        FriendsTestUtil.Contacts.CONTACTS.add(new String[] {"C. from work",
                ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, "Carol@Friends.example"});
        FriendsTestUtil.Contacts.CONTACTS.add(new String[] {"Nina Nobody",
                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "+46 70 123"});
        Robolectric.setupContentProvider(FriendsTestUtil.Contacts.class, ContactsContract.AUTHORITY);

        AddressBookActivity activity = Robolectric.buildActivity(AddressBookActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        FeedTestUtil.waitFor(() -> row(list, "Carol Match") != null && row(list, "Nina Nobody") != null
                && row(list, "Carol Match").findViewById(R.id.address_book_follow_button).getVisibility() == View.VISIBLE);
        View nina = row(list, "Nina Nobody");
        assertEquals(View.GONE, nina.findViewById(R.id.address_book_follow_button).getVisibility());

        row(list, "Carol Match").findViewById(R.id.address_book_follow_button).performClick();
        FeedTestUtil.waitFor(() -> FeedTestUtil.call(me, "GET", "users/" + me.user_id + "/following", null)
                .toString().contains("\"" + carol + "\""));

        nina.findViewById(R.id.address_book_invite_button).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals("smsto:0046701" + "23", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").endsWith(ReadInvitation.getInvitationUrl()));
    }
}

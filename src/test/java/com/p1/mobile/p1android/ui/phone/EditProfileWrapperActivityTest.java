package com.p1.mobile.p1android.ui.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.p1.mobile.p1android.P1Application;
import com.p1.mobile.p1android.R;
import com.p1.mobile.p1android.io.model.AuthData;
import com.p1.mobile.p1android.testutil.FeedTestUtil;
import com.p1.mobile.p1android.testutil.TestServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = P1Application.class)
public class EditProfileWrapperActivityTest {

    @Test
    public void editedNameShowsOnTheProfile() {
        TestServer.start();
        AuthData me = TestServer.logInNewUser("Eve", "Editor");
        EditProfileWrapperActivity edit = Robolectric.buildActivity(EditProfileWrapperActivity.class).setup().get();
        TextView givenName = (TextView) edit.findViewById(R.id.edit_profile_given_name);
        FeedTestUtil.waitFor(() -> givenName.getText().toString().equals("Eve"));
        assertEquals("Editor", ((TextView) edit.findViewById(R.id.edit_profile_surname)).getText().toString());

        givenName.setText("Evelyn");
        ((TextView) edit.findViewById(R.id.edit_profile_city)).setText("Oslo");
        edit.findViewById(R.id.edit_profile_save).performClick();
        assertTrue(edit.isFinishing());
        FeedTestUtil.waitFor(() -> FeedTestUtil.call(me, "GET", "me", null).toString().contains("Evelyn"));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserProfileWrapperActivity.class)
                .putExtra("userId", me.user_id);
        UserProfileWrapperActivity profile = Robolectric.buildActivity(UserProfileWrapperActivity.class, intent).setup().get();
        FeedTestUtil.waitFor(() -> ((TextView) profile.findViewById(R.id.profile_name)).getText().toString().equals("Evelyn Editor")
                && ((TextView) profile.findViewById(R.id.profile_city)).getText().toString().contains("Oslo"));
    }
}

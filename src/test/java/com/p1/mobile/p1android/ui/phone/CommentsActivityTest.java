package com.p1.mobile.p1android.ui.phone;

import static com.p1.mobile.p1android.testutil.ProfileTestUtil.shown;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.p1.mobile.p1android.P1Application;
import com.p1.mobile.p1android.R;
import com.p1.mobile.p1android.io.model.AuthData;
import com.p1.mobile.p1android.testutil.FeedTestUtil;
import com.p1.mobile.p1android.testutil.ProfileTestUtil;
import com.p1.mobile.p1android.testutil.TestServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
@Config(application = P1Application.class)
public class CommentsActivityTest {
    private AuthData mAnna;
    private String mPictureId;

    @Before
    public void setUp() {
        TestServer.start();
        mAnna = TestServer.logInNewUser("Anna", "Shooter");
        mPictureId = FeedTestUtil.share(mAnna, "Sunset")[1];
    }

    private CommentsActivity open() {
        ProfileTestUtil.loadPicture(mPictureId);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommentsActivity.class).putExtra("pictureId", mPictureId);
        return Robolectric.buildActivity(CommentsActivity.class, intent).setup().get();
    }

    private int serverComments() {
        return FeedTestUtil.call(mAnna, "GET", "pictures/" + mPictureId + "/comments", null)
                .getAsJsonObject("data").getAsJsonArray("comments").size();
    }

    @Test
    public void commentIsSentAndListedButAnEmptyOneIsNot() {
        CommentsActivity activity = open();
        activity.findViewById(R.id.sendbar_button).performClick();
        TextView text = (TextView) activity.findViewById(R.id.sendbar_msg_txt);
        text.setText("Nice light");
        text.onEditorAction(EditorInfo.IME_ACTION_SEND);

        ListView list = (ListView) activity.findViewById(android.R.id.list);
        FeedTestUtil.waitFor(() -> shown(list).contains("Nice light|") && !shown(list).contains(activity.getString(R.string.messages_sending)));
        assertEquals(1, serverComments());
    }

    @Test
    public void ownCommentIsDeletedFromLongPress() {
        FeedTestUtil.call(mAnna, "POST", "pictures/" + mPictureId + "/comments", "{\"value\":\"Delete me\"}".getBytes(StandardCharsets.UTF_8));
        ListView list = (ListView) open().findViewById(android.R.id.list);
        FeedTestUtil.waitFor(() -> shown(list).contains("Delete me|"));

        list.getChildAt(0).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        FeedTestUtil.waitFor(() -> list.getAdapter().getCount() == 0 && serverComments() == 0);
    }
}

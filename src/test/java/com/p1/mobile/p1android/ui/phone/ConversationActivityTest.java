/*
 * Drives the conversation screens in Robolectric and checks the results both on screen and on the
 * server. setUp starts the server and logs in two new users. The tests then act as mAnna, the user
 * logged in last, until one of them logs in as mBen. The helpers open a conversation with the
 * intent the app itself builds, type text and tap send, and read rendered text through shown,
 * where a text followed by "|" marks a complete shown text. The tests cover a message round trip
 * with unread and read state, blank input, deleting a conversation, a recycled row in the compose
 * list, and keeping loaded history after a send.
 */
package com.p1.mobile.p1android.ui.phone;

import static com.p1.mobile.p1android.testutil.ProfileTestUtil.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.p1.mobile.p1android.P1Application;
import com.p1.mobile.p1android.R;
import com.p1.mobile.p1android.content.Conversation;
import com.p1.mobile.p1android.content.ContentHandler;
import com.p1.mobile.p1android.io.model.AuthData;
import com.p1.mobile.p1android.testutil.FeedTestUtil;
import com.p1.mobile.p1android.testutil.TestServer;
import com.p1.mobile.p1android.ui.fragment.ConversationsFragment;
import com.p1.mobile.p1android.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
@Config(application = P1Application.class)
public class ConversationActivityTest {
    private AuthData mBen;
    private AuthData mAnna;

    @Before
    public void setUp() {
        TestServer.start();
        mBen = TestServer.logInNewUser("Ben", "Reader");
        mAnna = TestServer.logInNewUser("Anna", "Writer");
    }

    /**
     * Builds the intent with the app's own helper, with false as its third argument, so the screen
     * starts just as it does in the app.
     */
    private ConversationActivity openConversation(String userId) {
        Intent intent = Utils.createStartConversationIntent(RuntimeEnvironment.getApplication(), userId, false);
        return Robolectric.buildActivity(ConversationActivity.class, intent).setup().get();
    }

    private static void send(ConversationActivity activity, String text) {
        ((TextView) activity.findViewById(R.id.sendbar_msg_txt)).setText(text);
        activity.findViewById(R.id.sendbar_button).performClick();
    }

    /**
     * A message counts as sent only when its text is shown with "|" after it and no row still
     * shows the sending label; checking the text alone would also pass while the message is still
     * pending.
     */
    private static boolean sent(ConversationActivity activity, String text) {
        String messages = shown(activity.findViewById(R.id.conversation_messages));
        return messages.contains(text + "|") && !messages.contains(activity.getString(R.string.messages_sending));
    }

    /**
     * Idling the main looper lets the tab's fragment transaction run; without it, looking up the
     * fragment by its class-name tag could return null and getView would throw.
     */
    private ListView openChatTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.navigation_chat).performClick();
        ShadowLooper.idleMainLooper();
        return (ListView) main.getSupportFragmentManager().findFragmentByTag(ConversationsFragment.class.getSimpleName())
                .getView().findViewById(R.id.conversations_list);
    }

    @Test
    public void messageArrivesUnreadIsReadAndAnswered() {
        // The app is acting as mAnna here, so this opens her conversation with mBen.
        ConversationActivity annasChat = openConversation(mBen.user_id);
        send(annasChat, "Hello Ben");
        FeedTestUtil.waitFor(() -> sent(annasChat, "Hello Ben"));
        annasChat.finish();

        // After switching to mBen, the list must show exactly one row carrying the last message,
        // with its unread marker visible.
        TestServer.logIn(mBen);
        ListView list = openChatTab();
        FeedTestUtil.waitFor(() -> list.getChildCount() == 1 && shown(list).contains("Hello Ben|"));
        View row = list.getChildAt(0);
        assertTrue(shown(row).contains("Anna"));
        assertEquals(View.VISIBLE, row.findViewById(R.id.conversations_item_unread).getVisibility());

        // The row click only records a started intent, so the test builds the conversation
        // activity from that intent itself.
        list.performItemClick(row, 0, 0);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ConversationActivity bensChat = Robolectric.buildActivity(ConversationActivity.class, started).setup().get();
        FeedTestUtil.waitFor(() -> shown(bensChat.findViewById(R.id.conversation_messages)).contains("Hello Ben|"));
        send(bensChat, "Hi Anna");
        // Waits for the reply to be sent and for the server to report the first conversation as
        // read, so the row checks below see the state after reading.
        FeedTestUtil.waitFor(() -> sent(bensChat, "Hi Anna") && FeedTestUtil.call(mBen, "GET", "me/conversations", null)
                .getAsJsonObject("data").getAsJsonArray("conversations").get(0).getAsJsonObject().get("read").getAsBoolean());
        // The same row view kept from earlier must lose its unread marker and show the reply as
        // the latest message.
        FeedTestUtil.waitFor(() -> row.findViewById(R.id.conversations_item_unread).getVisibility() != View.VISIBLE);
        assertTrue(shown(row).contains("Hi Anna|"));
    }

    @Test
    public void blankMessageIsNotSent() {
        ConversationActivity chat = openConversation(mBen.user_id);
        // Whitespace-only text must leave the send button disabled.
        send(chat, "   ");
        assertFalse(chat.findViewById(R.id.sendbar_button).isEnabled());

        send(chat, "real one");
        FeedTestUtil.waitFor(() -> sent(chat, "real one"));
        // Exactly one message on the server shows that the blank text never went out.
        assertEquals(1, FeedTestUtil.call(mAnna, "GET", "conversations/" + mBen.user_id + "/messages", null)
                .getAsJsonObject("data").getAsJsonArray("messages").size());
    }

    @Test
    public void deletedConversationLeavesTheList() {
        send(openConversation(mBen.user_id), "Delete me");
        ListView list = openChatTab();
        FeedTestUtil.waitFor(() -> shown(list).contains("Delete me|"));

        // Calls the long-click listener directly and then picks the first dialog item, which this
        // test expects to delete the conversation.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);

        // Both the local adapter and the server must end up with no conversations.
        FeedTestUtil.waitFor(() -> list.getAdapter().getCount() == 0 && FeedTestUtil.call(mAnna, "GET", "me/conversations", null)
                .getAsJsonObject("data").getAsJsonArray("conversations").size() == 0);
    }

    @Test
    public void composeListsFollowedUsersAndARecycledRowOpensItsNewUser() {
        // The nanoTime suffix gives each run an email address that has not been used before.
        AuthData carl = TestServer.signUp("carl" + System.nanoTime() + "@test.example", "secret", "Carl", "Third");
        // mAnna follows both users so that the compose list shows them.
        FeedTestUtil.call(mAnna, "PUT", "me/relationships/" + mBen.user_id, null);
        FeedTestUtil.call(mAnna, "PUT", "me/relationships/" + carl.user_id, null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.navigation_chat).performClick();
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.conversations_compose).performClick();
        ShadowLooper.idleMainLooper();
        ListView list = (ListView) main.findViewById(R.id.found_people_list);
        FeedTestUtil.waitFor(() -> shown(list).contains("Ben Reader|") && shown(list).contains("Carl Third|"));

        // The adapter's items are user ids, and the order of the two users is not fixed, so the
        // expected name is chosen from whichever id comes second.
        String second = (String) list.getAdapter().getItem(1);
        // Passing row 0's view as convertView makes row 1 reuse it. The change notification fired
        // next is for the first user, and the recycled row must keep showing the second user
        // rather than be rewritten for the first.
        View row = list.getAdapter().getView(1, list.getAdapter().getView(0, null, list), list);
        ContentHandler.getInstance().getUser((String) list.getAdapter().getItem(0), null).notifyListeners();
        ShadowLooper.idleMainLooper();
        assertEquals(second.equals(carl.user_id) ? "Carl Third|" : "Ben Reader|", shown(row.findViewById(R.id.follow_list_text)));
        row.performClick();
        // Clicking the recycled row must start an activity for the user it is bound to now, not
        // the one it was first built for.
        assertEquals(second, shadowOf(main).getNextStartedActivity().getStringExtra("userId"));
    }

    /**
     * Counts the message ids held locally for the conversation keyed by the other user's id;
     * finally closes the IO session even if the read throws.
     */
    private static int held(String conversationId) {
        Conversation.ConversationIOSession io = ContentHandler.getInstance().getConversation(conversationId, null).getIOSession();
        try {
            return io.getMessageIdList().size();
        } finally {
            io.close();
        }
    }

    @Test
    public void olderMessagesStayAfterSending() {
        // mBen posts 25 messages to mAnna through the API before the screen opens.
        for (int i = 0; i < 25; i++) {
            FeedTestUtil.call(mBen, "POST", "conversations/" + mAnna.user_id + "/messages",
                    ("{\"value\":\"m" + i + "\"}").getBytes(StandardCharsets.UTF_8));
        }
        ConversationActivity chat = openConversation(mBen.user_id);
        // Waits until all 25 are held locally, so the count after sending starts from a known full
        // list.
        FeedTestUtil.waitFor(() -> held(mBen.user_id) == 25);

        send(chat, "new one");
        FeedTestUtil.waitFor(() -> sent(chat, "new one"));
        // 26 means the send added one message without dropping the 25 already loaded.
        assertEquals(26, held(mBen.user_id));
    }
}

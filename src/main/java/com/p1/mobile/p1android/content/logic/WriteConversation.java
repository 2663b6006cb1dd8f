/*
 * Writes to a conversation: the change is applied locally first and sent over the network second.
 * sendMessage makes a local Message under a fake id the conversation's newest and tracks both
 * objects under that id. A RetryRunnable POST then swaps in the server's id or, after the last
 * retry, flags the message failed. markConversationRead sets the read flag and raises the
 * unfinished-modification count, then PATCHes unread:false through PatchModification and reloads
 * the account once that succeeds.
 */
package com.p1.mobile.p1android.content.logic;

import android.util.Log;

import com.google.gson.JsonObject;
import com.p1.mobile.p1android.content.ContentHandler;
import com.p1.mobile.p1android.content.Conversation;
import com.p1.mobile.p1android.content.Message;
import com.p1.mobile.p1android.content.background.RetryRunnable;
import com.p1.mobile.p1android.content.parsing.JsonFactory;
import com.p1.mobile.p1android.net.Network;
import com.p1.mobile.p1android.net.NetworkUtilities;

import java.util.Date;

public class WriteConversation {

    public static final String TAG = WriteConversation.class.getSimpleName();

    /**
     * Shows the message at once under a fake id as the conversation's newest, then posts it. The
     * server's id replaces the fake one; a final failure marks the message failed.
     */
    public static void sendMessage(final Conversation conversation, final String text) {
        final String fakeId = FakeIdGenerator.getNextFakeId();
        final Message message = ContentHandler.getInstance().getMessage(fakeId, null);
        ContentHandler.getInstance().getFakeIdTracker().track(fakeId, message);
        // The conversation is tracked too, so the fake id in its message list and in its
        // newest-message id is replaced along with the message's own.
        ContentHandler.getInstance().getFakeIdTracker().track(fakeId, conversation);

        Message.MessageIOSession io = message.getIOSession();
        try {
            io.setValue(text);
            io.setOwnerId(NetworkUtilities.getLoggedInUserId());
            io.setCreatedTime(new Date());
            io.setSending(true);
            // Valid before the POST, so the message can be shown with its text, owner and time
            // while sending is true.
            io.setValid(true);
        } finally {
            io.close();
        }
        Conversation.ConversationIOSession conversationIO = conversation.getIOSession();
        try {
            // The fake id is appended and becomes the newest: a list [m1, m2] becomes [m1, m2,
            // fake], with fake as the newest id.
            conversationIO.getMessageIdList().add(fakeId);
            conversationIO.setNewestMessageId(fakeId);
        } finally {
            conversationIO.close();
        }
        // Listeners are told only after both sessions are closed.
        message.notifyListeners();
        conversation.notifyListeners();

        ContentHandler.getInstance().getNetworkHandler().post(new RetryRunnable() {
            @Override
            public void run() {
                // Built when run executes, from conversation.getId() as it reads then.
                String request = ReadContentUtil.netFactory.createPostMessageRequest(conversation.getId());
                try {
                    Network network = NetworkUtilities.getNetwork();
                    JsonObject data = network.makePostRequest(request,
                            JsonFactory.createMessageJson(text)).getAsJsonObject("data");
                    // The real id is the "id" of the first element in "messages"; a missing array
                    // or element throws, is caught below and leads to a retry.
                    String realId = data.getAsJsonArray("messages").get(0).getAsJsonObject()
                            .get("id").getAsString();
                    // The update runs before saveAllObjects, so the parsed server message finds
                    // this object already under the real id.
                    ContentHandler.getInstance().getFakeIdTracker().update(fakeId, realId);
                    ReadContentUtil.saveAllObjects(data);

                    Message.MessageIOSession io = message.getIOSession();
                    try {
                        io.setSending(false);
                    } finally {
                        io.close();
                    }
                    message.notifyListeners();
                } catch (Exception e) {
                    Log.e(TAG, "Failed sending message", e);
                    // Each failure hands off to retry; only the last one reaches failedLastRetry.
                    retry();
                }
            }

            @Override
            protected void failedLastRetry() {
                super.failedLastRetry();
                Message.MessageIOSession io = message.getIOSession();
                try {
                    io.setSending(false);
                    // The message stays in the conversation under its fake id, now flagged failed.
                    io.setHasFailedNetworkOperation(true);
                } finally {
                    io.close();
                }
                message.notifyListeners();
            }
        });
    }

    /**
     * Marks the conversation read at once; after the server agreed, the account's unread count is
     * loaded again.
     */
    public static void markConversationRead(final Conversation conversation) {
        Conversation.ConversationIOSession io = conversation.getIOSession();
        try {
            io.setRead(true);
            // The modification count stays raised until PatchModification finishes the request.
            io.incrementUnfinishedUserModifications();
        } finally {
            io.close();
        }
        conversation.notifyListeners();

        new PatchModification(conversation, TAG, "Failed marking conversation read") {
            @Override
            JsonObject patch(Network network) {
                JsonObject json = new JsonObject();
                // The body is just unread set to false.
                json.addProperty("unread", false);
                return network.makePatchRequest(
                        ReadContentUtil.netFactory.createConversationRequest(conversation.getId()), json);
            }

            @Override
            void patched(JsonObject resp) {
                // The response body is not used; ReadAccount.refreshAccount loads the account
                // again so its unread count comes from the server.
                ReadAccount.refreshAccount();
            }
        }.post();
    }
}

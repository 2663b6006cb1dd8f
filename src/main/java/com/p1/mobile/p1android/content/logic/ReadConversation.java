package com.p1.mobile.p1android.content.logic;

import com.google.gson.JsonObject;
import com.p1.mobile.p1android.content.ContentHandler;
import com.p1.mobile.p1android.content.Conversation;
import com.p1.mobile.p1android.content.ConversationList;
import com.p1.mobile.p1android.content.IContentRequester;

/**
 * The logged-in user's conversations and their messages. A conversation's id is the other
 * user's id.
 */
public class ReadConversation {

    public static final String TAG = ReadConversation.class.getSimpleName();

    private static final int PAGINATION_LIMIT = 100;

    public static ConversationList requestConversationList(IContentRequester requester) {
        ConversationList list = ContentHandler.getInstance().getConversationList(requester);
        if (!ReadPage.isValid(list)) {
            refreshConversationList();
        }
        return list;
    }

    /**
     * Loads the conversations, latest first, and replaces the list. Listeners are told after
     * failure too, with hasFailedNetworkOperation set.
     */
    public static void refreshConversationList() {
        ConversationList list = ContentHandler.getInstance().getConversationList(null);
        new ReadPage<ConversationList.ConversationListIOSession>(list, TAG, "Failed getting conversations",
                true) {
            @Override
            String createRequest(ConversationList.ConversationListIOSession io) {
                return ReadContentUtil.netFactory.createGetConversationsRequest(0, PAGINATION_LIMIT);
            }

            @Override
            void addPage(ConversationList.ConversationListIOSession io, JsonObject resp) {
                io.getConversationIdList().clear();
                io.getConversationIdList().addAll(ids(resp, "conversations"));
                io.setValid(true);
            }
        }.start();
    }

    /**
     * Returns the conversation with the given user and loads its newest messages. The list holds
     * message ids only, so the messages are loaded on every request.
     */
    public static Conversation requestConversation(String conversationId, IContentRequester requester) {
        final Conversation conversation = ContentHandler.getInstance().getConversation(conversationId,
                requester);
        new ReadPage<Conversation.ConversationIOSession>(conversation, TAG, "Failed getting messages",
                false) {
            @Override
            String createRequest(Conversation.ConversationIOSession io) {
                return ReadContentUtil.netFactory.createGetMessagesRequest(conversation.getId(), 0,
                        PAGINATION_LIMIT);
            }

            @Override
            void addPage(Conversation.ConversationIOSession io, JsonObject resp) {
                addNew(io.getMessageIdList(), ids(resp, "messages"));
                io.setValid(true);
            }
        }.start();
        return conversation;
    }
}

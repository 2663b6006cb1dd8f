package com.p1.mobile.p1android.content.logic;

import com.google.gson.JsonObject;
import com.p1.mobile.p1android.content.Conversation;

/**
 * Older messages of a conversation, for a scroll past the oldest one shown.
 */
public class ReadConversationMessages {
    public static final String TAG = ReadConversationMessages.class.getSimpleName();

    private static final int PAGINATION_LIMIT = 20;

    /**
     * Loads the page after the messages already held (the server counts from the newest) and adds
     * it to the conversation.
     */
    public static void fillOlderMessages(final Conversation conversation) {
        final int offset;
        Conversation.ConversationIOSession io = conversation.getIOSession();
        try {
            if (io.getLastAPIRequest() != 0) {
                return;
            }
            io.refreshLastAPIRequest();
            int held = 0;
            for (String id : io.getMessageIdList()) {
                if (!FakeIdGenerator.isFakeId(id)) {
                    held++;
                }
            }
            offset = held;
        } finally {
            io.close();
        }

        new ReadPage<Conversation.ConversationIOSession>(conversation, TAG, "Failed getting older messages",
                false) {
            @Override
            String createRequest(Conversation.ConversationIOSession io) {
                return ReadContentUtil.netFactory.createGetMessagesRequest(conversation.getId(), offset,
                        PAGINATION_LIMIT);
            }

            @Override
            void addPage(Conversation.ConversationIOSession io, JsonObject resp) {
                addNew(io.getMessageIdList(), ids(resp, "messages"));
            }
        }.post();
    }
}

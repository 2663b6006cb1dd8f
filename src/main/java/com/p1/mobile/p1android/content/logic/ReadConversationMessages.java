package com.p1.mobile.p1android.content.logic;

import android.util.Log;

import com.google.gson.JsonObject;
import com.p1.mobile.p1android.content.ContentHandler;
import com.p1.mobile.p1android.content.Conversation;
import com.p1.mobile.p1android.net.Network;
import com.p1.mobile.p1android.net.NetworkUtilities;
import com.p1.mobile.p1android.content.parsing.GenericParser;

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

        ContentHandler.getInstance().getNetworkHandler().post(new Runnable() {
            @Override
            public void run() {
                String request = ReadContentUtil.netFactory.createGetMessagesRequest(conversation.getId(),
                        offset, PAGINATION_LIMIT);
                Conversation.ConversationIOSession io;
                try {
                    Network network = NetworkUtilities.getNetwork();
                    JsonObject data = network.makeGetRequest(request).getAsJsonObject("data");
                    ReadContentUtil.saveAllObjects(data);

                    io = conversation.getIOSession();
                    try {
                        for (String id : GenericParser.parseIds(data.getAsJsonArray("messages"))) {
                            if (!io.getMessageIdList().contains(id)) {
                                io.getMessageIdList().add(id);
                            }
                        }
                    } finally {
                        io.close();
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "Failed getting older messages", ex);
                } finally {
                    io = conversation.getIOSession();
                    try {
                        io.clearLastAPIRequest();
                    } finally {
                        io.close();
                    }
                    conversation.notifyListeners();
                }
            }
        });
    }
}

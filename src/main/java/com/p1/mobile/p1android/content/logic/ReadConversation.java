package com.p1.mobile.p1android.content.logic;

import android.util.Log;

import com.google.gson.JsonObject;
import com.p1.mobile.p1android.content.ContentHandler;
import com.p1.mobile.p1android.content.Conversation;
import com.p1.mobile.p1android.content.ConversationList;
import com.p1.mobile.p1android.content.IContentRequester;
import com.p1.mobile.p1android.content.parsing.GenericParser;
import com.p1.mobile.p1android.net.Network;
import com.p1.mobile.p1android.net.NetworkUtilities;

/**
 * The logged-in user's conversations and their messages. A conversation's id is the other
 * user's id.
 */
public class ReadConversation {

    public static final String TAG = ReadConversation.class.getSimpleName();

    private static final int PAGINATION_LIMIT = 100;

    public static ConversationList requestConversationList(IContentRequester requester) {
        ConversationList list = ContentHandler.getInstance().getConversationList(requester);
        boolean valid;
        ConversationList.ConversationListIOSession io = list.getIOSession();
        try {
            valid = io.isValid();
        } finally {
            io.close();
        }
        if (!valid) {
            refreshConversationList();
        }
        return list;
    }

    /**
     * Loads the conversations, latest first, and replaces the list. Listeners are told after
     * failure too, with hasFailedNetworkOperation set.
     */
    public static void refreshConversationList() {
        final ConversationList list = ContentHandler.getInstance().getConversationList(null);
        final boolean shouldGetConversations;
        ConversationList.ConversationListIOSession io = list.getIOSession();
        try {
            shouldGetConversations = (io.getLastAPIRequest() == 0);
            if (shouldGetConversations) {
                io.refreshLastAPIRequest();
            }
        } finally {
            io.close();
        }

        if (shouldGetConversations) {
            ContentHandler.getInstance().getNetworkHandler().post(new Runnable() {
                @Override
                public void run() {
                    String request = ReadContentUtil.netFactory.createGetConversationsRequest(0,
                            PAGINATION_LIMIT);
                    ConversationList.ConversationListIOSession io;
                    try {
                        Network network = NetworkUtilities.getNetwork();
                        JsonObject resp = network.makeGetRequest(request);
                        JsonObject data = resp.getAsJsonObject("data");
                        ReadContentUtil.saveAllObjects(data);

                        io = list.getIOSession();
                        try {
                            io.getConversationIdList().clear();
                            io.getConversationIdList().addAll(
                                    GenericParser.parseIds(data.getAsJsonArray("conversations")));
                            io.setPaginationTotal(resp.getAsJsonObject("pagination").get("total").getAsInt());
                            io.setValid(true);
                            io.setHasFailedNetworkOperation(false);
                        } finally {
                            io.close();
                        }
                    } catch (Exception ex) {
                        Log.e(TAG, "Failed getting conversations", ex);
                        io = list.getIOSession();
                        try {
                            io.setHasFailedNetworkOperation(true);
                        } finally {
                            io.close();
                        }
                    } finally {
                        io = list.getIOSession();
                        try {
                            io.clearLastAPIRequest();
                        } finally {
                            io.close();
                        }
                        list.notifyListeners();
                    }
                }
            });
        }
    }

    /**
     * Returns the conversation with the given user and loads its newest messages. The list holds
     * message ids only, so the messages are loaded on every request.
     */
    public static Conversation requestConversation(String conversationId, IContentRequester requester) {
        final Conversation conversation = ContentHandler.getInstance().getConversation(conversationId,
                requester);
        final boolean shouldGetMessages;
        Conversation.ConversationIOSession io = conversation.getIOSession();
        try {
            shouldGetMessages = (io.getLastAPIRequest() == 0);
            if (shouldGetMessages) {
                io.refreshLastAPIRequest();
            }
        } finally {
            io.close();
        }

        if (shouldGetMessages) {
            ContentHandler.getInstance().getNetworkHandler().post(new Runnable() {
                @Override
                public void run() {
                    String request = ReadContentUtil.netFactory.createGetMessagesRequest(
                            conversation.getId(), 0, PAGINATION_LIMIT);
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
                            io.setValid(true);
                        } finally {
                            io.close();
                        }
                    } catch (Exception ex) {
                        Log.e(TAG, "Failed getting messages", ex);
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
        return conversation;
    }
}

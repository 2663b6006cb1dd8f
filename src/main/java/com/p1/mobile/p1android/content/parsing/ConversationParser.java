/*
 * Updates a Conversation from its JSON through its IO session, closing it in finally. Message ids
 * are merged into the held list, while the newest message id and the read flag are overwritten
 * when present and not null.
 */
package com.p1.mobile.p1android.content.parsing;

import static com.p1.mobile.p1android.content.parsing.GenericParser.has;

import com.google.gson.JsonObject;
import com.p1.mobile.p1android.content.Conversation;

public class ConversationParser {
    public static final String MESSAGES = "messages";
    public static final String NEWEST_MESSAGE = "newest_message";
    public static final String READ = "read";

    public static boolean parseToConversation(JsonObject json, Conversation conversation) {
        Conversation.ConversationIOSession io = conversation.getIOSession();
        try {
            GenericParser.parseToContent(json, io);
            if (has(json, MESSAGES)) {
                // Merged: the answer lists only the newest page, and older pages may be held.
                for (String id : GenericParser.parseIds(json.getAsJsonArray(MESSAGES))) {
                    // The contains check keeps the list free of duplicates, and new ids go to the
                    // end in response order; for example, held [a, b] with response [c, a] becomes
                    // [a, b, c].
                    if (!io.getMessageIdList().contains(id)) {
                        io.getMessageIdList().add(id);
                    }
                }
            }
            if (has(json, NEWEST_MESSAGE)) {
                io.setNewestMessageId(json.get(NEWEST_MESSAGE).getAsString());
            }
            if (has(json, READ)) {
                io.setRead(json.get(READ).getAsBoolean());
            }
            io.setValid(true);
        } finally {
            io.close();
        }
        return true;
    }
}

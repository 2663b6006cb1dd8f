/*
 * Fills a Message from its JSON through its IO session: shared content fields, then owner, text
 * and creation time, each only when present and not null, with the session closed in finally.
 */
package com.p1.mobile.p1android.content.parsing;

import static com.p1.mobile.p1android.content.parsing.GenericParser.has;

import com.google.gson.JsonObject;
import com.p1.mobile.p1android.content.Message;

public class MessageParser {
    public static final String OWNER = "owner";
    public static final String VALUE = "value";
    public static final String CREATED_TIME = "created_time";

    public static boolean parseToMessage(JsonObject json, Message message) {
        Message.MessageIOSession io = message.getIOSession();
        try {
            GenericParser.parseToContent(json, io);
            if (has(json, OWNER)) {
                io.setOwnerId(json.get(OWNER).getAsString());
            }
            if (has(json, VALUE)) {
                io.setValue(json.get(VALUE).getAsString());
            }
            if (has(json, CREATED_TIME)) {
                // An unparseable time yields null from parseAPITime and so clears the stored time.
                io.setCreatedTime(GenericParser.parseAPITime(json.get(CREATED_TIME).getAsString()));
            }
            io.setValid(true);
        } finally {
            io.close();
        }
        return true;
    }
}

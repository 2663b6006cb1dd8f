/*
 * Fills a Comment from its JSON through the comment's IO session: first the shared content fields,
 * then owner, parent, text, entities and creation time, each only when present and not null. The
 * session is closed in finally, so a malformed field that throws still releases it, but the
 * comment is then not marked valid.
 */
package com.p1.mobile.p1android.content.parsing;

import static com.p1.mobile.p1android.content.parsing.GenericParser.has;

import com.google.gson.JsonObject;
import com.p1.mobile.p1android.content.Comment;

public class CommentParser {
    public static final String TAG = CommentParser.class.getSimpleName();
    public static final String OWNER = "owner";
    public static final String PARENT = "parent";
    public static final String VALUE = "value";
    public static final String ENTITIES = "entities";
    public static final String CREATED_TIME = "created_time";

    public static boolean parseToComment(JsonObject json, Comment comment) {
        Comment.CommentIOSession io = comment.getIOSession();
        try {
            GenericParser.parseToContent(json, io);
            if (has(json, OWNER)) {
                io.setOwnerId(json.get(OWNER).getAsString());
            }
            if (has(json, PARENT)) {
                // The parent arrives as an {id, type} object rather than a plain id, so it is
                // stored as an IdTypePair.
                io.setParent(GenericParser.parseIdTypePair(json.getAsJsonObject(PARENT)));
            }
            if (has(json, VALUE)) {
                io.setValue(json.get(VALUE).getAsString());
            }
            if (has(json, ENTITIES)) {
                io.setEntities(GenericParser.parseEntities(json.getAsJsonArray(ENTITIES)));
            }
            if (has(json, CREATED_TIME)) {
                // parseAPITime returns null for an unreadable time, so a bad value clears the
                // created time instead of throwing.
                io.setCreatedTime(GenericParser.parseAPITime(json.get(CREATED_TIME).getAsString()));
            }
            io.setValid(true);
        } finally {
            io.close();
        }
        return true;
    }
}

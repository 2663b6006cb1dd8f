/*
 * Fills a NotificationStory from its JSON through its IO session, closing it in finally. The kind
 * and relevance strings are mapped onto enums by toEnum, which falls back to each enum's OTHER
 * constant. The source user is kept as a plain id, while the created, linked and top-level objects
 * are kept as id/type pairs. Each field is set only when present and not null, so absent fields
 * keep their earlier value.
 */
package com.p1.mobile.p1android.content.parsing;

import static com.p1.mobile.p1android.content.parsing.GenericParser.has;

import com.google.gson.JsonObject;
import com.p1.mobile.p1android.content.NotificationStory;

import java.util.Locale;

public class NotificationParser {
    public static final String KIND = "kind";
    public static final String RELEVANCE = "relevance";
    public static final String SOURCE_USER = "source_user";
    public static final String CREATED_OBJECT = "created_object";
    public static final String LINKED_OBJECT = "linked_object";
    public static final String TOP_LEVEL_OBJECT = "top_level_object";
    public static final String READ = "read";
    public static final String CREATED_TIME = "created_time";

    /** kind: comment|like|follow, relevance: owner|commented; any other value becomes OTHER. */
    public static boolean parseToNotification(JsonObject json, NotificationStory story) {
        NotificationStory.NotificationIOSession io = story.getIOSession();
        try {
            GenericParser.parseToContent(json, io);
            if (has(json, KIND)) {
                io.setKind(toEnum(NotificationStory.Kind.class, json.get(KIND).getAsString(),
                        NotificationStory.Kind.OTHER));
            }
            if (has(json, RELEVANCE)) {
                io.setRelevance(toEnum(NotificationStory.Relevance.class, json.get(RELEVANCE).getAsString(),
                        NotificationStory.Relevance.OTHER));
            }
            if (has(json, SOURCE_USER)) {
                io.setSourceUserId(json.get(SOURCE_USER).getAsString());
            }
            if (has(json, CREATED_OBJECT)) {
                io.setCreatedObject(GenericParser.parseIdTypePair(json.getAsJsonObject(CREATED_OBJECT)));
            }
            if (has(json, LINKED_OBJECT)) {
                io.setLinkedObject(GenericParser.parseIdTypePair(json.getAsJsonObject(LINKED_OBJECT)));
            }
            if (has(json, TOP_LEVEL_OBJECT)) {
                io.setTopLevelObject(GenericParser.parseIdTypePair(json.getAsJsonObject(TOP_LEVEL_OBJECT)));
            }
            if (has(json, READ)) {
                io.setRead(json.get(READ).getAsBoolean());
            }
            if (has(json, CREATED_TIME)) {
                io.setCreatedTime(GenericParser.parseAPITime(json.get(CREATED_TIME).getAsString()));
            }
            io.setValid(true);
        } finally {
            io.close();
        }
        return true;
    }

    /**
     * Generic so one helper serves both Kind and Relevance, each with its own fallback constant.
     */
    private static <E extends Enum<E>> E toEnum(Class<E> type, String value, E other) {
        try {
            // The API string is upper-cased with Locale.US so matching against constant names does
            // not depend on the device locale; for example, like becomes LIKE.
            return Enum.valueOf(type, value.toUpperCase(Locale.US));
        } catch (IllegalArgumentException e) {
            // valueOf throws IllegalArgumentException for a name with no matching constant, so an
            // unknown kind or relevance maps to the fallback instead of aborting the whole parse.
            return other;
        }
    }
}

/*
 * Fills a User from its JSON through its IO session, closing it in finally. Name, city, profile
 * picture id, the three thumbnail URLs and the relationship are each overwritten only when present
 * and not null. Unlike the account and picture parsers, no field here waits for unfinished user
 * modifications to reach zero, so a reply overwrites locally edited names. WriteUser's profile
 * edit sends given_name, surname and city, the same keys read here.
 */
package com.p1.mobile.p1android.content.parsing;

import static com.p1.mobile.p1android.content.parsing.GenericParser.has;

import com.google.gson.JsonObject;
import com.p1.mobile.p1android.content.User;

public class UserParser {
    public static final String TAG = UserParser.class.getSimpleName();
    public static final String GIVEN_NAME = "given_name";
    public static final String SURNAME = "surname";
    public static final String CITY = "city";
    public static final String PROFILE_PICTURE = "profile_picture";
    public static final String THUMB_30 = "profile_thumb_30";
    public static final String THUMB_50 = "profile_thumb_50";
    public static final String THUMB_100 = "profile_thumb_100";
    public static final String RELATIONSHIP = "relationship";

    /** Absent fields keep their value. */
    public static boolean parseToUser(JsonObject json, User user) {
        User.UserIOSession io = user.getIOSession();
        try {
            GenericParser.parseToContent(json, io);
            if (has(json, GIVEN_NAME)) {
                io.setFirstName(json.get(GIVEN_NAME).getAsString());
            }
            if (has(json, SURNAME)) {
                io.setLastName(json.get(SURNAME).getAsString());
            }
            if (has(json, CITY)) {
                io.setCity(json.get(CITY).getAsString());
            }
            // Only the picture id is stored here; its thumbnails arrive under separate keys and
            // are set independently, so a reply with the id but no thumbnails leaves the old URLs.
            if (has(json, PROFILE_PICTURE)) {
                io.setProfilePictureId(json.get(PROFILE_PICTURE).getAsString());
            }
            if (has(json, THUMB_30)) {
                io.setProfileThumb30Url(json.get(THUMB_30).getAsString());
            }
            if (has(json, THUMB_50)) {
                io.setProfileThumb50Url(json.get(THUMB_50).getAsString());
            }
            if (has(json, THUMB_100)) {
                io.setProfileThumb100Url(json.get(THUMB_100).getAsString());
            }
            if (has(json, RELATIONSHIP)) {
                // The relationship object is handed whole to RelationshipParser, and the result
                // replaces the stored relationship.
                io.setRelationship(RelationshipParser.parseRelationship(json.getAsJsonObject(RELATIONSHIP)));
            }
            io.setValid(true);
        } finally {
            io.close();
        }
        return true;
    }
}

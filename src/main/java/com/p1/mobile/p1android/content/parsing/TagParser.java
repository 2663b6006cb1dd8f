/*
 * Fills a Tag from its JSON through its IO session, closing it in finally. The tagged and parent
 * objects become id/type pairs, the owner a plain id and coords a DoublePoint, each set only when
 * present and not null.
 */
package com.p1.mobile.p1android.content.parsing;

import static com.p1.mobile.p1android.content.parsing.GenericParser.has;

import com.google.gson.JsonObject;
import com.p1.mobile.p1android.content.DoublePoint;
import com.p1.mobile.p1android.content.Tag;

public class TagParser {
    public static final String TAGGED = "tagged";
    public static final String PARENT = "parent";
    public static final String OWNER = "owner";
    public static final String COORDS = "coords";

    public static boolean parseToTag(JsonObject json, Tag tag) {
        Tag.TagIOSession io = tag.getIOSession();
        try {
            GenericParser.parseToContent(json, io);
            if (has(json, TAGGED)) {
                io.setTagged(GenericParser.parseIdTypePair(json.getAsJsonObject(TAGGED)));
            }
            if (has(json, PARENT)) {
                io.setParent(GenericParser.parseIdTypePair(json.getAsJsonObject(PARENT)));
            }
            if (has(json, OWNER)) {
                io.setOwner(json.get(OWNER).getAsString());
            }
            if (has(json, COORDS)) {
                JsonObject coords = json.getAsJsonObject(COORDS);
                // Both x and y must be present; they are read as doubles, so fractional values
                // such as 0.25 are kept.
                io.setCoords(new DoublePoint(coords.get("x").getAsDouble(), coords.get("y").getAsDouble()));
            }
            io.setValid(true);
        } finally {
            io.close();
        }
        return true;
    }
}

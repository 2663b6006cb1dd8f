/*
 * Fills a Venue from JSON through its IO session: the generic content fields first, then the name
 * when present, then marks it valid; the session is closed even when parsing throws.
 */
package com.p1.mobile.p1android.content.parsing;

import static com.p1.mobile.p1android.content.parsing.GenericParser.has;

import com.google.gson.JsonObject;
import com.p1.mobile.p1android.content.Venue;

public class VenueParser {
    public static final String NAME = "name";

    public static boolean parseToVenue(JsonObject json, Venue venue) {
        Venue.VenueIOSession io = venue.getIOSession();
        try {
            GenericParser.parseToContent(json, io);
            if (has(json, NAME)) {
                io.setName(json.get(NAME).getAsString());
            }
            io.setValid(true);
        } finally {
            io.close();
        }
        return true;
    }
}

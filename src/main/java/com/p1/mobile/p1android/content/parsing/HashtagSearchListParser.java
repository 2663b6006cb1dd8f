/*
 * Replaces the hashtag list of a search with the ids from a response under data.hashtags, keeping
 * the search string at the front.
 */
package com.p1.mobile.p1android.content.parsing;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.p1.mobile.p1android.content.HashtagSearchList;

public abstract class HashtagSearchListParser {
    public static final String TAG = HashtagSearchListParser.class.getSimpleName();
    public static final String DATA = "data";
    public static final String HASHTAGS = "hashtags";
    public static final String ID = "id";
    public static final String TYPE = "type";

    public static boolean appendToHashtagSearchList(JsonObject json, HashtagSearchList searchList) {
        HashtagSearchList.HashtagSearchIOSession io = searchList.getIOSession();
        try {
            // If data is missing this throws before the list is cleared, so the old entries stay.
            JsonArray hashtagsArray = json.getAsJsonObject(DATA).getAsJsonArray(HASHTAGS);
            // Clearing first means results from an earlier response never carry over.
            io.getHashtags().clear();
            // The search string itself always comes first, without duplicating it below
            if(!io.getSearchString().isEmpty())
                io.getHashtags().add(io.getSearchString());
            for (JsonElement jsonElement : hashtagsArray) {
                String addedId = jsonElement.getAsJsonObject().get(ID).getAsString();
                // Example: search "cat" with ids cats, cat, catnip gives cat, cats, catnip, and an
                // empty search gives just the ids.
                if(!io.getSearchString().equals(addedId))
                    io.getHashtags().add(addedId);
            }
            io.setValid(true);
            return true;
        } finally {
            io.close();
        }
    }
}

/*
 * Fills a Hashtag from server JSON through its IO session, after GenericParser parses the shared
 * content fields.
 */
package com.p1.mobile.p1android.content.parsing;

import android.util.Log;

import com.google.gson.JsonObject;
import com.p1.mobile.p1android.content.Hashtag;

public class HashtagParser {

    public static final String TAG = HashtagParser.class.getSimpleName();
    public static final String TYPE = "type";
    public static final String COUNT = "count";

    public static boolean parseToHashtag(JsonObject json, Hashtag hashtag) {
        Hashtag.HashtagIOSession io = hashtag.getIOSession();
        try {
            // A mismatched type is only logged, not rejected.
            if(!json.has(TYPE) || !json.get(TYPE).getAsString().equals(Hashtag.TYPE))
                Log.e(TAG,"Tried to unparse a json that is not a hashtag: "+json.toString());
            GenericParser.parseToContent(json,io);

            // count stays unchanged when it is absent or null.
            if(json.has(COUNT) && !json.get(COUNT).isJsonNull()) {
                io.setCount(json.get(COUNT).getAsInt());
            }

            io.setValid(true);

        } catch (Exception ex) {
            // Any exception yields false instead of propagating, and the finally block still
            // closes the session.
            ex.printStackTrace();
            return false;
        } finally {
            io.close();
        }
        return true;
    }
}

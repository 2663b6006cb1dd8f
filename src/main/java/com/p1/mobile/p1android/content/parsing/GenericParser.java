package com.p1.mobile.p1android.content.parsing;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.p1.mobile.p1android.content.Content;
import com.p1.mobile.p1android.content.FreetextEntity;
import com.p1.mobile.p1android.content.IdTypePair;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Fields and formats shared by all parsers.
 */
public class GenericParser {
    public static final String TAG = GenericParser.class.getSimpleName();
    public static final String ID = "id";
    public static final String TYPE = "type";
    public static final String ETAG = "etag";
    /** API times, e.g. 2014-05-01T12:00:00+0000; a trailing Z, +00:00 or fractional seconds are accepted too. */
    public static final String API_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";

    /**
     * The fields every content has. The id is not compared: a picture may still be held under a
     * fake id when its server version arrives.
     */
    public static void parseToContent(JsonObject json, Content.ContentIOSession io) {
        if (has(json, ETAG)) {
            io.setEtag(json.get(ETAG).getAsString());
        }
        io.setHasFailedNetworkOperation(false);
    }

    public static Date parseAPITime(String time) {
        String normalized = time.replaceFirst("\\.\\d+", "").replaceFirst("Z$", "+0000")
                .replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
        try {
            return new SimpleDateFormat(API_TIME_FORMAT, Locale.US).parse(normalized);
        } catch (ParseException e) {
            Log.e(TAG, "Bad API time " + time);
            return null;
        }
    }

    /** {"id":..,"type":..}; an unknown type becomes UNKNOWN. */
    public static IdTypePair parseIdTypePair(JsonObject json) {
        return new IdTypePair(json.get(ID).getAsString(), IdTypePair.Type.fromApiType(json.get(TYPE).getAsString()));
    }

    /** [{offset, count, resource:{id,type}}], offsets and counts in code points. */
    public static List<FreetextEntity> parseEntities(JsonArray entities) {
        List<FreetextEntity> result = new ArrayList<FreetextEntity>();
        for (JsonElement element : entities) {
            JsonObject entity = element.getAsJsonObject();
            result.add(new FreetextEntity(entity.get("offset").getAsInt(), entity.get("count").getAsInt(),
                    parseIdTypePair(entity.getAsJsonObject("resource"))));
        }
        return result;
    }

    /** The string ids of an array of ids or of {id,..} objects. */
    public static List<String> parseIds(JsonArray array) {
        List<String> ids = new ArrayList<String>();
        for (JsonElement element : array) {
            ids.add(element.isJsonObject() ? element.getAsJsonObject().get(ID).getAsString() : element.getAsString());
        }
        return ids;
    }

    /** True when the key is present and not JSON null. */
    public static boolean has(JsonObject json, String key) {
        return json.has(key) && !json.get(key).isJsonNull();
    }
}

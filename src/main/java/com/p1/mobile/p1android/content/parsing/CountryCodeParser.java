/*
 * Turns a JSON array of objects into CountryCode values, one per element and in array order.
 */
package com.p1.mobile.p1android.content.parsing;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.p1.mobile.p1android.content.CountryCode;

import java.util.ArrayList;
import java.util.List;

public class CountryCodeParser {
    public static List<CountryCode> parseCountryCodes(JsonArray json) {
        List<CountryCode> result = new ArrayList<CountryCode>();
        for (final JsonElement element : json) {
            // An element that is not an object throws from getAsJsonObject.
            result.add(parseCountryCode(element.getAsJsonObject()));
        }
        return result;
    }

    private static CountryCode parseCountryCode(JsonObject json){
        // Arguments go in name, code, id order, and any missing key throws a NullPointerException.
        return new CountryCode(json.get("name").getAsString(), json.get("code").getAsString(), json.get("id").getAsString());
    }
}

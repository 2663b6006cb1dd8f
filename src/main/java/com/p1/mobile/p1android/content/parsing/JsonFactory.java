/*
 * Builds the small JSON request bodies sent to the API, each a fresh JsonObject with one property.
 * Nothing is shared between calls, so a caller may add fields to the returned object.
 */
package com.p1.mobile.p1android.content.parsing;

import com.google.gson.JsonObject;

/**
 * Request bodies, with the field names the response parsers read.
 */
public class JsonFactory {

    public static JsonObject createUsageJson(int usageCount) {
        JsonObject json = new JsonObject();
        // Written as a JSON number, not a string.
        json.addProperty("usage_count", usageCount);
        return json;
    }

    public static JsonObject createBlockJson(boolean blocked) {
        JsonObject json = new JsonObject();
        json.addProperty("blocked", blocked);
        return json;
    }

    /**
     * The reason is always the fixed value inappropriate; no other reason can be built here.
     */
    public static JsonObject createReportInappropriateJson() {
        JsonObject json = new JsonObject();
        json.addProperty("reason", "inappropriate");
        return json;
    }

    public static JsonObject createWeiboTokenJson(String weiboAccessToken) {
        JsonObject json = new JsonObject();
        json.addProperty("token", weiboAccessToken);
        return json;
    }

    public static JsonObject createWeiboUidJson(String weiboUserId) {
        JsonObject json = new JsonObject();
        // The Weibo user id goes under network_uid, while the token body uses token.
        json.addProperty("network_uid", weiboUserId);
        return json;
    }

    /**
     * Comments and messages share one body shape, a single value field, which CommentParser and
     * MessageParser also read back under value.
     */
    public static JsonObject createCommentJson(String value) {
        JsonObject json = new JsonObject();
        json.addProperty("value", value);
        return json;
    }

    public static JsonObject createMessageJson(String value) {
        JsonObject json = new JsonObject();
        json.addProperty("value", value);
        return json;
    }

    public static JsonObject createAccountEmailJson(String email) {
        JsonObject json = new JsonObject();
        json.addProperty("email", email);
        return json;
    }
}

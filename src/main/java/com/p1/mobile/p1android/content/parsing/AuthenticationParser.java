/*
 * Builds AuthData from two JSON layouts of the same token fields: parseWebViewAuthData takes a raw
 * string with camelCase keys, and parseAuthData takes an already parsed object with snake_case
 * keys. Both copy the same five fields and share no state.
 */
package com.p1.mobile.p1android.content.parsing;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.p1.mobile.p1android.io.model.AuthData;

public class AuthenticationParser {

    private static final String ACCESS_TOKEN = "access_token";
    private static final String USER_ID = "user_id";
    private static final String TOKEN_TYPE = "token_type";
    private static final String REFRESH_TOKEN = "refresh_token";
    private static final String EXPIRES_IN = "expires_in";

    private static final String WEB_ACCESS_TOKEN = "accessToken";
    private static final String WEB_USER_ID = "userId";
    private static final String WEB_TOKEN_TYPE = "tokenType";
    private static final String WEB_REFRESH_TOKEN = "refreshToken";
    private static final String WEB_EXPIRES_IN = "expiresIn";

    public static AuthData parseWebViewAuthData(String authJson) {
        JsonParser parser = new JsonParser();
        // Throws if the string is not valid JSON or its top level is not an object.
        JsonObject json = parser.parse(authJson).getAsJsonObject();
        AuthData authData = new AuthData();
        // Every key is required: Gson's get returns null for an absent key, so a missing one ends
        // in a NullPointerException rather than a default value.
        authData.access_token = json.get(WEB_ACCESS_TOKEN).getAsString();
        authData.expires_in = json.get(WEB_EXPIRES_IN).getAsInt();
        authData.refresh_token = json.get(WEB_REFRESH_TOKEN).getAsString();
        authData.token_type = json.get(WEB_TOKEN_TYPE).getAsString();
        authData.user_id = json.get(WEB_USER_ID).getAsString();
        return authData;
    }

    public static AuthData parseAuthData(JsonObject authJson) {
        AuthData authData = new AuthData();
        authData.access_token = authJson.get(ACCESS_TOKEN).getAsString();
        // expires_in must be numeric, because getAsInt fails on other values.
        authData.expires_in = authJson.get(EXPIRES_IN).getAsInt();
        authData.refresh_token = authJson.get(REFRESH_TOKEN).getAsString();
        authData.token_type = authJson.get(TOKEN_TYPE).getAsString();
        authData.user_id = authJson.get(USER_ID).getAsString();
        return authData;
    }
}

/*
 * Copies a linked-network JSON object into a LinkedNetwork through its IO session, then marks it
 * valid. The session is closed with closeAfterModification in a finally block, so it is released
 * even if a field read throws. The token, etag, expiry and network user id are each set only when
 * the key is present and not JSON null; otherwise the previous value is left as it was. A type
 * mismatch or a missing network user id is only logged, so parsing carries on and the method still
 * returns true.
 */
package com.p1.mobile.p1android.content.parsing;

import android.util.Log;

import com.google.gson.JsonObject;
import com.p1.mobile.p1android.content.LinkedNetwork;

import java.util.Date;

public class LinkedNetworkParser {

    public static final String TAG = LinkedNetworkParser.class.getSimpleName();
    public static final String TYPE = "type";
    private static final String TOKEN = "token";
    public static final String ETAG = "etag";
    private static final String EXPIRES_TIME = "expires_time";
    private static final String NETWORK_USER_ID = "network_uid";

    public static boolean parseToLinkedNetwork(JsonObject linkedNetworkObject, LinkedNetwork linkedNetwork) {

        LinkedNetwork.LinkedNetworkIOSession io = linkedNetwork.getIOSession();
        try {

            // The type is compared with the type the session already holds. A missing or different
            // type only logs an error; the fields below are still copied.
            if (!(linkedNetworkObject.has(TYPE) && linkedNetworkObject.get(TYPE).getAsString().equals(io.getType()))) {
                Log.e(TAG, "Tried to unparse a json that is not an account: " + linkedNetworkObject.toString());
            }

            if (linkedNetworkObject.has(TOKEN) && !linkedNetworkObject.get(TOKEN).isJsonNull()) {
                String token = linkedNetworkObject.getAsJsonPrimitive(TOKEN).getAsString();
                io.setToken(token);
            }

            if (linkedNetworkObject.has(ETAG) && !linkedNetworkObject.get(ETAG).isJsonNull()) {
                String etag = linkedNetworkObject.getAsJsonPrimitive(ETAG).getAsString();
                io.setEtag(etag);
            }

            if (linkedNetworkObject.has(EXPIRES_TIME) && !linkedNetworkObject.get(EXPIRES_TIME).isJsonNull()) {
                // The expiry arrives as a string and is turned into a Date by
                // GenericParser.parseAPITime.
                Date expiresTime = GenericParser.parseAPITime(linkedNetworkObject.getAsJsonPrimitive(EXPIRES_TIME).getAsString());
                io.setExpiresTime(expiresTime);
            }

            if (linkedNetworkObject.has(NETWORK_USER_ID) && !linkedNetworkObject.get(NETWORK_USER_ID).isJsonNull()) {
                String networkUserId = linkedNetworkObject.getAsJsonPrimitive(NETWORK_USER_ID).getAsString();
                io.setNetworkUserId(networkUserId);
            } else {
                Log.e(TAG, "Unable to find network user id");
            }

            // Reached only if nothing above threw, so the object is marked valid even when
            // optional fields or the user id were absent.
            io.setValid(true);
        } finally {
            io.closeAfterModification();
        }

        return true;
    }
}

package com.p1.mobile.p1android.content.parsing;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.p1.mobile.p1android.content.Invitation;

import java.util.Iterator;

import org.apache.http.ParseException;

public class InvitationParser {

    private final static String DATA = "data";
    private final static String INVITATIONS = "invitations";
    private final static String REMAINING = "remaining";
    private final static String TOKEN = "token";

    /**
     * Parses json response to invitation
     * and stores data it into invitation object
     *
     * @param rootObject root json data
     * @param invitation invitation object to set data in
     * @return true once the invitation data has been stored
     * @throws ParseException if the invitation array is empty
     */
    public static boolean parseToInvitation(JsonObject rootObject, Invitation invitation) {
        Invitation.InvitationIOSession io = invitation.getIOSession();
        try {
            JsonObject data = rootObject.getAsJsonObject(DATA);
            JsonArray invitationsArray = data.getAsJsonArray(INVITATIONS);
            final Iterator<JsonElement> iterator = invitationsArray.iterator();
            // Only the first element of the invitations array is read and any later ones are
            // ignored. An empty array throws ParseException, so the invitation is not marked
            // valid.
            if (iterator.hasNext()) {
                JsonObject invitationObject = iterator.next().getAsJsonObject();

                int invitationCount = invitationObject.get(REMAINING).getAsInt();
                io.setInvitationCount(invitationCount);

                String token = invitationObject.get(TOKEN).getAsString();
                io.setInvitationToken(token);
                io.setValid(true);
            } else {
                throw new ParseException("The invitation array has no invitations");
            }
        } finally {
            // The session is closed even when a key is missing or the array is empty.
            io.close();
        }
        // The method never returns false; every failure surfaces as an exception instead.
        return true;
    }
}

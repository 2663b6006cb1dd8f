package com.p1.mobile.p1android.content.parsing;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.p1.mobile.p1android.content.RecommendedUsersList;

import java.util.Iterator;

public abstract class RecommendedUsersParser {

    public final static String TAG = RecommendedUsersParser.class.getSimpleName();

    public final static String DATA = "data";
    public final static String PAGINATION = "pagination";
    public final static String USERS = "users";

    public final static String TYPE = "type";
    public final static String ID = "id";
    public final static String PAGINATION_OFFSET = "offset";
    public final static String PAGINATION_TOTAL = "total";

    /**
     * Parses json response to recommendedUsers
     * and stores data it into appropriate recommendedUsers list given in the
     * parameters
     *
     * @param rootObject root json data
     * @param recommendedUsers list to append the user ids to
     * @return true once the users have been stored
     */
    public static boolean appendToRecommendedUsersList(JsonObject rootObject, RecommendedUsersList recommendedUsers) {
        RecommendedUsersList.RecommendedUsersIOSession io = recommendedUsers.getIOSession();
        try {
            // Only the pagination total is used here. The offset is not checked against the list.
            JsonObject pagination = rootObject.getAsJsonObject(PAGINATION);
            JsonObject data = rootObject.getAsJsonObject(DATA);
            JsonArray usersArray = data.getAsJsonArray(USERS);
            final Iterator<JsonElement> iterator = usersArray.iterator();
            // Ids are appended to the existing list in array order. An empty users array still
            // updates the total and marks the list valid.
            while (iterator.hasNext()) {
                JsonObject user = iterator.next().getAsJsonObject();
                String userId = user.get(ID).getAsString();
                io.addUser(userId);
            }
            io.setPaginationTotal(pagination.getAsJsonPrimitive(PAGINATION_TOTAL).getAsInt());
            io.setValid(true);
        } finally {
            // The session is closed even when a key is missing and parsing throws.
            io.close();
        }
        return true;
    }
}

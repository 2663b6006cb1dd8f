/*
 * Appends one page of user ids from a paginated response to a NewConversationList through its IO
 * session. It checks the page offset, adds each user id in array order and stores the pagination
 * total. It then marks the list valid, clears the last API request and notifies listeners. The
 * session is closed in a finally block.
 */
package com.p1.mobile.p1android.content.parsing;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.p1.mobile.p1android.content.NewConversationList;

import java.util.Iterator;

public class NewConversationParser {

    public static final String TAG = NewConversationParser.class.getSimpleName();
    public static final String PAGINATION = "pagination";
    public static final String PAGINATION_OFFSET = "offset";
    public static final String PAGINATION_TOTAL = "total";
    public static final String DATA = "data";
    public static final String USERS = "users";
    public static final String ID = "id";

    public static boolean appendToNewConversationList(JsonObject rootObject, NewConversationList newConversationList) {

        NewConversationList.NewConversationIOSession io = newConversationList.getIOSession();

        try {

            int responseOffset = rootObject.getAsJsonObject(PAGINATION).getAsJsonPrimitive(PAGINATION_OFFSET).getAsInt();
            // If the offsets differ, the error is only logged and the page is still appended. For
            // example, an expected offset of 20 with a returned 0 logs and then adds the users.
            if (responseOffset != io.getPaginationNextOffset()) {
                Log.e(TAG, "Pagination offset is off! Returned offset is " + responseOffset + ", should be " + io.getPaginationNextOffset());
            }

            JsonObject data = rootObject.getAsJsonObject(DATA);
            JsonArray usersArray = data.getAsJsonArray(USERS);
            final Iterator<JsonElement> iterator = usersArray.iterator();
            while (iterator.hasNext()) {
                JsonObject user = iterator.next().getAsJsonObject();
                String userId = user.get(ID).getAsString();
                io.addUser(userId);
            }

            // If "total" is missing, this throws after the users were already added, and valid is
            // never set.
            io.setPaginationTotal(rootObject.getAsJsonObject(PAGINATION).getAsJsonPrimitive(PAGINATION_TOTAL).getAsInt());

            io.setValid(true);
            io.clearLastAPIRequest();
            // Listeners are notified while the session is still open, before the finally block
            // closes it.
            newConversationList.notifyListeners();
        } finally {
            io.close();
        }

        return true;
    }
}

/*
 * Returns the cached User or UserSearchList from ContentHandler at once and, when its data is not
 * valid, queues one background GET to fill it. Both paths set the object's last-API-request mark
 * inside an IO session before posting and clear it in the runnable's finally, so a request is not
 * queued again while the mark is set, and a failed one can be retried on the next call. User
 * fetches go to the low-priority network handler and store the response through
 * ReadContentUtil.saveAllObjects. The search goes to the normal network handler and also writes
 * the result ids into the list itself.
 */
package com.p1.mobile.p1android.content.logic;

import android.util.Log;

import com.google.gson.JsonObject;
import com.p1.mobile.p1android.content.ContentHandler;
import com.p1.mobile.p1android.content.IContentRequester;
import com.p1.mobile.p1android.content.User;
import com.p1.mobile.p1android.content.UserSearchList;
import com.p1.mobile.p1android.content.parsing.GenericParser;
import com.p1.mobile.p1android.net.Network;
import com.p1.mobile.p1android.net.NetworkUtilities;

public class ReadUser {

    public static final String TAG = ReadUser.class.getSimpleName();

    /**
     * A null id throws NullPointerException. An invalid user is fetched unless its id is empty or
     * from FakeIdGenerator.
     */
    public static User requestUser(String userId, IContentRequester requester) {
        if (userId == null)
            throw new NullPointerException("Id must be non-null");

        // ContentHandler hands back the object for this id whether or not it holds data yet; it is
        // returned at once and filled later by the background fetch.
        User result = ContentHandler.getInstance().getUser(userId, requester);

        // Validity is read in its own session, which is closed before fetchUser opens another
        // session on the same object.
        boolean valid;
        User.UserIOSession io = result.getIOSession();
        try {
            valid = io.isValid();
        } finally {
            io.close();
        }

        // Empty and fake ids have no server copy to ask for, so such a user is returned as it is;
        // fake ids stand for objects that have not been given a server id yet.
        if (!valid && !result.getId().isEmpty() && !FakeIdGenerator.isFakeId(result.getId())) {
            fetchUser(result);
        }
        return result;
    }

    /**
     * Delegates to requestUser with the id NetworkUtilities reports, so a null logged-in id throws
     * the same NullPointerException.
     */
    public static User requestLoggedInUser(IContentRequester requester) {
        return requestUser(NetworkUtilities.getLoggedInUserId(), requester);
    }

    /**
     * Called only for an invalid user with a real id; the check and the mark happen in one
     * session, and the post happens after that session is closed.
     */
    private static void fetchUser(final User user) {
        final boolean shouldGetUser;
        User.UserIOSession io = user.getIOSession();
        try {
            // The in-flight mark stops duplicate requests until run clears it.
            shouldGetUser = (io.getLastAPIRequest() == 0);
            if (shouldGetUser) {
                io.refreshLastAPIRequest();
            }
        } finally {
            io.close();
        }

        if (shouldGetUser) {
            // Queued on the low-priority handler, unlike the search below, which uses the normal
            // network handler.
            ContentHandler.getInstance().getLowPriorityNetworkHandler().post(new Runnable() {
                @Override
                public void run() {
                    // The URL is built inside run from user.getId() as it reads when the runnable
                    // executes.
                    String request = ReadContentUtil.netFactory.createGetUserRequest(user.getId());
                    try {
                        Network network = NetworkUtilities.getNetwork();
                        JsonObject data = network.makeGetRequest(request).getAsJsonObject("data");
                        // The user and its relationship are saved and notified by saveAllObjects.
                        ReadContentUtil.saveAllObjects(data);
                    } catch (Exception ex) {
                        // Failures are only logged; the user stays invalid, and because the mark
                        // is cleared below, a later requestUser call fetches again.
                        Log.e(TAG, "Failed getting user", ex);
                    } finally {
                        // Cleared in finally, so the mark is released after success and after
                        // failure alike.
                        User.UserIOSession io = user.getIOSession();
                        try {
                            io.clearLastAPIRequest();
                        } finally {
                            io.close();
                        }
                    }
                }
            });
        }
    }

    /**
     * The search string is the list id. An invalid list is searched once; a valid list with no
     * ids means the search found nobody.
     */
    public static UserSearchList requestUserSearchList(String query, IContentRequester requester) {
        if (query == null)
            throw new NullPointerException("query must be non-null");

        // Final so the runnable can refill this same list object that the caller already holds.
        final UserSearchList list = ContentHandler.getInstance().getUserSearchList(query, requester);

        boolean shouldSearch;
        UserSearchList.UserSearchIOSession io = list.getIOSession();
        try {
            // Unlike requestUser, there is no empty-id check here: any non-null query, including
            // an empty one, is searched when the list is invalid and no request is marked.
            shouldSearch = !io.isValid() && io.getLastAPIRequest() == 0;
            if (shouldSearch) {
                io.refreshLastAPIRequest();
            }
        } finally {
            io.close();
        }

        if (shouldSearch) {
            ContentHandler.getInstance().getNetworkHandler().post(new Runnable() {
                @Override
                public void run() {
                    // Only the first PAGINATION_LIMIT results are asked for; nothing here loads
                    // further pages.
                    String request = ReadContentUtil.netFactory.createUserSearchRequest(
                            list.getId(), UserSearchList.PAGINATION_LIMIT);
                    try {
                        Network network = NetworkUtilities.getNetwork();
                        JsonObject data = network.makeGetRequest(request).getAsJsonObject("data");
                        // Saved before the id list is replaced, so the users behind the new ids
                        // are stored by the time listeners are told.
                        ReadContentUtil.saveAllObjects(data);

                        UserSearchList.UserSearchIOSession io = list.getIOSession();
                        try {
                            // Old results are replaced, not appended: a list holding [a, b] that
                            // gets back [c] ends as [c].
                            io.getUserIds().clear();
                            io.getUserIds().addAll(GenericParser.parseIds(data.getAsJsonArray("users")));
                            io.setValid(true);
                        } finally {
                            io.close();
                        }
                        // Listeners are told only on success; on failure the list stays invalid
                        // and is not notified.
                        list.notifyListeners();
                    } catch (Exception ex) {
                        Log.e(TAG, "Failed searching users", ex);
                    } finally {
                        UserSearchList.UserSearchIOSession io = list.getIOSession();
                        try {
                            io.clearLastAPIRequest();
                        } finally {
                            io.close();
                        }
                    }
                }
            });
        }
        return list;
    }
}

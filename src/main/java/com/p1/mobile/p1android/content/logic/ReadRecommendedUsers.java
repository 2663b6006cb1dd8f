/*
 * Pages in recommended users. requestRecommendedUsers returns the shared cached list and calls
 * fillRecommendedUsers. That method posts a request for the next page only when no request is
 * pending and the list reports more pages. The background task reads the offset and limit, sends
 * the request, saves all returned entities, and appends the page through the parser. On every
 * outcome it clears the marker and notifies listeners; failures are logged but not retried.
 */
package com.p1.mobile.p1android.content.logic;

import android.util.Log;

import com.google.gson.JsonObject;
import com.p1.mobile.p1android.content.ContentHandler;
import com.p1.mobile.p1android.content.IContentRequester;
import com.p1.mobile.p1android.content.RecommendedUsersList;
import com.p1.mobile.p1android.content.parsing.RecommendedUsersParser;
import com.p1.mobile.p1android.net.Network;
import com.p1.mobile.p1android.net.NetworkUtilities;

public class ReadRecommendedUsers {

    public static final String TAG = ReadRecommendedUsers.class.getSimpleName();

    public static RecommendedUsersList requestRecommendedUsers(IContentRequester owner) {
        RecommendedUsersList result = ContentHandler.getInstance().getRecommendedUsersList(owner);
        fillRecommendedUsers();
        return result;
    }

    public static void fillRecommendedUsers() {
        // Looked up with a null owner, so filling the list registers no requester of its own.
        final RecommendedUsersList usersList = ContentHandler.getInstance().getRecommendedUsersList(null);

        boolean shouldGetUsers = false;
        RecommendedUsersList.RecommendedUsersIOSession sessionWrapper
         = usersList.getIOSession();

        try {
            // Both conditions must hold. If hasMore() is false, paging stops. If the marker is
            // non-zero, a page is already pending.
            shouldGetUsers = (sessionWrapper.getLastAPIRequest() == 0) && sessionWrapper.hasMore();
            if (shouldGetUsers) {
                sessionWrapper.refreshLastAPIRequest();
            }
        } finally {
            sessionWrapper.close();
            sessionWrapper = null;
        }

        if (shouldGetUsers) {
            ContentHandler.getInstance().getNetworkHandler().post(new Runnable() {
                @Override
                public void run() {
                    int limit;
                    int newOffset;

                    RecommendedUsersList.RecommendedUsersIOSession sessionWrapper
                        = usersList.getIOSession();

                    try {
                        // Offset and limit are read under a session that is closed before the
                        // network call.
                        newOffset = sessionWrapper.getPaginationNextOffset();
                        limit = sessionWrapper.getPaginationLimit();
                    } finally {
                        sessionWrapper.close();
                        sessionWrapper = null;
                    }

                    String usersRequest = ReadContentUtil.netFactory.createGetRecommendedUsersRequest(newOffset, limit);

                    try {
                        Network network = NetworkUtilities.getNetwork();
                        JsonObject resp = network.makeGetRequest(usersRequest);
                        JsonObject data = resp.getAsJsonObject("data");
                        ReadContentUtil.saveAllObjects(data);

                        RecommendedUsersParser.appendToRecommendedUsersList(resp, usersList);

                        Log.d(TAG, "All listeners notified as result of requestRecommendedUsers");
                    } catch (Exception ex) {
                        Log.e(TAG, "Failed getting recommended users", ex);
                    } finally {
                        // Clearing the marker on every outcome lets the next fillRecommendedUsers
                        // call request a page again.
                        sessionWrapper = usersList.getIOSession();

                        try {
                            sessionWrapper.clearLastAPIRequest();
                        } finally {
                            sessionWrapper.close();
                            sessionWrapper = null;
                        }

                        // Listeners are notified even when the request failed.
                        usersList.notifyListeners();
                    }

                }
            });
        }
    }
}

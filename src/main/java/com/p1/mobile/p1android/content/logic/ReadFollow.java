package com.p1.mobile.p1android.content.logic;

import android.util.Log;

import com.google.gson.JsonObject;
import com.p1.mobile.p1android.content.ContentHandler;
import com.p1.mobile.p1android.content.FollowList;
import com.p1.mobile.p1android.content.IContentRequester;
import com.p1.mobile.p1android.content.parsing.GenericParser;
import com.p1.mobile.p1android.net.Network;
import com.p1.mobile.p1android.net.NetworkUtilities;

public class ReadFollow {

    public static final String TAG = ReadFollow.class.getSimpleName();

    private static final int PAGINATION_LIMIT = 50;

    public static FollowList requestLoggedInFollowersCount(IContentRequester requester) {
        return requestFollowers(NetworkUtilities.getLoggedInUserId(), requester);
    }

    public static FollowList requestLoggedInFollowingCount(IContentRequester requester) {
        return requestFollowing(NetworkUtilities.getLoggedInUserId(), requester);
    }

    public static FollowList requestFollowers(String userId, IContentRequester requester) {
        return requestList(ContentHandler.getInstance().getFollowers(userId, requester));
    }

    public static FollowList requestFollowing(String userId, IContentRequester requester) {
        return requestList(ContentHandler.getInstance().getFollowing(userId, requester));
    }

    private static FollowList requestList(FollowList list) {
        boolean valid;
        FollowList.FollowListIOSession io = list.getIOSession();
        try {
            valid = io.isValid();
        } finally {
            io.close();
        }
        if (!valid) {
            fillFollowList(list);
        }
        return list;
    }

    /**
     * Loads the next page of the list's users. The list id is the user whose followers or
     * followings it holds. Listeners are notified after success and failure.
     */
    public static void fillFollowList(final FollowList list) {
        final boolean shouldGetUsers;
        FollowList.FollowListIOSession io = list.getIOSession();
        try {
            shouldGetUsers = (io.getLastAPIRequest() == 0);
            if (shouldGetUsers) {
                io.refreshLastAPIRequest();
            }
        } finally {
            io.close();
        }

        if (shouldGetUsers) {
            ContentHandler.getInstance().getNetworkHandler().post(new Runnable() {
                @Override
                public void run() {
                    String request;
                    FollowList.FollowListIOSession io = list.getIOSession();
                    try {
                        int offset = io.isValid() ? io.getUserIdList().size() : 0;
                        if (FollowList.FOLLOWERS.equals(io.getType())) {
                            request = ReadContentUtil.netFactory.createGetFollowersRequest(list.getId(),
                                    offset, PAGINATION_LIMIT);
                        } else {
                            request = ReadContentUtil.netFactory.createGetFollowingRequest(list.getId(),
                                    offset, PAGINATION_LIMIT);
                        }
                    } finally {
                        io.close();
                    }

                    try {
                        Network network = NetworkUtilities.getNetwork();
                        JsonObject resp = network.makeGetRequest(request);
                        JsonObject data = resp.getAsJsonObject("data");
                        ReadContentUtil.saveAllObjects(data);

                        io = list.getIOSession();
                        try {
                            // Appended in server order; addUser would put each one first.
                            for (String userId : GenericParser.parseIds(data.getAsJsonArray("users"))) {
                                if (!io.getUserIdList().contains(userId)) {
                                    io.getUserIdList().add(userId);
                                }
                            }
                            io.setPaginationTotal(resp.getAsJsonObject("pagination").get("total").getAsInt());
                            io.setValid(true);
                        } finally {
                            io.close();
                        }
                    } catch (Exception ex) {
                        Log.e(TAG, "Failed getting follow list", ex);
                    } finally {
                        io = list.getIOSession();
                        try {
                            io.clearLastAPIRequest();
                        } finally {
                            io.close();
                        }
                        list.notifyListeners();
                    }
                }
            });
        }
    }
}

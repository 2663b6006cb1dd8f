package com.p1.mobile.p1android.content.logic;

import android.util.Log;

import com.google.gson.JsonObject;
import com.p1.mobile.p1android.content.ContentHandler;
import com.p1.mobile.p1android.content.IContentRequester;
import com.p1.mobile.p1android.content.UserPicturesList;
import com.p1.mobile.p1android.content.parsing.GenericParser;
import com.p1.mobile.p1android.net.Network;
import com.p1.mobile.p1android.net.NetworkUtilities;

public class ReadUserPictures {

    public static final String TAG = ReadUserPictures.class.getSimpleName();

    private static final int PAGINATION_LIMIT = 30;

    /**
     * The list id is the user id. An invalid list gets its first page.
     */
    public static UserPicturesList requestUserPicturesList(String userId, IContentRequester requester) {
        UserPicturesList list = ContentHandler.getInstance().getUserPicturesList(userId, requester);
        boolean valid;
        UserPicturesList.UserPicturesListIOSession io = list.getIOSession();
        try {
            valid = io.isValid();
        } finally {
            io.close();
        }
        if (!valid) {
            fillUserPicturesList(list);
        }
        return list;
    }

    /**
     * Loads the next page while more are left; listeners are told after success and failure.
     */
    public static void fillUserPicturesList(final UserPicturesList list) {
        boolean shouldGetPictures;
        UserPicturesList.UserPicturesListIOSession io = list.getIOSession();
        try {
            shouldGetPictures = (io.getLastAPIRequest() == 0) && io.hasMore();
            if (shouldGetPictures) {
                io.refreshLastAPIRequest();
            }
        } finally {
            io.close();
        }

        if (shouldGetPictures) {
            ContentHandler.getInstance().getNetworkHandler().post(new Runnable() {
                @Override
                public void run() {
                    int offset;
                    UserPicturesList.UserPicturesListIOSession io = list.getIOSession();
                    try {
                        offset = io.getPaginatedIds().size();
                    } finally {
                        io.close();
                    }
                    String request = ReadContentUtil.netFactory.createGetUserPicturesRequest(
                            list.getId(), offset, PAGINATION_LIMIT);

                    try {
                        Network network = NetworkUtilities.getNetwork();
                        JsonObject resp = network.makeGetRequest(request);
                        JsonObject data = resp.getAsJsonObject("data");
                        ReadContentUtil.saveAllObjects(data);

                        io = list.getIOSession();
                        try {
                            for (String id : GenericParser.parseIds(data.getAsJsonArray("pictures"))) {
                                if (!io.getPaginatedIds().contains(id)) {
                                    io.getPaginatedIds().add(id);
                                }
                            }
                            io.setPaginationTotal(resp.getAsJsonObject("pagination").get("total").getAsInt());
                            io.setValid(true);
                        } finally {
                            io.close();
                        }
                    } catch (Exception ex) {
                        Log.e(TAG, "Failed getting user pictures", ex);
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

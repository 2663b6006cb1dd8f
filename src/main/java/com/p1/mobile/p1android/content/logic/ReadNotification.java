package com.p1.mobile.p1android.content.logic;

import android.util.Log;

import com.google.gson.JsonObject;
import com.p1.mobile.p1android.content.ContentHandler;
import com.p1.mobile.p1android.content.IContentRequester;
import com.p1.mobile.p1android.content.NotificationList;
import com.p1.mobile.p1android.content.NotificationStory;
import com.p1.mobile.p1android.content.parsing.GenericParser;
import com.p1.mobile.p1android.net.Network;
import com.p1.mobile.p1android.net.NetworkUtilities;

import java.util.ArrayList;
import java.util.List;

public class ReadNotification {

    public static final String TAG = ReadNotification.class.getSimpleName();

    private static final int PAGINATION_LIMIT = 50;

    public static List<NotificationStory> getUnreadCommentNotifications() {
        return getUnread(NotificationStory.Kind.COMMENT);
    }

    public static List<NotificationStory> getUnreadLikeNotifications() {
        return getUnread(NotificationStory.Kind.LIKE);
    }

    public static List<NotificationStory> getUnreadFollowNotifications() {
        return getUnread(NotificationStory.Kind.FOLLOW);
    }

    /**
     * Cached stories only, newest first, in a new list the caller may change.
     */
    private static List<NotificationStory> getUnread(NotificationStory.Kind kind) {
        List<NotificationStory> result = new ArrayList<NotificationStory>();
        NotificationList list = ContentHandler.getInstance().getNotificationList(null);
        NotificationList.NotificationListIOSession io = list.getIOSession();
        try {
            for (String id : io.getNotificationIdList()) {
                NotificationStory story = ContentHandler.getInstance().getNotificationStory(id, null);
                NotificationStory.NotificationIOSession storyIO = story.getIOSession();
                try {
                    if (storyIO.getKind() == kind && !storyIO.isRead()) {
                        result.add(story);
                    }
                } finally {
                    storyIO.close();
                }
            }
        } finally {
            io.close();
        }
        return result;
    }

    public static NotificationList requestNotificationList(IContentRequester requester) {
        NotificationList list = ContentHandler.getInstance().getNotificationList(requester);
        boolean valid;
        NotificationList.NotificationListIOSession io = list.getIOSession();
        try {
            valid = io.isValid();
        } finally {
            io.close();
        }
        if (!valid) {
            refreshNotifications();
        }
        return list;
    }

    /**
     * Loads the newest stories and replaces the list. Listeners are told after failure too.
     */
    public static void refreshNotifications() {
        final NotificationList list = ContentHandler.getInstance().getNotificationList(null);
        final boolean shouldGetNotifications;
        NotificationList.NotificationListIOSession io = list.getIOSession();
        try {
            shouldGetNotifications = (io.getLastAPIRequest() == 0);
            if (shouldGetNotifications) {
                io.refreshLastAPIRequest();
            }
        } finally {
            io.close();
        }

        if (shouldGetNotifications) {
            ContentHandler.getInstance().getNetworkHandler().post(new Runnable() {
                @Override
                public void run() {
                    String request = ReadContentUtil.netFactory.createGetNotificationsRequest(0,
                            PAGINATION_LIMIT);
                    NotificationList.NotificationListIOSession io;
                    try {
                        Network network = NetworkUtilities.getNetwork();
                        JsonObject resp = network.makeGetRequest(request);
                        JsonObject data = resp.getAsJsonObject("data");
                        ReadContentUtil.saveAllObjects(data);

                        io = list.getIOSession();
                        try {
                            io.getNotificationIdList().clear();
                            io.getNotificationIdList().addAll(
                                    GenericParser.parseIds(data.getAsJsonArray("notifications")));
                            io.setPaginationTotal(resp.getAsJsonObject("pagination").get("total").getAsInt());
                            io.setValid(true);
                            io.setHasFailedNetworkOperation(false);
                        } finally {
                            io.close();
                        }
                    } catch (Exception ex) {
                        Log.e(TAG, "Failed getting notifications", ex);
                        io = list.getIOSession();
                        try {
                            io.setHasFailedNetworkOperation(true);
                        } finally {
                            io.close();
                        }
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

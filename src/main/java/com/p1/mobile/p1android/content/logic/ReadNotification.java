/*
 * Reads the logged-in user's notification list and filters its cached stories. getUnread walks the
 * list's ids under the list's session, opening each story's session in turn to test kind and read
 * state; no network call is made there. requestNotificationList starts refreshNotifications when
 * the list is invalid. The refresh runs a ReadPage that asks for the newest page, replaces the ids
 * and marks the list valid.
 */
package com.p1.mobile.p1android.content.logic;

import com.google.gson.JsonObject;
import com.p1.mobile.p1android.content.ContentHandler;
import com.p1.mobile.p1android.content.IContentRequester;
import com.p1.mobile.p1android.content.NotificationList;
import com.p1.mobile.p1android.content.NotificationStory;

import java.util.ArrayList;
import java.util.List;

public class ReadNotification {

    public static final String TAG = ReadNotification.class.getSimpleName();

    /**
     * One refresh holds at most this many stories; older ones are not paged in.
     */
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
        // A fresh list is built on each call, so changing it leaves the stored list alone.
        List<NotificationStory> result = new ArrayList<NotificationStory>();
        NotificationList list = ContentHandler.getInstance().getNotificationList(null);
        NotificationList.NotificationListIOSession io = list.getIOSession();
        try {
            // The list's session stays open while each story's session is opened and closed inside
            // it.
            for (String id : io.getNotificationIdList()) {
                // A null requester looks the story up without registering a listener or asking the
                // server.
                NotificationStory story = ContentHandler.getInstance().getNotificationStory(id, null);
                NotificationStory.NotificationIOSession storyIO = story.getIOSession();
                try {
                    // Only stories matching the kind that are not yet read are kept, in the list's
                    // order.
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
        // An invalid list is returned at once and its listeners hear when the refresh lands.
        if (!ReadPage.isValid(list)) {
            refreshNotifications();
        }
        return list;
    }

    /**
     * Loads the newest stories and replaces the list. Listeners are told after failure too.
     */
    public static void refreshNotifications() {
        NotificationList list = ContentHandler.getInstance().getNotificationList(null);
        // markFailure true sets hasFailedNetworkOperation after each refresh, so a view can tell
        // failure from success.
        new ReadPage<NotificationList.NotificationListIOSession>(list, TAG, "Failed getting notifications",
                true) {
            @Override
            String createRequest(NotificationList.NotificationListIOSession io) {
                // The offset is always 0: each refresh asks for the newest page.
                return ReadContentUtil.netFactory.createGetNotificationsRequest(0, PAGINATION_LIMIT);
            }

            @Override
            void addPage(NotificationList.NotificationListIOSession io, JsonObject resp) {
                // Clearing before addAll replaces the ids, so stories missing from the new page
                // drop out of the list.
                io.getNotificationIdList().clear();
                io.getNotificationIdList().addAll(ids(resp, "notifications"));
                io.setValid(true);
            }
        }.start();
    }
}

/*
 * Edits the cached notifications. removeNotificationsRelatedTo works only on the local list,
 * deleting story ids through the list's iterator while the list session is open.
 * markNotificationsRead sets each listed story read and the account's unread count to 0, then
 * notifies the list and the account. It then sends read:true through PatchModification, with the
 * account as the modified object.
 */
package com.p1.mobile.p1android.content.logic;

import com.google.gson.JsonObject;
import com.p1.mobile.p1android.content.Account;
import com.p1.mobile.p1android.content.ContentHandler;
import com.p1.mobile.p1android.content.IdTypePair;
import com.p1.mobile.p1android.content.NotificationList;
import com.p1.mobile.p1android.content.NotificationStory;
import com.p1.mobile.p1android.net.Network;

import java.util.Iterator;

public class WriteNotification {

    public static final String TAG = WriteNotification.class.getSimpleName();

    /**
     * Local only: drops every cached story whose created, linked or top-level object is pair.
     */
    public static void removeNotificationsRelatedTo(IdTypePair pair) {
        NotificationList list = ContentHandler.getInstance().getNotificationList(null);
        NotificationList.NotificationListIOSession io = list.getIOSession();
        try {
            // Ids are removed through the iterator so entries can be dropped during the walk;
            // removing from the list directly would break the iteration.
            Iterator<String> it = io.getNotificationIdList().iterator();
            while (it.hasNext()) {
                // Each story is looked up with no requester, and its session is closed before the
                // next id is read.
                NotificationStory story = ContentHandler.getInstance().getNotificationStory(it.next(), null);
                NotificationStory.NotificationIOSession storyIO = story.getIOSession();
                try {
                    // pair is the receiver of equals, so a story whose object is null simply does
                    // not match.
                    if (pair.equals(storyIO.getCreatedObject()) || pair.equals(storyIO.getLinkedObject())
                            || pair.equals(storyIO.getTopLevelObject())) {
                        it.remove();
                    }
                } finally {
                    storyIO.close();
                }
            }
        } finally {
            io.close();
        }
        // Listeners are told even when nothing was removed.
        list.notifyListeners();
    }

    /**
     * Marks every cached story read and the account's unread count zero at once, then tells the
     * server. The account counts as modified until the request ends.
     */
    public static void markNotificationsRead() {
        final NotificationList list = ContentHandler.getInstance().getNotificationList(null);
        NotificationList.NotificationListIOSession io = list.getIOSession();
        try {
            // Only stories whose ids are in the cached list are marked here.
            for (String id : io.getNotificationIdList()) {
                NotificationStory.NotificationIOSession storyIO = ContentHandler.getInstance()
                        .getNotificationStory(id, null).getIOSession();
                try {
                    storyIO.setRead(true);
                } finally {
                    storyIO.close();
                }
            }
        } finally {
            io.close();
        }
        Account account = ContentHandler.getInstance().getAccount(null);
        Account.AccountIOSession accountIO = account.getIOSession();
        try {
            // Set to 0 without waiting for the server, so listeners see no unread notifications at
            // once.
            accountIO.setUnreadNotifications(0);
            accountIO.incrementUnfinishedUserModifications();
        } finally {
            accountIO.close();
        }
        list.notifyListeners();
        account.notifyListeners();

        // The account is passed as the modified object, matching the count raised on it above; no
        // patched override is given here.
        new PatchModification(account, TAG, "Failed marking notifications read") {
            @Override
            JsonObject patch(Network network) {
                JsonObject json = new JsonObject();
                json.addProperty("read", true);
                return network.makePatchRequest(ReadContentUtil.netFactory.createNotificationsRequest(),
                        json);
            }
        }.post();
    }
}

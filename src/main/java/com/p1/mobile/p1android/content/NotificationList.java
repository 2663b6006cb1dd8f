/*
 * Keeps the ordered ids of notification stories, exposed through NotificationListIOSession; the
 * stories themselves are separate NotificationStory contents named by these ids.
 */
package com.p1.mobile.p1android.content;

import java.util.ArrayList;
import java.util.List;

/**
 * The logged-in user's notification stories, newest first.
 */
public class NotificationList extends Content {
    public static final String TYPE = "notificationList";

    private final List<String> mNotificationIdList = new ArrayList<String>();

    protected NotificationList() {
        // Unlike the other content classes here, the id is fixed rather than passed in by the
        // caller.
        super("0");
        mIOSession = new NotificationListIOSession();
    }

    @Override
    public NotificationListIOSession getIOSession() {
        return (NotificationListIOSession) super.getIOSession();
    }

    public class NotificationListIOSession extends ContentIOSession {
        @Override
        public String getType() {
            return TYPE;
        }

        /**
         * The live list; index 0 is the newest story.
         */
        public List<String> getNotificationIdList() {
            return mNotificationIdList;
        }
    }
}

/*
 * Describes one notification: who acted, what kind of action it was, how it concerns the logged-in
 * user, up to three related objects named by IdTypePair, plus read state and time. Every field is
 * reached through NotificationIOSession, with a plain getter and setter and no checks, so callers
 * fill the fields one by one.
 */
package com.p1.mobile.p1android.content;

import java.util.Date;

public class NotificationStory extends Content {
    public static final String TYPE = "notification";

    /**
     * How the story concerns the logged-in user: as owner of the object, or as one who commented
     * on it.
     */
    public enum Relevance {
        /**
         * OTHER covers any story that concerns the user in neither listed way, and is the default
         * until setRelevance runs.
         */
        OWNER, COMMENTED, OTHER
    }

    /**
     * What happened.
     */
    public enum Kind {
        COMMENT, LIKE, FOLLOW, OTHER
    }

    /**
     * One shared pair of UNKNOWN type. The three object fields start with it, so their getters
     * return a non-null pair until a setter stores null, and callers can test the type instead of
     * null.
     */
    private static final IdTypePair NONE = new IdTypePair("", IdTypePair.Type.UNKNOWN);

    /**
     * Both enums default to OTHER, so a story whose kind or relevance was never set falls into the
     * catch-all case.
     */
    private Kind mKind = Kind.OTHER;
    private Relevance mRelevance = Relevance.OTHER;
    private String mSourceUserId;
    private IdTypePair mCreatedObject = NONE;
    private IdTypePair mLinkedObject = NONE;
    private IdTypePair mTopLevelObject = NONE;
    /**
     * False until setRead(true); nothing here marks a story as read on its own.
     */
    private boolean mRead;
    private Date mCreatedTime;

    protected NotificationStory(String id) {
        super(id);
        mIOSession = new NotificationIOSession();
    }

    @Override
    public NotificationIOSession getIOSession() {
        return (NotificationIOSession) super.getIOSession();
    }

    public class NotificationIOSession extends ContentIOSession {
        @Override
        public String getType() {
            return TYPE;
        }

        public Kind getKind() {
            return mKind;
        }

        public void setKind(Kind kind) {
            mKind = kind;
        }

        public Relevance getRelevance() {
            return mRelevance;
        }

        public void setRelevance(Relevance relevance) {
            mRelevance = relevance;
        }

        /**
         * The user who acted.
         */
        public String getSourceUserId() {
            return mSourceUserId;
        }

        public void setSourceUserId(String userId) {
            mSourceUserId = userId;
        }

        /**
         * What the action created, e.g. the new comment.
         */
        public IdTypePair getCreatedObject() {
            return mCreatedObject;
        }

        public void setCreatedObject(IdTypePair object) {
            mCreatedObject = object;
        }

        /**
         * What the action was on, e.g. the liked comment or picture.
         */
        public IdTypePair getLinkedObject() {
            return mLinkedObject;
        }

        public void setLinkedObject(IdTypePair object) {
            mLinkedObject = object;
        }

        /**
         * The share or picture the story belongs to.
         */
        public IdTypePair getTopLevelObject() {
            return mTopLevelObject;
        }

        public void setTopLevelObject(IdTypePair object) {
            mTopLevelObject = object;
        }

        public boolean isRead() {
            return mRead;
        }

        public void setRead(boolean read) {
            mRead = read;
        }

        public Date getCreatedTime() {
            return mCreatedTime;
        }

        public void setCreatedTime(Date createdTime) {
            mCreatedTime = createdTime;
        }
    }
}

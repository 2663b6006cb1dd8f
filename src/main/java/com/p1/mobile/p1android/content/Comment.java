/*
 * Content for one comment: its parent share or picture, owner id, text with parsed entities,
 * creation time and a sending flag. All fields are read and written through CommentIOSession under
 * the shared content lock. replaceFakeId rewrites both the comment's own id and its parent's id
 * when a locally created item gets its server id.
 */
package com.p1.mobile.p1android.content;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Comment extends Content {
    public static final String TYPE = "comment";

    /**
     * Starts as an empty-id pair of unknown type rather than null, so getParent has a value before
     * the server data is applied.
     */
    private IdTypePair mParent = new IdTypePair("", IdTypePair.Type.UNKNOWN);
    private String mOwnerId;
    private String mValue;
    /**
     * Starts empty; setEntities replaces the list object instead of copying into it.
     */
    private List<FreetextEntity> mEntities = new ArrayList<FreetextEntity>();
    private Date mCreatedTime;
    private boolean mSending;

    protected Comment(String id) {
        super(id);
        mIOSession = new CommentIOSession();
    }

    @Override
    public CommentIOSession getIOSession() {
        return (CommentIOSession) super.getIOSession();
    }

    public class CommentIOSession extends ContentIOSession {
        @Override
        public String getType() {
            return TYPE;
        }

        /**
         * The share or picture commented on; never null.
         */
        public IdTypePair getParent() {
            return mParent;
        }

        public void setParent(IdTypePair parent) {
            mParent = parent;
        }

        public String getOwnerId() {
            return mOwnerId;
        }

        public void setOwnerId(String ownerId) {
            mOwnerId = ownerId;
        }

        public String getValue() {
            return mValue;
        }

        public void setValue(String value) {
            mValue = value;
        }

        public List<FreetextEntity> getEntities() {
            return mEntities;
        }

        public void setEntities(List<FreetextEntity> entities) {
            mEntities = entities;
        }

        public Date getCreatedTime() {
            return mCreatedTime;
        }

        public void setCreatedTime(Date createdTime) {
            mCreatedTime = createdTime;
        }

        public boolean isSending() {
            return mSending;
        }

        public void setSending(boolean sending) {
            mSending = sending;
        }

        @Override
        public void replaceFakeId(String fakeId, String realId) {
            super.replaceFakeId(fakeId, realId);
            if (fakeId.equals(mParent.id)) {
                // A new pair is built with the real id and the old type, so a parent (f3, T)
                // becomes (r3, T).
                mParent = new IdTypePair(realId, mParent.type);
            }
        }
    }
}

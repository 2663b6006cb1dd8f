/*
 * Holds one share: its picture ids and comment ids, an optional venue, owner, public link, and
 * staff-pick and sending flags, all reached through ShareIOSession. The session implements
 * CommentableIOSession, so comments can be removed through that interface, and replaceFakeId swaps
 * a real id into the picture list when given a fake id and its real id.
 */
package com.p1.mobile.p1android.content;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Share extends Content {
    public static final String TYPE = "share";

    private final List<String> mPictureIds = new ArrayList<String>();
    private final List<String> mCommentIds = new ArrayList<String>();
    private String mVenueId;
    private String mOwnerId;
    private String mPublicLink;
    private boolean mStaffpick;
    /**
     * Set by the caller while the share is being sent; nothing here clears it.
     */
    private boolean mSending;

    protected Share(String id) {
        super(id);
        mIOSession = new ShareIOSession();
    }

    @Override
    public ShareIOSession getIOSession() {
        return (ShareIOSession) super.getIOSession();
    }

    public class ShareIOSession extends ContentIOSession implements CommentableIOSession {
        @Override
        public String getType() {
            return TYPE;
        }

        /**
         * The live list.
         */
        public List<String> getPictureIds() {
            // Callers add and remove picture ids directly in this list, and its order is the order
            // they insert.
            return mPictureIds;
        }

        /**
         * Null when the share names no venue.
         */
        public String getVenueId() {
            return mVenueId;
        }

        public void setVenueId(String venueId) {
            mVenueId = venueId;
        }

        @Override
        public String getOwnerId() {
            return mOwnerId;
        }

        public void setOwnerId(String ownerId) {
            mOwnerId = ownerId;
        }

        public String getPublicLink() {
            return mPublicLink;
        }

        public void setPublicLink(String publicLink) {
            mPublicLink = publicLink;
        }

        public boolean isStaffpick() {
            return mStaffpick;
        }

        public void setStaffpick(boolean staffpick) {
            mStaffpick = staffpick;
        }

        public boolean isSending() {
            return mSending;
        }

        public void setSending(boolean sending) {
            mSending = sending;
        }

        public List<String> getCommentIds() {
            return mCommentIds;
        }

        @Override
        public void removeComment(String commentId) {
            // Removes only the first matching id; no comment count is kept here to adjust.
            mCommentIds.remove(commentId);
        }

        @Override
        public void replaceFakeId(String fakeId, String realId) {
            super.replaceFakeId(fakeId, realId);
            // Every picture id equal to fakeId is replaced, not only the first.
            Collections.replaceAll(mPictureIds, fakeId, realId);
        }
    }
}

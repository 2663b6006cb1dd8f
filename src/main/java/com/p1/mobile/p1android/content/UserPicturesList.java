/*
 * Tracks one user's loaded picture ids against the server's total through
 * UserPicturesListIOSession, where -1 marks the total as unknown so paging goes on. removePicture
 * keeps the total in step with the list, and replaceFakeId swaps real ids into it.
 */
package com.p1.mobile.p1android.content;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One user's pictures, newest first; the id is the user's id.
 */
public class UserPicturesList extends Content {
    public static final String TYPE = "userPicturesList";

    private final List<String> mPictureIds = new ArrayList<String>();
    /**
     * -1 means not yet known, and hasMore treats that as more to load.
     */
    private int mPaginationTotal = -1;

    protected UserPicturesList(String userId) {
        super(userId);
        mIOSession = new UserPicturesListIOSession();
    }

    @Override
    public UserPicturesListIOSession getIOSession() {
        return (UserPicturesListIOSession) super.getIOSession();
    }

    public class UserPicturesListIOSession extends ContentIOSession {
        @Override
        public String getType() {
            return TYPE;
        }

        /**
         * The live list.
         */
        public List<String> getPaginatedIds() {
            return mPictureIds;
        }

        public void setPaginationTotal(int total) {
            mPaginationTotal = total;
        }

        /**
         * True while the total is unknown (-1) or more than the ids loaded.
         */
        public boolean hasMore() {
            return mPaginationTotal < 0 || mPictureIds.size() < mPaginationTotal;
        }

        public void removePicture(String pictureId) {
            // The total drops only if the id was present and the total is positive, so -1 stays
            // unknown and 0 never goes negative. For example, a total of 5 with 3 ids loaded
            // becomes 4 with 2.
            if (mPictureIds.remove(pictureId) && mPaginationTotal > 0) {
                mPaginationTotal--;
            }
        }

        @Override
        public void replaceFakeId(String fakeId, String realId) {
            super.replaceFakeId(fakeId, realId);
            Collections.replaceAll(mPictureIds, fakeId, realId);
        }
    }
}

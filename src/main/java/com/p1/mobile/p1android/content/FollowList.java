/*
 * Holds one user's follower or followed ids plus the server's count of them, all read and written
 * through the FollowListIOSession from getIOSession. The session's add and remove keep the count
 * in step with the list, and hasMore compares the two to tell whether more pages remain.
 */
package com.p1.mobile.p1android.content;

import java.util.ArrayList;
import java.util.List;

/**
 * The followers or the followed users of one user; the id is that user's id.
 */
public class FollowList extends Content {
    public static final String FOLLOWERS = "followers";
    public static final String FOLLOWING = "following";

    private final String mType;
    private final List<String> mUserIdList = new ArrayList<String>();
    /**
     * Starts at 0, so hasMore stays false until setPaginationTotal records the server count.
     */
    private int mPaginationTotal = 0;

    protected FollowList(String userId, String type) {
        super(userId);
        mType = type;
        mIOSession = new FollowListIOSession();
    }

    @Override
    public FollowListIOSession getIOSession() {
        return (FollowListIOSession) super.getIOSession();
    }

    public class FollowListIOSession extends ContentIOSession {
        /**
         * FOLLOWERS or FOLLOWING.
         */
        @Override
        public String getType() {
            return mType;
        }

        /**
         * The live list.
         */
        public List<String> getUserIdList() {
            return mUserIdList;
        }

        public int getPaginationTotal() {
            return mPaginationTotal;
        }

        public void setPaginationTotal(int total) {
            mPaginationTotal = total;
        }

        public boolean hasMore() {
            return mUserIdList.size() < mPaginationTotal;
        }

        /**
         * A user not yet listed goes first and counts in the total.
         */
        public void addUser(String userId) {
            // A repeated id changes nothing. For example, 3 loaded ids with a total of 10 become 4
            // ids and 11 for a new id, and stay at 3 and 10 for one already listed.
            if (!mUserIdList.contains(userId)) {
                mUserIdList.add(0, userId);
                mPaginationTotal++;
            }
        }

        public void removeUser(String userId) {
            // The total drops only when the id was present, so removing an unlisted id leaves it
            // as it was.
            if (mUserIdList.remove(userId)) {
                mPaginationTotal--;
            }
        }
    }
}

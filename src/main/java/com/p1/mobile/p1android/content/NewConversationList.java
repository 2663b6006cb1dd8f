/*
 * Builds a paged list of user ids for starting a new conversation. addUser skips duplicates and
 * advances the next-page offset once for each new id. hasMore compares that offset with the total
 * set by the caller, and clear resets the list and offset for a new round. A filter string and the
 * page size are stored here for callers.
 */
package com.p1.mobile.p1android.content;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class NewConversationList extends Content {
    public static final String TAG = NewConversationList.class.getSimpleName();

    private static final int PAGINATION_LIMIT = 100;
    private int mPaginationNextOffset = 0;
    /**
     * -1 means the total is not known yet, so hasMore returns true until setPaginationTotal is
     * called.
     */
    private int mPaginationTotal = -1;
    /**
     * getType returns this instance field, not a static TYPE constant as the other content classes
     * do.
     */
    private String mType = "new_conversation";
    private List<String> mUserIdList = new ArrayList<String>();

    private String mFilter = "";

    protected NewConversationList() {
        super("NewConversationList");
        mIOSession = new NewConversationIOSession();
        Log.d(TAG, "NewConversationIO created");
    }


    @Override
    public NewConversationIOSession getIOSession() {
        return (NewConversationIOSession) super.getIOSession();}

    public class NewConversationIOSession extends ContentIOSession{
        public NewConversationIOSession() {}

        @Override
        public String getType() {
            return mType;
        }

        public List<String> getUserIdList() {
            return mUserIdList;
        }

        /**
         * Duplicates are dropped and do not move the offset: adding "a", "b", "a" leaves two ids
         * and an offset of 2. contains scans the whole list, so each add costs time in proportion
         * to the list size.
         */
        public void addUser(String userId) {
            if (mUserIdList.contains(userId) == false) {
                mUserIdList.add(userId);
                incrementOffset();
            }
        }

        public int getPaginationTotal() {
            return mPaginationTotal;
        }

        public void setPaginationTotal(int total) {
            mPaginationTotal = total;
        }

        public int getPaginationNextOffset() {
            return mPaginationNextOffset;
        }

        public void incrementOffset() {
            mPaginationNextOffset += 1;
        }

        /**
         * Uses inequality, not less-than. With a total of 3, an offset of 3 gives false, but an
         * offset past the total, or a total still at -1, gives true.
         */
        public boolean hasMore() {
            return mPaginationNextOffset != mPaginationTotal;
        }

        public String getFilter() {
            return mFilter;
        }

        public void setFilter(String filter) {
            mFilter = filter;
        }

        public int getPaginationLimit() {
            return PAGINATION_LIMIT;
        }


        /**
         * Only the offset and list are reset. The total and filter keep their old values, so after
         * clear, hasMore depends on the earlier total until it is set again.
         */
        public void clear() {
            mPaginationNextOffset = 0;
            mUserIdList.clear();
        }
    }
}

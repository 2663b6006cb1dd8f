/*
 * Singleton content, under the fixed id "0", holding the share ids of the logged-in user's feed
 * and the server's pagination total. Both are read and written through FeedIOSession under the
 * shared content lock.
 */
package com.p1.mobile.p1android.content;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The logged-in user's feed of shares, newest first.
 */
public class Feed extends Content {
    public static final String TYPE = "feed";

    private final List<String> mShareIdList = new ArrayList<String>();
    /**
     * Example for hasMore: -1, or a total of 30 with 10 shares loaded, gives true; 30 loaded gives
     * false.
     */
    private int mPaginationTotal = -1;

    protected Feed() {
        super("0");
        mIOSession = new FeedIOSession();
    }

    @Override
    public FeedIOSession getIOSession() {
        return (FeedIOSession) super.getIOSession();
    }

    public class FeedIOSession extends ContentIOSession {
        @Override
        public String getType() {
            return TYPE;
        }

        /**
         * The live list.
         */
        public List<String> getShareIdList() {
            return mShareIdList;
        }

        public void setPaginationTotal(int total) {
            mPaginationTotal = total;
        }

        /**
         * True while the total is unknown (-1) or more than the ids loaded.
         */
        public boolean hasMore() {
            return mPaginationTotal < 0 || mShareIdList.size() < mPaginationTotal;
        }

        @Override
        public void replaceFakeId(String fakeId, String realId) {
            super.replaceFakeId(fakeId, realId);
            // Every occurrence is replaced, keeping the share in its place.
            Collections.replaceAll(mShareIdList, fakeId, realId);
        }
    }
}

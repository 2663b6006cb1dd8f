/*
 * Content holding the picture ids of one browse filter, cached under the filter's id, plus the
 * server's pagination total. Its session exposes the list itself for callers to fill, and keeps it
 * consistent when a fake id turns real.
 */
package com.p1.mobile.p1android.content;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Picture ids matching a BrowseFilter; the id is the filter's id.
 */
public class BrowseList extends Content {
    public static final String TYPE = "browseList";

    private final BrowseFilter mFilter;
    private final List<String> mIdList = new ArrayList<String>();
    /**
     * Example for hasMore: a total of 50 with 20 ids loaded gives true, and 50 loaded gives false.
     * A total of 0 stops paging even when the list is empty.
     */
    private int mPaginationTotal = -1;

    protected BrowseList(BrowseFilter filter) {
        super(filter.getId());
        mFilter = filter;
        mIOSession = new BrowseListIOSession();
    }

    @Override
    public BrowseListIOSession getIOSession() {
        return (BrowseListIOSession) super.getIOSession();
    }

    public class BrowseListIOSession extends ContentIOSession {
        @Override
        public String getType() {
            return TYPE;
        }

        public BrowseFilter getFilter() {
            return mFilter;
        }

        /**
         * The live list of picture ids.
         */
        public List<String> getIdList() {
            return mIdList;
        }

        public void setPaginationTotal(int total) {
            mPaginationTotal = total;
        }

        /**
         * True while the total is unknown (-1) or more than the ids loaded.
         */
        public boolean hasMore() {
            return mPaginationTotal < 0 || mIdList.size() < mPaginationTotal;
        }

        @Override
        public void replaceFakeId(String fakeId, String realId) {
            super.replaceFakeId(fakeId, realId);
            // Replaces every occurrence, not just the first, so duplicates also switch.
            Collections.replaceAll(mIdList, fakeId, realId);
        }
    }
}

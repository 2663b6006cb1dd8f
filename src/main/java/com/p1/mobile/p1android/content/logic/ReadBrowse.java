package com.p1.mobile.p1android.content.logic;

import com.google.gson.JsonObject;
import com.p1.mobile.p1android.content.BrowseFilter;
import com.p1.mobile.p1android.content.BrowseList;
import com.p1.mobile.p1android.content.ContentHandler;
import com.p1.mobile.p1android.content.IContentRequester;

public class ReadBrowse {

    public static final String TAG = ReadBrowse.class.getSimpleName();

    private static final int PAGINATION_LIMIT = 30;

    public static BrowseList requestBrowsePicturesList(IContentRequester requester, BrowseFilter filter) {
        return requestList(ContentHandler.getInstance().getBrowseList(filter, requester));
    }

    /**
     * The list id encodes the filter, so the list is rebuilt from the id alone.
     */
    public static BrowseList requestBrowsePicturesList(String listId, IContentRequester requester) {
        return requestList(ContentHandler.getInstance().getBrowseList(listId, requester));
    }

    private static BrowseList requestList(BrowseList list) {
        if (!ReadPage.isValid(list)) {
            fillBrowseList(list);
        }
        return list;
    }

    /**
     * Loads the next page while more are left. At most one page is in flight per list.
     */
    public static void fillBrowseList(BrowseList list) {
        readPage(list, false).start();
    }

    /**
     * Reloads the first page and replaces the ids. It is always sent, and listeners are told on
     * failure too, with hasFailedNetworkOperation set, so a pull-to-refresh always ends.
     */
    public static void refreshPictures(BrowseFilter filter) {
        readPage(ContentHandler.getInstance().getBrowseList(filter, null), true).restart();
    }

    private static ReadPage<BrowseList.BrowseListIOSession> readPage(BrowseList list, final boolean refresh) {
        return new ReadPage<BrowseList.BrowseListIOSession>(list, TAG, "Failed getting browse pictures",
                true) {
            @Override
            boolean hasMore(BrowseList.BrowseListIOSession io) {
                return io.hasMore();
            }

            @Override
            String createRequest(BrowseList.BrowseListIOSession io) {
                int offset = refresh ? 0 : io.getIdList().size();
                return ReadContentUtil.netFactory.createBrowseRequest(io.getFilter(), offset,
                        PAGINATION_LIMIT);
            }

            @Override
            void addPage(BrowseList.BrowseListIOSession io, JsonObject resp) {
                if (refresh) {
                    io.getIdList().clear();
                }
                addNew(io.getIdList(), ids(resp, "pictures"));
                io.setPaginationTotal(total(resp));
                io.setValid(true);
            }
        };
    }
}

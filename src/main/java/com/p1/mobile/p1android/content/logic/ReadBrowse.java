package com.p1.mobile.p1android.content.logic;

import android.util.Log;

import com.google.gson.JsonObject;
import com.p1.mobile.p1android.content.BrowseFilter;
import com.p1.mobile.p1android.content.BrowseList;
import com.p1.mobile.p1android.content.ContentHandler;
import com.p1.mobile.p1android.content.IContentRequester;
import com.p1.mobile.p1android.content.parsing.GenericParser;
import com.p1.mobile.p1android.net.Network;
import com.p1.mobile.p1android.net.NetworkUtilities;

import java.util.List;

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
        boolean valid;
        BrowseList.BrowseListIOSession io = list.getIOSession();
        try {
            valid = io.isValid();
        } finally {
            io.close();
        }
        if (!valid) {
            fillBrowseList(list);
        }
        return list;
    }

    /**
     * Loads the next page while more are left. At most one page is in flight per list.
     */
    public static void fillBrowseList(BrowseList list) {
        boolean shouldGetPictures;
        BrowseList.BrowseListIOSession io = list.getIOSession();
        try {
            shouldGetPictures = (io.getLastAPIRequest() == 0) && io.hasMore();
            if (shouldGetPictures) {
                io.refreshLastAPIRequest();
            }
        } finally {
            io.close();
        }
        if (shouldGetPictures) {
            loadPage(list, false);
        }
    }

    /**
     * Reloads the first page and replaces the ids. It is always sent, and listeners are told on
     * failure too, with hasFailedNetworkOperation set, so a pull-to-refresh always ends.
     */
    public static void refreshPictures(BrowseFilter filter) {
        BrowseList list = ContentHandler.getInstance().getBrowseList(filter, null);
        BrowseList.BrowseListIOSession io = list.getIOSession();
        try {
            io.refreshLastAPIRequest();
        } finally {
            io.close();
        }
        loadPage(list, true);
    }

    private static void loadPage(final BrowseList list, final boolean refresh) {
        ContentHandler.getInstance().getNetworkHandler().post(new Runnable() {
            @Override
            public void run() {
                String request;
                BrowseList.BrowseListIOSession io = list.getIOSession();
                try {
                    int offset = refresh ? 0 : io.getIdList().size();
                    request = ReadContentUtil.netFactory.createBrowseRequest(io.getFilter(), offset,
                            PAGINATION_LIMIT);
                } finally {
                    io.close();
                }

                try {
                    Network network = NetworkUtilities.getNetwork();
                    JsonObject resp = network.makeGetRequest(request);
                    JsonObject data = resp.getAsJsonObject("data");
                    ReadContentUtil.saveAllObjects(data);
                    List<String> ids = GenericParser.parseIds(data.getAsJsonArray("pictures"));

                    io = list.getIOSession();
                    try {
                        if (refresh) {
                            io.getIdList().clear();
                        }
                        for (String id : ids) {
                            if (!io.getIdList().contains(id)) {
                                io.getIdList().add(id);
                            }
                        }
                        io.setPaginationTotal(resp.getAsJsonObject("pagination").get("total").getAsInt());
                        io.setValid(true);
                        io.setHasFailedNetworkOperation(false);
                    } finally {
                        io.close();
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "Failed getting browse pictures", ex);
                    io = list.getIOSession();
                    try {
                        io.setHasFailedNetworkOperation(true);
                    } finally {
                        io.close();
                    }
                } finally {
                    io = list.getIOSession();
                    try {
                        io.clearLastAPIRequest();
                    } finally {
                        io.close();
                    }
                    list.notifyListeners();
                }
            }
        });
    }
}

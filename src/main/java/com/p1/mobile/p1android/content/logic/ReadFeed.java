package com.p1.mobile.p1android.content.logic;

import android.util.Log;

import com.google.gson.JsonObject;
import com.p1.mobile.p1android.content.ContentHandler;
import com.p1.mobile.p1android.content.Feed;
import com.p1.mobile.p1android.content.IContentRequester;
import com.p1.mobile.p1android.content.parsing.GenericParser;
import com.p1.mobile.p1android.net.Network;
import com.p1.mobile.p1android.net.NetworkUtilities;

import java.util.Iterator;
import java.util.List;

public class ReadFeed {

    public static final String TAG = ReadFeed.class.getSimpleName();

    private static final int PAGINATION_LIMIT = 20;

    public static Feed requestFeed(IContentRequester requester) {
        Feed feed = ContentHandler.getInstance().getFeed(requester);
        boolean valid;
        Feed.FeedIOSession io = feed.getIOSession();
        try {
            valid = io.isValid();
        } finally {
            io.close();
        }
        if (!valid) {
            fillFeed();
        }
        return feed;
    }

    /**
     * A follow, unfollow or block changes whose shares the feed holds, so it is loaded again.
     */
    public static void reportActionChangedFeed() {
        refreshFeed();
    }

    /**
     * Loads the next page while more are left. At most one page is in flight.
     */
    public static void fillFeed() {
        Feed feed = ContentHandler.getInstance().getFeed(null);
        boolean shouldGetShares;
        Feed.FeedIOSession io = feed.getIOSession();
        try {
            shouldGetShares = (io.getLastAPIRequest() == 0) && io.hasMore();
            if (shouldGetShares) {
                io.refreshLastAPIRequest();
            }
        } finally {
            io.close();
        }
        if (shouldGetShares) {
            loadPage(feed, false);
        }
    }

    /**
     * Reloads the first page; shares still being sent stay first. Listeners are told after
     * failure too, with hasFailedNetworkOperation set.
     */
    public static void refreshFeed() {
        Feed feed = ContentHandler.getInstance().getFeed(null);
        Feed.FeedIOSession io = feed.getIOSession();
        try {
            io.refreshLastAPIRequest();
        } finally {
            io.close();
        }
        loadPage(feed, true);
    }

    private static void loadPage(final Feed feed, final boolean refresh) {
        ContentHandler.getInstance().getNetworkHandler().post(new Runnable() {
            @Override
            public void run() {
                int offset = 0;
                Feed.FeedIOSession io = feed.getIOSession();
                try {
                    for (String id : io.getShareIdList()) {
                        if (!refresh && !FakeIdGenerator.isFakeId(id)) {
                            offset++;
                        }
                    }
                } finally {
                    io.close();
                }
                String request = ReadContentUtil.netFactory.createGetFeedRequest(offset, PAGINATION_LIMIT);

                try {
                    Network network = NetworkUtilities.getNetwork();
                    JsonObject resp = network.makeGetRequest(request);
                    JsonObject data = resp.getAsJsonObject("data");
                    ReadContentUtil.saveAllObjects(data);
                    List<String> ids = GenericParser.parseIds(data.getAsJsonArray("shares"));

                    io = feed.getIOSession();
                    try {
                        if (refresh) {
                            Iterator<String> it = io.getShareIdList().iterator();
                            while (it.hasNext()) {
                                if (!FakeIdGenerator.isFakeId(it.next())) {
                                    it.remove();
                                }
                            }
                        }
                        for (String id : ids) {
                            if (!io.getShareIdList().contains(id)) {
                                io.getShareIdList().add(id);
                            }
                        }
                        io.setPaginationTotal(resp.getAsJsonObject("pagination").get("total").getAsInt());
                        io.setValid(true);
                        io.setHasFailedNetworkOperation(false);
                    } finally {
                        io.close();
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "Failed getting feed", ex);
                    io = feed.getIOSession();
                    try {
                        io.setHasFailedNetworkOperation(true);
                    } finally {
                        io.close();
                    }
                } finally {
                    io = feed.getIOSession();
                    try {
                        io.clearLastAPIRequest();
                    } finally {
                        io.close();
                    }
                    feed.notifyListeners();
                }
            }
        });
    }
}

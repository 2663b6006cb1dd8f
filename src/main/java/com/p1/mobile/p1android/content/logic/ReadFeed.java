package com.p1.mobile.p1android.content.logic;

import com.google.gson.JsonObject;
import com.p1.mobile.p1android.content.ContentHandler;
import com.p1.mobile.p1android.content.Feed;
import com.p1.mobile.p1android.content.IContentRequester;

import java.util.Iterator;

public class ReadFeed {

    public static final String TAG = ReadFeed.class.getSimpleName();

    private static final int PAGINATION_LIMIT = 20;

    public static Feed requestFeed(IContentRequester requester) {
        Feed feed = ContentHandler.getInstance().getFeed(requester);
        if (!ReadPage.isValid(feed)) {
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
        readPage(false).start();
    }

    /**
     * Reloads the first page; shares still being sent stay first. Listeners are told after
     * failure too, with hasFailedNetworkOperation set.
     */
    public static void refreshFeed() {
        readPage(true).restart();
    }

    private static ReadPage<Feed.FeedIOSession> readPage(final boolean refresh) {
        Feed feed = ContentHandler.getInstance().getFeed(null);
        return new ReadPage<Feed.FeedIOSession>(feed, TAG, "Failed getting feed", true) {
            @Override
            boolean hasMore(Feed.FeedIOSession io) {
                return io.hasMore();
            }

            @Override
            String createRequest(Feed.FeedIOSession io) {
                int offset = 0;
                for (String id : io.getShareIdList()) {
                    if (!refresh && !FakeIdGenerator.isFakeId(id)) {
                        offset++;
                    }
                }
                return ReadContentUtil.netFactory.createGetFeedRequest(offset, PAGINATION_LIMIT);
            }

            @Override
            void addPage(Feed.FeedIOSession io, JsonObject resp) {
                if (refresh) {
                    Iterator<String> it = io.getShareIdList().iterator();
                    while (it.hasNext()) {
                        if (!FakeIdGenerator.isFakeId(it.next())) {
                            it.remove();
                        }
                    }
                }
                addNew(io.getShareIdList(), ids(resp, "shares"));
                io.setPaginationTotal(total(resp));
                io.setValid(true);
            }
        };
    }
}

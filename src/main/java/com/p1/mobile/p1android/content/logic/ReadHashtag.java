/*
 * Loads hashtags and hashtag search results into shared cached objects and fetches them from the
 * server when the cache is not valid. Both request methods lower-case their key with Locale.US,
 * get or create the cached object, and call a fetch helper if its session reports it invalid. Each
 * helper marks a request as in flight by refreshing the last-API-request stamp, but only when that
 * stamp was zero. It then posts the network call to a handler and clears the stamp in a finally
 * block, so a later request can fetch again. Extra hashtags from both responses are saved; search
 * results are also appended to the list and its listeners notified.
 */
package com.p1.mobile.p1android.content.logic;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.p1.mobile.p1android.content.ContentHandler;
import com.p1.mobile.p1android.content.Hashtag;
import com.p1.mobile.p1android.content.HashtagSearchList;
import com.p1.mobile.p1android.content.IContentRequester;
import com.p1.mobile.p1android.content.parsing.HashtagSearchListParser;
import com.p1.mobile.p1android.net.Network;
import com.p1.mobile.p1android.net.NetworkUtilities;

import java.util.Locale;

public class ReadHashtag {
    public static final String TAG = ReadHashtag.class.getSimpleName();

    public static final String HASHTAG_PREFERENCES = "hashtag_prefs";
    public static final String HASHTAG_LIST_KEY = "list_key";

    public static final String STREETSTYLE_HASHTAG = "streetstyle";

    public static Hashtag requestHashtag(String id, IContentRequester requester) {
        if (id == null)
            throw new NullPointerException("Id must be non-null");
        // Locale.US keeps lower-casing independent of the device locale, so "StreetStyle" and
        // "streetstyle" share one cache entry.
        id = id.toLowerCase(Locale.US);

        final Hashtag hashtag = ContentHandler.getInstance().getHashtag(id,
            requester);

        Hashtag.HashtagIOSession hIO = hashtag.getIOSession();
        try
        {
            // A valid hashtag is returned as is, with no network work.
            if (!hIO.isValid())
                fetchHashtag(hashtag);
        }
        finally
        {
            hIO.close();
        }

        return hashtag;
    }

    private static void fetchHashtag(final Hashtag hashtag) {

        boolean fetchAPI = false;

        Hashtag.HashtagIOSession hIO = hashtag.getIOSession();
        try
        {
            // A zero stamp means no request is pending; checking and setting it inside one session
            // lets only the first caller post a fetch while the stamp is set.
            fetchAPI = (hIO.getLastAPIRequest() == 0);
            if (fetchAPI)
                hIO.refreshLastAPIRequest();
        }
        finally
        {
            hIO.close();
        }

        // There is no retry here: a failure is only logged, and the stamp is still cleared.
        if (fetchAPI)
            ContentHandler
                .getInstance()
                .getLowPriorityNetworkHandler()
                .post(new Runnable()
                {

                    @Override
                    public void run() {
                        String getHashtagUrl = ReadContentUtil.netFactory
                            .createGetHashtagRequest(hashtag.getId());
                        try {
                            Network net = NetworkUtilities.getNetwork();

                            JsonObject response = net.makeGetRequest(getHashtagUrl);

                            JsonObject data = response.getAsJsonObject("data");
                            JsonArray extraHashtags = data
                                .getAsJsonArray("hashtags");
                            // The cached hashtag is updated only through saveExtraHashtags on the
                            // response's hashtags array.
                            ReadContentUtil.saveExtraHashtags(extraHashtags);

                            Log.d(TAG,
                                "All listeners notified as result of requestHashtag");
                        }
                        catch (Exception e) {
                            Log.e(TAG, "Failed getting hashtag", e);
                        }
                        finally
                        {
                            Hashtag.HashtagIOSession io = hashtag
                                .getIOSession();
                            try
                            {
                                // Clearing in finally, on success or failure, lets the next
                                // requestHashtag call on a still-invalid hashtag post a new fetch.
                                io.clearLastAPIRequest();
                            }
                            finally
                            {
                                io.close();
                            }
                        }
                    }
                });
    }

    public static HashtagSearchList requestHahstagSearchList(
        String searchString, IContentRequester requester) {
        if (searchString == null)
            throw new NullPointerException("searchString must be non-null");
        // The search key is lower-cased the same way as hashtag ids, so searches differing only in
        // case share one cached list.
        searchString = searchString.toLowerCase(Locale.US);

        final HashtagSearchList hashtagSearchList = ContentHandler
            .getInstance()
            .getHashtagSearchList(searchString, requester);

        HashtagSearchList.HashtagSearchIOSession hIO = hashtagSearchList
            .getIOSession();
        try
        {
            // An invalid list triggers a fill; the caller still gets the same list object at once
            // and learns of new results through its listeners.
            if (!hIO.isValid())
                fillHashtagSearchList(hashtagSearchList);
        }
        finally
        {
            hIO.close();
        }

        return hashtagSearchList;
    }

    private static void
        fillHashtagSearchList(final HashtagSearchList hashtagSearchList) {

        boolean fetchAPI = false;

        HashtagSearchList.HashtagSearchIOSession hIO = hashtagSearchList
            .getIOSession();
        try
        {
            fetchAPI = (hIO.getLastAPIRequest() == 0);
            if (fetchAPI)
                hIO.refreshLastAPIRequest();
        }
        finally
        {
            hIO.close();
        }

        // Searches run on the normal network handler, not the low-priority one used for single
        // hashtags.
        if (fetchAPI)
            ContentHandler
                .getInstance()
                .getNetworkHandler()
                .post(new Runnable()
                {

                    @Override
                    public void run() {
                        String searchString;
                        HashtagSearchList.HashtagSearchIOSession io = hashtagSearchList
                            .getIOSession();
                        try
                        {
                            // The search string is read from the list's session on the network
                            // thread rather than captured from the caller.
                            searchString = io.getSearchString();
                        }
                        finally
                        {
                            io.close();
                        }

                        String url = ReadContentUtil.netFactory.createHashtagSearchRequest(
                            searchString, HashtagSearchList.PAGINATION_LIMIT);
                        try {
                            Network net = NetworkUtilities.getNetwork();

                            JsonObject response = net.makeGetRequest(url);

                            JsonObject data = response.getAsJsonObject("data");
                            JsonArray extraHashtags = data
                                .getAsJsonArray("hashtags");
                            // The order here is: extra hashtags saved, results appended, then
                            // listeners notified, so listeners see the list after both updates.
                            ReadContentUtil.saveExtraHashtags(extraHashtags);

                            HashtagSearchListParser
                                .appendToHashtagSearchList(response,
                                    hashtagSearchList);
                            hashtagSearchList.notifyListeners();

                            Log.d(TAG,
                                "All listeners notified as result of fillHashtagSearchList");
                        }
                        catch (Exception e) {
                            Log.e(TAG, "Failed getting hashtag search list", e);
                        }
                        finally
                        {
                            // A new session is opened because the one used for the search string
                            // was already closed.
                            io = hashtagSearchList.getIOSession();
                            try
                            {
                                io.clearLastAPIRequest();
                            }
                            finally
                            {
                                io.close();
                            }
                        }
                    }
                });
    }
}

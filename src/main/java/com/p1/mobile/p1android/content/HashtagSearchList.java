/*
 * Result list for a hashtag search, keyed by the search string. That string is the Content id, and
 * getSearchString returns it. Matching hashtag names go into a list exposed by
 * HashtagSearchIOSession.
 */
package com.p1.mobile.p1android.content;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class HashtagSearchList extends Content {
    public static final String TAG = HashtagSearchList.class.getSimpleName();
    public static final String TYPE = "hashtagSearchList";
    public static final int PAGINATION_LIMIT = 100;

    private List<String> mHashtagList = new ArrayList<String>();

    protected HashtagSearchList(String id) {
        super(id);
        // A non-empty search string is added as the first result: id "cat" starts the list as
        // ["cat"], while an empty id starts it empty. A null id throws NullPointerException here.
        if(!id.isEmpty()) {
            mHashtagList.add(id);
        }
        mIOSession = new HashtagSearchIOSession();
        Log.d(TAG, "created");
    }

    @Override
    public HashtagSearchIOSession getIOSession() {
        return (HashtagSearchIOSession) super.getIOSession();
    }

    public class HashtagSearchIOSession extends ContentIOSession {
        public HashtagSearchIOSession() {
        }

        @Override
        public String getType() {
            return TYPE;
        }

        public String getSearchString() {
            return getId();
        }

        /**
         * Returns the stored list itself, so changes made by the caller change this object's
         * results.
         */
        public List<String> getHashtags() {
            return mHashtagList;
        }
    }
}

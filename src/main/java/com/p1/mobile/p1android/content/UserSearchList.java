/*
 * Holds the results of one user search as a list of user ids, keyed by the search string, which is
 * passed to the base class as the content id. The inner IO session reads that id back as the
 * search string and hands out the id list.
 */
package com.p1.mobile.p1android.content;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class UserSearchList extends Content {
    public static final String TAG = UserSearchList.class.getSimpleName();
    public static final String TYPE = "userSearchList";
    public static final int PAGINATION_LIMIT = 100;

    private List<String> mUserIdList;

    protected UserSearchList(String searchString) {
        super(searchString);
        mUserIdList = new ArrayList<String>();
        mIOSession = new UserSearchIOSession();
        Log.d(TAG, "created");
    }

    @Override
    public UserSearchIOSession getIOSession() {
        return (UserSearchIOSession) super.getIOSession();
    }

    public class UserSearchIOSession extends ContentIOSession {
        public UserSearchIOSession() {
            super();
        }

        @Override
        public String getType() {
            return TYPE;
        }

        public String getSearchString() {
            return getId();
        }

        /**
         * Returns the live list rather than a copy, so callers that add or clear ids change this
         * search's results directly.
         */
        public List<String> getUserIds() {
            return mUserIdList;
        }
    }
}

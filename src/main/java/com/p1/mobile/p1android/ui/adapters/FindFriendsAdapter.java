/*
 * Fills a user list from one of two id lists: recommended users, or search results. The
 * recommended list keeps only users whose relationship is known and who are not yet followed.
 * search switches between the two modes, and an empty argument returns to recommendations. Results
 * come back either at once from the session inside search, or later through contentChanged,
 * because the adapter passes itself as the requester. Each row's FriendViewHolder is also a
 * requester. A recycled holder is removed from ContentHandler before it makes a new request, and
 * destroy removes every holder and the adapter itself. setRecommendedUserList must come before any
 * notifyDataSetChanged, which reads that list.
 */
package com.p1.mobile.p1android.ui.adapters;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.p1.mobile.p1android.R;
import com.p1.mobile.p1android.content.Content;
import com.p1.mobile.p1android.content.ContentHandler;
import com.p1.mobile.p1android.content.IContentRequester;
import com.p1.mobile.p1android.content.RecommendedUsersList;
import com.p1.mobile.p1android.content.User;
import com.p1.mobile.p1android.content.UserSearchList;
import com.p1.mobile.p1android.content.logic.ReadRecommendedUsers;
import com.p1.mobile.p1android.content.logic.ReadUser;
import com.p1.mobile.p1android.ui.helpers.FriendViewHolder;
import com.p1.mobile.p1android.ui.widget.P1ToggleButton;

import java.util.ArrayList;
import java.util.List;

public class FindFriendsAdapter extends BaseAdapter implements IContentRequester {

    public static final String TAG = FindFriendsAdapter.class.getSimpleName();
    /**
     * Returned by search only when the search session is valid and holds zero user ids.
     */
    public static final int NO_RESULT = -1;

    private List<String> mUserIdList = new ArrayList<String>();
    private List<IContentRequester> mActiveIContentRequesters;
    private List<String> mUserSearchResultList = new ArrayList<String>();
    /**
     * Largest position asked for in recommendation mode. It is never lowered, so later fill checks
     * compare against the furthest point scrolled.
     */
    private int mHighestRequest = 0;
    private boolean mIsSearchMode = false;

    private OnSearchResultListener mSearchResultListener;

    private int mLayoutId = R.layout.follow_list_item;
    private RecommendedUsersList mRecommendedUserList;
    private Activity mActivity;

    public interface OnSearchResultListener {
        /**
         * Invoked when search results have arrived.
         * 
         * @param resultCount the amount of results found
         */
        public void onSearchResult(final int resultCount);
    }

    public FindFriendsAdapter(Activity activity) {
        mActiveIContentRequesters = new ArrayList<IContentRequester>();
        mActivity = activity;
    }

    @Override
    public int getCount() {
        return mIsSearchMode ? mUserSearchResultList.size() : mUserIdList.size();
    }

    @Override
    public String getItem(int position) {
        if (mIsSearchMode) {
            return mUserSearchResultList.get(position);
        } else {
            // Example: with 30 ids, asking for position 20 gives 20 >= 30 - 10, so more
            // recommendations are fetched on this call and on every later call until the list
            // grows.
            if (position > mHighestRequest) {
                mHighestRequest = position;
                Log.d(TAG, "Highest request is " + mHighestRequest);
            }

            if (mHighestRequest >= mUserIdList.size() - 10) {
                ReadRecommendedUsers.fillRecommendedUsers();
            }

            // Past the end of the list this returns null, and getView turns that into an empty,
            // disabled row.
            return position < mUserIdList.size() ? mUserIdList.get(position) : null;
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        FriendViewHolder viewHolder;
        View view;
        if (convertView == null) {

            view = mActivity.getLayoutInflater().inflate(mLayoutId, null);

            viewHolder =
                    new FriendViewHolder((TextView) view.findViewById(R.id.follow_list_text),
                            (ImageView) view.findViewById(R.id.follow_list_picture),
                            (P1ToggleButton) view.findViewById(R.id.follow_button));

            //Adding to active content requester list
            mActiveIContentRequesters.add(viewHolder);

            // The holder is stored on the view so a recycled convertView can recover it.
            view.setTag(viewHolder);
        } else {
            view = convertView;
            viewHolder = (FriendViewHolder) view.getTag();

            //removing child requester
            ContentHandler.getInstance().removeRequester(viewHolder);
        }

        String friendId = getItem(position);
        if (friendId != null) {
            // requestUser returns the User as it is now, which fills the row at once. The holder
            // is registered for later updates to that user.
            viewHolder.contentChanged(ReadUser.requestUser(friendId, viewHolder));
            viewHolder.followToggleButton.setEnabled(true);
        } else { // no user for this position yet, show an empty disabled row
            viewHolder.contentChanged(null);
            viewHolder.followToggleButton.setEnabled(false);
        }

        return view;
    }

    /**
     * Simple implementation that makes sure that the list does not contain user id's that are
     * already followed.
     */
    @Override
    public void notifyDataSetChanged() {
        // This requires setRecommendedUserList to have been called, because mRecommendedUserList
        // is used without a null check.
        RecommendedUsersList.RecommendedUsersIOSession recommendedsIOS = mRecommendedUserList.getIOSession();
        try {
            mUserIdList.clear();
            for (String userId : recommendedsIOS.getUserIdList()) {
                // A null requester reads the user without registering for updates.
                User user = ReadUser.requestUser(userId, null);
                User.UserIOSession userIos = user.getIOSession();
                try {
                    // A user whose relationship is not loaded yet is skipped as well, so they only
                    // appear after a later rebuild finds one.
                    if (userIos.getRelationship() == null || userIos.getRelationship().isFollowing()) {
                        continue;
                    }
                    mUserIdList.add(userId);
                } finally {
                    userIos.close();
                }
            }
        } finally {
            recommendedsIOS.close();
        }
        // The superclass call does the actual notify. contentChanged and search call it directly,
        // so a search refresh does not rerun this filtering.
        super.notifyDataSetChanged();
    }

    /**
     * Call that gets invoked when a search request is responded with a userSearchList object.
     * 
     * @param userContent a usersearchlist
     */
    @Override
    public void contentChanged(Content userContent) {
        // Any other content type only triggers a redraw.
        if (userContent instanceof UserSearchList) {
            UserSearchList.UserSearchIOSession userSearchIos =
                    ((UserSearchList) userContent).getIOSession();
            try {
                mUserSearchResultList.clear();
                mUserSearchResultList.addAll(userSearchIos.getUserIds());
            } finally {
                userSearchIos.close();
            }
            if (mSearchResultListener != null) {
                mSearchResultListener.onSearchResult(mUserSearchResultList.size());
            }
        }
        super.notifyDataSetChanged();
    }

    public void destroy() {
        // remove references to this adapter
        for (IContentRequester ir : mActiveIContentRequesters) {
            ContentHandler.getInstance().removeRequester(ir);
        }
        mActiveIContentRequesters.clear();
        // The adapter itself was registered by requestUserSearchList in search, so it is removed
        // separately from the row holders.
        ContentHandler.getInstance().removeRequester(this);
    }

    /**
     * Searches users by the given arguments; an empty argument leaves search mode.
     * 
     * @param args
     * @return the number of results, or NO_RESULT if a valid search found none
     */
    public int search(final String args) {
        if (args.length() > 0) {
            mIsSearchMode = true;
            UserSearchList userSearchList = ReadUser.requestUserSearchList(args, this);
            UserSearchList.UserSearchIOSession userSearchIos = userSearchList.getIOSession();
            try {
                // A session that is not yet valid copies whatever ids it has, possibly none, and
                // waits for contentChanged. A valid session with no ids returns NO_RESULT without
                // clearing the old results or notifying, so search mode still shows the previous
                // list.
                if (!userSearchIos.isValid() || userSearchIos.getUserIds().size() != 0) {
                    mUserSearchResultList.clear();
                    mUserSearchResultList.addAll(userSearchIos.getUserIds());
                } else {
                    return NO_RESULT;
                }
            } finally {
                userSearchIos.close();
            }

        } else {
            // After leaving search mode, the return value below is the size of the last search
            // list, not of the recommendations.
            mIsSearchMode = false;
        }

        super.notifyDataSetChanged();
        return mUserSearchResultList.size();
    }

    /**
     * Set a listener that will be called when a search has finished
     * 
     * @param listener
     */
    public void setOnSearchResultListener(OnSearchResultListener listener) {
        this.mSearchResultListener = listener;
    }

    /**
     * Sets the recommendation list...
     * 
     * @param recommendedUserList the list of recommended users
     */
    public void setRecommendedUserList(RecommendedUsersList recommendedUserList) {
        // The list is stored first, because the notifyDataSetChanged below reads it to rebuild
        // mUserIdList.
        this.mRecommendedUserList = recommendedUserList;
        notifyDataSetChanged();
    }
}

/*
 * Shows one user's followers or followed users, picked by the "type" argument, in the list
 * UserListFragment builds. onCreateView requests the FollowList and stores it in mFollowList. Both
 * the scroll listener and contentChanged read that list through short-lived IO sessions, each
 * closed in a finally block. Every content update copies the list's user ids into the shared
 * adapter. Scrolling within five rows of the end asks for the next page while the list still
 * reports more.
 */
package com.p1.mobile.p1android.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.p1.mobile.p1android.content.Content;
import com.p1.mobile.p1android.content.FollowList;
import com.p1.mobile.p1android.content.logic.ReadFollow;

/**
 * The followers or the followed users of one user. Rows can be followed, a tap opens the profile,
 * and scrolling near the end loads the next page.
 */
public class FollowingFragment extends UserListFragment {
    public static final String TAG = FollowingFragment.class.getSimpleName();

    private FollowList mFollowList;

    /**
     * @param type FollowList.FOLLOWERS or FollowList.FOLLOWING
     */
    public static FollowingFragment newInstance(String userId, String type) {
        Bundle args = new Bundle();
        args.putString("userId", userId);
        args.putString("type", type);
        FollowingFragment fragment = new FollowingFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = createList(inflater, container);
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
                // total > 0 keeps this check off an empty list, because mFollowList is assigned
                // only after this listener is set. Example: total 40, first 30 and visible 6 give
                // 36 >= 35, so a page is requested.
                if (total > 0 && first + visible >= total - 5) {
                    FollowList.FollowListIOSession io = mFollowList.getIOSession();
                    boolean hasMore;
                    try {
                        hasMore = io.hasMore();
                    } finally {
                        io.close();
                    }
                    if (hasMore) {
                        ReadFollow.fillFollowList(mFollowList);
                    }
                }
            }
        });

        // Any type other than FOLLOWERS, including a missing one, requests the followed users.
        String userId = getArguments().getString("userId");
        mFollowList = FollowList.FOLLOWERS.equals(getArguments().getString("type"))
                ? ReadFollow.requestFollowers(userId, this) : ReadFollow.requestFollowing(userId, this);
        contentChanged(mFollowList);
        return list;
    }

    @Override
    public void contentChanged(Content content) {
        // Ignores its argument and rereads mFollowList, so onCreateView must set that field before
        // the first call.
        FollowList.FollowListIOSession io = mFollowList.getIOSession();
        try {
            mAdapter.setUserIds(io.getUserIdList());
        } finally {
            io.close();
        }
    }
}

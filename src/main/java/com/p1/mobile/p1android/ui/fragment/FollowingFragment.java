package com.p1.mobile.p1android.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.p1.mobile.p1android.R;
import com.p1.mobile.p1android.content.Content;
import com.p1.mobile.p1android.content.ContentHandler;
import com.p1.mobile.p1android.content.FollowList;
import com.p1.mobile.p1android.content.IContentRequester;
import com.p1.mobile.p1android.content.logic.ReadFollow;
import com.p1.mobile.p1android.ui.adapters.FriendListAdapter;
import com.p1.mobile.p1android.util.Utils;

/**
 * The followers or the followed users of one user. Rows can be followed, a tap opens the profile,
 * and scrolling near the end loads the next page.
 */
public class FollowingFragment extends Fragment implements IContentRequester {
    public static final String TAG = FollowingFragment.class.getSimpleName();

    private FollowList mFollowList;
    private FriendListAdapter mAdapter;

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
        ListView list = (ListView) inflater.inflate(R.layout.user_list_fragment, container, false);
        mAdapter = new FriendListAdapter();
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Utils.openProfile(getActivity(), mAdapter.getItem(position));
            }
        });
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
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

        String userId = getArguments().getString("userId");
        mFollowList = FollowList.FOLLOWERS.equals(getArguments().getString("type"))
                ? ReadFollow.requestFollowers(userId, this) : ReadFollow.requestFollowing(userId, this);
        contentChanged(mFollowList);
        return list;
    }

    @Override
    public void onDestroyView() {
        ContentHandler.getInstance().removeRequester(this);
        mAdapter.destroy();
        super.onDestroyView();
    }

    @Override
    public void contentChanged(Content content) {
        FollowList.FollowListIOSession io = mFollowList.getIOSession();
        try {
            mAdapter.setUserIds(io.getUserIdList());
        } finally {
            io.close();
        }
    }
}

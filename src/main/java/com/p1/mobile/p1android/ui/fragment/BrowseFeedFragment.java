/*
 * Shows the feed as a list of shares, one FeedItem per row, and keeps it in step with the Feed
 * object it registers with in onCreateView. Every contentChanged with valid data copies the feed's
 * share ids into mShareIds, which the inner FeedAdapter reads. A pull calls ReadFeed.refreshFeed
 * and a scroll near the end calls ReadFeed.fillFeed. The mRequestRefresh flag links a pull to the
 * next callback, and onDestroyView unregisters the fragment and every FeedItem it created.
 */
package com.p1.mobile.p1android.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.p1.mobile.p1android.R;
import com.p1.mobile.p1android.content.Content;
import com.p1.mobile.p1android.content.ContentHandler;
import com.p1.mobile.p1android.content.Feed;
import com.p1.mobile.p1android.content.IContentRequester;
import com.p1.mobile.p1android.content.logic.ReadFeed;
import com.p1.mobile.p1android.ui.helpers.FeedItem;
import com.p1.mobile.p1android.ui.helpers.StreetstyleListener;
import com.p1.mobile.p1android.ui.listeners.NavigationListener;
import com.p1.mobile.p1android.ui.view.SwipeRefreshLayout;
import com.p1.mobile.p1android.ui.widget.Toasts;
import com.p1.mobile.p1android.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * The feed tab: the shares of the logged-in user and of the users they follow, newest first, one
 * FeedItem per row. A pull reloads the first page, a scroll near the end loads the next one.
 */
public class BrowseFeedFragment extends Fragment implements IContentRequester,
        SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener {

    public static final String TAG = BrowseFeedFragment.class.getSimpleName();
    /**
     * Number of rows from the end at which the next page is requested; see onScroll.
     */
    private static final int LOAD_MORE_DISTANCE = 3;

    private Feed mFeed;
    private final List<String> mShareIds = new ArrayList<String>();
    private final List<FeedItem> mItems = new ArrayList<FeedItem>();
    private ListView mListView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private View mProgressBar;
    private BaseAdapter mAdapter;
    private StreetstyleListener mStreetstyleListener;
    /**
     * Set by onRefresh and cleared by the next contentChanged, so at most one refresh request is
     * outstanding.
     */
    private boolean mRequestRefresh = false;
    /**
     * First visible position seen by the previous onScroll call, used to tell the scroll
     * direction.
     */
    private int mLastFirstVisible;

    public static BrowseFeedFragment newInstance() {
        return new BrowseFeedFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.browse_feed_fragment, container, false);
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.feed_swipe_container);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        Utils.initSwipeRefreshLayout(getActivity(), mSwipeRefreshLayout);
        mProgressBar = view.findViewById(R.id.feed_progressbar);

        mListView = (ListView) view.findViewById(R.id.feed_list);
        mAdapter = new FeedAdapter();
        mListView.setAdapter(mAdapter);
        mListView.setOnScrollListener(this);

        mFeed = ReadFeed.requestFeed(this);
        // Draws at once any valid data the feed already holds, without waiting for a callback.
        contentChanged(mFeed);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        mStreetstyleListener = new StreetstyleListener(getActivity());
    }

    @Override
    public void onPause() {
        // A new listener is made on each resume, so it is destroyed on each pause.
        mStreetstyleListener.destroy();
        super.onPause();
    }

    /**
     * Unregisters the fragment, every row and the rows' children, so no callback reaches a view
     * that is gone.
     */
    @Override
    public void onDestroyView() {
        ContentHandler.getInstance().removeRequester(this);
        for (FeedItem item : mItems) {
            ContentHandler.getInstance().removeRequester(item);
            item.removeChildRequestors();
        }
        mItems.clear();
        super.onDestroyView();
    }

    public void scrollToTop() {
        if (mListView != null) {
            mListView.setSelection(0);
        }
    }

    @Override
    public void contentChanged(Content content) {
        // Any callback ends the spinner, whether the refresh succeeded, failed or came from a page
        // fill.
        mSwipeRefreshLayout.setRefreshing(false);
        Feed.FeedIOSession io = mFeed.getIOSession();
        try {
            // Only a pull that failed shows the toast; other failed loads stay silent.
            if (mRequestRefresh && io.hasFailedNetworkOperation()) {
                Toasts.toast(getActivity(), getActivity().getString(R.string.failed_refresh_title),
                        getActivity().getString(R.string.failed_refresh), Toasts.LENGTH_LONG, Toasts.ALARM);
            }
            // An invalid feed leaves the old rows and the progress bar as they are.
            if (io.isValid()) {
                mShareIds.clear();
                mShareIds.addAll(io.getShareIdList());
                mAdapter.notifyDataSetChanged();
                mProgressBar.setVisibility(View.GONE);
            }
        } finally {
            // Cleared in finally, so a thrown exception cannot leave the flag set and block every
            // later pull.
            mRequestRefresh = false;
            io.close();
        }
    }

    @Override
    public void onRefresh() {
        mSwipeRefreshLayout.setRefreshing(true);
        // A second pull while one is pending only shows the spinner again and sends no request.
        if (!mRequestRefresh) {
            mRequestRefresh = true;
            ReadFeed.refreshFeed();
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /**
     * The host activity must implement NavigationListener, because the direction branch casts it.
     * Moving the first visible row from 5 to 7 hides the bar, and going back to 6 shows it.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Example: 20 rows with 4 visible from row 14 gives 18 >= 17, so the next page is asked
        // for. An empty list asks for nothing.
        if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount - LOAD_MORE_DISTANCE) {
            ReadFeed.fillFeed();
        }
        // Scrolling down hides the navigation bar, scrolling up shows it again.
        if (firstVisibleItem != mLastFirstVisible) {
            ((NavigationListener) getActivity()).showNavigationBar(firstVisibleItem < mLastFirstVisible);
            mLastFirstVisible = firstVisibleItem;
        }
    }

    private class FeedAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mShareIds.size();
        }

        @Override
        public String getItem(int position) {
            return mShareIds.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FeedItem item;
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.feed_item, parent, false);
                item = new FeedItem(getActivity());
                item.setView(convertView);
                mItems.add(item);
            } else {
                // The row's last share and its children stop reporting to this item.
                item = (FeedItem) convertView.getTag();
                ContentHandler.getInstance().removeRequester(item);
                item.removeChildRequestors();
            }
            // The item is bound to the share id at this position, after the step above has
            // detached it from its last one.
            item.requestUpdatesForShare(getItem(position));
            return convertView;
        }
    }
}

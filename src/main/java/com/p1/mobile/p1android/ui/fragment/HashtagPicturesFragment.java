/*
 * Shows a grid of the pictures for one hashtag, which comes from the fragment arguments, using a
 * browse list fetched through ReadBrowse. The fragment registers itself as the requester for that
 * list, so contentChanged runs on each update: it stops the refresh spinner, redraws the adapter,
 * hides the progress view and reports a failed pull-to-refresh. onCreateView must run before
 * onResume, setFilter or contentChanged, because they use the adapter, progress view and swipe
 * layout it creates. A tap on a cell opens the picture viewer for this list.
 */
package com.p1.mobile.p1android.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.flurry.android.FlurryAgent;
import com.p1.mobile.p1android.R;
import com.p1.mobile.p1android.content.BrowseFilter;
import com.p1.mobile.p1android.content.BrowseList;
import com.p1.mobile.p1android.content.Content;
import com.p1.mobile.p1android.content.ContentHandler;
import com.p1.mobile.p1android.content.IContentRequester;
import com.p1.mobile.p1android.content.IdTypePair;
import com.p1.mobile.p1android.content.logic.ReadBrowse;
import com.p1.mobile.p1android.ui.adapters.BrowsePictureGridAdapter;
import com.p1.mobile.p1android.ui.view.SwipeRefreshLayout;
import com.p1.mobile.p1android.ui.widget.Toasts;
import com.p1.mobile.p1android.util.Utils;

/**
 * Displays a grid of the pictures tagged with a given hashtag.
 */
public class HashtagPicturesFragment extends Fragment implements IContentRequester,
        AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {

    public static final String TAG = HashtagPicturesFragment.class.getSimpleName();
    private BrowseList mPictureBrowseList;
    private BrowsePictureGridAdapter mPictureAdapter;
    private BrowseFilter mFilter;
    private GridView mPictureGridView;
    private View mProgressBar;
    private View mErrorMessage;
    /**
     * True from a pull-to-refresh request until the next contentChanged call. It decides whether a
     * failed network operation is shown as a toast, and it blocks a second refresh request while
     * one is pending.
     */
    private boolean mRequestRefresh = false;

    /**
     * Argument key for the hashtag. newInstance writes it, and onCreateView and onResume read it,
     * so the fragment needs arguments set through newInstance.
     */
    private static final String HASHTAG_KEY = "hashtag";
    private SwipeRefreshLayout mSwipeRefreshLayout;


    @Override
    public void onResume() {
        // Each resume requests the list again for the argument hashtag and rebinds the adapter.
        // setFilter then calls contentChanged directly, so data that is already held shows without
        // waiting for a callback.
        setFilter(new BrowseFilter(getArguments().getString(HASHTAG_KEY)));
        super.onResume();
    }

    /**
     * The hashtag goes into the arguments bundle so that a fragment the framework recreates still
     * has it.
     */
    public static Fragment newInstance(String hashtag) {
        HashtagPicturesFragment fragment = new HashtagPicturesFragment();
        Bundle b = new Bundle();
        b.putString(HASHTAG_KEY, hashtag);
        fragment.setArguments(b);
        return fragment;
    }

    /**
     * A fill is only started when the list's session reports invalid content. The session is
     * closed in finally, so it is released even if fillBrowseList throws.
     */
    public void retryFetchingInformation() {
        if (mPictureBrowseList != null && mFilter != null) {
            BrowseList.BrowseListIOSession io = mPictureBrowseList.getIOSession();
            try {
                if (!io.isValid()) {
                    ReadBrowse.fillBrowseList(mPictureBrowseList);
                }
            }finally {
                io.close();
            }
        }else {
            Log.d(TAG, "Either mPictureBrowseList or mFilter is null");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        FlurryAgent.onPageView();

        View view = inflater.inflate(R.layout.browse_fragment_layout, container, false);
        mFilter = new BrowseFilter();

        mPictureGridView = (GridView) view.findViewById(R.id.browse_picture_container);
        mPictureGridView.setOnItemClickListener(this);
        
        mSwipeRefreshLayout  = (SwipeRefreshLayout)  view.findViewById(R.id.swipeContainer);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        Utils.initSwipeRefreshLayout(getActivity(), mSwipeRefreshLayout);
        
        mProgressBar = view.findViewById(R.id.progressbar);
        mErrorMessage = view.findViewById(R.id.error_message);
        mErrorMessage.setVisibility(View.GONE);
        

        mFilter = new BrowseFilter(getArguments().getString(HASHTAG_KEY));
        // This is a dimension resource id, not a pixel value. It is handed to the adapter as is.
        int topPaddingResource = R.dimen.actionbar_height;

        // The returned list may not be filled yet. The progress view stays visible until
        // contentChanged sees a valid session.
        mPictureBrowseList = ReadBrowse.requestBrowsePicturesList(this, mFilter);
        mPictureAdapter = new BrowsePictureGridAdapter(mPictureBrowseList, getActivity(),
                topPaddingResource);
        mPictureGridView.setAdapter(mPictureAdapter);

        return view;
    }

    
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Log.d(TAG, "Hidden changed to " + hidden);
        // Becoming visible retries loading a list that is still invalid. Becoming hidden stops the
        // refresh spinner so that it is not left running.
        if (!hidden) {
            retryFetchingInformation();
        }else {
            finishRefreshing();
        }
    }
    
    @Override
    public void onDestroyView() {
        // This detaches the adapter's requests and this fragment from ContentHandler, so that no
        // callback reaches views that are being destroyed.
        mPictureAdapter.clearRequesters();
        ContentHandler.getInstance().removeRequester(this);
        super.onDestroyView();
    }

    /**
     * The adapter is pointed at the new list before mFilter changes. The direct contentChanged
     * call then draws whatever that list already holds.
     */
    public void setFilter(BrowseFilter browseFilter) {
        mPictureBrowseList = ReadBrowse.requestBrowsePicturesList(this, browseFilter);
        mPictureAdapter.setBrowseList(mPictureBrowseList);
        mFilter = browseFilter;

        contentChanged(mPictureBrowseList);
    }

    @Override
    public void contentChanged(Content content) {
        Log.d(TAG, "contentChanged");
        // The spinner stops on every update, whether it succeeded or not.
        finishRefreshing();
        Content.ContentIOSession io = content.getIOSession();
        try {
            // The toast appears only when the update follows a user pull. A failed background load
            // stays silent.
            if (mRequestRefresh && io.hasFailedNetworkOperation()) {
                Toasts.toast(getActivity(),
                        getActivity().getString(R.string.failed_refresh_title),
                        getActivity().getString(R.string.failed_refresh), Toasts.LENGTH_LONG,
                        Toasts.ALARM);
            }

            // Invalid content leaves the grid unchanged and the progress view visible.
            if (io.isValid()) {
                mPictureAdapter.notifyDataSetChanged();
                mProgressBar.setVisibility(View.GONE);
            }
        }finally {
            // The flag is reset on every callback, not only the one that answers the refresh.
            mRequestRefresh = false;
            io.close();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Adapter items are picture id strings, and a null item is ignored.
        String picID = (String) mPictureAdapter.getItem(position);
        if (picID != null)
            startPictureView(picID);
    }

    private void startPictureView(String picID) {
        // This is an implicit intent by action string. It carries the picture id and the browse
        // list id, typed as BROWSE_LIST, so the viewer can find the same list.
        Intent intent = new Intent("com.p1.mobile.p1android.USER_PICTURES");
        intent.putExtra("pictureId", picID);
        intent.putExtra("listIdType", new IdTypePair(mPictureBrowseList.getId(),
                IdTypePair.Type.BROWSE_LIST));
        getActivity().startActivity(intent);
    }
    
    private void finishRefreshing() {
        mSwipeRefreshLayout.setRefreshing(false);
    }
    
    @Override
    public void onRefresh() {
        // The spinner is always shown. The guard keeps a pending refresh from being requested
        // twice.
        mSwipeRefreshLayout.setRefreshing(true);
        if (!mRequestRefresh) {
            ReadBrowse.refreshPictures(mFilter);
            mRequestRefresh = true;
        }    
    }
}

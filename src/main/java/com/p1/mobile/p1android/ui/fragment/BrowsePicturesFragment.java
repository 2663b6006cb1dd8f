/*
 * Shows the browse pictures in a grid fed by BrowsePictureGridAdapter and keeps it current as a
 * registered requester of the BrowseList. The bar opens the hashtag search as an activity or the
 * member search as a child fragment. contentChanged stops the swipe spinner, shows the failure
 * toast only for the callback that follows a pull, and tells the adapter to copy the new ids.
 * onDestroyView unregisters the adapter's holders, the fragment and the back stack listener.
 */
package com.p1.mobile.p1android.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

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
import com.p1.mobile.p1android.ui.phone.FlurryActivity;
import com.p1.mobile.p1android.ui.phone.HashtagSearchActivity;
import com.p1.mobile.p1android.ui.view.SwipeRefreshLayout;
import com.p1.mobile.p1android.ui.widget.Toasts;
import com.p1.mobile.p1android.util.FlurryLogger;
import com.p1.mobile.p1android.util.Utils;

/**
 * The browse tab: a grid of all pictures, with a bar that opens the hashtag search and the member
 * search. The member search is a child fragment, which MainActivity's back press pops.
 */
public class BrowsePicturesFragment extends Fragment implements IContentRequester,
        AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener,
        View.OnClickListener, FragmentManager.OnBackStackChangedListener {

    public static final String TAG = BrowsePicturesFragment.class.getSimpleName();
    private BrowseList mPictureBrowseList;
    private BrowsePictureGridAdapter mPictureAdapter;
    private BrowseFilter mFilter;
    private View mProgressBar;
    private View mMemberSearchContainer;
    /**
     * True from a pull until the next contentChanged. It limits refreshing to one request at a
     * time and ties the failure toast to that request.
     */
    private boolean mRequestRefresh = false;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        FlurryAgent.onPageView();

        View view = inflater.inflate(R.layout.browse_pictures_fragment, container, false);

        GridView pictureGridView = (GridView) view.findViewById(R.id.browse_picture_container);
        pictureGridView.setOnItemClickListener(this);

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeContainer);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        Utils.initSwipeRefreshLayout(getActivity(), mSwipeRefreshLayout);

        mProgressBar = view.findViewById(R.id.progressbar);
        view.findViewById(R.id.error_message).setVisibility(View.GONE);

        view.findViewById(R.id.browse_search_hashtags).setOnClickListener(this);
        view.findViewById(R.id.browse_search_members).setOnClickListener(this);
        mMemberSearchContainer = view.findViewById(R.id.browse_member_search_container);
        getChildFragmentManager().addOnBackStackChangedListener(this);
        // Called once by hand so the container's visibility matches the back stack before any
        // change is reported.
        onBackStackChanged();

        mFilter = new BrowseFilter();
        // The filter is kept so that a pull refreshes with the same filter the list was requested
        // with.
        mPictureBrowseList = ReadBrowse.requestBrowsePicturesList(this, mFilter);
        // The place holder row is as high as the search bar that lies over the grid's top.
        mPictureAdapter = new BrowsePictureGridAdapter(mPictureBrowseList, getActivity(),
                R.dimen.actionbar_height);
        pictureGridView.setAdapter(mPictureAdapter);
        // Draws whatever the list already holds, and clears the progress bar if that data is
        // valid.
        contentChanged(mPictureBrowseList);

        // MainActivity.navigateToBrowse sets no title.
        ((FlurryActivity) getActivity()).setActionBarTitle(R.string.browse);
        return view;
    }

    /**
     * Refills the list only when its data is invalid, e.g. after a failed load.
     */
    public void retryFetchingInformation() {
        BrowseList.BrowseListIOSession io = mPictureBrowseList.getIOSession();
        try {
            // A valid list is left alone, so showing the tab again sends no request.
            if (!io.isValid()) {
                ReadBrowse.fillBrowseList(mPictureBrowseList);
            }
        } finally {
            io.close();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Log.d(TAG, "Hidden changed to " + hidden);
        if (!hidden) {
            ((FlurryActivity) getActivity()).setActionBarTitle(R.string.browse);
            retryFetchingInformation();
        } else {
            // Stops the spinner so it is not still turning when the tab is shown again.
            finishRefreshing();
        }
    }

    @Override
    public void onDestroyView() {
        // The adapter's thumbnail holders are unregistered along with the fragment, so no grid
        // cell is updated after the view is gone.
        mPictureAdapter.clearRequesters();
        ContentHandler.getInstance().removeRequester(this);
        // The listener touches mMemberSearchContainer, a view of this layout, so it must not
        // outlive the view.
        getChildFragmentManager().removeOnBackStackChangedListener(this);
        super.onDestroyView();
    }

    @Override
    public void contentChanged(Content content) {
        finishRefreshing();
        // The session comes from the content argument, not from mPictureBrowseList.
        Content.ContentIOSession io = content.getIOSession();
        try {
            if (mRequestRefresh && io.hasFailedNetworkOperation()) {
                Toasts.toast(getActivity(), getString(R.string.failed_refresh_title),
                        getString(R.string.failed_refresh), Toasts.LENGTH_LONG, Toasts.ALARM);
            }
            // Invalid data leaves the grid and progress bar unchanged. The adapter re-reads its
            // ids only here.
            if (io.isValid()) {
                mPictureAdapter.notifyDataSetChanged();
                mProgressBar.setVisibility(View.GONE);
            }
        } finally {
            mRequestRefresh = false;
            io.close();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Place holder positions 0 to 2 give null, so taps under the search bar open nothing.
        String picID = (String) mPictureAdapter.getItem(position);
        if (picID != null) {
            Intent intent = new Intent("com.p1.mobile.p1android.USER_PICTURES");
            intent.putExtra("pictureId", picID);
            // The list's id and type are sent along with the picture id, so the opened screen
            // receives which list the picture belongs to.
            intent.putExtra("listIdType", new IdTypePair(mPictureBrowseList.getId(),
                    IdTypePair.Type.BROWSE_LIST));
            getActivity().startActivity(intent);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.browse_search_hashtags:
                FlurryLogger.logHashtagSearchEntered();
                startActivity(new Intent(getActivity(), HashtagSearchActivity.class));
                break;
            case R.id.browse_search_members:
                FlurryLogger.logMemberSearchEntered();
                // addToBackStack lets a back press pop the search, which fires onBackStackChanged
                // and hides the container again.
                getChildFragmentManager().beginTransaction()
                        .replace(R.id.browse_member_search_container,
                                MemberSearchFragment.newInstance())
                        .addToBackStack(null).commit();
                break;
            default:
                break;
        }
    }

    /**
     * The member search covers the grid only while it is on the child back stack.
     */
    @Override
    public void onBackStackChanged() {
        mMemberSearchContainer.setVisibility(
                getChildFragmentManager().getBackStackEntryCount() > 0 ? View.VISIBLE : View.GONE);
    }

    private void finishRefreshing() {
        mSwipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onRefresh() {
        mSwipeRefreshLayout.setRefreshing(true);
        // A pull while one is pending sends nothing; the flag is cleared only by contentChanged.
        if (!mRequestRefresh) {
            ReadBrowse.refreshPictures(mFilter);
            mRequestRefresh = true;
        }
    }
}

/*
 * Shows a list of recommended users that can be filtered by typing in a search field, and opens a
 * user's profile when a row is tapped. The mode integer given to newInstance selects a Mode
 * constant in onCreate. In FULL mode the list header is a top action view with an address-book
 * entry, and the search bar is shown. Other modes use a filler header and hide the search bar.
 * onActivityCreated builds the adapter and requests recommended users, contentChanged fills the
 * adapter once the content is readable, and onDestroyView releases the adapter and the requester
 * registration.
 */
package com.p1.mobile.p1android.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.p1.mobile.p1android.R;
import com.p1.mobile.p1android.content.Content;
import com.p1.mobile.p1android.content.ContentHandler;
import com.p1.mobile.p1android.content.IContentRequester;
import com.p1.mobile.p1android.content.RecommendedUsersList;
import com.p1.mobile.p1android.content.logic.ReadRecommendedUsers;
import com.p1.mobile.p1android.ui.adapters.FindFriendsAdapter;
import com.p1.mobile.p1android.ui.listeners.OnStartProfileListener;
import com.p1.mobile.p1android.ui.phone.FindFriendsActivity;
import com.p1.mobile.p1android.util.FlurryLogger;
import com.p1.mobile.p1android.util.Utils;

/**
 * A fragment used to provide a list with recommended friends
 */
public class FindFriendsFragment extends ListFragment implements IContentRequester, View.OnClickListener,
        View.OnFocusChangeListener {

    public static final String TAG = FindFriendsFragment.class.getSimpleName();

    private FindFriendsAdapter mFindFriendsAdapter;

    /**
     * True while the trimmed search text is non-empty, so the header's collapse padding is
     * computed only when search mode is first entered.
     */
    private boolean mSearchMode = false;

    private LinearLayout mTopActionView;

    private FindFriendsActivity.Mode mListMode = FindFriendsActivity.Mode.FULL;

    private View mProgressBar;

    private ListView mListView;

    private TextView mNoSearchResultsTextView;

    /**
     * The edit text used for friend search
     */
    private EditText mSearchFriendEditText;

    /**
     * Receives the address-book switch when the contacts header row is clicked; onClick calls it
     * directly, so it must be set before that click can happen.
     */
    private FollowListListener mFollowListListener;

    /**
     * The mode is stored as an ordinal of FindFriendsActivity.Mode under "mode"; onCreate turns it
     * back into a constant through values(), so 0 maps to the first declared constant.
     */
    public static FindFriendsFragment newInstance(int mode) {

        FindFriendsFragment fragment = new FindFriendsFragment();

        Bundle args = new Bundle();
        args.putInt("mode", mode);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no arguments the mode stays FULL; an int outside the ordinal range makes the array
        // lookup throw.
        mListMode = getArguments() != null ? FindFriendsActivity.Mode.values()[getArguments().getInt("mode")]
                : FindFriendsActivity.Mode.FULL;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.find_friends_fragment_layout, container, false);

        mListView = (ListView) view.findViewById(android.R.id.list);

        mNoSearchResultsTextView = (TextView) view.findViewById(R.id.tv_find_friends_no_search_results);

        // Headers are added here, before onActivityCreated calls setAdapter, since older ListView
        // versions reject addHeaderView once an adapter is set.
        if (mListMode.equals(FindFriendsActivity.Mode.FULL)) {
            initTopActionViewContent(inflater);
            mListView.addHeaderView(mTopActionView);
        } else {
            View headerFiller = View.inflate(getActivity(), R.layout.ab_list_footer_filler, null);
            mListView.addHeaderView(headerFiller);
            view.findViewById(R.id.search_people_bar).setVisibility(View.GONE);

        }

        initActionBar();

        mListView.setHeaderDividersEnabled(false);
        mListView.setFooterDividersEnabled(false);

        mProgressBar = view.findViewById(R.id.find_freinds_progressbar);
        // Stays hidden until onActivityCreated shows it while the recommended users load.
        mProgressBar.setVisibility(View.GONE);

        mSearchFriendEditText = (EditText) view.findViewById(R.id.search_friends_edittext);

        // The watcher reads mTopActionView, which is created only in FULL mode, the only mode in
        // which the search bar stays visible.
        mSearchFriendEditText.addTextChangedListener(new SearchFriendsTextWatcher());
        mSearchFriendEditText.setOnFocusChangeListener(this);

        return view;
    }

    public void initActionBar() {

        // Initialise the ActionBar
        ActionBar actionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();

        if (mListMode.equals(FindFriendsActivity.Mode.FULL)) {
            actionBar.setTitle(R.string.find_friends_navigation_title);
        } else {
            actionBar.setTitle(R.string.recommended_for_you);
        }

    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // A fragment shown again after being hidden does not go through onCreateView, so the title
        // is set again here.
        if (!hidden)
            initActionBar();
    }

    public void initTopActionViewContent(LayoutInflater inflater) {
        mTopActionView = (LinearLayout) inflater.inflate(R.layout.find_friends_top_action_view, null);
        RelativeLayout contactsHeaderLayout = (RelativeLayout) mTopActionView
                .findViewById(R.id.rl_find_friends_header_contacts);

        // Only the contacts row gets a listener; onClick matches its id to open the address book.
        contactsHeaderLayout.setOnClickListener(this);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mProgressBar.setVisibility(View.VISIBLE);

        mFindFriendsAdapter = new FindFriendsAdapter(getActivity());
        mListView.setAdapter(mFindFriendsAdapter);

        mFindFriendsAdapter.setOnSearchResultListener(new FindFriendsAdapter.OnSearchResultListener() {

            @Override
            public void onSearchResult(int resultCount) {
                // The adapter reports a count of zero, and the list is then replaced by the
                // empty-results text.
                if (resultCount == 0)
                    showNoSearchResults();

            }
        });

        // The returned content is handled at once through contentChanged, the same method used for
        // later updates, so data that is already loaded fills the list without waiting.
        contentChanged(ReadRecommendedUsers.requestRecommendedUsers(this));

    }

    @Override
    public void onStop() {
        super.onStop();

    }

    @Override
    public void onDestroyView() {
        // Removing the requester here stops contentChanged from touching the adapter and progress
        // bar after the views are gone.
        mFindFriendsAdapter.destroy();
        ContentHandler.getInstance().removeRequester(this);
        super.onDestroyView();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        String userId = (String) l.getAdapter().getItem(position);

        // The ListView wraps the adapter with its header, and for the header row, added without
        // data, getItem returns null, so header taps are ignored.
        if (userId != null) {
            ((OnStartProfileListener) getActivity()).startUserProfileActivity(userId);
        }
    }

    public void setFollowListListener(FollowListListener followListListener) {
        this.mFollowListListener = followListListener;
    }

    @Override
    public void contentChanged(Content content) {
        Log.i(TAG, "contentChanged");

        // The session is closed in every case; if it is not valid, the list is left unchanged and
        // the progress bar stays visible until a later call brings valid data.
        Content.ContentIOSession io = content.getIOSession();
        try {
            if (io.isValid()) {
                mFindFriendsAdapter.setRecommendedUserList((RecommendedUsersList) content);
                mProgressBar.setVisibility(View.GONE);
            }
        } finally {
            io.close();
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_find_friends_header_contacts:
                FlurryLogger.logAddressBookEntered();
                mFollowListListener.switchToAddressBook();
                break;
            default:
                break;
        }
    }

    private void showNoSearchResults() {
        mNoSearchResultsTextView.setVisibility(View.VISIBLE);
        mListView.setVisibility(View.GONE);
    }

    private void stopShowingNoSearchResults() {
        mNoSearchResultsTextView.setVisibility(View.GONE);
        mListView.setVisibility(View.VISIBLE);
    }

    /**
     * Listener for the edittext in charge of the friend search
     */
    class SearchFriendsTextWatcher implements TextWatcher {

        @Override
        public void afterTextChanged(Editable s) {
            // Do nothing

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            // Text changes made while the field is unfocused are ignored, so they never start a
            // search or move the header.
            if (mSearchFriendEditText.hasFocus()) {

                String searchKey = s.toString().trim();

                int result = mFindFriendsAdapter.search(searchKey);

                // The list is reset to visible first, and the empty-results text is brought back
                // below only when this search returns NO_RESULT.
                stopShowingNoSearchResults();

                if (searchKey.length() > 0) {

                    if (!mSearchMode) {

                        int actionbarWithSearchHeight = (int) getResources().getDimension(R.dimen.actionbar_with_search);

                        // A negative top padding shifts the header up by its own height, minus the
                        // search action bar height. For example, a 300 px header and a 120 px
                        // dimension give -180. This is done only when entering search mode, while
                        // getHeight still measures the unpadded header.
                        mTopActionView.setPadding(0, (mTopActionView.getHeight() * -1) + actionbarWithSearchHeight, 0, 0);
                    }

                    mSearchMode = true;
                    mTopActionView.setVisibility(View.GONE);

                    if (result == FindFriendsAdapter.NO_RESULT)
                        showNoSearchResults();

                } else {
                    mSearchMode = false;

                    // An empty key clears the collapse padding and shows the header again.
                    mTopActionView.setPadding(0, 0, 0, 0);
                    mTopActionView.setVisibility(View.VISIBLE);

                }
            }
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {

        if (!hasFocus) {
            // Leaving the field hides the soft keyboard, and the cursor is shown only while the
            // field has focus.
            Utils.hideSoftKeyboard(v);
        }
        mSearchFriendEditText.setCursorVisible(hasFocus);

    }
}

/*
 * Lets the user search members by text and open a member's profile by tapping a row in the results
 * list. Each edit of the search field goes to a FindFriendsAdapter, which fills the list. The
 * no-result view is toggled in two places: from the count the adapter returns right away, and from
 * counts it reports later through its listener.
 */
package com.p1.mobile.p1android.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.p1.mobile.p1android.R;
import com.p1.mobile.p1android.ui.adapters.FindFriendsAdapter;
import com.p1.mobile.p1android.ui.listeners.AfterTextChangeWatcher;
import com.p1.mobile.p1android.util.Utils;

public class MemberSearchFragment extends Fragment implements AdapterView.OnItemClickListener {
    public static final String TAG = MemberSearchFragment.class.getSimpleName();

    private EditText mSearchView;
    private ListView mListView;
    private FindFriendsAdapter mSearchAdapter;

    public static Fragment newInstance() {
         return new MemberSearchFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the container argument is not used.
        View view = View.inflate(getActivity(), R.layout.hashtag_search_fragment, null);

        mSearchView = (EditText) view.findViewById(R.id.search_edittext);
        mSearchView.setHint(R.string.find_friends_search_hint);
        final View noResult = view.findViewById(R.id.search_no_result);
        mSearchView.addTextChangedListener(new AfterTextChangeWatcher() {
            @Override
            public void afterTextChanged(Editable search) {
                Log.d(TAG, "Searching for "+search);
                // The watcher only fires after onCreateView has returned and the adapter exists.
                // The immediate count is compared against the adapter's NO_RESULT marker.
                int found = mSearchAdapter.search(search.toString());
                noResult.setVisibility(found == FindFriendsAdapter.NO_RESULT ? View.VISIBLE : View.GONE);
            }
        });

        //List
        mListView = (ListView) view.findViewById(R.id.result_list);
        mSearchAdapter = new FindFriendsAdapter(getActivity());
        mListView.setAdapter(mSearchAdapter);
        // The empty query fills the list before the user types anything.
        mSearchAdapter.search(""); // Fill list
        mListView.setOnItemClickListener(this);
        mSearchAdapter.setOnSearchResultListener(new FindFriendsAdapter.OnSearchResultListener() {
            @Override
            public void onSearchResult(int resultCount) {
                // With an empty field, no-result stays hidden even for zero results. For example,
                // count 0 with length 0 gives GONE, while count 0 with length 3 gives VISIBLE.
                noResult.setVisibility(resultCount == 0 && mSearchView.length() > 0 ? View.VISIBLE : View.GONE);
            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        // The adapter is released before super, and a new one is built on the next onCreateView.
        mSearchAdapter.destroy();
        super.onDestroyView();
    }

    @Override
    public void onItemClick(AdapterView<?> listView, View v, int position, long id) {
        // The adapter item is a user string, passed straight to Utils.openProfile.
        String clickedUser = mSearchAdapter.getItem(position);
        Utils.openProfile(getActivity(), clickedUser);
    }
}

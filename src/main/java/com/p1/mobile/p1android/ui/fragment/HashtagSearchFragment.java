/*
 * Searches hashtags as the user types. The input passes through HashtagUtils.HashtagFilter, and
 * the text after each edit is handed to HashtagSearchAdapter, which supplies the rows of the list.
 * A tap on a row logs the click and passes that row's hashtag string to the hosting
 * HashtagSearchActivity. Because of the cast, this fragment only works inside that activity.
 */
package com.p1.mobile.p1android.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.p1.mobile.p1android.R;
import com.p1.mobile.p1android.ui.adapters.HashtagSearchAdapter;
import com.p1.mobile.p1android.ui.listeners.AfterTextChangeWatcher;
import com.p1.mobile.p1android.ui.phone.HashtagSearchActivity;
import com.p1.mobile.p1android.util.FlurryLogger;
import com.p1.mobile.p1android.util.HashtagUtils;

public class HashtagSearchFragment extends Fragment implements AdapterView.OnItemClickListener {

    public static final String TAG = HashtagSearchFragment.class.getSimpleName();
    
    private EditText mSearchView;
    private HashtagSearchAdapter mSearchAdapter;
    private ListView mListView;

    public static Fragment newInstance() {
        return new HashtagSearchFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without a parent, so the layout params of its root are not
        // resolved against the container.
        View view = View.inflate(getActivity(), R.layout.hashtag_search_fragment, null);

        mSearchView = (EditText) view.findViewById(R.id.search_edittext);
        mSearchView.addTextChangedListener(new AfterTextChangeWatcher(){
            @Override
            public void afterTextChanged(Editable s) {
                Log.d(TAG, "Searching for "+s);
                // Every edit, including deletions down to an empty field, replaces the adapter's
                // search string.
                mSearchAdapter.setSearchString(s.toString());
            }
        });
        
        // The input filter runs on each change before the text watcher sees the result.
        mSearchView.setFilters(new InputFilter[]{new HashtagUtils.HashtagFilter()});
        
        mListView = (ListView) view.findViewById(R.id.result_list);
        mSearchAdapter = new HashtagSearchAdapter(getActivity());
        mListView.setAdapter(mSearchAdapter);
        // The adapter gets an initial empty search string before the user types anything.
        mSearchAdapter.setSearchString("");
        
        mListView.setOnItemClickListener(this);

        return view;
    }
     
    @Override
    public void onDestroyView() {
        // This releases the adapter's content requests when the view goes away.
        mSearchAdapter.clearRequesters();
        super.onDestroyView();
    }

    @Override
    public void onItemClick(AdapterView<?> l, View v, int position, long id) {
        FlurryLogger.logHashtagClickSearch();
        // getItemAtPosition reads the adapter item, which is expected to be the hashtag string.
        String clickedHashtag = (String) mListView.getItemAtPosition(position);
        
        ((HashtagSearchActivity) getActivity()).selectHashtag(clickedHashtag);
        
    }
}

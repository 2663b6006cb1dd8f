/*
 * Shows a filtered list of people for starting a conversation, backed by a NewConversationList
 * obtained with this fragment as content requester. Filter changes go through the list's IO
 * session, which is closed in finally. ReadNewConversation.fillNewConversation then reloads
 * results, and the list reports back through contentChanged, which refreshes the adapter. The soft
 * keyboard is requested once the activity is created and hidden when the view is torn down.
 */
package com.p1.mobile.p1android.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;

import com.p1.mobile.p1android.R;
import com.p1.mobile.p1android.content.Content;
import com.p1.mobile.p1android.content.IContentRequester;
import com.p1.mobile.p1android.content.NewConversationList;
import com.p1.mobile.p1android.content.NewConversationList.NewConversationIOSession;
import com.p1.mobile.p1android.content.logic.ReadNewConversation;
import com.p1.mobile.p1android.ui.adapters.NewConversationListAdapter;
import com.p1.mobile.p1android.ui.listeners.AfterTextChangeWatcher;

public class NewConversationFragment extends Fragment implements IContentRequester{
    public static final String TAG = NewConversationFragment.class.getSimpleName();

    private ListView mListView;
    private EditText mSearchBar;
    private NewConversationListAdapter mAdapter;
    private NewConversationList mConversationList;

    // ==== Methods ====

    public static NewConversationFragment newInstance() {
        return new NewConversationFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = View.inflate(getActivity(), R.layout.new_conversation_fragment, null);

        // Registers this fragment as requester so that contentChanged is called when the list
        // changes. The filter starts empty.
        mConversationList = ReadNewConversation.requestNewConversation(this);
        NewConversationIOSession io = mConversationList.getIOSession();
        try {
            io.setFilter("");
        } finally {
            // The session is closed in finally, so it is released even if setFilter throws.
            io.close();
        }

        // Search field
        mSearchBar = (EditText) view.findViewById(R.id.search_people_edittext);
        mSearchBar.addTextChangedListener(new AfterTextChangeWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                NewConversationIOSession io = mConversationList.getIOSession();
                try {
                    // Old results are cleared before the new filter is set, so rows from the
                    // previous query do not mix with new ones. The fill runs only after the
                    // session is closed.
                    io.clear();
                    io.setFilter(s.toString());
                } finally {
                    io.close();
                }
                ReadNewConversation.fillNewConversation();
            }
        });

        // List
        mListView = (ListView) view.findViewById(R.id.found_people_list);
        // The progress bar is shown whenever the adapter has no rows, including after a clear
        // until new results arrive.
        mListView.setEmptyView(view.findViewById(R.id.progressbar));
        // The adapter survives view recreation within the same fragment instance, so only the
        // first onCreateView builds it.
        if (mAdapter == null)
            mAdapter = new NewConversationListAdapter(mConversationList);
        mListView.setAdapter(mAdapter);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Runs here rather than in onCreateView so that the activity and the search field are both
        // in place. SHOW_IMPLICIT requests the keyboard rather than forcing it.
        imm.showSoftInput(mSearchBar, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    public void onDestroyView() {
        mAdapter.removeAllRequestors();
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The window token is taken from getView() before super.onDestroyView, while the view is
        // still there.
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        super.onDestroyView();
    }

    // ==== IContentRequester methods ====

    @Override
    public void contentChanged(Content content) {
        // Only refreshes the list; the content argument is not inspected.
        mAdapter.notifyDataSetChanged();
    }
}

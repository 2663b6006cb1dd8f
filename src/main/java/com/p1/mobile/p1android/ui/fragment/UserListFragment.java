/*
 * Base for the follower and liker lists. createList inflates a ListView, makes the shared
 * FriendListAdapter and opens the tapped row's profile. onDestroyView unregisters the fragment and
 * destroys the adapter. Subclasses call createList in onCreateView before touching mAdapter,
 * because only createList assigns it.
 */
package com.p1.mobile.p1android.ui.fragment;

import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.p1.mobile.p1android.R;
import com.p1.mobile.p1android.content.ContentHandler;
import com.p1.mobile.p1android.content.IContentRequester;
import com.p1.mobile.p1android.ui.adapters.FriendListAdapter;
import com.p1.mobile.p1android.util.Utils;

/**
 * A list of users (user_list_fragment) whose rows can be followed; a tap opens the profile. The
 * subclass requests the users and gives them to mAdapter.
 */
public abstract class UserListFragment extends Fragment implements IContentRequester {

    /**
     * Assigned by createList and null until then, so a subclass's contentChanged must not run
     * earlier.
     */
    protected FriendListAdapter mAdapter;

    protected ListView createList(LayoutInflater inflater, ViewGroup container) {
        ListView list = (ListView) inflater.inflate(R.layout.user_list_fragment, container, false);
        mAdapter = new FriendListAdapter();
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Utils.openProfile(getActivity(), mAdapter.getItem(position));
            }
        });
        return list;
    }

    @Override
    public void onDestroyView() {
        // Unregistering first stops further content updates from reaching an adapter that is about
        // to be destroyed.
        ContentHandler.getInstance().removeRequester(this);
        mAdapter.destroy();
        super.onDestroyView();
    }
}

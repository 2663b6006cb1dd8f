/*
 * Lists users by id, inflating follow_list_item rows and binding each row through a
 * FriendViewHolder that is passed to ReadUser.requestUser as requester. Holders are kept in
 * mHolders so destroy can unregister all of them. A recycled row is unregistered before it is
 * bound to its new user.
 */
package com.p1.mobile.p1android.ui.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.p1.mobile.p1android.R;
import com.p1.mobile.p1android.content.ContentHandler;
import com.p1.mobile.p1android.content.logic.ReadUser;
import com.p1.mobile.p1android.ui.helpers.FriendViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of users (follow_list_item) bound by FriendViewHolder, for the likers and follow lists.
 * The holders are registered requesters, so destroy must be called.
 */
public class FriendListAdapter extends BaseAdapter {

    private final List<String> mUserIds = new ArrayList<String>();
    private final List<FriendViewHolder> mHolders = new ArrayList<FriendViewHolder>();

    /** Copies the ids, so the rows change only on this call. */
    public void setUserIds(List<String> userIds) {
        mUserIds.clear();
        mUserIds.addAll(userIds);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mUserIds.size();
    }

    @Override
    public String getItem(int position) {
        return mUserIds.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FriendViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.follow_list_item, parent, false);
            holder = new FriendViewHolder((TextView) convertView.findViewById(R.id.follow_list_text),
                    (ImageView) convertView.findViewById(R.id.follow_list_picture),
                    (ToggleButton) convertView.findViewById(R.id.follow_button));
            convertView.setTag(holder);
            mHolders.add(holder);
        } else {
            holder = (FriendViewHolder) convertView.getTag();
            // A recycled row's holder is still registered for its previous user. Removing it first
            // keeps that user's updates from redrawing the row with the wrong person.
            ContentHandler.getInstance().removeRequester(holder);
        }
        // requestUser is given the holder as requester, and its result is drawn at once.
        holder.contentChanged(ReadUser.requestUser(getItem(position), holder));
        return convertView;
    }

    public void destroy() {
        for (FriendViewHolder holder : mHolders) {
            ContentHandler.getInstance().removeRequester(holder);
        }
        // Clearing the list lets the holders and their views be collected. The adapter still works
        // afterwards, since getView adds new holders.
        mHolders.clear();
    }
}

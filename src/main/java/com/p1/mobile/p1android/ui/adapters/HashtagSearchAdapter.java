/*
 * Feeds a list view with hashtag search results. The adapter registers itself with ReadHashtag for
 * a search list and copies that list's hashtag ids whenever it changes. Each row's ViewHolder
 * registers on its own for one hashtag and writes its text. setSearchString swaps the search:
 * clearRequesters first drops the adapter's and every tracked row holder's registration, then the
 * new list is requested and rendered at once. Because rows are recycled, getView unregisters a
 * reused holder before registering it for its new position.
 */
package com.p1.mobile.p1android.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.p1.mobile.p1android.R;
import com.p1.mobile.p1android.content.Content;
import com.p1.mobile.p1android.content.ContentHandler;
import com.p1.mobile.p1android.content.Hashtag;
import com.p1.mobile.p1android.content.HashtagSearchList;
import com.p1.mobile.p1android.content.IContentRequester;
import com.p1.mobile.p1android.content.logic.ReadHashtag;

import java.util.ArrayList;
import java.util.List;

public class HashtagSearchAdapter extends BaseAdapter implements IContentRequester {

	public static final String TAG = HashtagSearchAdapter.class.getSimpleName();

	private LayoutInflater mLayoutInflater;

	private List<String> mHashtagIds = new ArrayList<String>();

	// Keep track of child requesters
	private List<IContentRequester> mActiveIContentRequesters = new ArrayList<IContentRequester>();
	private HashtagSearchList mHashtagList;

	public HashtagSearchAdapter(Context context) {
		mLayoutInflater = LayoutInflater.from(context);
		// Starts with an empty search string; unlike setSearchString, the constructor does not
		// call contentChanged itself, so rows appear only once contentChanged runs.
		mHashtagList = ReadHashtag.requestHahstagSearchList("", this);
	}

	public void setSearchString(String searchStr){
		// Clear all current requesters
		clearRequesters();
		// Request content list
		mHashtagList = ReadHashtag.requestHahstagSearchList(searchStr, this);
		// Render List
		contentChanged(mHashtagList);
	}
	
	@Override
	public int getCount() {
		return mHashtagIds.size();
	}

	@Override
	public String getItem(int position) {
		return mHashtagIds.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.hashtag_list_item, null);

			holder = new ViewHolder();
			holder.hashtagText = (TextView) convertView.findViewById(R.id.hashtag_text);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Drop the holder's earlier registration before requesting the new item
		ContentHandler.getInstance().removeRequester(holder);

		Hashtag hashtag = ReadHashtag.requestHashtag(getItem(position), holder);
		// Recorded so clearRequesters can unregister this holder when the search string changes.
		mActiveIContentRequesters.add(holder);

		holder.contentChanged(hashtag);

		return convertView;

	}

	public void clearRequesters() {
		ContentHandler.getInstance().removeRequester(this);
		for (IContentRequester ir : mActiveIContentRequesters) {
			ContentHandler.getInstance().removeRequester(ir);
		}
		mActiveIContentRequesters.clear();
	}

	@Override
	public void contentChanged(Content content) {
		// The cast relies on the content being the search list this adapter requested. The session
		// is closed in finally even if reading the ids throws, and notifyDataSetChanged runs only
		// after the copy.
		HashtagSearchList.HashtagSearchIOSession io = (HashtagSearchList.HashtagSearchIOSession) content.getIOSession();
		try {
			mHashtagIds.clear();
			mHashtagIds.addAll(io.getHashtags());
		} finally {
			io.close();
		}
		notifyDataSetChanged();
	}

	private class ViewHolder implements IContentRequester {
		TextView hashtagText;

		@Override
		public void contentChanged(Content content) {
			Hashtag.HashtagIOSession io = (Hashtag.HashtagIOSession) content.getIOSession();
			try {
				// Shows the id itself with a "#" prefix, e.g. the id "music" is displayed as
				// "#music".
				hashtagText.setText(
						"#" + io.getId());
			} finally {
				io.close();
			}
		}

	}

}

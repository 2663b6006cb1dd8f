package com.p1.mobile.p1android.ui.adapters;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.p1.mobile.p1android.content.ContentHandler;
import com.p1.mobile.p1android.content.IContentRequester;
import com.p1.mobile.p1android.content.Picture;
import com.p1.mobile.p1android.content.logic.ReadComment;
import com.p1.mobile.p1android.ui.helpers.CommentItemHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Class that manages comments for a specific Picture
 *
 */
public class CommentsAdapter extends BaseAdapter {
	
	/**
	 * The view holders inside this adapter are registered as requesters with ContentHandler, so
	 * onDestroy must be called when the adapter is discarded.
	 */
	public static final String TAG = CommentsAdapter.class.getSimpleName();
	
	private Picture mPicture; // the picture owning the comments
	
	private List<String> mCommentIds; // List containing IDs of comments
	
	private List<IContentRequester> mActiveRequesters; // active requesters
	
	public CommentsAdapter(Picture picture) {
		    mActiveRequesters = new ArrayList<IContentRequester>();
			mCommentIds = new ArrayList<String>();
			
		    mPicture = picture;
		    
			// The session is closed in finally, so it is released even if reading the ids throws.
			// An invalid session leaves the adapter empty.
			Picture.PictureIOSession pIOS = mPicture.getIOSession();
			try {
				if(pIOS.isValid())
					mCommentIds.addAll(pIOS.getCommentIds());
			} finally {
				pIOS.close();
			}
	}

	@Override
	public boolean hasStableIds() {
		// Ids are positions, and setComments replaces and reverses the list, so an id does not
		// stay with one comment.
		return false;
	}

	@Override
	public int getCount() {
		return mCommentIds.size();
	}

	@Override
	public Object getItem(int position) {
		return mCommentIds.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {		
		CommentItemHolder ch = null;
		// New holders are recorded so onDestroy can unregister them. A recycled holder is
		// unregistered first, so it stops receiving updates for the comment it showed before.
		if(convertView == null) {
			ch = new CommentItemHolder((String)getItem(position), parent);
			mActiveRequesters.add(ch);
		} else {
			ch = (CommentItemHolder)convertView.getTag();
			ContentHandler.getInstance().removeRequester(ch);
		}

		// The current comment is passed straight to contentChanged, so the row is filled at once.
		// Later updates arrive through ch as requester.
		ch.contentChanged(ReadComment.requestComment(mCommentIds.get(position), ch));
		
		return ch.getView();
    }

	/**
	 * Clear the old comments and set the given ones, in reversed order
	 * @param comments list of comment ids
	 */
	public void setComments(List<String> comments) {
		mCommentIds.clear();
		mCommentIds.addAll(comments);
		
		// The reversal applies to the adapter's own copy, so the caller's list keeps its order.
		// For example, [a, b, c] is stored as [c, b, a].
		Collections.reverse(mCommentIds);
	}
	
	/**
	 * Linear search for the current position of a comment id, O(n)
	 * @param commentId
	 * @return the position, or -1 if not found
	 */
	public int getPosition(String commentId) {
		// commentId must be non-null because equals is called on it.
		for( int i = 0; i < mCommentIds.size(); ++i )
			if( commentId.equals(getItem(i)) )
				return i;
		Log.w(TAG, "getPosition returned -1");
		return -1;
	}

	/**
	 * Removes the active requesters of this adapter from the content handler
	 */
	public void onDestroy() {
		// After this, none of the holders created so far receive content updates.
		for(IContentRequester ir : mActiveRequesters) {
			ContentHandler.getInstance().removeRequester(ir);
		}
		mActiveRequesters.clear();
	}
}

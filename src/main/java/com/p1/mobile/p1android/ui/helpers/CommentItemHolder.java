/*
 * Binds one comment to a row view and keeps it current as a content requester. The constructor
 * inflates the row and stores the holder as the view's tag. contentChanged fills the picture,
 * name, linked text and time from one comment session, and switches a separate user requester to
 * the comment's owner. mComment, set only for a valid comment, gates the long-press dialog.
 * removeChildRequestors drops the owner requester when the row is released.
 */
package com.p1.mobile.p1android.ui.helpers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.p1.mobile.p1android.R;
import com.p1.mobile.p1android.content.Comment;
import com.p1.mobile.p1android.content.Content;
import com.p1.mobile.p1android.content.ContentHandler;
import com.p1.mobile.p1android.content.FreetextEntity;
import com.p1.mobile.p1android.content.IContentRequester;
import com.p1.mobile.p1android.content.User;
import com.p1.mobile.p1android.content.logic.DeleteComment;
import com.p1.mobile.p1android.content.logic.ReadUser;
import com.p1.mobile.p1android.ui.view.UserProfilePictureView;
import com.p1.mobile.p1android.util.Utils;

import java.util.Date;
import java.util.List;

/**
 * One row of the comment list: the commenter's picture and name, the text with clickable hashtags
 * and its age. The row is the view's tag, and a recycled row is rebound fully by contentChanged.
 * A long press offers copying the text, and deleting the comment when the user may, else
 * reporting it.
 */
public class CommentItemHolder implements IContentRequester, IContentRequester.IChildContentRequester,
		SpannableStringFactory.HashtagPicturesActivityStarter, View.OnLongClickListener {

	private final View mView;
	private final UserProfilePictureView mPicture;
	private final TextView mName;
	private final TextView mText;
	private final TextView mTime;
	/** The shown comment; null while it is not loaded. */
	private Comment mComment;
	/**
	 * Text of the last valid comment; the copy action reads it when that dialog item is chosen.
	 */
	private String mCommentText;

	/**
	 * A separate requester, so owner updates change only the name without rebinding the whole
	 * comment.
	 */
	private final IContentRequester mUserRequester = new IContentRequester() {
		@Override
		public void contentChanged(Content content) {
			User.UserIOSession io = ((User) content).getIOSession();
			try {
				mName.setText(io.isValid() ? io.getPreferredFullName() : "");
			} finally {
				io.close();
			}
		}
	};

	public CommentItemHolder(String commentId, ViewGroup parent) {
		mView = LayoutInflater.from(parent.getContext()).inflate(R.layout.comment_list_item, parent, false);
		mView.setTag(this);
		mPicture = (UserProfilePictureView) mView.findViewById(R.id.comment_item_picture);
		mName = (TextView) mView.findViewById(R.id.comment_item_name);
		mText = (TextView) mView.findViewById(R.id.comment_item_text);
		mTime = (TextView) mView.findViewById(R.id.comment_item_time);
		mText.setMovementMethod(LinkMovementMethod.getInstance());
		mView.setOnLongClickListener(this);
		// The text view gets the listener too, as its link movement method takes over the touches
		// on it.
		mText.setOnLongClickListener(this);
	}

	public View getView() {
		return mView;
	}

	@Override
	public void contentChanged(Content content) {
		Comment comment = (Comment) content;
		String ownerId;
		List<FreetextEntity> entities;
		Date createdTime;
		boolean sending;
		Comment.CommentIOSession io = comment.getIOSession();
		try {
			// An invalid comment blanks the texts and clears mComment, which turns off the
			// long-press menu; the picture keeps its last user.
			if (!io.isValid()) {
				mComment = null;
				mName.setText("");
				mText.setText("");
				mTime.setText("");
				return;
			}
			ownerId = io.getOwnerId();
			mCommentText = io.getValue();
			entities = io.getEntities();
			createdTime = io.getCreatedTime();
			sending = io.isSending();
		} finally {
			io.close();
		}
		mComment = comment;
		mPicture.setUserId(ownerId);
		// Drops the previous owner's registration before requesting the new one, so a rebound row
		// no longer gets name updates for the comment it showed before. The returned user is
		// passed straight in to show a cached name.
		ContentHandler.getInstance().removeRequester(mUserRequester);
		mUserRequester.contentChanged(ReadUser.requestUser(ownerId, mUserRequester));
		mText.setText(SpannableStringFactory.createComment(mCommentText, entities, this));
		// A comment still being sent shows the sending text instead of an age.
		if (sending) {
			mTime.setText(R.string.messages_sending);
		} else {
			mTime.setText(Utils.getRelativeTime(createdTime, mView.getContext()));
		}
	}

	@Override
	public void removeChildRequestors() {
		ContentHandler.getInstance().removeRequester(mUserRequester);
	}

	@Override
	public void startHashtagPicturesActivity(String hashtagId) {
		Utils.startHashtagPicturesActivity(mView.getContext(), hashtagId);
	}

	@Override
	public boolean onLongClick(View v) {
		if (mComment == null) {
			return false;
		}
		// The comment and the delete choice are captured when the dialog opens, so item 1 acts on
		// that comment even if the row is rebound meanwhile.
		final Comment comment = mComment;
		final Context context = v.getContext();
		final boolean canDelete = DeleteComment.canDeleteComment(comment);
		String[] items = { context.getString(android.R.string.copy),
				context.getString(canDelete ? R.string.delete : R.string.report_inappropriate) };
		new AlertDialog.Builder(context).setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Item 0 is always copy; item 1 deletes when canDeleteComment allowed it, and
				// otherwise reports.
				if (which == 0) {
					Utils.copyToClipBoard(context, mCommentText);
				} else if (canDelete) {
					DeleteComment.deleteComment(comment);
				} else {
					DeleteComment.reportComment(comment);
				}
			}
		}).show();
		// Returning true consumes the long press, so no click follows it.
		return true;
	}
}

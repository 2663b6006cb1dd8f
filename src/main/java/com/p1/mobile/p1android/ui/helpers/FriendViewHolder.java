/*
 * Shows a user's name, profile thumbnail and an optional follow toggle, filled from User content
 * passed to contentChanged, and turns changes to the toggle into follow toggles for that user.
 * mUserId is set only from valid user content and is cleared by resetViews, so a toggle made
 * before a user has loaded sends nothing.
 */
package com.p1.mobile.p1android.ui.helpers;

import android.net.Uri;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.p1.mobile.p1android.P1Application;
import com.p1.mobile.p1android.content.Content;
import com.p1.mobile.p1android.content.IContentRequester;
import com.p1.mobile.p1android.content.Relationship;
import com.p1.mobile.p1android.content.User;
import com.p1.mobile.p1android.content.logic.WriteRelationship;

public class FriendViewHolder implements IContentRequester, CompoundButton.OnCheckedChangeListener {

	public static final String TAG = FriendViewHolder.class.getSimpleName();

	private TextView mNameView;
	private ImageView mImageView;
	public ToggleButton followToggleButton;
	private String mUserId;

	public FriendViewHolder(TextView textView, ImageView imageView, ToggleButton follow) {
		updateView(textView, imageView, follow);
	}

	/**
	 * When the name view or the image view matches the one held, only those two are replaced and
	 * nothing is cleared; otherwise all three are replaced and the views are reset. In the usual
	 * constructor call, with non-null views, the fields are still null, so the second branch runs.
	 */
	public void updateView(TextView textView, ImageView imageView, ToggleButton follow) {

		if (textView == mNameView || imageView == mImageView) {
			mNameView = textView;
			mImageView = imageView;
		} else {
			mNameView = textView;
			mImageView = imageView;
			followToggleButton = follow;

			resetViews();
		}
	}

	@Override
	public void contentChanged(Content content) {
		if (content == null) {
			resetViews();
		} else {
			User.UserIOSession io = ((User) content).getIOSession();
			try {
				if (!io.isValid()) 
					return;
				mUserId = io.getId();
				String fullName = io.getPreferredFullName();
				mNameView.setText(fullName != null ? fullName : "");
				if (io.getProfileThumb100Url() != null)
					P1Application.imageLoader.loadImage(Uri.parse(io.getProfileThumb100Url()), mImageView);
				if (followToggleButton != null) {
					Relationship relationship = io.getRelationship();
					if (relationship != null && relationship.allowsFollowing()) {
						followToggleButton.setVisibility(View.VISIBLE);
						// The listener is detached while the toggle is synced with the
						// relationship, so redrawing does not send a follow toggle.
						followToggleButton.setOnCheckedChangeListener(null);
						followToggleButton.setChecked(io.getRelationship().isFollowing());
						followToggleButton.setOnCheckedChangeListener(this);
					} else {
						followToggleButton.setVisibility(View.GONE);
					}
				}
			} finally {
				io.close();
			}
		}
	}

	public void resetViews() {
		mUserId = null;
		mNameView.setText("");
		mImageView.setImageBitmap(null);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (mUserId != null)
			WriteRelationship.toggleFollow(mUserId);
	}
}

/*
 * A round profile picture of a user that opens that user's profile when tapped. setUserId requests
 * the user's content with this view as requester; the content returned at once and later updates
 * go through contentChanged, which loads the thumbnail size matching the measured size. Detaching
 * removes the view as requester.
 */
package com.p1.mobile.p1android.ui.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;

import com.p1.mobile.p1android.P1Application;
import com.p1.mobile.p1android.content.Content;
import com.p1.mobile.p1android.content.ContentHandler;
import com.p1.mobile.p1android.content.IContentRequester;
import com.p1.mobile.p1android.content.User;
import com.p1.mobile.p1android.content.logic.ReadUser;
import com.squareup.picasso.RoundImageView;

public class UserProfilePictureView extends RoundImageView implements IContentRequester {
	
	private String mUserId;
	
	public UserProfilePictureView(Context context) {
		super(context);
		init(context);
	}
	
	public UserProfilePictureView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public UserProfilePictureView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	private void init(final Context context) {
		
		this.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Without a user id a tap does nothing.
				if(mUserId != null) {
					Intent intent = new Intent("com.p1.mobile.p1android.SHOW_PROFILE");
					intent.putExtra("userId", mUserId);
					context.startActivity(intent);
				}
			}
		});
	}
	
	public void setUserId(String userId) {
		// A new id triggers a request and the same non-null id again is skipped; a null id passes
		// through, but requestUser ignores it.
		if(userId == null || !userId.equals(mUserId)) {
			requestUser(userId);
		}
		mUserId = userId;
	}
	
	private void requestUser(String userId) {
		if (userId != null) {
			// Runs before the new request, so this removal cannot undo it.
			removeRequester();
			Content content = ReadUser.requestUser(userId, UserProfilePictureView.this);
			contentChanged(content);
		}
	}
	
	private void removeRequester() {
		ContentHandler.getInstance().removeRequester(UserProfilePictureView.this);
	}
	
	@Override 
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
	}
	
	@Override 
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		removeRequester();
	}

	@Override
	public void contentChanged(Content content) {
		User.UserIOSession io = ((User) content).getIOSession();
		String userProfileImage = null;
		try {
			if (io.isValid()){
				// Pick the smallest thumbnail that covers the measured size
				if(this.getMeasuredHeight() == 0 || this.getMeasuredWidth() == 0) {
					userProfileImage = io.getProfileThumb100Url();
				}
				else {
					// The larger side decides: 45x45 gets the 50 px thumbnail, 40x60 the 100 px
					// one.
					int maxDimension = Math.max(this.getMeasuredHeight(), this.getMeasuredWidth());
					if(maxDimension < 30) {
						userProfileImage = io.getProfileThumb30Url();
					}
					else if(maxDimension < 50) {
						userProfileImage = io.getProfileThumb50Url();
					}
					else {
						userProfileImage = io.getProfileThumb100Url();
					}
				}
				P1Application.imageLoader.loadImage(Uri.parse(userProfileImage), this);
			}
		}
		finally {
			io.close();
		}
	}
}

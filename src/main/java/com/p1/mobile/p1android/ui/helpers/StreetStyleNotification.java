/*
 * Fills a notification row that announces a new streetstyle picture, with its thumbnail and a
 * relative timestamp that refreshes itself. On creation it requests the current streetstyle
 * picture. The first valid update pins that picture's id, drops the general request and subscribes
 * to that specific picture instead. Each update stores the image URL, restarts the timestamp timer
 * and redraws. setView binds the row's views and works before or after content arrives, since
 * refreshView does nothing until the text view exists.
 */
package com.p1.mobile.p1android.ui.helpers;

import android.graphics.Color;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.p1.mobile.p1android.P1Application;
import com.p1.mobile.p1android.R;
import com.p1.mobile.p1android.content.Content;
import com.p1.mobile.p1android.content.ContentHandler;
import com.p1.mobile.p1android.content.IContentRequester;
import com.p1.mobile.p1android.content.Picture;
import com.p1.mobile.p1android.content.logic.ReadPicture;
import com.p1.mobile.p1android.util.Utils;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class StreetStyleNotification implements IContentRequester, IContentRequester.IhasTimers {
	private TextView mEventTextView;
	private ImageView mImageView;
	/**
	 * Null until the first valid picture arrives, so it also marks that the switch to the per-id
	 * request has happened.
	 */
	private String mPictureId;
	private TextView mTimeStamp;
	private Uri url;
	private Timer timer  = new Timer();
	
	
	
	public StreetStyleNotification() {
		// The content returned by the request is processed at once, so the row has data before any
		// change callback.
		contentChanged(ReadPicture.requestStreetstylePicture(this));
	}
	
	@Override
	public void contentChanged(Content content) {
		final Picture.PictureIOSession ioSession = ((Picture)content).getIOSession();
		try {
			if (ioSession.isValid()) {
				// Runs only once, because later updates come from the per-id request and keep the
				// same id.
				if (mPictureId == null) {
					mPictureId = ioSession.getId();
					ContentHandler.getInstance().removeRequester(this);
					ReadPicture.requestPicture(mPictureId, this);
				}
				final String imageUrl = ioSession.getImageUrl(Picture.ImageFormat.IMAGE_SQUARE_180);
				if (imageUrl != null) {
					url = Uri.parse(imageUrl);
				}
					// Does nothing until setView has provided mTimeStamp, so the time appears only
					// with a content update that comes after setView.
					setTimeStampTask(ioSession.getCreatedTime());
			}
		}
		finally {
			// Placed in finally so the session is closed and the view refreshed even when the
			// session is invalid or a step throws.
			ioSession.close();
			refreshView();
		}
	}


	public void setView(View layout) {
		layout.setBackground(layout.getContext().getResources().getDrawable(R.drawable.mild_blue_selector_list_item));
		final ImageView user_img = (ImageView)layout.findViewById(R.id.noti_user_img);
		user_img.setImageResource(R.drawable.ic_launcher);
		mEventTextView = (TextView) layout.findViewById(R.id.noti_main_text);
		mImageView = (ImageView) layout.findViewById(R.id.noti_event_img);
		mTimeStamp= (TextView)layout.findViewById(R.id.noti_time_stamp);
		refreshView();
	}
	
	public void refreshView() {
		if (mEventTextView != null) {
			int indexOfSpan = 0;
			String textPre = mEventTextView.getResources().getString(
					R.string.you_got_a_new_streetstyle_picture_pre);
			
			String textName = mEventTextView.getResources().getString(R.string.you_got_a_new_streetstyle_picture_streetstyle); 
			
			String textPost= mEventTextView.getResources().getString(
					R.string.you_got_a_new_streetstyle_picture_post);
			// Spans are placed by the lengths of the three pieces; for example, pieces of 4, 11
			// and 9 chars put the black name span from 4 to 15.
			String storyText = textPre + textName + textPost;

			Spannable wordtoSpan = new SpannableString(storyText);
			int grey = mEventTextView.getResources().getColor(R.color.gray);

			
			if (isStringSet(textPre)) {
				wordtoSpan.setSpan(new ForegroundColorSpan(grey), indexOfSpan,
						textPre.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				indexOfSpan += textPre.length();
			}
			wordtoSpan.setSpan(new ForegroundColorSpan(Color.BLACK), indexOfSpan,
					textName.length() + indexOfSpan, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			indexOfSpan+=textName.length();
			
			
			
			if (isStringSet(textPost)) {
				int fromAction = indexOfSpan + 1;
				wordtoSpan.setSpan(new ForegroundColorSpan(grey), fromAction,
						textPost.length() + indexOfSpan, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}

			mEventTextView.setText(wordtoSpan);

			if (url != null) {
				P1Application.imageLoader.loadImage(url, mImageView);
				mImageView.setVisibility(ImageView.VISIBLE);
			} else {
				mImageView.setVisibility(ImageView.GONE);
			}
		}
	}
	
	private boolean isStringSet(String event) {
		if (event == null || event.isEmpty())
			return false;
		return true;
	}
	
	//adds a task that renews the timestamp text every 30 seconds
	private void  setTimeStampTask(final Date createdTime) {
		if (createdTime != null && mTimeStamp != null) {
			// A cancelled Timer cannot schedule again, so the old one is discarded and a new one
			// is built.
			timer.cancel();
			timer.purge();
			timer = new Timer();
			mTimeStamp.setText(Utils.getRelativeTime(createdTime, mTimeStamp.getContext()));
			final TimerTask task = new TimerTask() {
				@Override
				public void run() {
					if (mTimeStamp != null) {
						// Timer tasks run on the timer's own thread, so the text update is posted
						// to the view's thread.
						mTimeStamp.post(new Runnable() {
							@Override
							public void run() {
								mTimeStamp.setText(Utils.getRelativeTime(createdTime, mTimeStamp.getContext()));
							}
						});
					}
				}
			};
			// Starts right away and repeats every 30000 ms.
			timer.scheduleAtFixedRate(task, 0, 30000);
		}
	}
	
	public String getPictureId() {
		return mPictureId;
	}
	@Override 
	public void removeTimer() {
		timer.cancel();
		timer.purge();
	}
}

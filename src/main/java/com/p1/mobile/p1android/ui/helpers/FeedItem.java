/*
 * Binds one feed row to a share and that share's first picture, and keeps the row's views in step
 * as that content arrives or changes. The caller first passes the row view to setView and then
 * calls requestUpdatesForShare. contentChanged takes the share's state, owner and picture id, then
 * requests the venue and the picture; each of these writes fields that refreshView and
 * refreshCaption render. Nothing is drawn until both the share and the picture are held. The row
 * also opens the comments, likers, profile, picture and hashtag screens, toggles likes, and offers
 * delete or report through an options dialog.
 */
package com.p1.mobile.p1android.ui.helpers;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.p1.mobile.p1android.P1Application;
import com.p1.mobile.p1android.R;
import com.p1.mobile.p1android.content.Content;
import com.p1.mobile.p1android.content.ContentHandler;
import com.p1.mobile.p1android.content.FreetextEntity;
import com.p1.mobile.p1android.content.IContentRequester;
import com.p1.mobile.p1android.content.Picture;
import com.p1.mobile.p1android.content.Relationship;
import com.p1.mobile.p1android.content.Share;
import com.p1.mobile.p1android.content.User;
import com.p1.mobile.p1android.content.Venue;
import com.p1.mobile.p1android.content.logic.DeleteShare;
import com.p1.mobile.p1android.content.logic.ReadPicture;
import com.p1.mobile.p1android.content.logic.ReadShare;
import com.p1.mobile.p1android.content.logic.ReadUser;
import com.p1.mobile.p1android.content.logic.ReadVenue;
import com.p1.mobile.p1android.content.logic.WriteLike;
import com.p1.mobile.p1android.content.logic.WriteReport;
import com.p1.mobile.p1android.content.logic.WriteShare;
import com.p1.mobile.p1android.net.NetworkUtilities;
import com.p1.mobile.p1android.ui.fragment.LikerFragment;
import com.p1.mobile.p1android.ui.phone.CommentsActivity;
import com.p1.mobile.p1android.ui.phone.MainActivity;
import com.p1.mobile.p1android.ui.phone.UserProfileWrapperActivity;
import com.p1.mobile.p1android.ui.view.FeedImageView;
import com.p1.mobile.p1android.ui.view.FeedLinearLayout;
import com.p1.mobile.p1android.ui.widget.P1ToggleButton;
import com.p1.mobile.p1android.util.FlurryLogger;
import com.p1.mobile.p1android.util.Utils;

import java.util.Date;
import java.util.List;

/**
 * Acts as its own requester for share and picture updates, as the listener for the like checkbox
 * and as the caption's hashtag handler; venue and user updates go to separate requesters.
 */
public class FeedItem implements IContentRequester, IContentRequester.IChildContentRequester, CompoundButton.OnCheckedChangeListener, SpannableStringFactory.HashtagPicturesActivityStarter {

	public static final String TAG = FeedItem.class.getSimpleName();

	private Picture mPicture;
	private Share mShare;

	/**
	 * Row states that refreshView passes to FeedLinearLayout.setState through mState.
	 */
	public static final int NORMAL = 1;
	public static final int UPLOADING = 2;
	public static final int FAILED = 3;

	/**
	 * Starts empty; if a picture later sets it to null, refreshCaption leaves the caption view as
	 * it was.
	 */
	private String mCaption = "";
	/**
	 * Caption and venue name last rendered, so refreshCaption rebuilds the spannable text only
	 * when one of them changes.
	 */
	private String mOldCaption;
	private String mVenueName;
	private String mOldVenueName;
	private List<FreetextEntity> mCaptionEntities;

	private String mPictureId;
	private String mShareId;

	private FeedLinearLayout mView;
	private TextView mTimeStamp;
	private ImageView mImageView;
	private CheckBox mLikeCheck;
	private TextView mCaptionView;
	private TextView mTotalLikesBottom;
	private TextView mTotalCommentsView;
	private FriendViewHolder mUserHolder;
	private P1ToggleButton mFollowBtn;

	private int mState = NORMAL;

	/**
	 * Preferred and fallback image formats for the loader; refreshView sets both just before
	 * loadImage, which reads them.
	 */
	private Picture.ImageFormat mFormat;
	private Picture.ImageFormat mBadFormat;

	private int mTotalComments;
	private int mTotalLikes;
	private boolean mHasLiked;
	private Date mCreatedTime;
	private String mOwnerId;
	private boolean mIsStaffPick;
	private Activity mActivity;

	/**
	 * The activity is used to start screens, build dialogs and read strings; contentChanged does
	 * nothing once it is finishing.
	 */
	public FeedItem(Activity act) {
		mActivity = act;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void setView(View v) {
		mView = (FeedLinearLayout) v;
		mView.setTag(this);
		mTimeStamp = (TextView) mView.findViewById(R.id.feed_timestamp);
		mLikeCheck = (CheckBox) mView.findViewById(R.id.feed_heart_icon);
		mTotalLikesBottom = (TextView) mView.findViewById(R.id.feed_heart_bottom);
		mTotalLikesBottom.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.startLikerActivity(mActivity, mShareId, LikerFragment.LikeContentType.SHARE);
				FlurryLogger.logFeedItemIteraction("Liker interaction");
			}
		});
		mCaptionView = (TextView) mView.findViewById(R.id.feed_caption);
		// Together with setMaxLines(Integer.MAX_VALUE) in refreshView, this shows the whole
		// caption instead of truncating it.
		mCaptionView.setEllipsize(null);

		mTotalCommentsView = (TextView) mView.findViewById(R.id.feed_total_comments);
		mTotalCommentsView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openComments();
			}
		});
		TextView textView = (TextView) mView.findViewById(R.id.feed_user_name);
		ImageView userImage = (ImageView) mView.findViewById(R.id.feed_event_user_img);
		View headerView = mView.findViewById(R.id.feed_top);
		headerView.setOnClickListener(mClickStartUserProfile);
		mFollowBtn = (P1ToggleButton) mView.findViewById(R.id.feed_follow_staff_pick_button);
		// The follow button is shared: FriendViewHolder shows it when the relationship allows
		// following, and refreshView sets it again for staff picks.
		mUserHolder = new FriendViewHolder(textView, userImage, mFollowBtn);

		mImageView = (ImageView) mView.findViewById(R.id.feed_image);
		mImageView.setOnClickListener(mClickImageStartPictureView);

		View optionsMenu = mView.findViewById(R.id.feed_event_options);

		// The options view is absent in some layouts, and the menu is wired only when the view
		// exists.
		if (optionsMenu != null) {
			initOptionsMenu(optionsMenu);
		}

	}

	private void initOptionsMenu(View optionsMenu) {

		optionsMenu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				String loggedInUserId = NetworkUtilities.getLoggedInUserId();

				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

				// The owner gets a one-item list with delete, and anyone else gets report; with a
				// single item, which == 0 is the only selection.
				if (loggedInUserId.equals(mOwnerId)) {

					builder.setItems(new String[] { mActivity.getString(R.string.delete) }, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == 0) {
								DeleteShare.deleteShare(mShareId);
							}
						}
					});
				} else {
					builder.setItems(new String[] { mActivity.getString(R.string.report_inappropriate) }, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == 0) {
								WriteReport.reportShare(mShareId);
							}
						}
					});
				}

				AlertDialog dialog = builder.create();
				dialog.setCancelable(true);
				dialog.setCanceledOnTouchOutside(true);
				dialog.show();
			}
		});
	}

	private void openComments() {
		// Until a share has supplied a picture id, tapping the comment count does nothing.
		if (mPictureId != null) {
			Intent intent = new Intent(mActivity, CommentsActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("pictureId", mPictureId);
			mActivity.startActivity(intent);
		}
	}

	/**
	 * Uses a locally held temporary thumbnail first, then a temporary full image, and only then
	 * loads the URL of the preferred format, with the medium format's URL given as the fallback;
	 * errors are logged and the IO session is closed on every path.
	 */
	private void loadImage(Picture picture) {
		Picture.PictureIOSession io = picture.getIOSession();
		String goodImageUrl = io.getImageUrl(mFormat);
		String badImageUrl = io.getImageUrl(mBadFormat);
		try {
			if (io.getTemporaryThumbnail() != null) {
				mImageView.setImageBitmap(io.getTemporaryThumbnail());
			} else if (io.getTemporaryFullImage() != null) {
				mImageView.setImageBitmap(io.getTemporaryFullImage());
			} else if (goodImageUrl != null) {
				P1Application.imageLoader.loadImage(Uri.parse(goodImageUrl), Uri.parse(badImageUrl), mImageView);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			io.close();
		}
	}

	/**
	 * Reads mOwnerId at tap time, so it follows whichever share the row holds now.
	 */
	private View.OnClickListener mClickStartUserProfile = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			FlurryLogger.logFeedItemIteraction("User Profile interaction");
			Intent intent = new Intent(mActivity, UserProfileWrapperActivity.class);
			intent.putExtra("userId", mOwnerId);
			mActivity.startActivity(intent);
		}
	};

	private View.OnClickListener mClickImageStartPictureView = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Tapping the image does nothing until the picture has arrived.
			if (mPicture != null) {
				startPictureView(mPicture.getId());
			}
		}
	};

	private void startPictureView(String picID) {
		FlurryLogger.logFeedItemIteraction("Picture interaction");
		// The picture view is started by implicit action with PICTURE_VIEW_REQUEST_CODE.
		Intent intent = new Intent("com.p1.mobile.p1android.USER_PICTURES");
		intent.putExtra("pictureId", picID);
		mActivity.startActivityForResult(intent, MainActivity.PICTURE_VIEW_REQUEST_CODE);
	}

	@Override
	public void contentChanged(Content content) {

		Log.d(TAG, "FeedItem Content changed ");

		// Ignores updates for a closing activity and for null content.
		if (mActivity.isFinishing() || content == null) {
			return;
		}

		Log.d(TAG, "Content instanceof share " + (content instanceof Share));

		if (content instanceof Share) {
			Share.ShareIOSession io = (Share.ShareIOSession) content.getIOSession();

			try {

				Log.d(TAG, "Share id: " + io.getId() + " isValid: " + io.isValid());

				if (!io.isValid()) {
					return;
				}

				mShare = (Share) content;

				if (io.hasFailedNetworkOperation()) {
					mState = FAILED;
				} else if (io.isSending()) {
					mState = UPLOADING;
				} else {
					mState = NORMAL;
				}

				if (io.getVenueId() != null) {
					Content venue = ReadVenue.requestVenue(io.getVenueId(), mVenueRequester);
					// The venue returned by the request is pushed through mVenueRequester at once,
					// so the caption can show its name without waiting for a later update.
					mVenueRequester.contentChanged(venue);
				} else {
					mVenueName = "";
				}

				// Only the first picture is shown; an empty id list throws, which is caught and
				// logged, and then refreshView still runs with whatever picture was held before.
				mPictureId = io.getPictureIds().get(0);
				mIsStaffPick = io.isStaffpick();
				mOwnerId = io.getOwnerId();
				
				Content picture = ReadPicture.requestPicture(mPictureId, this);
				// This recursive call handles the picture branch and ends in its own refreshView,
				// so a share update redraws the row twice.
				contentChanged(picture);
			} catch (IndexOutOfBoundsException e){
				Log.i(TAG, "Picture deleted.");
				e.printStackTrace();
			}finally {
				io.close();
			}
		} else if (content instanceof Picture) {
			Picture.PictureIOSession io = ((Picture) content).getIOSession();
			try {

				if (!io.isValid()) {
					return;
				}
				mPicture = (Picture) content;
				mCaption = io.getCaption();
				mCaptionEntities = io.getEntities();
				mHasLiked = io.hasLiked();
				mCreatedTime = io.getCreatedTime();
				mTotalComments = io.getTotalComments();
				mTotalLikes = io.getTotalLikes();

			} finally {
				io.close();
			}
		}
		refreshView();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Looks up the picture by mPictureId without registering a requester; the new counts come
		// back through the picture updates this item already receives.
		Content likeableContent = ContentHandler.getInstance().getPicture(mPictureId, null);

		WriteLike.toggleLike(likeableContent);

		Animation anim = AnimationUtils.loadAnimation(buttonView.getContext(), R.anim.pop);
		buttonView.startAnimation(anim);
		FlurryLogger.logFeedItemIteraction("Like interaction");
	}

	/**
	 * Owner relationship flags default to true when there is no owner id or no relationship, and a
	 * failure while reading them keeps those defaults.
	 */
	public void refreshView() {
		if (mShare == null || mPicture == null) {
			return;
		}

		mFormat = Utils.getFullSizeImageFormat(mActivity);
		mBadFormat = Picture.ImageFormat.IMAGE_MEDIUM;

		boolean isFollowingEnabled = true;
		boolean isLikeEnabled = true;
		
		if (mOwnerId != null && mOwnerId.length() > 0) {
			Content user = ReadUser.requestUser(mOwnerId, mUserHolder);
			// Registers the user holder for owner updates and fills it at once with the user the
			// request returned.
			mUserHolder.contentChanged(user);
			User.UserIOSession io = ((User) user).getIOSession();
			try {
				Relationship relationship = io.getRelationship();
				if (relationship != null) {
					isFollowingEnabled = relationship.allowsFollowing();
					isLikeEnabled = relationship.allowsLikes();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				io.close();
			}
		}

		mView.setState(mState);
		Picture.PictureIOSession io = mPicture.getIOSession();
		try {
			FeedImageView fiv = (FeedImageView) mImageView;
			fiv.setImageSize(io.getSize());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			io.close();
		}
		loadImage(mPicture);
		mLikeCheck.setText(mTotalLikes + "");
		// The count is put before the localized suffix: 1 uses the singular string, and 0 or 3 use
		// the plural.
		String likesDefinition = mView.getContext().getString((mTotalLikes == 1) ? R.string._like : R.string._likes);
		mTotalLikesBottom.setText(mTotalLikes + likesDefinition);
		mLikeCheck.setTextColor(mView.getContext().getResources().getColor(mHasLiked ? R.color.red : R.color.gray));
		String commentDefinition = mView.getContext().getString((mTotalComments == 1) ? R.string._comment : R.string._comments);
		mTotalCommentsView.setText(mTotalComments + commentDefinition);

		// The listener is detached while the checked state is synced, so redrawing does not fire
		// onCheckedChanged and send a like toggle.
		mLikeCheck.setOnCheckedChangeListener(null);
		mLikeCheck.setChecked(mHasLiked);
		mLikeCheck.setOnCheckedChangeListener(FeedItem.this);

		refreshCaption();

		if (mCreatedTime != null && mTimeStamp != null) {
			mTimeStamp.setText(Utils.getRelativeTime(mCreatedTime, mTimeStamp.getContext()));
		}

		mCaptionView.setMaxLines(Integer.MAX_VALUE);

		// For shares that are not staff picks, the follow button's visibility is left as
		// FriendViewHolder set it.
		if (mIsStaffPick) {
			// Reads the logged-in user without registering for updates.
			User loggedInUser = ReadUser.requestLoggedInUser(null);
			if (!loggedInUser.getId().equals(mOwnerId) && isFollowingEnabled) {
				mFollowBtn.setVisibility(View.VISIBLE);
			} else {
				mFollowBtn.setVisibility(View.GONE);
			}
		}
		// Set both ways, since a reused row may have hidden it for the last share.
		mLikeCheck.setVisibility(isLikeEnabled ? View.VISIBLE : View.GONE);

	}

	/**
	 * Runs from refreshView and from venue updates, and rebuilds the text only when the caption or
	 * the venue differs from the last rendered pair. The view is hidden when both are empty or
	 * null, for example when the venue name has not arrived yet and there is no caption.
	 * LinkMovementMethod makes the hashtag spans tappable, and they call back into
	 * startHashtagPicturesActivity.
	 */
	private void refreshCaption() {

		if (mPicture == null || mShare == null) {
			return;
		}

		Log.d(TAG, "Caption + venueName: " + mCaption + " + " + mVenueName);

		if (mCaption != null) {
			Log.d(TAG, "Caption + old caption: " + mCaption + " + " + mOldCaption);
			if (!Utils.equalsWithNulls(mCaption, mOldCaption) || !Utils.equalsWithNulls(mVenueName, mOldVenueName)) {

				mOldCaption = mCaption;
				mOldVenueName = mVenueName;

				if (TextUtils.isEmpty(mCaption) && TextUtils.isEmpty(mVenueName)) {
					mCaptionView.setVisibility(View.GONE);
				} else {
					mCaptionView.setVisibility(View.VISIBLE);
				}
				mCaptionView.setText(SpannableStringFactory.createCaption(mCaption, mVenueName, mCaptionEntities, FeedItem.this));
				mCaptionView.setMovementMethod(LinkMovementMethod.getInstance());
			}
		}

	}

	/**
	 * mShareId is stored first because later taps and callbacks read it; the share returned for
	 * this requester is processed at once.
	 */
	public void requestUpdatesForShare(String shareId) {
		mShareId = shareId;
		contentChanged(ReadShare.requestShare(shareId, this));
	}

	/**
	 * Venue updates only set the venue name, with null turned into empty, and refresh the caption;
	 * a separate requester lets removeChildRequestors unregister venue updates on their own.
	 */
	private IContentRequester mVenueRequester = new IContentRequester() {
		@Override
		public void contentChanged(Content v) {
			Venue.VenueIOSession io = (Venue.VenueIOSession) v.getIOSession();
			try {
				if (!io.isValid()) {
					return;
				}

				mVenueName = io.getName();
				if (mVenueName == null) {
					mVenueName = "";
				}
				refreshCaption();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				io.close();
			}
		}
	};

	@Override
	public void removeChildRequestors() {
		mView.setState(NORMAL);
		ContentHandler.getInstance().removeRequester(mVenueRequester);
		ContentHandler.getInstance().removeRequester(mUserHolder);
	}

	public void retrySendingShare() {
		// Fetches the share without registering a requester and hands it to WriteShare for
		// resending.
		WriteShare.retrySendingShare(ReadShare.requestShare(mShareId, null));
	}

	@Override
	public void startHashtagPicturesActivity(String hashtag) {
		FlurryLogger.logHashtagClickFeed();
		Utils.startHashtagPicturesActivity(mActivity, hashtag);
	}

}

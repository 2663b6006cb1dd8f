/*
 * Shows one picture's comments with an owner header, caption, a likes row of up to four
 * thumbnails, and a send bar. init reads the "pictureId" extra and requests the picture and its
 * comments with this activity as IContentRequester, so the content layer can call contentChanged
 * back as content changes. For a Picture, contentChanged copies session fields, feeds the comment
 * ids to updateAdapter and, once the owner is known, refreshes the title and header via
 * refreshOriginView. A User update for the owner shows or hides the send bar, and onResume
 * re-renders from the cached picture.
 */
package com.p1.mobile.p1android.ui.phone;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.p1.mobile.p1android.R;
import com.p1.mobile.p1android.content.Content;
import com.p1.mobile.p1android.content.FreetextEntity;
import com.p1.mobile.p1android.content.IContentRequester;
import com.p1.mobile.p1android.content.Picture;
import com.p1.mobile.p1android.content.Relationship;
import com.p1.mobile.p1android.content.User;
import com.p1.mobile.p1android.content.logic.ReadComment;
import com.p1.mobile.p1android.content.logic.ReadPicture;
import com.p1.mobile.p1android.content.logic.ReadUser;
import com.p1.mobile.p1android.content.logic.WriteComment;
import com.p1.mobile.p1android.imageloader.PicassoImageLoader;
import com.p1.mobile.p1android.ui.adapters.CommentsAdapter;
import com.p1.mobile.p1android.ui.fragment.LikerFragment;
import com.p1.mobile.p1android.ui.helpers.SpannableStringFactory;
import com.p1.mobile.p1android.ui.widget.P1Button;
import com.p1.mobile.p1android.ui.widget.P1EditText;
import com.p1.mobile.p1android.ui.widget.P1TextView;
import com.p1.mobile.p1android.util.Utils;
import com.squareup.picasso.RoundImageView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CommentsActivity extends FlurryActivity implements IContentRequester,
		View.OnClickListener, SpannableStringFactory.HashtagPicturesActivityStarter {

	public static final String TAG = CommentsActivity.class.getSimpleName();
    private InputMethodManager mInputManager;
    
    /**
     * Shared by two rules: the scroll listener loads more comments when the first visible row
     * index is below 10, and updateAdapter jumps to the last comment while 10 or fewer are loaded.
     */
    private static final int UPDATE_THRESHOLD = 10;
	private Picture mPicture;
    private CommentsAdapter mAdapter;
    private List<String> mCommentIds;
    private User mUser;
    /**
     * Owner id; starts empty and is replaced from the picture session in contentChanged, and the
     * avatar and name clicks open this profile.
     */
    private String mUserId = "";
    private P1TextView mProfileName;
    private P1TextView mShownAmountLikes;
    private String mOwnerName;
    /**
     * Stays empty if the intent has no extras, and is passed to ReadPicture and to the liker
     * screen.
     */
    private String mPictureId = "";
    private P1Button mSend;
    private P1EditText mSendText;
    private RoundImageView mRoundProfilePicture;
    private P1TextView mPictureCreatedTime;
    private P1TextView mPictureCaption;
    /**
     * Starts empty so the long-press copy has a string before a valid picture session fills it.
     */
    private String mCaption = "";
    private List<String> mLikeUserIds;
    private Date mCreatedTime;
    private ListView mCommentList;
    /**
     * Server-side comment total; the scroll listener fetches more only while it differs from the
     * number of loaded ids.
     */
    private int mTotalComments;
    private int mTotalLikes;
    private RoundImageView mLiker1;
    private RoundImageView mLiker2;
    private RoundImageView mLiker3;
    private RoundImageView mLiker4;
    private LinearLayout mSendBar;
    /**
     * Last URI loaded into each thumbnail, mUsedUri for the owner and mUsedUri1 to mUsedUri4 for
     * the liker slots, so a repeated contentChanged reloads an image only when its URL changes.
     */
    private Uri mUsedUri1;
    private Uri mUsedUri;
    private Uri mUsedUri2;
    private Uri mUsedUri3;
    private Uri mUsedUri4;
    private List<FreetextEntity> mEntries;
    private LinearLayout mPictureDescription;

    private LinearLayout mLikesView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comments_fragment_layout);

        // Runs before any data, so mTotalComments is 0 and the plural label shows; contentChanged
        // sets the title again once the total is known.
        setActionBar();

        init();

        // Renders whatever the cached picture already holds; if its session is not valid yet,
        // mUser stays null and nothing further is drawn.
        contentChanged(mPicture);

        // Applies the returned cached user at once, which sets the send bar from the owner's
        // relationship; later User updates arrive through contentChanged too.
        if (mUserId != null) {
            contentChanged(ReadUser.requestUser(mUserId, this));
        }
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

    private void init() {

        Bundle input = getIntent().getExtras();
        // Initialised empty so the scroll listener and scrollToBottom can read its size before any
        // picture data.
        mCommentIds = new ArrayList<String>();

        if (input != null) {
            mPictureId = input.getString("pictureId");
        }
        mPicture = ReadPicture.requestPicture(mPictureId, this);
        mAdapter = new CommentsAdapter(mPicture);

        // Requests comments with this activity as requester, unlike the scroll-triggered fetch
        // below, which passes null.
        ReadComment.fillComments(mPicture, this);

        mRoundProfilePicture = (RoundImageView) findViewById(R.id.comments_round_profile_picture);

        // One listener serves both avatar and name, and does nothing while mUserId is null.
        View.OnClickListener openProfile = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                if (mUserId != null) {
                    Utils.openProfile(CommentsActivity.this, mUserId);
                }
			}
        };

        mRoundProfilePicture.setOnClickListener(openProfile);
        
        mProfileName = (P1TextView) findViewById(R.id.comments_name);

        mProfileName.setOnClickListener(openProfile);
        mPictureCreatedTime = (P1TextView) findViewById(R.id.comments_past_time);
        mPictureCaption = (P1TextView) findViewById(R.id.comments_caption);
        mPictureCaption.setMovementMethod(LinkMovementMethod.getInstance());
        mPictureCaption.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(CommentsActivity.this);
				// The dialog has a single item, so the click handler ignores which and copies the
				// raw caption text without its spans.
				String[] items = { getString(android.R.string.copy) };
				builder.setItems(items, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Utils.copyToClipBoard(CommentsActivity.this, mCaption);
					}
				});

				AlertDialog dialog = builder.create();
				dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
                return true;
            }
        });

        mLikesView = (LinearLayout) findViewById(R.id.likes_view);

        mLiker1 = (RoundImageView) findViewById(R.id.liker1);
        mLiker2 = (RoundImageView) findViewById(R.id.liker2);
        mLiker3 = (RoundImageView) findViewById(R.id.liker3);
        mLiker4 = (RoundImageView) findViewById(R.id.liker4);
        mShownAmountLikes = (P1TextView) findViewById(R.id.comments_amount_likes);

        mLikesView.setOnClickListener(this);

        mCommentList = (ListView) findViewById(android.R.id.list);
        mCommentList.setAdapter(mAdapter);

        mSendBar = (LinearLayout) findViewById(R.id.send_bar);
        mSend = (P1Button) findViewById(R.id.sendbar_button);
        mSendText = (P1EditText) findViewById(R.id.sendbar_msg_txt);

        mSendText.setHint(R.string.add_a_comment_hint);

        // Starts disabled; the watcher below enables it only while the field holds text.
        mSend.setEnabled(false);

        mSendText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
            public void afterTextChanged(Editable s) {
                // TextUtils.isEmpty only checks length, so a lone space enables the button and is
                // sent as a comment.
                mSend.setEnabled(!TextUtils.isEmpty(s.toString()));
            }
        });

        mSendText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Only the IME send action is consumed; other actions return false so default
				// handling applies.
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					sendComment();
					handled = true;
				}
				return handled;
			}
		});

        mSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendComment();
			}
		});

        mCommentList.setOnScrollListener(new AbsListView.OnScrollListener() {
            // Set only by a finger drag, so programmatic scrolls and the initial layout never
            // trigger a fetch; reset after each fetch, so another needs a new drag.
            boolean userScrolled = false;

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                    userScrolled = true;
                }
            }

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				// Example: 35 comments in total, 20 loaded, first visible row 4 after a drag, so
				// more comments are fetched.
				if (userScrolled && firstVisibleItem < UPDATE_THRESHOLD
						&& mTotalComments != mCommentIds.size()) {
					ReadComment.fillComments(mPicture, null);
                    mAdapter.notifyDataSetChanged();
                    userScrolled = false;
                }
            }
        });

        mPictureDescription = (LinearLayout) findViewById(R.id.picture_description);

        // Runs on every layout pass; heights are converted from pixels to dp by dividing by
        // density.
        mPictureDescription.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@Override
					public void onGlobalLayout() {
						float listHeight = mCommentList.getHeight()
								/ getResources().getDisplayMetrics().density;
						float originHeight = mPictureDescription.getHeight()
								/ getResources().getDisplayMetrics().density;
						// Below 200dp of list the header is hidden; it returns only when the list
						// minus the header's height still leaves 200dp, e.g. 450 - 180 = 270 shows
						// it, while 350 - 180 = 170 leaves it as it is.
						if (listHeight < 200) {
							mPictureDescription.setVisibility(View.GONE);
						} else {
							if (listHeight - originHeight >= 200) {
                                mPictureDescription.setVisibility(View.VISIBLE);
                            }
						}
					}
				});
        // Fetched last in init; only sendComment uses it.
        mInputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    }

    /**
     * Sends only non-empty text and hides the keyboard, but always clears the field, which makes
     * the watcher disable the send button.
     */
    private void sendComment() {
        final String comment = mSendText.getText().toString();
        if (!TextUtils.isEmpty(comment)) {
            WriteComment.sendComment(comment, mPicture, this);
            mInputManager.hideSoftInputFromWindow(mSendText.getWindowToken(), 0);
        }
        mSendText.setText("");
    }

    public void scrollToBottom() {
        mCommentList.smoothScrollToPosition(mCommentIds.size());
    }

    private void setActionBar() {
        // Example: 1 gives the singular label, 0 or 5 the plural; the count is prefixed directly,
        // so the string resource supplies any space.
        int title = (mTotalComments == 1) ? R.string.capital_comment : R.string.capital_comments;
        setActionBarTitle(mTotalComments + getResources().getString(title));
    }

    /**
     * Either way the activity finishes; the extra defaults to false when absent.
     */
    private void backOrStartMainActivity() {
        // if Activity has been restarted, return to MainActivity
        boolean restartActivity = getIntent().getExtras().getBoolean("KEY_BACK_RESTART", false);
        if (restartActivity) {
            Utils.startMainActivity(this, false, false);
        }
        finish();
    }

	@Override
	public void contentChanged(Content content) {

		// Exact class match, so a Picture subclass would not take this branch, while User uses
		// instanceof.
		if (content.getClass().equals(Picture.class)) {

			final Picture.PictureIOSession session = (Picture.PictureIOSession) content.getIOSession();
        // The finally block closes the session even if a getter throws, and fields change only
        // while the session is valid.
        try {
            if (session.isValid()) {

                    // mCommentIds is assigned before updateAdapter because that method reads the
                    // field's size for its threshold rule.
                    mCommentIds = session.getCommentIds();
                    updateAdapter(mCommentIds);

                    mCreatedTime = session.getCreatedTime();
                    mCaption = session.getCaption();
                    mTotalComments = session.getTotalComments();
                    mLikeUserIds = session.getLikeUserIds();

                    mEntries = session.getEntities();
                    mTotalLikes = session.getTotalLikes();
                    mUserId = session.getOwnerId();
                    // The owner is read with a null requester here, whereas the onCreate request
                    // used this activity.
                    mUser = ReadUser.requestUser(mUserId, null);
				}
            } finally {
                session.close();
			}
			// Nothing is shown until the picture, and with it its owner, has arrived.
			if (mUser == null) {
				return;
			}
			final User.UserIOSession ownerSession = mUser.getIOSession();
        try {
				if (ownerSession.isValid()) {

					mOwnerName = ownerSession.getPreferredFullName();

					Uri usedUri = Uri.parse(ownerSession.getProfileThumb100Url());
					if (!usedUri.equals(mUsedUri)) {
						PicassoImageLoader loader = new PicassoImageLoader(this);
						loader.loadImage(usedUri, mRoundProfilePicture);
						mUsedUri = usedUri;
					}

                    }
            } finally {
				ownerSession.close();
			}

            // Title and header refresh only after the owner is resolved, since refreshOriginView
            // writes the owner name.
            setActionBar();

            refreshOriginView();

		} else if (content instanceof User) {

			final User.UserIOSession userSession = ((User) content).getIOSession();
			try {
				// Likers are also requested with this activity, so their updates land here; the id
				// check lets only the owner's user change the send bar.
				if (userSession.getId().equals(mUserId)) {
					Relationship relationship = userSession.getRelationship();
					CheckIfCommentingIsAllowed(relationship);
				}
			} finally {
				userSession.close();
			}

		}
	}

    /**
     * No relationship means the bar is shown; it is hidden only when a relationship exists and
     * disallows comments.
     */
    private void CheckIfCommentingIsAllowed(Relationship relationship) {
        if (relationship != null) {
            if (!relationship.allowsComments()) {
                mSendBar.setVisibility(View.GONE);
            } else {
                mSendBar.setVisibility(View.VISIBLE);
            }
        } else {
            mSendBar.setVisibility(View.VISIBLE);
        }
    }

    private void refreshOriginView() {
        mProfileName.setText(mOwnerName);

        mPictureCreatedTime.setText(Utils.getRelativeTime(mCreatedTime, this));

        if (mCaption.isEmpty()) {
            mPictureCaption.setVisibility(View.GONE);

        } else {

            mPictureCaption.setVisibility(View.VISIBLE);
            mPictureCaption.setText(mCaption);
            // Replaces the plain text set just above with a spanned caption built from mEntries,
            // passing this activity, which implements HashtagPicturesActivityStarter.
            mPictureCaption.setText(SpannableStringFactory
					.createCaption(mCaption, null, mEntries, this));
        }

        // Relies on mLikeUserIds holding at least one id whenever the total is positive.
        if (mTotalLikes > 0) {
			if (mLikesView.getVisibility() == View.GONE) {
				mLikesView.setVisibility(View.VISIBLE);
			}

            // Example: 1 shows "1" with the _like label, 3 shows "3" with _likes.
            int likesLabel = (mTotalLikes == 1) ? R.string._like : R.string._likes;
            mShownAmountLikes.setText(Integer.toString(mTotalLikes)
                    + getResources().getString(likesLabel));

			// Likers are requested with this activity as requester; an unloaded liker leaves its
			// slot's image unchanged.
			User user = ReadUser.requestUser(mLikeUserIds.get(0), this);
			final User.UserIOSession thumbSession = user.getIOSession();
            try {
				if (thumbSession.isValid()) {

					Uri usedUri = Uri.parse(thumbSession.getProfileThumb100Url());
					if (!usedUri.equals(mUsedUri1)) {
						PicassoImageLoader loader = new PicassoImageLoader(this);
						loader.loadImage(usedUri, mLiker1);
						mUsedUri1 = usedUri;
                    }
				}
			} finally {
				thumbSession.close();
			}
            // Slots two to four fill only if enough ids exist; two ids fill liker1 and liker2 and
            // leave liker3 and liker4 untouched.
            if (mLikeUserIds.size() > 1) {
				user = ReadUser.requestUser(mLikeUserIds.get(1), this);
				final User.UserIOSession thumbSession1 = user.getIOSession();
				try {
					if (thumbSession1.isValid()) {

						Uri usedUri = Uri.parse(thumbSession1.getProfileThumb100Url());
						if (!usedUri.equals(mUsedUri2)) {
							PicassoImageLoader loader = new PicassoImageLoader(this);
							loader.loadImage(usedUri, mLiker2);
							mUsedUri2 = usedUri;
						}
                    }
				} finally {
					thumbSession1.close();
                }
            }
            if (mLikeUserIds.size() > 2) {
				user = ReadUser.requestUser(mLikeUserIds.get(2), this);
				final User.UserIOSession thumbSession2 = user.getIOSession();
				try {
					if (thumbSession2.isValid()) {

						Uri usedUri = Uri.parse(thumbSession2.getProfileThumb100Url());
						if (!usedUri.equals(mUsedUri3)) {
							PicassoImageLoader loader = new PicassoImageLoader(this);
							loader.loadImage(usedUri, mLiker3);
							mUsedUri3 = usedUri;
						}
                    }
				} finally {
					thumbSession2.close();
                }
            }
            if (mLikeUserIds.size() > 3) {
				user = ReadUser.requestUser(mLikeUserIds.get(3), this);
				final User.UserIOSession thumbSession3 = user.getIOSession();
				try {
					if (thumbSession3.isValid()) {

						Uri usedUri = Uri.parse(thumbSession3.getProfileThumb100Url());
						if (!usedUri.equals(mUsedUri4)) {
							PicassoImageLoader loader = new PicassoImageLoader(this);
							loader.loadImage(usedUri, mLiker4);
							mUsedUri4 = usedUri;
						}
                    }
				} finally {
					thumbSession3.close();
                }
            }
        } else {
            mLikesView.setVisibility(View.GONE);
        }
    }
	
	/**
	 * Re-renders from the cached picture on every resume, after reporting the resume to Umeng's
	 * MobclickAgent.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		contentChanged(mPicture);
    }
    
    @Override
	public void onClick(View v) {
		switch (v.getId()) {
			// Only the likes row registers this activity as click listener; it opens the picture's
			// liker list.
			case R.id.likes_view:
				Utils.startLikerActivity(this, mPictureId, LikerFragment.LikeContentType.PICTURE);
                break;
        }

    }

    /**
     * Keeps the same comment under the user's finger when older comments are inserted above:
     * viewing row 3 of 20 with 10 more loaded selects row 13 at the same top offset.
     */
    public void updateAdapter(List<String> commentIds) {
        // Save position and offset
        int index = mCommentList.getFirstVisiblePosition();
        int oldCount = mAdapter.getCount();
        View view = mCommentList.getChildAt(0); // First added view
        int topOffset = (view != null) ? view.getTop() : 0;

        // Update the list.
        mAdapter.setComments(commentIds);
        mAdapter.notifyDataSetChanged();

        // Restore position and offset
        int newCount = mAdapter.getCount();
        mCommentList.setSelectionFromTop(index - oldCount + newCount, topOffset);

        // With 10 or fewer comments the list jumps to the last one instead, e.g. 4 comments select
        // row 3.
        if (mCommentIds.size() <= UPDATE_THRESHOLD) {
            mCommentList.setSelection(mCommentIds.size() - 1);
        }
	}

    @Override
    protected void onDestroy() {
        mAdapter.onDestroy();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(TAG, "OptionsItemSelected: " + item.getItemId());
        boolean bActionHandled;
        switch (item.getItemId()) {
            // Up goes through backOrStartMainActivity, so the restart extra is honoured.
            case android.R.id.home:
                backOrStartMainActivity();
                bActionHandled = true;
                break;
            default:
                bActionHandled = super.onOptionsItemSelected(item);
                break;
        }
        return bActionHandled;
    }

    @Override
	public void startHashtagPicturesActivity(String hashtag) {
		Utils.startHashtagPicturesActivity(this, hashtag);
	}
}

/*
 * Shows a conversation's messages in groups, each group preceded by a header row with a date.
 * notifyDataSetChanged rereads the message ids from the Conversation and groups them with
 * Utils.sortAndGroupMessages. Until the logged-in user id is known, it also requests that user so
 * message rows can choose the right-side or left-side layout. Positions are flattened, so every
 * group takes one header slot followed by its messages. Row holders register with ContentHandler
 * for their message or user and are kept in one list, so destroy can unregister all of them,
 * including the listener passed in.
 */
package com.p1.mobile.p1android.ui.adapters;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.p1.mobile.p1android.P1Application;
import com.p1.mobile.p1android.R;
import com.p1.mobile.p1android.content.Content;
import com.p1.mobile.p1android.content.ContentHandler;
import com.p1.mobile.p1android.content.Conversation;
import com.p1.mobile.p1android.content.IContentRequester;
import com.p1.mobile.p1android.content.Message;
import com.p1.mobile.p1android.content.User;
import com.p1.mobile.p1android.content.logic.ReadMessage;
import com.p1.mobile.p1android.content.logic.ReadUser;
import com.p1.mobile.p1android.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * An adapter to handle the Messages
 * 
 */
public class MessagesListAdapter extends BaseAdapter {
	public static final String TAG = MessagesListAdapter.class.getSimpleName();

	private Context mContext;
	Conversation conversation;
	String loggedInUserId = null;
	// Keep track of child requesters
	private List<IContentRequester> mActiveIContentRequesters = new ArrayList<IContentRequester>();
	IContentRequester listener;

	public MessagesListAdapter(Conversation conv, Context context,
			IContentRequester contentChangeListener) {
		conversation = conv;
		mContext = context;
		listener = contentChangeListener;
		// The listener is only tracked here so destroy unregisters it along with the row holders.
		mActiveIContentRequesters.add(listener);
	}

	/**
	 * Each inner list holds one group's message ids in the order Utils.sortAndGroupMessages
	 * returns; total is the number of messages across all groups.
	 */
	ArrayList<ArrayList<String>> groups = new ArrayList<ArrayList<String>>();
	private int total = 0;

	@Override
	public void notifyDataSetChanged() {
		Conversation.ConversationIOSession io = conversation.getIOSession();
		ArrayList<String> messageIds = new ArrayList<String>();
		try {
			messageIds.clear();
			messageIds.addAll(io.getMessageIdList());
			total = messageIds.size();
		} finally {
			io.close();
		}
		groups = Utils.sortAndGroupMessages(messageIds);
		// Until UserRequester has stored the id, every call requests the logged-in user again.
		// When the returned content is a User, the requester sets the id and calls back into this
		// method, which then skips this block.
		if (loggedInUserId == null) {
			UserRequester requestor = new UserRequester();
			mActiveIContentRequesters.add(requestor);
			requestor.contentChanged(ReadUser
					.requestLoggedInUser(requestor));
		}
		super.notifyDataSetChanged();
	}

	@Override
	public int getViewTypeCount() {
		// Type 0 is a date header and type 1 a message row, matching getItemViewType.
		return 2;
	}

	private boolean isSeparator(int position) {
		boolean separator = false;
		int currPosition = position;
		// Example: with groups of sizes 2 and 3, position 0 is a header, 1-2 are messages, 3 is a
		// header and 4-6 are messages. For position 4 the first group leaves 4-3=1, which falls
		// inside the second group, so it is not a separator.
		for (ArrayList<String> group : groups) {
			if (0 == currPosition) {
				separator = true;
				break;
			} else if (currPosition <= group.size()) {
				break;
			} else {
				// Skips this group's header slot plus its messages.
				currPosition = currPosition - (1 + group.size());
			}
		}

		return separator;
	}

	@Override
	public int getItemViewType(int position) {
		return isSeparator(position) ? 0 : 1;
	}

	@Override
	public Object getItem(int position) {
		int currPosition = position;
		String item = null;
		for (ArrayList<String> group : groups) {
			// Returns null for header positions and for positions past the last group. With groups
			// of sizes 2 and 3, position 5 leaves 5-3=2 and yields the second group's id at index
			// 1.
			if (0 == currPosition) {
				break;
			} else if (currPosition <= group.size()) {
				item = group.get(currPosition - 1);
				break;
			} else {
				currPosition = currPosition - (1 + group.size());
			}
		}

		return item;
	}

	@Override
	public int getCount() {
		// One extra row per group for its header, e.g. 5 messages in 2 groups give 7 rows.
		return total + groups.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return (isSeparator(position)) ? setupHeaderView(position, convertView,
				parent) : setupMessageView(position, convertView);
	}

	private View setupMessageView(int position, View convertView) {

		String messageId = (String) getItem(position);
		ChatViewHolder holder = null;
		// A recycled view of the other type, such as a header offered for a message row, is
		// unregistered through Utils.removeRequester and discarded so a fresh view is built.
		if (convertView == null || !(convertView.getTag() instanceof ChatViewHolder)) {
			Utils.removeRequester(convertView);
			convertView = null;
		}
		if (convertView == null) {
			// A message row is a plain vertical LinearLayout; ChatViewHolder inflates the left or
			// right layout into it on every content change.
			convertView = new LinearLayout(mContext);
			((LinearLayout) convertView).setOrientation(LinearLayout.VERTICAL);
			holder = new ChatViewHolder((ViewGroup) convertView);
			mActiveIContentRequesters.add(holder);
			convertView.setTag(holder);

		} else {
			holder = (ChatViewHolder) convertView.getTag();
			// Drop the holder's earlier registration before requesting the
			// new message
			ContentHandler.getInstance().removeRequester(holder);
		}

		if (messageId != null) {
			Message msg = ReadMessage.requestMessage(messageId, holder);
			holder.contentChanged(msg);
		}

		return convertView;
	}

	private View setupHeaderView(int position, View convertView,
			ViewGroup parent) {

		// A header shows the date of the first message in its group, which sits at the next
		// position.
		String id = (String) getItem(position + 1);

		if (convertView == null || !(convertView.getTag() instanceof HeaderViewHolder)) {
			Utils.removeRequester(convertView);
			convertView = null;
		}

		HeaderViewHolder hh = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.messages_list_item_date,
					parent, false);

			hh = new HeaderViewHolder();
			hh.mDate = (TextView) convertView.findViewById(R.id.date_divider);
			mActiveIContentRequesters.add(hh);
			convertView.setTag(hh);
		} else {
			hh = (HeaderViewHolder) convertView.getTag();
			// Drop the holder's earlier registration before requesting the
			// new message
			ContentHandler.getInstance().removeRequester(hh);
		}
		if (id != null) {

			Message msg = ReadMessage.requestMessage(id, hh);
			hh.contentChanged(msg);
		}

		return convertView;
	}

	/**
	 * Empties the tracked list, but getView adds any holders it creates afterwards again.
	 */
	public void destroy() {
		for (IContentRequester ir : mActiveIContentRequesters) {
			ContentHandler.getInstance().removeRequester(ir);
		}
		mActiveIContentRequesters.clear();
	}

	public class UserRequester implements IContentRequester {

		@Override
		public void contentChanged(Content content) {
			if (content instanceof User) {
				User.UserIOSession io = ((User) content).getIOSession();

				try {
					// The id is stored before notifying, so the nested notifyDataSetChanged skips
					// the user request and redrawn rows compare message owners against it.
					MessagesListAdapter.this.loggedInUserId = io.getId();
					MessagesListAdapter.this.notifyDataSetChanged();
				} catch (Exception e) {
					Log.e(TAG, "Error", e); //$NON-NLS-1$
				} finally {
					io.close();
				}
			}
		}
	}

	public String getMessageId(int position) {
		// Header positions give null instead of an id.
		return (this.getItemViewType(position) == 1) ? (String) getItem(position)
				: null;
	}

	public int getMessagePosition(String messageId) {
		// Linear scan over every row; messageId must be non-null because equals is called on it,
		// and -1 means no row holds it.
		for (int i = 0; i < getCount(); i++) {
			if (messageId.equals(getItem(i))) {
				return i;
			}
		}
		return -1;
	}

	public class ChatViewHolder implements IContentRequester,
			IContentRequester.IChildContentRequester {
		public String mMessageId;
		public TextView mMessageOverViewTextView;
		public TextView mTimeTextView;
		public UserViewHolder mUserViewHolder = new UserViewHolder();
		public boolean mIsOwner = false;
		public boolean mError = false;
		public boolean mSending = false;
		private ViewGroup parentLayout;

		public ChatViewHolder(ViewGroup v) {
			parentLayout = v;
		}

		@Override
		public void contentChanged(Content content) {
			// Null content clears the row: avatar, inner layout, owner flag and id.
			if (content == null) {
				mUserViewHolder.contentChanged(null);
				parentLayout.removeAllViews();
				mIsOwner = false;
				mMessageId = null;
			} else {
				Message.MessageIOSession io = (Message.MessageIOSession) content.getIOSession();
				LayoutInflater inflater = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				try {
					mMessageId = io.getId();
					View linearlayout = null;
					// Until loggedInUserId is known, every message falls through to the left
					// layout.
					if (loggedInUserId != null
							&& loggedInUserId.equals(io.getOwnerId())) {
						linearlayout = inflater.inflate(
								R.layout.messages_list_item_right, parentLayout, false);
						mIsOwner = true;
					} else {
						linearlayout = inflater.inflate(
								R.layout.messages_list_item_left, parentLayout, false);
						mIsOwner = false;
					}
					mUserViewHolder.mProfileImageView = (ImageView) linearlayout
							.findViewById(R.id.iv_browse_fragment_list_profile);
					mMessageOverViewTextView = (TextView) linearlayout
							.findViewById(R.id.chat_list_item_message);
					mTimeTextView = (TextView) linearlayout
							.findViewById(R.id.chat_list_item_message_time);

					// The inner layout is replaced on each change because owner and other-user
					// messages use different layouts.
					parentLayout.removeAllViews();
					parentLayout.addView(linearlayout);
					mError = io.hasFailedNetworkOperation();
					mSending = io.isSending();
					mMessageOverViewTextView.setText(Utils.getEmoticons(mContext,
							io.getValue()));
					// A failed network operation takes precedence over sending; only a message
					// that is neither shows its time of day.
					if (mError) {
						linearlayout
								.findViewById(R.id.chat_error_image)
								.setVisibility(View.VISIBLE);
						mTimeTextView.setText(mContext
								.getString(R.string.messages_error));
					} else if (mSending) {
						mTimeTextView.setText(mContext
								.getString(R.string.messages_sending));
					} else {
						mTimeTextView.setText(Utils.getTimeofDay(io
								.getCreatedTime()));
					}
					// The avatar holder registers separately for the message owner;
					// removeChildRequestors unregisters it.
					User user = ReadUser.requestUser(io.getOwnerId(),
							mUserViewHolder);
					mUserViewHolder.contentChanged(user);
				} catch (Exception e) {
					Log.e(TAG, "Error", e); //$NON-NLS-1$
				} finally {
					io.close();
				}
			}

		}

		@Override
		public void removeChildRequestors() {
			ContentHandler.getInstance().removeRequester(mUserViewHolder);
		}
	}

	public class UserViewHolder implements IContentRequester {
		public ImageView mProfileImageView;

		@Override
		public void contentChanged(Content content) {
			if (content == null) {
				// Clears the avatar so a recycled row does not keep the previous sender's image.
				mProfileImageView.setImageDrawable(null);
			} else {
				User.UserIOSession userIO = ((User) content).getIOSession();
				try {
					P1Application.imageLoader.loadImage(
							Uri.parse(userIO.getProfileThumb100Url()),
							mProfileImageView);
				} catch (Exception e) {
					Log.e(TAG, "Error", e); //$NON-NLS-1$
				} finally {
					userIO.close();
				}
			}

		}
	}

	public class HeaderViewHolder implements IContentRequester {
		public TextView mDate;

		@Override
		public void contentChanged(Content content) {
			if (content == null) {
				mDate.setText(null);
			} else {
				Message.MessageIOSession io = (Message.MessageIOSession) content.getIOSession();
				try {
					String dateText = Utils.getDate_Absolute(io
							.getCreatedTime());
					// Visibility is reset before the empty check so a recycled header that was
					// hidden shows again once it gets a date.
					mDate.setVisibility(View.VISIBLE);
					mDate.setText(dateText);

					if ((dateText == null) || (dateText.length() == 0)) {
						mDate.setVisibility(View.INVISIBLE);
					}
				} catch (Exception e) {
					Log.e(TAG, "Error", e); //$NON-NLS-1$
				} finally {
					io.close();
				}
			}
		}

	}
}

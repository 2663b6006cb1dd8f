/*
 * Backs the address-book list. It holds the contacts, a filtered result list for search, and
 * per-name compare and search keys. notifyDataSetChanged gives each contact a sort level, rebuilds
 * the keys and sorts the list. search filters against those keys, so it depends on
 * notifyDataSetChanged having run first. getView binds each row either to a linked user, with a
 * follow button and a tap that opens the profile, or to an invite button that opens a dialog for
 * sending an email or SMS invitation. View holders are registered as content requesters, and
 * destroy releases them.
 */
package com.p1.mobile.p1android.ui.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import com.p1.mobile.p1android.R;
import com.p1.mobile.p1android.content.Contact;
import com.p1.mobile.p1android.content.ContentHandler;
import com.p1.mobile.p1android.content.IContentRequester;
import com.p1.mobile.p1android.content.User;
import com.p1.mobile.p1android.content.logic.ReadInvitation;
import com.p1.mobile.p1android.content.logic.ReadUser;
import com.p1.mobile.p1android.model.AddressBookContact;
import com.p1.mobile.p1android.model.EmailAddress;
import com.p1.mobile.p1android.model.IContactInformation;
import com.p1.mobile.p1android.model.PhoneNumber;
import com.p1.mobile.p1android.ui.helpers.AddressBookViewHolder;
import com.p1.mobile.p1android.ui.listeners.OnStartProfileListener;
import com.p1.mobile.p1android.ui.widget.P1Button;
import com.p1.mobile.p1android.ui.widget.P1TextView;
import com.p1.mobile.p1android.ui.widget.P1ToggleButton;
import com.p1.mobile.p1android.util.FlurryLogger;
import com.p1.mobile.p1android.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AddressBookListAdapter extends BaseAdapter {
	public static final String TAG = AddressBookListAdapter.class.getSimpleName();

	/**
	 * These levels are prefixed to the compare key in the sort comparator, so can-follow rows come
	 * first, then can-invite rows, then already-following rows.
	 */
	public static final String SORT_CAN_FOLLOW = "1";
	public static final String SORT_CAN_INVITE = "2";
	public static final String SORT_ALREADY_FOLLOWING = "3";
	public static final int NO_RESULT = 0;

	private Activity mActivity;
	private OnStartProfileListener mOnStartProfileListener;
	private List<AddressBookContact> mAddressBookContactList = new ArrayList<AddressBookContact>();
	
	/**
	 * Filled by search and shown in place of the full list while mIsSearchMode is true.
	 */
	private List<AddressBookContact> mContactSearchResultList = new ArrayList<AddressBookContact>();
	/**
	 * Both maps are keyed by display name, so contacts with the same display name share one entry.
	 */
	private Map<String, String> mContactSearchKey = new HashMap<String, String>();
	private Map<String, String> mContactCompareKey = new HashMap<String, String>();
	
	private boolean mIsSearchMode = false;
	/**
	 * Every holder created by getView is kept here so destroy can remove it from ContentHandler.
	 */
	private List<IContentRequester> mActiveIContentRequesters = new ArrayList<IContentRequester>();

	public AddressBookListAdapter(Activity activity, OnStartProfileListener onStartProfileListener, List<AddressBookContact> contactsList) {
		mActivity = activity;
		// The caller's list is copied, so sorting and clearing here do not reorder or empty it.
		mAddressBookContactList.addAll(contactsList);
		mOnStartProfileListener = onStartProfileListener;
	}

	public int getCount() {
		if (mIsSearchMode)
			return mContactSearchResultList.size();
		
		return mAddressBookContactList.size();
	}

	public AddressBookContact getItem(int position) {
		if (mIsSearchMode)
			return mContactSearchResultList.get(position);
		
		return mAddressBookContactList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		AddressBookContact contact = getItem(position);

		View view = null;
		final AddressBookViewHolder holder;
		// Only newly inflated rows are added to mActiveIContentRequesters. A recycled row's holder
		// is removed from ContentHandler as a requester before it is rebound to a different
		// contact.
		if (convertView == null) {
			view = mActivity.getLayoutInflater().inflate(R.layout.address_book_list_item, null);
			holder = new AddressBookViewHolder((P1TextView) view.findViewById(R.id.address_book_text),
					(ImageView) view.findViewById(R.id.address_book_list_picture), (P1Button) view.findViewById(R.id.address_book_invite_button),
					(P1ToggleButton) view.findViewById(R.id.address_book_follow_button));

			mActiveIContentRequesters.add(holder);

			view.setTag(holder);
		} else {
			view = convertView;
			holder = (AddressBookViewHolder) convertView.getTag();
			ContentHandler.getInstance().removeRequester(holder);
		}
		String userId = null;
		if (contact.getContact() != null) {
			final Contact.ContactIOSession contactIO = contact.getContact().getIOSession();
			// The IO session is closed in finally even if reading the user id throws.
			try {
				userId = contactIO.getUserId();
			} finally {
				contactIO.close();
			}
			// A contact linked to a user id gets a clickable row that opens the profile and a
			// follow button. The holder is fed the user it requested, with itself passed as
			// requester.
			if (userId != null) {
				final String finalUserId = userId;
				view.setClickable(true);
				view.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mOnStartProfileListener.startUserProfileActivity(finalUserId);
					}
				});
				holder.contentChanged(ReadUser.requestUser(userId, holder));
				holder.followButton.setVisibility(View.VISIBLE);
				holder.inviteButton.setVisibility(View.GONE);
			} else {
				// The click listener is cleared because a recycled view may still carry one from a
				// linked-user row.
				view.setOnClickListener(null);
				view.setClickable(false);
				holder.contentChanged(contact.getContact());
				holder.followButton.setVisibility(View.GONE);
				holder.inviteButton.setVisibility(View.VISIBLE);
				// The invite listener is cleared first and set only when getCount() is above zero,
				// so with zero items the button is shown but does nothing.
				holder.inviteButton.setOnClickListener(null);
				if (contact.getCount() > 0) {
					holder.inviteButton.setOnClickListener(new InviteOnClickListener(contact));
				}
			}
		} else {
			// Rows with no linked Contact always get the invite listener, without the getCount()
			// check above.
			view.setOnClickListener(null);
			view.setClickable(false);
			holder.followButton.setVisibility(View.GONE);
			holder.inviteButton.setVisibility(View.VISIBLE);
			holder.inviteButton.setOnClickListener(new InviteOnClickListener(contact));
		}

		holder.textView.setText(contact.getDisplayName());

		return view;
	}

	public void destroy() {
		for (int i = 0; i < mActiveIContentRequesters.size(); i++) {
			ContentHandler.getInstance().removeRequester(mActiveIContentRequesters.get(i));
		}

		mActiveIContentRequesters.clear();
		mAddressBookContactList.clear();
	}

	@Override
	public void notifyDataSetChanged() {
		// Without a Contact the level is can-invite. With a valid contact session and a valid user
		// session, the level is follow or already-following depending on the relationship. A
		// missing user id or an invalid user session gives can-invite. An invalid contact session
		// leaves the previous sort level unchanged.
		for (AddressBookContact contact : mAddressBookContactList) {
			if (contact.getContact() == null) {
				contact.setSortLevel(SORT_CAN_INVITE);
			} else {
				Contact.ContactIOSession contactIO = contact.getContact().getIOSession();
				try {
					if (contactIO.isValid()) {
						String userId = contactIO.getUserId();
						if (userId != null) {
							// The user is requested with a null requester and is only read inside
							// this method.
							User user = ReadUser.requestUser(userId, null);
							User.UserIOSession userIO = user.getIOSession();
							try {
								if (userIO.isValid()) {
									if (userIO.getRelationship() != null && userIO.getRelationship().isFollowing()) {
										contact.setSortLevel(SORT_ALREADY_FOLLOWING);
									} else {
										contact.setSortLevel(SORT_CAN_FOLLOW);
									}
								} else {
									contact.setSortLevel(SORT_CAN_INVITE);
								}
							} finally {
								userIO.close();
							}
						} else {
							contact.setSortLevel(SORT_CAN_INVITE);
						}
					}
				} finally {
					contactIO.close();
				}
			}
			// Keys are rebuilt on every call and never removed, so the comparator and search can
			// find an entry for each current contact's name.
			mContactCompareKey.put(contact.getDisplayName(), Utils.getCompareKey(contact.getDisplayName()));
			mContactSearchKey.put(contact.getDisplayName(), Utils.getSearchKey(contact.getDisplayName()));
		}

		// Orders by sort level first, then by the name's compare key
		Comparator<AddressBookContact> comparator = new Comparator<AddressBookContact>() {
			
			public int compare(AddressBookContact contact1, AddressBookContact contact2) {
				// The first character is the sort level, so for example "1" plus any key sorts
				// before "2" plus any key. Within one level, the compare keys decide the order.
				String compare1 = String.valueOf(contact1.getSortLevel()) + mContactCompareKey.get(contact1.getDisplayName());
				String compare2 = String.valueOf(contact2.getSortLevel()) + mContactCompareKey.get(contact2.getDisplayName());
				return compare1.compareTo(compare2);
			}
		};
	
		Collections.sort(mAddressBookContactList, comparator);
		
		// The superclass method is called directly because this override is what triggers the
		// re-sort.
		super.notifyDataSetChanged();
	}

	public int search(String input) {
		// Empty input leaves search mode and shows the full list. The returned count is then the
		// size of the last search's results.
		if (input.length() > 0) {
			// Accents are stripped, the input is trimmed and lower-cased in the default locale,
			// and each "|" becomes "A".
			input = Utils.stripAccents(input).trim().toLowerCase(Locale.getDefault()).replace("|", "A"); //special char
			
			// Input that begins with a letter a–z gets a leading space, so "an" becomes " an" and
			// matches only keys that contain " an". Whitespace-only input trims to "", which every
			// non-null key contains, so all contacts that have a key match.
			boolean prefix = (input.length() > 0 && input.charAt(0) >= 'a' && input.charAt(0) <= 'z');
			if (prefix) {
				input = " " + input;
			}
	
			mContactSearchResultList.clear();
			mIsSearchMode = true;
			for (AddressBookContact abc : mAddressBookContactList) {
				String key = null;
				// Contacts with a null display name, or with no stored key, never match.
				if (abc.getDisplayName() != null)
					key = mContactSearchKey.get(abc.getDisplayName());
				if (key != null && key.contains(input)) {
					mContactSearchResultList.add(abc);
				}
			}
		} else {
			mIsSearchMode = false;
		}
		
		// Calling the superclass skips the override, so the list redraws without re-sorting or
		// rebuilding keys.
		super.notifyDataSetChanged();
		return mContactSearchResultList.size();
	}

	private class InviteOnClickListener implements View.OnClickListener {
		/**
		 * One builder is made per listener, and a fresh dialog is created from it on each click.
		 */
		private AlertDialog.Builder mBuilder = new AlertDialog.Builder(mActivity);

		public InviteOnClickListener(final AddressBookContact contact) {
			mBuilder.setTitle(mActivity.getString(R.string.address_book_send_invitation));
			mBuilder.setAdapter(new InviteListAdapter(contact, mActivity), new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					// The invitation URL is read when an entry is picked. If it is null, the
					// dialog closes with a failure toast and nothing is sent.
					String url = ReadInvitation.getInvitationUrl();
					if (url == null) {
						dialog.dismiss();
						Toast.makeText(mActivity, mActivity.getString(R.string.failed_refresh), Toast.LENGTH_SHORT).show();
						return;
					}
					// The tapped position selects the contact's item; an item that is neither an
					// EmailAddress nor a PhoneNumber triggers nothing.
					IContactInformation contactInfo = contact.getItem(which);
					if (contactInfo instanceof EmailAddress) {
						sendToEmail(((EmailAddress) contactInfo).getEmail(), url);
					} else if (contactInfo instanceof PhoneNumber) {
						sendToMessage(((PhoneNumber) contactInfo).getNumber(), url);
					}
				}
			});
		}

		public void onClick(View v) {
			FlurryLogger.logInviteInitiation();
			AlertDialog dialog = mBuilder.create();
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(true);
			dialog.show();
		}

		private void sendToEmail(String email, String url) {
			FlurryLogger.logInviteConfirm("Email");
			final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setType("plain/text");
			// The address is set both as the recipient and as the CC. The body is the invitation
			// text followed by the URL on a new line.
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { email });
			emailIntent.putExtra(android.content.Intent.EXTRA_CC, email);
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, mActivity.getString(R.string.address_book_mail_theme));
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, mActivity.getString(R.string.address_book_sms_body) + "\n" + url);

			mActivity.startActivity(emailIntent);
		}

		private void sendToMessage(String number, String url) {
			FlurryLogger.logInviteConfirm("Phone number");
			// A null number becomes empty, which gives the URI "smsto:" with no recipient instead
			// of "smsto:null".
			if (number == null) {
				number = "";
			}
			Uri uri = Uri.parse("smsto:" + number);
			Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
			intent.putExtra("sms_body", mActivity.getString(R.string.address_book_sms_body) + "\n" + url);
			mActivity.startActivity(intent);
		}
	}

}

/*
 * Lists the pieces of contact information of one address book contact, leaving count and lookup by
 * position to the AddressBookContact. Each row shows the item's label as its title. For an email
 * address or phone number it also shows the address or raw number as content; for any other
 * IContactInformation type the content keeps whatever text the recycled row last had.
 */
package com.p1.mobile.p1android.ui.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.p1.mobile.p1android.R;
import com.p1.mobile.p1android.model.AddressBookContact;
import com.p1.mobile.p1android.model.EmailAddress;
import com.p1.mobile.p1android.model.IContactInformation;
import com.p1.mobile.p1android.model.PhoneNumber;

public class InviteListAdapter extends BaseAdapter {
	public static final String TAG = InviteListAdapter.class.getSimpleName(); //$NON-NLS-1$
	
	private AddressBookContact mContact;
	private Context mContext;
	
	public InviteListAdapter(AddressBookContact contact, Context context) {
		mContact = contact;
		mContext = context;
	}

	@Override
	public int getCount() {
		return mContact.getCount();
	}

	@Override
	public IContactInformation getItem(int position) {
		return mContact.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		InviteViewHolder viewHolder;
		// A new row stores its InviteViewHolder in the view tag, so the two text views are looked
		// up only once per inflated row.
		if (convertView == null) {
			convertView = View.inflate(mContext, R.layout.address_book_invite_list_item, null);

			viewHolder = new InviteViewHolder();
			viewHolder.title = (TextView) convertView.findViewById(R.id.address_book_dialog_text_title);
			viewHolder.content = (TextView) convertView.findViewById(R.id.address_book_invite_text_content);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (InviteViewHolder) convertView.getTag();
		}
		
		IContactInformation info = getItem(position);
		if (info != null) {
			viewHolder.title.setText(info.getLabel());
			if (info instanceof EmailAddress) {
				viewHolder.content.setText(((EmailAddress)info).getEmail());
			} else if (info instanceof PhoneNumber) {
				viewHolder.content.setText(((PhoneNumber) info).getNumberRawString());
			}
		} else {
			// When the contact has no item for this position, null is returned instead of a row
			// view.
			convertView = null;
		}
		return convertView;
	}
	
	private static class InviteViewHolder {
		TextView title;
		TextView content;
	}

}

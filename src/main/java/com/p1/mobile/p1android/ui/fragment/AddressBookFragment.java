/*
 * Loads the device address book in a background task once the activity exists, then asks each
 * loaded contact to request its data and has ReadContact match them with the API. When matching
 * reports back through onContactsMatched, the fragment builds the list adapter, shows the list and
 * hides the progress bar. A search field filters that adapter as the user types and swaps the list
 * for a no-results message when a non-empty key finds nothing. onDestroyView cancels the task,
 * removes each contact from the ContentHandler requesters and destroys the adapter.
 */
package com.p1.mobile.p1android.ui.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.p1.mobile.p1android.R;
import com.p1.mobile.p1android.content.ContentHandler;
import com.p1.mobile.p1android.content.logic.ReadContact;
import com.p1.mobile.p1android.content.logic.ReadInvitation;
import com.p1.mobile.p1android.model.AddressBookContact;
import com.p1.mobile.p1android.ui.adapters.AddressBookListAdapter;
import com.p1.mobile.p1android.ui.helpers.ReadAddressBookTask;
import com.p1.mobile.p1android.ui.listeners.OnStartProfileListener;
import com.p1.mobile.p1android.ui.widget.P1EditText;
import com.p1.mobile.p1android.ui.widget.P1TextView;
import com.p1.mobile.p1android.util.Utils;

import java.util.List;

/**
 * Creates and displays the address book contacts
 * also creates and handles listviews
 */
public class AddressBookFragment extends Fragment implements
		View.OnFocusChangeListener, ReadContact.ContactMatchListener {
	public static final String TAG = AddressBookFragment.class.getSimpleName();

	/**
	 * Stays null until the read task delivers its result, which is why onDestroyView checks it
	 * before use.
	 */
	private List<AddressBookContact> mAddressBookContacts;

	/** Wrap Views **/
	private P1TextView mNoSearchResultsTextView;
	private LinearLayout mTopActionView;
	private P1EditText mSearchFriendEditText;

	private ListView mListView;
	private AddressBookListAdapter mAddressBookListAdapter;
	/**
	 * Kept so onDestroyView can cancel the read if the view goes away first.
	 */
	private AsyncTask<Void, Void, List<AddressBookContact>> mReadAddressBookTask;

	private View mProgressBar;

	public AddressBookFragment() {

	}

	public static AddressBookFragment newInstance() {
		return new AddressBookFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ReadInvitation.prepareInvitations();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		initTopActionView(inflater);

		View view = inflater.inflate(
				R.layout.address_book_fragment_layout, container, false);
		mListView = (ListView) view.findViewById(android.R.id.list);

		mListView.addHeaderView(mTopActionView);
		mListView.setHeaderDividersEnabled(false);
		mListView.setFooterDividersEnabled(false);

		mProgressBar = view.findViewById(R.id.address_book_progressbar);
		mSearchFriendEditText = (P1EditText) view
				.findViewById(R.id.search_contacts_edittext);
		mSearchFriendEditText.addTextChangedListener(new SearchFriendsTextWatcher());
		mSearchFriendEditText.setOnFocusChangeListener(this);
		mNoSearchResultsTextView = (P1TextView) view
				.findViewById(R.id.tv_address_book_no_search_results);

		return view;
	}

	private void initTopActionView(LayoutInflater inflater) {
		mTopActionView = (LinearLayout) inflater.inflate(
				R.layout.empty_list_header_address_book, null);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// onPostExecute runs on the UI thread, so the result can be stored and matching started
		// without extra thread handling.
		mReadAddressBookTask = new ReadAddressBookTask(getActivity()) {
		    @Override
		    protected void onPostExecute(List<AddressBookContact> addressBookContacts) {
		    	mAddressBookContacts = addressBookContacts;
		    	
		    	// request a contact for each address book contact
		    	for (AddressBookContact abContact : mAddressBookContacts) {
		    		abContact.requestContact();
		    	}
		    	
		    	// call contact match to send to api
		    	ReadContact.matchWithAPI(AddressBookFragment.this);
		    }
		}.execute();
	}

	@Override
	public void onContactsMatched() {
		// The hosting activity must implement OnStartProfileListener, or this cast throws
		// ClassCastException.
		mAddressBookListAdapter = new AddressBookListAdapter(
				getActivity(), (OnStartProfileListener) getActivity(), mAddressBookContacts);
		mAddressBookListAdapter.notifyDataSetChanged();
		mListView.setAdapter(mAddressBookListAdapter);
		// The progress bar stays visible from view creation until matching completes here.
		mProgressBar.setVisibility(View.GONE);
	}
	
	public void onDestroyView() {
		mReadAddressBookTask.cancel(true);
		
		// remove from requester map so not dependent on it
		if (mAddressBookContacts != null) {
			for (AddressBookContact abContact : mAddressBookContacts) {
				ContentHandler.getInstance().removeRequester(abContact);
			}
		}

		if (mAddressBookListAdapter != null) {
			mAddressBookListAdapter.destroy();
		}
		
		super.onDestroyView();
	}

	@Override
	public void onStop() {
		// Clearing the text fires onTextChanged, but the watcher ignores it unless the search
		// field has focus.
		mSearchFriendEditText.setText(null);

		super.onStop();
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (!hasFocus) {
			// The keyboard is hidden only on losing focus, and the cursor is shown only while the
			// field is focused.
			Utils.hideSoftKeyboard(v);
		}

		mSearchFriendEditText.setCursorVisible(hasFocus);
	}

	private void showNoSearchResults() {
		mListView.setVisibility(View.GONE);
		mNoSearchResultsTextView.setVisibility(View.VISIBLE);
	}

	class SearchFriendsTextWatcher implements TextWatcher {

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// The focus check skips changes that arrive while the field is unfocused, such as the
			// reset in onStop.
			if (mSearchFriendEditText.hasFocus()) {
				final String searchKey = s.toString().trim();

				int searchResultsCount = 0;

				// Before contacts are matched, the adapter is null and the count stays 0. For
				// example, typing "ab" then shows the no-results message even though nothing was
				// searched.
				if (mAddressBookListAdapter != null) {
					searchResultsCount = mAddressBookListAdapter
							.search(searchKey);
				}

				// An empty key resets the adapter search and shows the full list again.
				mNoSearchResultsTextView.setVisibility(View.GONE);
				mListView.setVisibility(View.VISIBLE);

				// The key is trimmed first, so input of only spaces counts as empty and keeps the
				// list visible even with a count of 0.
				if (searchKey.length() > 0 && searchResultsCount == 0) {
					showNoSearchResults();
				}
			}
		}
	}
}

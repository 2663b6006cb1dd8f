/*
 * An edit text that suggests hashtags while one is typed. Its text watcher reports the typed
 * fragment through setAutoCompleteText, which either closes the suggestion popup or requests
 * matching hashtags and shows them in a drop-down; picking one hands it back to the watcher to
 * complete the text. Selection changes are forwarded to the watcher, and detaching closes the
 * popup and removes the view as requester.
 */
package com.p1.mobile.p1android.ui.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;

import com.p1.mobile.p1android.content.Content;
import com.p1.mobile.p1android.content.ContentHandler;
import com.p1.mobile.p1android.content.FreetextEntity;
import com.p1.mobile.p1android.content.HashtagSearchList;
import com.p1.mobile.p1android.content.IContentRequester;
import com.p1.mobile.p1android.content.logic.ReadHashtag;
import com.p1.mobile.p1android.ui.adapters.HashtagAutoCompleteAdapter;
import com.p1.mobile.p1android.ui.helpers.HashtagTextWatcher;
import com.p1.mobile.p1android.ui.listeners.AutoCompleter;
import com.p1.mobile.p1android.util.HashtagUtils;

import java.util.ArrayList;
import java.util.List;

public class HashtagCompleteTextView extends P1EditText implements IContentRequester,
		HashtagAutoCompleteAdapter.HashtagClickListener, AutoCompleter {

	public static final String TAG = HashtagCompleteTextView.class
			.getSimpleName();

	private HashtagTextWatcher mTextWatcher;
	private ListPopupWindow mPopup;
	/**
	 * Starts true and is cleared only in onDetachedFromWindow; nothing here sets it back, so after
	 * a detach no more suggestions are requested or shown.
	 */
	private boolean isAttachedToWindow = true;

	public HashtagCompleteTextView(Context context) {
		super(context);
		init(context);
	}

	public HashtagCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public HashtagCompleteTextView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		mTextWatcher = new HashtagTextWatcher();
		mTextWatcher.setAutoCompleter(this);
		addTextChangedListener(mTextWatcher);
	}

	private void requestHashtagSearchList(String searchString) {
		// Empty or invalid fragments close the popup instead of searching.
		if (TextUtils.isEmpty(searchString) || !HashtagUtils.isValidSubstring(searchString)
				|| !isAttachedToWindow) {
			disableDropdown();
		} else {
			HashtagSearchList hashtagSearchList = ReadHashtag.requestHahstagSearchList(searchString, this);
			// The list returned right away is shown at once; later updates come through
			// contentChanged as well.
			contentChanged(hashtagSearchList);
		}
	}

	@Override
	public void contentChanged(Content content) {
		if (isAttachedToWindow) {
			List<String> list = new ArrayList<String>();
			HashtagSearchList.HashtagSearchIOSession io = (HashtagSearchList.HashtagSearchIOSession) content.getIOSession();
			try {
				// Copied into a local list before the session closes in finally.
				list.addAll(io.getHashtags());
			} finally {
				io.close();
			}
			if (mPopup == null) {
				// Created lazily and dropped in disableDropdown, so a popup exists only while
				// suggestions are showing.
				mPopup = createPopup();
			}
			mPopup.setAdapter(new HashtagAutoCompleteAdapter(getContext(), list,
					this));
			mPopup.showAsDropDown(this, 0, 0);
		}
	}

	@Override
	public void onHashtagClick(String hashtagId) {
		Log.d(TAG, "Autocomplete " + hashtagId);
		mTextWatcher.autoComplete(hashtagId);
	}

	@Override
	protected void onDetachedFromWindow() {
		isAttachedToWindow = false;
		disableDropdown();
		ContentHandler.getInstance().removeRequester(this);
		super.onDetachedFromWindow();
	}

	private void disableDropdown() {
		if (mPopup != null) {
			((HashtagAutoCompleteAdapter) mPopup.getListView().getAdapter())
					.destroy();
			mPopup.dismiss();
			mPopup = null;
		}
	}

	private ListPopupWindow createPopup() {
		ListPopupWindow p = new ListPopupWindow(getContext());
		p.setAnchorView(this);
		return p;
	}

	public List<FreetextEntity> getEntities() {
		return HashtagUtils.getEntities(getText());
	}

	@Override
	public void setAutoCompleteText(String typedHashtag) {
		requestHashtagSearchList(typedHashtag);
	}

	@Override
	public void onSelectionChanged(int selStart, int selEnd) {
		super.onSelectionChanged(selStart, selEnd);
		// Can run from the superclass constructor before init has created the watcher, hence the
		// null check.
		if (mTextWatcher != null) {
			mTextWatcher.onSelectionChanged(getText(), selStart, selEnd);
		}
	}
}

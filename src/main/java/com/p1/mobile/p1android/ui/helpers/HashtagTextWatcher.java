package com.p1.mobile.p1android.ui.helpers;

import android.text.Editable;
import android.text.Selection;
import android.text.Spanned;
import android.text.TextWatcher;

import com.p1.mobile.p1android.ui.listeners.AutoCompleter;
import com.p1.mobile.p1android.ui.widget.HashtagSpan;
import com.p1.mobile.p1android.util.HashtagUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps a HashtagSpan over every hashtag of the text. The tag under the cursor is unfinished
 * (a lone '#' counts) and its text, without the sign, goes to the AutoCompleter; every other valid
 * tag is finished. With no tag under the cursor the AutoCompleter gets "", which closes it.
 */
public class HashtagTextWatcher implements TextWatcher {

	/** A sign and the word characters after it. */
	private static final Pattern HASHTAG_RUN = Pattern.compile("#[\\p{L}\\p{N}_]*");

	private AutoCompleter mAutoCompleter;
	private Editable mText;
	/** The text last given to the AutoCompleter, so it hears only of changes. */
	private String mTyped = "";
	private boolean mReplacingSigns;

	public void setAutoCompleter(AutoCompleter autoCompleter) {
		mAutoCompleter = autoCompleter;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Replacing the fullwidth signs changes the text again, which calls back in here.
		if (mReplacingSigns) {
			return;
		}
		mReplacingSigns = true;
		HashtagUtils.replaceChineseHashsigns(s);
		mReplacingSigns = false;
		markHashtags(s, Selection.getSelectionEnd(s));
	}

	public void onSelectionChanged(Editable text, int selStart, int selEnd) {
		markHashtags(text, selEnd);
	}

	/**
	 * Replaces the tag being typed with the chosen one plus a space, and puts the cursor after it.
	 */
	public void autoComplete(String hashtagId) {
		for (HashtagSpan span : mText.getSpans(0, mText.length(), HashtagSpan.class)) {
			if (!span.isFinished()) {
				String tag = "#" + hashtagId + " ";
				int start = mText.getSpanStart(span);
				mText.replace(start, mText.getSpanEnd(span), tag);
				Selection.setSelection(mText, start + tag.length());
				markHashtags(mText, start + tag.length());
				return;
			}
		}
	}

	private void markHashtags(Editable text, int cursor) {
		mText = text;
		for (HashtagSpan span : text.getSpans(0, text.length(), HashtagSpan.class)) {
			text.removeSpan(span);
		}
		String typed = "";
		Matcher m = HASHTAG_RUN.matcher(text);
		while (m.find()) {
			boolean underCursor = cursor > m.start() && cursor <= m.end();
			if (underCursor ? HashtagUtils.isPartialHashtag(m.group()) : HashtagUtils.isValidHashtag(m.group())) {
				text.setSpan(new HashtagSpan(!underCursor), m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				if (underCursor) {
					typed = m.group().substring(1);
				}
			}
		}
		if (mAutoCompleter != null && !typed.equals(mTyped)) {
			mTyped = typed;
			mAutoCompleter.setAutoCompleteText(typed);
		}
	}
}

/*
 * Single-method callback contract receiving the typed hashtag text as a string.
 */
package com.p1.mobile.p1android.ui.listeners;

public interface AutoCompleter {
	void setAutoCompleteText(String typedHashtag);
}

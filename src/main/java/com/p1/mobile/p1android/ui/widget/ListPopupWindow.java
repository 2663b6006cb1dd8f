/*
 * A non-focusable popup holding a list view, shown as a full-width drop-down below an anchor view.
 */
package com.p1.mobile.p1android.ui.widget;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.p1.mobile.p1android.ui.adapters.HashtagAutoCompleteAdapter;

public class ListPopupWindow extends PopupWindow {

	public final static String TAG = ListPopupWindow.class.getSimpleName(); 
	
	private ListView mListView;
	private View mAnchorView;
	
	public ListPopupWindow(Context context) {
		super(context);
		
		mListView = new ListView(context);
		mListView.setClickable(true);
		mListView.setFocusable(true);
		
		
		// Not focusable, so the edit text keeps focus and the keyboard while the list shows.
		setFocusable(false);
		setOutsideTouchable(false);
		setContentView(mListView);
		setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
		setClippingEnabled(false);
		setWindowLayoutMode(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}
	
	public void setAdapter(HashtagAutoCompleteAdapter adapter) {
		mListView.setAdapter(adapter);
	}
	
	public ListView getListView() {
		return mListView;
	}
	
	public void setAnchorView(View anchorView) {
		mAnchorView = anchorView;
	}
	
	@Override
	public void showAsDropDown (View anchor, int xoff, int yoff) {
		Rect r = new Rect();
		anchor.getGlobalVisibleRect(r);
		int left = r.left;
		
		// The anchor's global left is subtracted from the offset, so an anchor 24 px from the
		// screen edge with xoff 0 shifts the popup 24 px left to start at the edge; it is placed
		// against the view given to setAnchorView, which must be set first.
		super.showAsDropDown(mAnchorView, xoff-left, yoff);
	}
}

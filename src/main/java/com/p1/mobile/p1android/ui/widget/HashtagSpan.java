package com.p1.mobile.p1android.ui.widget;

import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;

import com.p1.mobile.p1android.P1Application;
import com.p1.mobile.p1android.R;

public class HashtagSpan extends ForegroundColorSpan {

	public static final String TAG = HashtagSpan.class.getSimpleName();

	
	// Depending on if this hashtag is finished or not we want to 
	// edit the style of the hashtag
	private boolean isFinished;
	
	public HashtagSpan(boolean isFinished) {
		// The color passed here is not what gets drawn. updateDrawState sets the color itself.
		super(4);
		this.isFinished = isFinished;
	}
	
	public void setIsFinished(boolean isFinished) {
		this.isFinished = isFinished;
	}
	
	public boolean isFinished() {
		return this.isFinished;
	}
	
	@Override
	public void updateDrawState(TextPaint ds) {
		// Looked up from the application resources on every draw.
		int color = P1Application.getP1ApplicationContext().getResources().getColor(R.color.hashtag);
		if(this.isFinished) {
			// Hashtag has been finished, only set the text color
			ds.setColor(color);
		}
		else {
			// Hashtag has not been finished, also show a light background color
			ds.setColor(color);
			// Only unfinished hashtags get the light background.
			ds.bgColor = P1Application.getP1ApplicationContext().getResources().getColor(R.color.hashtag_xlight);
		}
		// Underlining is forced off in both states.
		ds.setUnderlineText(false);
	}
}

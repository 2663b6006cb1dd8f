/*
 * An invisible view that always measures exactly 1 px wide and as tall as the given dimension
 * resource, whatever its parent offers, so it only takes up space.
 */
package com.p1.mobile.p1android.ui.view;

import android.content.Context;
import android.view.View;

public class PlaceHolderView extends View {
	
	
	int mHeightResId = 0;
	
	public PlaceHolderView(Context context, int heightResId) {
		super(context);
		mHeightResId = heightResId;
		setVisibility(View.INVISIBLE);
	}
	
	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(
			MeasureSpec.makeMeasureSpec(1, MeasureSpec.EXACTLY),
			MeasureSpec.makeMeasureSpec(getContext().getResources().getDimensionPixelSize(mHeightResId), MeasureSpec.EXACTLY)
		);
    }
	
}

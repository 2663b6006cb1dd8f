/*
 * Each of the three constructors lets CheckBox apply its XML attributes and style first, then sets
 * the app's bold or light font, matching the resulting style, through P1TypefaceManager; the
 * layout editor keeps the default font.
 */
package com.p1.mobile.p1android.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

/**
 * A CheckBox in the app's font.
 */
public class P1CheckBox extends CheckBox {

	public P1CheckBox(Context context) {
		super(context);
		P1TypefaceManager.applyTo(this);
	}

	public P1CheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		P1TypefaceManager.applyTo(this);
	}

	public P1CheckBox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		P1TypefaceManager.applyTo(this);
	}
}

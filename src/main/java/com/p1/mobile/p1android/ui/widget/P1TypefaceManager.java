package com.p1.mobile.p1android.ui.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads the app's fonts from assets/fonts once and keeps them.
 */
public final class P1TypefaceManager {
	private static final String LIGHT_FONT = "HelveticaNeueLight.ttf";
	private static final String BOLD_FONT = "HelveticaNeueBold.ttf";

	private static final Map<String, Typeface> sCache = new HashMap<String, Typeface>();

	private P1TypefaceManager() {
	}

	/** Bold styles get the bold font, every other style the light one. */
	public static Typeface getTypeface(Context ctx, int style) {
		return getTypeface(ctx, (style & Typeface.BOLD) != 0 ? BOLD_FONT : LIGHT_FONT);
	}

	/** Gives a P1 widget the app's font for its current style (not in the layout editor). */
	static void applyTo(TextView view) {
		if (!view.isInEditMode()) {
			Typeface current = view.getTypeface();
			view.setTypeface(getTypeface(view.getContext(), current == null ? Typeface.NORMAL : current.getStyle()));
		}
	}

	public static synchronized Typeface getTypeface(Context ctx, String fontFile) {
		Typeface typeface = sCache.get(fontFile);
		if (typeface == null) {
			typeface = Typeface.createFromAsset(ctx.getAssets(), "fonts/" + fontFile);
			sCache.put(fontFile, typeface);
		}
		return typeface;
	}
}

package com.p1.mobile.p1android.ui.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads the app's fonts from assets/fonts once and keeps them. A missing font file falls back to
 * the system font of the same style.
 */
public final class P1TypefaceManager {
	public static final String TAG = P1TypefaceManager.class.getSimpleName();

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
			try {
				typeface = Typeface.createFromAsset(ctx.getAssets(), "fonts/" + fontFile);
			} catch (RuntimeException e) {
				Log.w(TAG, "Font " + fontFile + " not found, using the system font", e);
				typeface = Typeface.defaultFromStyle(BOLD_FONT.equals(fontFile) ? Typeface.BOLD : Typeface.NORMAL);
			}
			sCache.put(fontFile, typeface);
		}
		return typeface;
	}
}

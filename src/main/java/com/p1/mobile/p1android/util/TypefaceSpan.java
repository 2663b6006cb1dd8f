/*
 * A text span that loads its font once through P1TypefaceManager's shared cache, then sets it on
 * the paint both when text is measured and when it is drawn.
 */
package com.p1.mobile.p1android.util;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import com.p1.mobile.p1android.ui.widget.P1TypefaceManager;

/**
 * Draws its text in a font from assets/fonts, e.g. new TypefaceSpan(ctx, "HelveticaNeueLight.ttf").
 */
public class TypefaceSpan extends MetricAffectingSpan {

    private final Typeface mTypeface;

    public TypefaceSpan(Context context, String fontFileName) {
        mTypeface = P1TypefaceManager.getTypeface(context, fontFileName);
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        // Drawing and measuring share one method, so line widths and breaks match the font drawn.
        apply(tp);
    }

    @Override
    public void updateMeasureState(TextPaint p) {
        apply(p);
    }

    private void apply(TextPaint paint) {
        paint.setTypeface(mTypeface);
        // Adds subpixel positioning on top of the paint's existing flags.
        paint.setFlags(paint.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }
}

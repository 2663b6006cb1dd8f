/*
 * Builds styled text for comments and picture captions. Entity ranges in the text get clickable,
 * colored spans, and captions can add a grey venue suffix. appendEntityText maps entity offsets,
 * which count code points, to char indexes in the NFC-normalized text, then attaches one
 * ClickableEntitySpan for each entity that is in range. Clicking a hashtag span hands its id to
 * the supplied HashtagPicturesActivityStarter.
 */
package com.p1.mobile.p1android.ui.helpers;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;

import com.p1.mobile.p1android.P1Application;
import com.p1.mobile.p1android.R;
import com.p1.mobile.p1android.content.FreetextEntity;
import com.p1.mobile.p1android.content.IdTypePair;

import java.text.Normalizer;
import java.util.List;

public abstract class SpannableStringFactory {
	public static final String TAG = SpannableStringFactory.class.getSimpleName();
	
	/**
	 * Implemented by the caller, so a span click can open hashtag pictures without this class
	 * knowing which screen does it.
	 */
	public static interface HashtagPicturesActivityStarter {
		public void startHashtagPicturesActivity(final String hashtagId);
	}
	
	public static SpannableStringBuilder createComment(final String text, final List<FreetextEntity> freetextEntities, final HashtagPicturesActivityStarter activityStarter) {
		SpannableStringBuilder builder = new SpannableStringBuilder();
		appendEntityText(builder, text, freetextEntities, activityStarter, false);
		return builder;
	}
	
	public static SpannableStringBuilder createCaption(final String text, final String venue, final List<FreetextEntity> freetextEntities, final HashtagPicturesActivityStarter activityStarter) {
		// Without the flag the plain, shadowless hashtag color is used.
		return createCaption(text, venue, freetextEntities, activityStarter, false);
	}
	
	public static SpannableStringBuilder createCaption(final String text, final String venue, final List<FreetextEntity> freetextEntities, final HashtagPicturesActivityStarter activityStarter, boolean withShadow) {
		SpannableStringBuilder builder = new SpannableStringBuilder();
		appendEntityText(builder, text, freetextEntities, activityStarter, withShadow);
		// The venue is appended after the entity text, so the span indexes already set are not
		// shifted.
		appendVenue(builder, venue);
		return builder;
	}
	
	private static void appendEntityText(SpannableStringBuilder builder, final String text, final List<FreetextEntity> freetextEntities, final HashtagPicturesActivityStarter activityStarter, boolean withShadow) {
		// With no text or no entity list nothing is appended, so a later venue gets no " - "
		// separator.
		if (text == null || freetextEntities == null) {
			return;
		}
		// Spans are set against the normalized string, because that is the string the builder
		// holds.
		final String normalizedText = Normalizer.normalize(text, Normalizer.Form.NFC);
		builder.append(normalizedText);

		// maps code point indexes to their char index in the string
		final int[] normalizedCharIndecies = new int[normalizedText.length()];
		int index = 0;
		int offset = 0;
		// For "a", a surrogate pair and then "b", the loop fills 0, 1 and 3 and index ends at 3;
		// the second half of the pair only decrements offset.
		for (int i=0; i<normalizedCharIndecies.length;i++) {
			if (offset == 0) {
				offset = Character.charCount(normalizedText.codePointAt(i)) -1; // number of extra chars in this code point
				normalizedCharIndecies[index] = i;
				index++;
			}
			else {
				offset--;
			}
		}
		
		for(FreetextEntity fte:freetextEntities) {
			final int startIndex = fte.getOffset();
			final int endIndex = startIndex + fte.getCount();
			// Entities that are empty, start below zero or run past the last code point are not
			// styled; endIndex == index is allowed because endIndex is exclusive.
			if (endIndex <= 0 || endIndex > index || startIndex < 0) {
				// Skip hidden entities.
				continue;
			}
			// Converts the code-point range to char indexes through the table, so in the example
			// above offset 1 with count 2 gives chars 1 to 4.
			builder.setSpan(new ClickableEntitySpan(fte.getResource(), activityStarter, withShadow), normalizedCharIndecies[startIndex], normalizedCharIndecies[endIndex - 1] + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}

	private static void appendVenue(SpannableStringBuilder builder, String venueName) {
		if (venueName == null || venueName.isEmpty()) {
			// skip if venue is null or empty
			return;
		}
		final Context appContext = P1Application.getP1ApplicationContext();
		int start = builder.length();
		// The separator is added only when text comes before the venue, and start is taken before
		// it so the separator is grey too.
		if (builder.length() != 0) {
			builder.append(" - ");
		}
		builder.append(venueName);
		builder.setSpan(new ForegroundColorSpan(appContext.getResources().getColor(R.color.gray)), start,	builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	}

	////////////////////////////////////////
	// Private classes:
	////////////////////////////////////////
	private static class ClickableEntitySpan extends ClickableSpan {
		private IdTypePair mIdType;
		private HashtagPicturesActivityStarter mActivityStarter;
		private boolean mWithShadow;
		
		@Override
		public void updateDrawState(TextPaint ds) {
			// Hashtags are marked by color alone, without an underline.
			ds.setUnderlineText(false);
			if (mWithShadow) {
				ds.setShadowLayer(1, 2, 2, P1Application.getP1ApplicationContext().getResources().getColor(R.color.black_thick_translucent));
				ds.setColor(P1Application.getP1ApplicationContext().getResources().getColor(R.color.hashtag_light));
			}
			else {
				ds.setColor(P1Application.getP1ApplicationContext().getResources().getColor(R.color.hashtag));		
			}
		}

		public ClickableEntitySpan(final IdTypePair idType, final HashtagPicturesActivityStarter activityStarter, boolean withShadow) {
			mIdType = idType;
			mActivityStarter = activityStarter;
			mWithShadow = withShadow;
		}

		@Override
		public void onClick(View v) {
			Log.w(TAG, "onClick");
			// Only hashtag entities are handled; any other type throws IllegalArgumentException
			// when clicked.
			switch(mIdType.type) {
			case HASHTAG:
				mActivityStarter.startHashtagPicturesActivity(mIdType.id);
				break;
			default:
				throw new IllegalArgumentException();
			}
		}
	}
}

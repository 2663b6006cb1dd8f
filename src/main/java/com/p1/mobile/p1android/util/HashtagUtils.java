package com.p1.mobile.p1android.util;

import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.Spanned;
import android.util.Log;

import com.p1.mobile.p1android.content.FreetextEntity;
import com.p1.mobile.p1android.content.IdTypePair;
import com.p1.mobile.p1android.ui.widget.HashtagSpan;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Tools to handle Hashtags
 */
public class HashtagUtils {
    public static final String TAG = HashtagUtils.class.getSimpleName();

    /**
     * Pattern for a valid hashtag.
     */
    static private final Pattern sHashtagPattern = Pattern.compile("^[#＃][\\p{L}\\p{N}_]{1,30}$");
    /**
     * Same characters and length limit as the hashtag body, but with no sign and no anchors. It is
     * used with matches(), so the whole input must be 1 to 30 letters, digits or underscores.
     */
    static private final Pattern sHashtagSubstirngPattern = Pattern.compile("[\\p{L}\\p{N}_]{1,30}");
    /**
     * Matches only a single ASCII or fullwidth sign on its own.
     */
    static private final Pattern sSharpCharacter = Pattern.compile("([#＃])");

    static public boolean isValidHashtag(CharSequence p) {
        return sHashtagPattern.matcher(p).matches();
    }

    static public boolean isPartialHashtag(CharSequence p) {
        // A lone sign also counts, so text the user has only started typing as "#" is accepted
        // before any body exists.
        return isValidHashtag(p) || sSharpCharacter.matcher(p).matches();
    }

    /**
     * Replaces all Chinese #s with Normal ones.
     *
     * @param e The Editable to change
     */
    public static void replaceChineseHashsigns(Editable e) {

        // Each pass swaps one char for one char, so no other indices shift and searching from the
        // start again stays correct. Text with no fullwidth sign skips the loop.
        while (e.toString().indexOf("＃") != -1) {
            e.replace(e.toString().indexOf("＃"), e.toString().indexOf("＃") + 1, "#");
        }
    }

    public static boolean isValidSubstring(CharSequence s) {
        return sHashtagSubstirngPattern.matcher(s).matches();
    }

    /**
     * Intersection of two hashtag arrays. Will match based on value
     *
     * @param set1
     * @param set2
     * @return The spans that exist both in set1 and set2
     */
    public static HashtagSpan[] intersection(HashtagSpan[] set1, HashtagSpan[] set2) {
        // Keeps each non-null span of set1 that equals some span in set2, in set1 order. A span is
        // added once per equal entry in set2, so duplicates in set2 repeat it in the result.
        ArrayList<HashtagSpan> newSet = new ArrayList<HashtagSpan>();

        for (HashtagSpan span1 : set1) {

            if (span1 != null) {

                for (HashtagSpan span2 : set2) {

                    if (span1.equals(span2)) {
                        newSet.add(span1);
                    }
                }
            }
        }

        return newSet.toArray(new HashtagSpan[newSet.size()]);
    }

    public static class HashtagFilter implements InputFilter {

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

            // Returning null accepts the input as is, and an empty source (a deletion) always
            // passes. Any other insertion is dropped whole if one char is outside the body pattern
            // or it is longer than 30 chars.
            if (source.length() == 0 || HashtagUtils.isValidSubstring(source)) {
                return null;
            }

            return "";
        }
    }

    public static List<FreetextEntity> getEntities(final Spannable fullText) {

        final HashtagSpan[] spans = fullText.getSpans(0, fullText.length(), HashtagSpan.class);

        Log.d(TAG, "isNormalized " + Normalizer.isNormalized(fullText, Normalizer.Form.NFC));
        final boolean isNormalized = Normalizer.isNormalized(fullText, Normalizer.Form.NFC);

        final List<FreetextEntity> tags = new ArrayList<FreetextEntity>();

        final String normalizedText = Normalizer.normalize(fullText, Normalizer.Form.NFC);

        // Maps each char index of the normalized text to its code point index
        int[] javaToNormal = new int[normalizedText.length()];

        // Fills javaToNormal with the code point index of each char. cp counts the low surrogates
        // still to skip. Example: "a😀b" is four chars and maps to 0, 1, 1, 2.
        int cp = 0;
        int normalIndex = 0;
        for (int i = 0; i < javaToNormal.length; i++) {
            if(cp == 0) {
                cp = Character.charCount(Character.codePointAt(normalizedText, i)) - 1;
                normalIndex++;
            }
            else if(cp > 0) {
                cp--;
            }
            javaToNormal[i] = normalIndex-1;
        }

        for (HashtagSpan span : spans) {

            final int startTmp = fullText.getSpanStart(span);
            final int endTmp = fullText.getSpanEnd(span);

            final int spanLength = endTmp - startTmp;

            // Ignore invalid spans
            if (spanLength > 1) {

                // Normalized on its own so it can be searched in normalizedText. startTmp is a
                // raw-text index and only serves as the starting guess, because normalization can
                // shift positions.
                final String hashtagString = Normalizer.normalize(fullText.subSequence(startTmp, endTmp), Normalizer.Form.NFC);

                FreetextEntity tmpEntity = findEntityInNormalizedString(normalizedText, hashtagString, startTmp, javaToNormal);

                if (tmpEntity != null) {
                    tags.add(tmpEntity);
                }
            }
        }

        // The difference counts spans that gave no entity, including those skipped for being too
        // short.
        FlurryLogger.logCaptionNormalization(isNormalized, spans.length, spans.length - tags.size(), fullText.toString());
        Log.d(TAG, "Spans count: " + spans.length + " tags count: " + tags.size());

        return tags;
    }

    public static FreetextEntity findEntityInNormalizedString(String string, String hashtagString, int offset,int[] lengthLookup) {

        final int hashtagStringLength = hashtagString.length();
        // Each pass widens the window by one char on both sides, so a match up to 4 chars away
        // from offset is found. Anything further gives null.
        final int maxSearchLength = 5;
        int startCutoffPoint;
        int endCutoffPoint;

        String substringToSearch;

        for (int i = 0; i < maxSearchLength; ++i) {

            // Check to see if i is a substring of the String. If not then increase length and search again
            startCutoffPoint = offset - i;
            if (startCutoffPoint < 0) {
                startCutoffPoint = 0;
            }

            endCutoffPoint = offset + hashtagStringLength + i;
            substringToSearch = safeSubstring(string, startCutoffPoint, endCutoffPoint);

            if (substringToSearch.contains(hashtagString)) {

                // Found a substring
                // First let's find the hashtag without any regex around
                final int indexOfHashtagString = substringToSearch.indexOf(hashtagString) + startCutoffPoint;

                // Test if the accurate hashtag has been found
                if (string.substring(indexOfHashtagString, indexOfHashtagString + hashtagStringLength).equals(hashtagString)) {
                    // We have found the entity, test to see if it's valid
                    final String validationString = string.substring(indexOfHashtagString, indexOfHashtagString + hashtagStringLength);
                    if (isValidHashtag(validationString)) {
                    	// Offset and length are in code points via the lookup: the last char's
                    	// index minus the first's, plus one. Example: "#a😀" at 0 has lookup 0, 1,
                    	// 2, 2, giving length 3. The id text leaves out the sign.
                    	return new FreetextEntity(
                    			lengthLookup[indexOfHashtagString],
                    			lengthLookup[indexOfHashtagString + hashtagStringLength - 1] - lengthLookup[indexOfHashtagString] + 1,
                    			new IdTypePair(string.substring(indexOfHashtagString + 1, indexOfHashtagString + hashtagStringLength),
                                IdTypePair.Type.HASHTAG)
                    			);
                    }
                }
            }
        }

        return null;
    }

    /**
     * Both ends are clamped to the string length.
     */
    private static String safeSubstring(String string, int start, int end) {
        final int maxEndPoint = string.length();
        end = end > maxEndPoint ? maxEndPoint : end;
        start = start > end ? end : start;
        return string.substring(start, end);
    }

    /**
     * Get an array of hashtag spans without the spans adjacent to the cursor.
     *
     * @param editable       The editable to sample
     * @param selectionStart Selection start
     * @param selectionEnd   Selection end
     * @return a HashtagSpan[] containing the spans according to the input
     * <p/>
     * When the selection is a cursor (start equals end), spans that start or end exactly at the cursor
     * are left out so that the span doesn't grow accidentally.
     *
     */
    public static HashtagSpan[] getSpansWithoutAdjacent(Spannable editable, int selectionStart, int selectionEnd) {
        HashtagSpan[] spans = editable.getSpans(selectionStart, selectionEnd, HashtagSpan.class);

        if (spans.length == 0) {
                /* There are too few to work with */
            return spans;
        } else if (selectionStart != selectionEnd) {
            // A range is selected, no filtering needed
            return spans;
        }

        // Spans that would grow are those that have span start or span end next to our cursor

        int bad = 0;
        for (HashtagSpan span : spans) {
            // With a cursor, a span starting or ending right at it would be extended by typing
            // there, so it is left out.
            if (editable.getSpanStart(span) == selectionEnd || editable.getSpanEnd(span) == selectionStart) {
                ++bad;
            }
        }

        if (bad == 0) {
            return spans;
        }

        // bad was counted with the same test, so the array is filled exactly.
        HashtagSpan[] newSpans = new HashtagSpan[spans.length - bad];

        int kept = 0;

        for (HashtagSpan span : spans) {
            if (editable.getSpanStart(span) == selectionEnd || editable.getSpanEnd(span) == selectionStart) {
                // Don't add this bad span
                continue;
            } else {
                ++kept;
                newSpans[kept - 1] = span;
            }
        }

        spans = newSpans;

        return spans;
    }

    public static CharSequence getTextOfHashtag(Spanned text, HashtagSpan span) {
        // Skips the first char of the span, taken to be the sign.
        return text.subSequence(text.getSpanStart(span) + 1, text.getSpanEnd(span));
    }
}

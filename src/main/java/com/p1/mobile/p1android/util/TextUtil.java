/*
 * Text helpers that strip non-digits from a string, shorten an ellipsized count in a TextView by
 * one unit step, and build a string styled with a bundled typeface.
 */
package com.p1.mobile.p1android.util;

import android.content.Context;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.util.Log;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextUtil {

    private static final char THOUSANDS_SIGN = 'K';
    private static final char MILLIONS_SIGN = 'M';
    private static final int FOLLOW_ROUND_NUMBER = 1000;

    private static final String TAG = TextUtil.class.getSimpleName();

    /**
     * Removes every character other than ASCII digits, e.g. "+1 (555)" gives "1555".
     */
    public static String removeNonNumerics(String p) {
        Pattern pattern = Pattern.compile("[^0-9]");
        Matcher matcher = pattern.matcher(p);
        return matcher.replaceAll("");
    }

    /**
     * Acts only once the view has a layout and its first line is ellipsized; the count is rounded
     * to whole thousands and the unit steps up, so "12345" becomes "12K" and "1500K" becomes "2M".
     */
    public static void roundFollowNumber(TextView tv) {
        Layout layout = tv.getLayout();

        char lastCharacter = tv.getText().toString().charAt(tv.getText().toString().length() - 1);
        // If the text is ellipsized and not already in millions
        if ( lastCharacter != MILLIONS_SIGN
                 && layout != null
                && layout.getEllipsisCount(0) > 0) {
            boolean isNumberInThousands = (lastCharacter == THOUSANDS_SIGN);

            // Remove the unit word from the string
            try {
                String numberString;
                if(isNumberInThousands) {
                    numberString = tv.getText().toString().substring(0, tv.getText().toString().length() - 1);
                } else {
                    numberString = tv.getText().toString();
                }
                // Text with any other non-digit character throws NumberFormatException, which is
                // logged and leaves the text unchanged.
                long number = Long.parseLong(numberString);
                if (number >= FOLLOW_ROUND_NUMBER) {
                    // Rounding
                    tv.setText(((number + FOLLOW_ROUND_NUMBER / 2) / FOLLOW_ROUND_NUMBER) + "");
                    tv.setText(tv.getText() + "" + (isNumberInThousands ? MILLIONS_SIGN : THOUSANDS_SIGN));
                }
            } catch (NumberFormatException e) {
                Log.e(TAG, "Error when rounding number.", e);
            }
        }
    }
    
    /**
     * TypefaceSpan here is the package's own class, taking a Context and a font file name; the
     * span covers the whole text.
     */
    public static SpannableString getActionBarStyledText(Context ctx, String text) {
    	SpannableString st = new SpannableString(text);
    	st.setSpan(new TypefaceSpan(ctx, "HelveticaNeueLight.ttf"), 0, st.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    	return st;
    }
}

package com.p1.mobile.p1android.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChineseRegexUtil {
    
	/** Variables */
	
	private static String mChineseRegEx = "[\\u4e00-\\u9fa5]";	
	private static Pattern mPattern = Pattern.compile(mChineseRegEx);
	
	/** Public methods */
	
	// Check if a name contains any Chinese character
    public static boolean containsChinese(String name){
         // True if at least one character lies in U+4E00..U+9FA5; a single match is enough.
         Matcher matcher = mPattern.matcher(name);
        if(matcher.find()){
            return true;
        }
         return false;
     }    
}

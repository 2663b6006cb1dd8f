package com.p1.mobile.p1android.util;

import java.util.Calendar;

public class DateUtil {
	
	/** Constants */
	
	private final static int DEFAULT_AGE = 23;
	private final static int MIN_AGE = 13;  // the minimum age for join
	
	/** Public methods */
	
    /**
     * Default birthday: January 1st of the year DEFAULT_AGE years ago.
     */
    public static Calendar getDefaultBirthdate() {
        final Calendar date = Calendar.getInstance();
        // In year Y this gives January 1 of Y-23, keeping the current time of day.
        date.set(date.get(Calendar.YEAR) - DEFAULT_AGE, Calendar.JANUARY, 1);
        return date;
    }
    
    /**
     * The youngest allowed birthday, 13 years ago
     *
     */
    public static Long getYoungestBirthdate() {
    	final Calendar date = Calendar.getInstance();
        // Keeps today's month, day and time, so someone turning 13 today sits exactly on the
        // limit.
        date.set(Calendar.YEAR, date.get(Calendar.YEAR) - MIN_AGE);
        
        return date.getTimeInMillis();
    }
}

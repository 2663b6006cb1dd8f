package com.p1.mobile.p1android.content;

import java.util.Locale;

/**
 * Which pictures a browse list holds: all, or those of one hashtag (lower case). Equal filters
 * give the same list id.
 */
public class BrowseFilter {
    private static final String ID_PREFIX = "browse";

    private final String mHashtag;

    public BrowseFilter() {
        mHashtag = null;
    }

    public BrowseFilter(String hashtag) {
        mHashtag = hashtag.toLowerCase(Locale.US);
    }

    /**
     * The filter that getId encoded.
     */
    public static BrowseFilter fromId(String id) {
        if (id.startsWith(ID_PREFIX + ":")) {
            return new BrowseFilter(id.substring(ID_PREFIX.length() + 1));
        }
        return new BrowseFilter();
    }

    /**
     * Null for all pictures.
     */
    public String getHashtag() {
        return mHashtag;
    }

    public String getId() {
        return mHashtag == null ? ID_PREFIX : ID_PREFIX + ":" + mHashtag;
    }
}

/*
 * Content object for one hashtag, keyed by its name. Its only data is a usage count, read and
 * written through HashtagIOSession.
 */
package com.p1.mobile.p1android.content;

import android.util.Log;

public class Hashtag extends Content {
    public static final String TYPE = "hashtag";
    public static final String TAG = Hashtag.class.getSimpleName();
    /**
     * The sentinel value -1 marks a count that has not been set yet.
     */
    public static final int UNKNOWN_COUNT = -1;

    /**
     * The count stays UNKNOWN_COUNT until setCount is called, so readers should check for -1
     * before showing or summing it.
     */
    private int mCount = UNKNOWN_COUNT;

    /**
     * The hashtag name becomes the Content id.
     */
    protected Hashtag(String name) {
        super(name);
        mIOSession = new HashtagIOSession();
        Log.d(TAG, "Hashtag created");
    }

    @Override
    public HashtagIOSession getIOSession() {
        return (HashtagIOSession) super.getIOSession();
    }

    public class HashtagIOSession extends ContentIOSession {

        @Override
        public String getType() {
            return TYPE;
        }

        public void setCount(int count) {
            Hashtag.this.mCount = count;
        }

        public int getCount() {
            return Hashtag.this.mCount;
        }
    }
}

/*
 * Fixed record of a span in free text, given as a start offset and a character count, linked to an
 * IdTypePair resource; the values are set once in the constructor and only read afterwards.
 */
package com.p1.mobile.p1android.content;

import android.util.Log;

public class FreetextEntity {
    public static final String TAG = FreetextEntity.class.getSimpleName();
    private int mOffset;
    private int mCount;
    private IdTypePair mResource;

    public FreetextEntity(int offset, int count, IdTypePair resource) {
        // The log message reads resource.id before any field is assigned, so a null resource
        // throws NullPointerException and no entity is built.
        Log.d(TAG, "Created FreetextEntity with offset: " + offset + " count: " + count + " and text: " + resource.id);
        mOffset = offset;
        mCount = count;
        mResource = resource;
    }

    public int getOffset() {
        return mOffset;
    }

    public int getCount() {
        return mCount;
    }

    public IdTypePair getResource() {
        return mResource;
    }
}

/*
 * Anything a tag can point to, exposing only a tag title.
 */
package com.p1.mobile.p1android.io.model.tags;

public interface TagEntity {
    public String getTagTitle();
}

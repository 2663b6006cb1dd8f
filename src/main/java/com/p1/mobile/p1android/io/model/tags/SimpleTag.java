/*
 * A tag with a title, a linked TagEntity and a float X/Y location.
 */
package com.p1.mobile.p1android.io.model.tags;

public interface SimpleTag {

    String getTitle();

    void setEntity(TagEntity pTagEntity);

    TagEntity getEntity();

    float getLocationX();

    float getLocationY();
}

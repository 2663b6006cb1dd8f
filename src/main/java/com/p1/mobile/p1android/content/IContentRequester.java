/*
 * Callback contract for objects told when a Content changes, with two nested interfaces for
 * releasing child requesters and timers.
 */
package com.p1.mobile.p1android.content;

public interface IContentRequester {
    void contentChanged(Content content);

    public static interface IChildContentRequester {
        void removeChildRequestors();

    }

    public static interface IhasTimers {
        void removeTimer();
    }
}

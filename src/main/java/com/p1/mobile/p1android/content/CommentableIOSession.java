package com.p1.mobile.p1android.content;

/**
 * Common view of sessions whose content can be commented on: pictures and shares.
 */
public interface CommentableIOSession {
    public abstract String getOwnerId();

    /**
     * Removes the id locally, so views update before the server answers.
     */
    public abstract void removeComment(String commentId);

    public abstract void close();
}

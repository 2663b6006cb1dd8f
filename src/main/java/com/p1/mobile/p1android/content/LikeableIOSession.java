/*
 * Contract for sessions of content that can be liked. It covers the current user's like flag, a
 * total like count that can be set or stepped up and down, the ids of users who liked, and whether
 * more likes exist. It also tracks a counter of unfinished user modifications and the time of the
 * last API request, which can be refreshed or cleared.
 */
package com.p1.mobile.p1android.content;

import java.util.List;

public interface LikeableIOSession {
    public abstract String getType();

    public abstract String getId();

    public abstract void setHasLiked(boolean hasLiked);

    public abstract boolean hasLiked();

    public abstract void incrementUnfinishedUserModifications();

    public abstract void decrementUnfinishedUserModifications();

    public abstract void setTotalLikes(int totalLikes);

    public abstract void incrementTotalLikes();

    public abstract void decrementTotalLikes();

    public abstract int getTotalLikes();

    public abstract boolean hasMoreLikes();

    public abstract List<String> getLikeUserIds();

    public abstract boolean isValid();

    public abstract void close();

    public abstract long getLastAPIRequest();

    public abstract void refreshLastAPIRequest();

    public abstract void clearLastAPIRequest();
}

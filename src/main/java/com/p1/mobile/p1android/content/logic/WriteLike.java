/*
 * Toggles the logged-in user's like on any content whose IO session is a LikeableIOSession. The
 * like flag, total and liker list change in one session, with the unfinished-modification count
 * raised. A PUT for a like or a DELETE for an unlike is then queued on the network handler. The
 * runnable lowers the count and notifies listeners whether or not the request worked.
 */
package com.p1.mobile.p1android.content.logic;

import android.util.Log;

import com.p1.mobile.p1android.content.Content;
import com.p1.mobile.p1android.content.ContentHandler;
import com.p1.mobile.p1android.content.LikeableIOSession;
import com.p1.mobile.p1android.net.Network;
import com.p1.mobile.p1android.net.NetworkUtilities;

public class WriteLike {

    public static final String TAG = WriteLike.class.getSimpleName();

    /**
     * Flips the like locally first, then sends it on the network handler. Requests run in order
     * there, so two quick toggles reach the server as a like and an unlike.
     */
    public static void toggleLike(final Content likeableContent) {
        final boolean liked;
        final String url;
        String me = NetworkUtilities.getLoggedInUserId();
        // The cast throws ClassCastException for content whose session is not likeable.
        LikeableIOSession io = (LikeableIOSession) likeableContent.getIOSession();
        try {
            // The new state is the opposite of the cached one: if hasLiked is false, liked becomes
            // true, the total goes up by 1 and the user is put first among the likers.
            liked = !io.hasLiked();
            io.setHasLiked(liked);
            if (liked) {
                io.incrementTotalLikes();
                io.getLikeUserIds().add(0, me);
            } else {
                io.decrementTotalLikes();
                // List.remove(Object) takes out only the first matching id, if there is one.
                io.getLikeUserIds().remove(me);
            }
            io.incrementUnfinishedUserModifications();
            // The URL is the same for a like and an unlike; only the HTTP method differs.
            url = ReadContentUtil.netFactory.createLikeRequest(io.getType(), io.getId());
        } finally {
            io.close();
        }
        likeableContent.notifyListeners();

        ContentHandler.getInstance().getNetworkHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    Network network = NetworkUtilities.getNetwork();
                    if (liked) {
                        network.makePutRequest(url, null);
                    } else {
                        network.makeDeleteRequest(url);
                    }
                } catch (Exception e) {
                    // A failed request is only logged; the local toggle is not undone.
                    Log.e(TAG, "Failed to like/unlike", e);
                } finally {
                    LikeableIOSession io = (LikeableIOSession) likeableContent.getIOSession();
                    try {
                        io.decrementUnfinishedUserModifications();
                    } finally {
                        io.close();
                    }
                    likeableContent.notifyListeners();
                }
            }
        });
    }
}

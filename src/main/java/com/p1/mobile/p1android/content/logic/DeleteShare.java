/*
 * Deletes a share with the same two-stage pattern as pictures. preDelete takes it out of the feed,
 * marks it invalid and clears related notifications. postDelete runs once the DELETE request has
 * gone through. postDelete removes the share from the feed again and unlinks each of its pictures
 * from its owner's picture list through DeletePicture, which also marks each picture invalid.
 * DeletePicture.postDelete calls this class's postDelete when a share loses its last picture, and
 * that path skips both preDelete and the network request for the share.
 */
package com.p1.mobile.p1android.content.logic;

import android.util.Log;

import com.p1.mobile.p1android.content.Content;
import com.p1.mobile.p1android.content.ContentHandler;
import com.p1.mobile.p1android.content.Feed;
import com.p1.mobile.p1android.content.IdTypePair;
import com.p1.mobile.p1android.content.Picture;
import com.p1.mobile.p1android.content.Share;
import com.p1.mobile.p1android.content.background.RetryRunnable;
import com.p1.mobile.p1android.net.Network;
import com.p1.mobile.p1android.net.NetworkUtilities;

public class DeleteShare {
    public static final String TAG = DeleteShare.class.getSimpleName();

    public static void deleteShare(String shareId) {
        deleteShare(ContentHandler.getInstance().getShare(shareId, null));
    }

    public static void deleteShare(final Share share) {
        preDelete(share);

        ContentHandler.getInstance().getLowPriorityNetworkHandler().post(new RetryRunnable() {

            @Override
            public void run() {
                String deleteRequest;
                // Only the id is read under the session, and the session is closed before the
                // request starts.
                Content.ContentIOSession io = share.getIOSession();
                try {
                    deleteRequest = ReadContentUtil.netFactory.createShareRequest(io.getId());
                } finally {
                    io.close();
                }
                
                try {
                    Network network = NetworkUtilities.getNetwork();
                    network.makeDeleteRequest(deleteRequest);
                    // An exception from the local cleanup is caught here too, so it also leads to
                    // retry().
                    postDelete(share);
                } catch (Exception e) {
                    Log.e(TAG, "Failed deleting", e);
                    retry();
                }
            }

            @Override
            protected void failedLastRetry() {
                super.failedLastRetry();
                Log.e(TAG, "Failed last delete retry");
            }
        });
    }

    /**
     * The share is removed from the feed while its session is open and before it is marked
     * invalid.
     */
    protected static void preDelete(Share share) {
        Share.ShareIOSession io = share.getIOSession();
        try {
            removeFromFeed(io.getId());
            
            io.setValid(false);

        } finally {
            io.close();
        }
        share.notifyListeners();
        WriteNotification.removeNotificationsRelatedTo(new IdTypePair(share));
    }

    protected static void failedDelete() {
    }
    
    /**
     * The feed removal is repeated, so the share leaves the feed even when DeletePicture reaches
     * this method without preDelete having run.
     */
    protected static void postDelete(Share share) {
        Share.ShareIOSession io = share.getIOSession();
        try {
            removeFromFeed(io.getId());
            
            // Each picture is looked up with a null requester and unlinked from its owner's list
            // while this share's session stays open.
            for (String pictureId : io.getPictureIds()) {
                Picture picture = ContentHandler.getInstance().getPicture(pictureId, null);
                DeletePicture.removeFromUserPicturesList(picture);
            }

        } finally {
            io.close();
        }
        share.notifyListeners();
        WriteNotification.removeNotificationsRelatedTo(new IdTypePair(share));
    }
    
    /**
     * Feed listeners are notified on every call, even when preDelete has already removed the id.
     */
    private static void removeFromFeed(String shareId) {
        Feed feed = ContentHandler.getInstance().getFeed(null);
        Feed.FeedIOSession io = feed.getIOSession();
        try {
            io.getShareIdList().remove(shareId);
        }finally {
            io.close();
        }
        feed.notifyListeners();
    }
}

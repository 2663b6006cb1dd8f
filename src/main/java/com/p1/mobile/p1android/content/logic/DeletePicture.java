/*
 * Deletes a picture in two stages. preDelete marks it invalid, drops it from its owner's picture
 * list and removes related notifications before the request is sent. postDelete runs only after
 * the DELETE request returns without an exception. postDelete also detaches the picture from its
 * parent share, and if that leaves the share with no picture ids, it passes the share to
 * DeleteShare.postDelete. removeFromUserPicturesList(Picture) is the entry point DeleteShare uses
 * for each picture of a deleted share.
 */
package com.p1.mobile.p1android.content.logic;

import android.util.Log;

import com.p1.mobile.p1android.content.Content;
import com.p1.mobile.p1android.content.ContentHandler;
import com.p1.mobile.p1android.content.IdTypePair;
import com.p1.mobile.p1android.content.Picture;
import com.p1.mobile.p1android.content.Share;
import com.p1.mobile.p1android.content.UserPicturesList;
import com.p1.mobile.p1android.content.background.RetryRunnable;
import com.p1.mobile.p1android.net.Network;
import com.p1.mobile.p1android.net.NetworkUtilities;

public class DeletePicture {
    public static final String TAG = DeletePicture.class.getSimpleName();

    public static void deletePicture(String pictureId) {
        deletePicture(ContentHandler.getInstance().getPicture(pictureId, null));
    }

    public static void deletePicture(final Picture picture) {
        preDelete(picture);

        ContentHandler.getInstance().getLowPriorityNetworkHandler().post(new RetryRunnable() {

            @Override
            public void run() {
                String deleteRequest;
                // The id is read through a session that is closed before any network work, so no
                // session is held across the request.
                Content.ContentIOSession io = picture.getIOSession();
                try {
                    deleteRequest = ReadContentUtil.netFactory.createPictureRequest(io.getId());
                } finally {
                    io.close();
                }
                
                try {
                    Network network = NetworkUtilities.getNetwork();
                    network.makeDeleteRequest(deleteRequest);
                    // postDelete shares the try with the request, so an exception thrown during
                    // local cleanup is caught and retried just like a network failure.
                    postDelete(picture);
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
     * The picture is invalidated before the owner list is updated. Picture listeners and
     * notification removal run only after the session closes.
     */
    protected static void preDelete(Picture picture) {
        Picture.PictureIOSession io = picture.getIOSession();
        try {
            io.setValid(false);
            removeFromUserPicturesList(io.getId(), io.getOwnerId());

        } finally {
            io.close();
        }
        picture.notifyListeners();
        WriteNotification.removeNotificationsRelatedTo(new IdTypePair(picture));
    }
    
    /**
     * Runs on the network handler after the request succeeds. A picture with no parent share id is
     * only invalidated and notified again. The share branch also repeats the owner-list removal.
     */
    protected static void postDelete(Picture picture) {
        Picture.PictureIOSession io = picture.getIOSession();
        try {
            io.setValid(false);
            
            //If the picture belongs to a share, remove it from the share and delete the share once it is empty
            if (io.getParentShareId() != null) {
                Share modifiedShare = ContentHandler.getInstance().getShare(io.getParentShareId(), null);
                Share.ShareIOSession shareIO = modifiedShare.getIOSession();
                try {
                    shareIO.getPictureIds().remove(io.getId());
                    
                    // Example: a share with picture ids [a, b] keeps [a] after b is deleted and
                    // survives. Deleting a then leaves [], and DeleteShare.postDelete runs while
                    // this share session is still open.
                    if (shareIO.getPictureIds().isEmpty()) {
                        DeleteShare.postDelete(modifiedShare);
                    }
                } finally {
                    shareIO.close();
                }
                // The share is notified after its session closes, whether or not it was just
                // emptied.
                modifiedShare.notifyListeners();
                
                removeFromUserPicturesList(io.getId(), io.getOwnerId());
            }

        } finally {
            io.close();
        }
        picture.notifyListeners();
        WriteNotification.removeNotificationsRelatedTo(new IdTypePair(picture));
    }

    /**
     * Also sets the picture invalid, so DeleteShare.postDelete invalidates each picture as it
     * unlinks it.
     */
    protected static void removeFromUserPicturesList(Picture picture) {
        Picture.PictureIOSession io = picture.getIOSession();
        try {
            io.setValid(false);
            removeFromUserPicturesList(io.getId(), io.getOwnerId());
        } finally {
            io.close();
        }
    }

    private static void removeFromUserPicturesList(String pictureId, String userId) {
        // Fetches the owner's list with a null requester, removes the id through its session, and
        // notifies the list's listeners once the session is closed.
        UserPicturesList list = ReadUserPictures.requestUserPicturesList(userId, null);
        UserPicturesList.UserPicturesListIOSession ioList = list.getIOSession();
        try {
            ioList.removePicture(pictureId);
        } finally {
            ioList.close();
        }
        list.notifyListeners();
    }
}

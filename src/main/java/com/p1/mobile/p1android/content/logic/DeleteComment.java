/*
 * Deletes a comment optimistically. The comment is marked invalid and removed from its parent
 * share or picture on the caller's thread. A DELETE request is then queued on the low-priority
 * network handler inside a RetryRunnable, which retries after any exception. Listeners of the
 * parent are notified at once, and so are those of the enclosing share when the parent picture has
 * one. canDeleteComment uses the same parent lookup to decide whether the logged-in user owns the
 * comment or its parent. Every IO session opened here is closed in a finally block.
 */
package com.p1.mobile.p1android.content.logic;

import android.util.Log;

import com.p1.mobile.p1android.content.Comment;
import com.p1.mobile.p1android.content.CommentableIOSession;
import com.p1.mobile.p1android.content.Content;
import com.p1.mobile.p1android.content.ContentHandler;
import com.p1.mobile.p1android.content.IdTypePair;
import com.p1.mobile.p1android.content.Picture;
import com.p1.mobile.p1android.content.Share;
import com.p1.mobile.p1android.content.background.RetryRunnable;
import com.p1.mobile.p1android.net.Network;
import com.p1.mobile.p1android.net.NetworkUtilities;

/**
 * Logic for deleting a comment.
 * 
 */
public class DeleteComment {
    public static final String TAG = DeleteComment.class.getSimpleName();

    /**
     * Local state changes before the request is posted. If every attempt fails, only a log line
     * records it, because nothing in this method puts the comment back.
     */
    public static void deleteComment(final Comment comment) {
        preDeleteComment(comment);

        ContentHandler.getInstance().getLowPriorityNetworkHandler().post(new RetryRunnable() {

            @Override
            public void run() {
                // The comment is final so the anonymous runnable can read its id later on the
                // handler's thread.
                String deleteRequest = ReadContentUtil.netFactory
                        .createCommentRequest(comment.getId());
                try {
                    Network network = NetworkUtilities.getNetwork();
                    network.makeDeleteRequest(deleteRequest);
                } catch (Exception e) {
                    Log.e(TAG, "Failed deleting", e);
                    // Any exception counts as a failed attempt, including one from getting the
                    // Network, and the attempt is handed back to RetryRunnable.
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
     * Reporting leaves local comment state unchanged and delegates entirely to WriteReport.
     */
    public static void reportComment(Comment comment) {
        WriteReport.postReport(comment);
    }

    /**
     * The comment is flagged invalid first. The parent's session is then opened and closed while
     * the comment's session is still held, so the two sessions nest.
     */
    private static void preDeleteComment(Comment comment) {
        Comment.CommentIOSession io = comment.getIOSession();
        try {
            io.setValid(false);

            IdTypePair parentIdType = io.getParent();
            Content parent = null;
            // Only shares and pictures are recognised as parents. For any other type the method
            // returns after invalidating the comment, with no parent to update or notify.
            if (parentIdType.type.equals(IdTypePair.Type.SHARE)) {
                parent = ContentHandler.getInstance().getShare(parentIdType.id, null);
            } else if (parentIdType.type.equals(IdTypePair.Type.PICTURE)) {
                parent = ContentHandler.getInstance().getPicture(parentIdType.id, null);
            } else {
                return;
            }

            // The cast requires that share and picture sessions both be CommentableIOSession.
            CommentableIOSession parentCommentable = (CommentableIOSession) parent.getIOSession();
            try {
                parentCommentable.removeComment(io.getId());
            } finally {
                parentCommentable.close();
            }

            // Notification runs after the parent session closes but while the comment session is
            // still open.
            propagatedNotifyListeners(parent);

        } finally {
            io.close();
        }
    }

    /**
     * Besides the parent's own listeners, this notifies the enclosing share's listeners when the
     * parent picture has a parent share id.
     */
    private static void propagatedNotifyListeners(Content parent) {
        parent.notifyListeners();

        if (parent instanceof Picture) {
            Picture.PictureIOSession io = ((Picture) parent).getIOSession();
            try {
                if (io.getParentShareId() != null) {
                    Share share = ContentHandler.getInstance().getShare(io.getParentShareId(), null);
                    share.notifyListeners();
                }
            } finally {
                io.close();
            }
        }
    }

    /**
     * Returns true when the logged-in user owns the comment, or else when that user owns the share
     * or picture it is attached to. Any other parent type gives false. Unlike deletion, it only
     * reads sessions and changes nothing.
     */
    public static boolean canDeleteComment(Comment comment) {
        Comment.CommentIOSession io = comment.getIOSession();
        try {
            if (io.getOwnerId().equals(NetworkUtilities.getLoggedInUserId())) {
                return true;
            }
            
            IdTypePair parentIdType = io.getParent();
            Content parent = null;
            if (parentIdType.type.equals(IdTypePair.Type.SHARE)) {
                parent = ContentHandler.getInstance().getShare(parentIdType.id, null);
            } else if (parentIdType.type.equals(IdTypePair.Type.PICTURE)) {
                parent = ContentHandler.getInstance().getPicture(parentIdType.id, null);
            } else {
                return false;
            }

            CommentableIOSession parentCommentable = (CommentableIOSession) parent.getIOSession();
            try {
                return parentCommentable.getOwnerId().equals(NetworkUtilities.getLoggedInUserId());
            } finally {
                parentCommentable.close();
            }
        } finally {
            io.close();
        }
    }

}

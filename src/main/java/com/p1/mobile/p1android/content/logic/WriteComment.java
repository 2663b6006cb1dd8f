/*
 * Posts a comment on a picture optimistically. A local Comment under a fake id is filled in, added
 * to the picture's comments and shown before any network call. The fake id is tracked for both the
 * comment and the picture, so when the POST returns, the tracker's update puts the server's id in
 * place in both. The request runs on the network handler as a RetryRunnable: each failure calls
 * retry, and after the last retry the comment is flagged failed instead of sending.
 */
package com.p1.mobile.p1android.content.logic;

import android.util.Log;

import com.google.gson.JsonObject;
import com.p1.mobile.p1android.content.Comment;
import com.p1.mobile.p1android.content.ContentHandler;
import com.p1.mobile.p1android.content.IContentRequester;
import com.p1.mobile.p1android.content.IdTypePair;
import com.p1.mobile.p1android.content.Picture;
import com.p1.mobile.p1android.content.background.RetryRunnable;
import com.p1.mobile.p1android.content.parsing.JsonFactory;
import com.p1.mobile.p1android.net.Network;
import com.p1.mobile.p1android.net.NetworkUtilities;

import java.util.Date;

public class WriteComment {

    public static final String TAG = WriteComment.class.getSimpleName();

    /**
     * Shows the comment at once under a fake id, first in the picture's comments, then posts it.
     * The server's id replaces the fake one everywhere; a final failure marks the comment failed.
     */
    public static void sendComment(final String text, final Picture picture,
            IContentRequester requester) {
        final String fakeId = FakeIdGenerator.getNextFakeId();
        final Comment comment = ContentHandler.getInstance().getComment(fakeId, null);
        // The requester follows the picture, whose comment list changes.
        ContentHandler.getInstance().getPicture(picture.getId(), requester);
        // Both objects are tracked because the picture's comment list holds the fake id too and
        // must be rewritten along with the comment itself.
        ContentHandler.getInstance().getFakeIdTracker().track(fakeId, comment);
        ContentHandler.getInstance().getFakeIdTracker().track(fakeId, picture);

        Comment.CommentIOSession io = comment.getIOSession();
        try {
            io.setValue(text);
            io.setOwnerId(NetworkUtilities.getLoggedInUserId());
            io.setParent(new IdTypePair(picture));
            io.setCreatedTime(new Date());
            io.setSending(true);
            // Marked valid and sending at once, so the comment can be shown with its text, owner
            // and time while the POST is pending.
            io.setValid(true);
        } finally {
            io.close();
        }
        Picture.PictureIOSession pictureIO = picture.getIOSession();
        try {
            pictureIO.addComment(fakeId);
        } finally {
            pictureIO.close();
        }
        // Listeners are told only after both sessions are closed.
        comment.notifyListeners();
        picture.notifyListeners();

        ContentHandler.getInstance().getNetworkHandler().post(new RetryRunnable() {
            @Override
            public void run() {
                // The picture id is read when run executes, not when the comment was made.
                String request = ReadContentUtil.netFactory.createPostCommentRequest(picture.getId());
                try {
                    Network network = NetworkUtilities.getNetwork();
                    JsonObject data = network.makePostRequest(request,
                            JsonFactory.createCommentJson(text)).getAsJsonObject("data");
                    // The real id is the "id" of the first entry in "comments"; if that array or
                    // entry is missing, the exception is caught below and leads to a retry.
                    String realId = data.getAsJsonArray("comments").get(0).getAsJsonObject()
                            .get("id").getAsString();
                    // The id is swapped before parsing, so the server's comment lands in this one.
                    ContentHandler.getInstance().getFakeIdTracker().update(fakeId, realId);
                    ReadContentUtil.saveAllObjects(data);

                    Comment.CommentIOSession io = comment.getIOSession();
                    try {
                        io.setSending(false);
                    } finally {
                        io.close();
                    }
                    comment.notifyListeners();
                } catch (Exception e) {
                    Log.e(TAG, "Failed sending comment", e);
                    // Hands the next attempt to RetryRunnable; once retries run out,
                    // failedLastRetry runs instead.
                    retry();
                }
            }

            @Override
            protected void failedLastRetry() {
                // RetryRunnable's own last-failure step runs before the comment is flagged.
                super.failedLastRetry();
                Comment.CommentIOSession io = comment.getIOSession();
                try {
                    io.setSending(false);
                    // The comment keeps its fake id and stays in the picture's list, now flagged
                    // failed.
                    io.setHasFailedNetworkOperation(true);
                } finally {
                    io.close();
                }
                comment.notifyListeners();
            }
        });
    }
}

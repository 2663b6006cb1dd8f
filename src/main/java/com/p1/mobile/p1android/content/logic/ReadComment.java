/*
 * Loads comments in two ways: a single comment by id, and pages of a picture's comments. A single
 * comment is fetched on the low-priority handler, guarded by the comment's own lastAPIRequest
 * mark. Comment pages run on the regular network handler, guarded by the static sFillingPictures
 * set. Both pass the server's "data" to ReadContentUtil.saveAllObjects, which fills and notifies
 * the comment objects. fillComments then appends unseen ids to the picture's comment list, stores
 * the total and notifies the picture.
 */
package com.p1.mobile.p1android.content.logic;

import android.util.Log;

import com.google.gson.JsonObject;
import com.p1.mobile.p1android.content.Comment;
import com.p1.mobile.p1android.content.ContentHandler;
import com.p1.mobile.p1android.content.IContentRequester;
import com.p1.mobile.p1android.content.Picture;
import com.p1.mobile.p1android.content.parsing.GenericParser;
import com.p1.mobile.p1android.net.Network;
import com.p1.mobile.p1android.net.NetworkUtilities;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ReadComment {

    public static final String TAG = ReadComment.class.getSimpleName();

    /**
     * Page size sent with each comments request; the offset is the count of real ids already held.
     */
    private static final int PAGINATION_LIMIT = 20;

    /**
     * Pictures whose comment page is in flight. The picture's own mark is not used, since a
     * picture fetch may hold it and the page would then be skipped.
     */
    private static final Set<String> sFillingPictures = new HashSet<String>();

    /**
     * A null id throws NullPointerException. An invalid comment is fetched unless its id is empty
     * or from FakeIdGenerator.
     */
    public static Comment requestComment(String commentId, IContentRequester requester) {
        if (commentId == null)
            throw new NullPointerException("Id must be non-null");

        // The requester is registered on the comment, so it is told when the fetch saves it.
        Comment result = ContentHandler.getInstance().getComment(commentId, requester);

        boolean valid;
        Comment.CommentIOSession io = result.getIOSession();
        try {
            valid = io.isValid();
        } finally {
            io.close();
        }

        if (!valid && !result.getId().isEmpty() && !FakeIdGenerator.isFakeId(result.getId())) {
            fetchComment(result);
        }
        return result;
    }

    private static void fetchComment(final Comment comment) {
        final boolean shouldGetComment;
        Comment.CommentIOSession io = comment.getIOSession();
        try {
            // The in-flight mark stops duplicate requests until run clears it.
            shouldGetComment = (io.getLastAPIRequest() == 0);
            if (shouldGetComment) {
                io.refreshLastAPIRequest();
            }
        } finally {
            io.close();
        }

        if (shouldGetComment) {
            ContentHandler.getInstance().getLowPriorityNetworkHandler().post(new Runnable() {
                @Override
                public void run() {
                    // The request is built on the network thread from the comment id.
                    String request = ReadContentUtil.netFactory.createGetCommentRequest(comment.getId());
                    try {
                        Network network = NetworkUtilities.getNetwork();
                        JsonObject data = network.makeGetRequest(request).getAsJsonObject("data");
                        ReadContentUtil.saveAllObjects(data);
                    } catch (Exception ex) {
                        // A failure is only logged; the mark is still cleared below, so a later
                        // request can retry.
                        Log.e(TAG, "Failed getting comment", ex);
                    } finally {
                        Comment.CommentIOSession io = comment.getIOSession();
                        try {
                            io.clearLastAPIRequest();
                        } finally {
                            io.close();
                        }
                    }
                }
            });
        }
    }

    /**
     * Loads the next, older page of the picture's comments and appends its ids after those held,
     * so the list stays newest first. A non-null requester is registered on the picture.
     */
    public static void fillComments(final Picture picture, IContentRequester requester) {
        if (requester != null) {
            // The returned picture is discarded; the call only registers the requester as a
            // listener on it.
            ContentHandler.getInstance().getPicture(picture.getId(), requester);
        }
        final String pictureId = picture.getId();
        // The set is touched by callers and by the network thread, so every access locks on it.
        synchronized (sFillingPictures) {
            // add returns false when the picture is already filling, so a second call returns
            // without posting.
            if (!sFillingPictures.add(pictureId)) {
                return;
            }
        }

        ContentHandler.getInstance().getNetworkHandler().post(new Runnable() {
            @Override
            public void run() {
                // Example: comment ids [fake, c1, c2] give offset 2, so the server is asked for
                // comments from the third on.
                int offset = 0;
                Picture.PictureIOSession io = picture.getIOSession();
                try {
                    // Comments still being sent are not on the server yet.
                    for (String id : io.getCommentIds()) {
                        if (!FakeIdGenerator.isFakeId(id)) {
                            offset++;
                        }
                    }
                } finally {
                    io.close();
                }

                String request = ReadContentUtil.netFactory.createGetCommentsRequest(pictureId,
                        offset, PAGINATION_LIMIT);
                try {
                    Network network = NetworkUtilities.getNetwork();
                    JsonObject resp = network.makeGetRequest(request);
                    JsonObject data = resp.getAsJsonObject("data");
                    ReadContentUtil.saveAllObjects(data);
                    // These ids come from the same "data" object that was just saved, so each id
                    // already maps to a parsed Comment.
                    List<String> ids = GenericParser.parseIds(data.getAsJsonArray("comments"));

                    io = picture.getIOSession();
                    try {
                        for (String id : ids) {
                            // An id already held, for instance after new comments shifted the
                            // server's paging, is skipped rather than duplicated.
                            if (!io.getCommentIds().contains(id)) {
                                io.getCommentIds().add(id);
                            }
                        }
                        // The total is read from the top-level "pagination" object, not from
                        // "data".
                        io.setTotalComments(resp.getAsJsonObject("pagination").get("total").getAsInt());
                    } finally {
                        io.close();
                    }
                    // The picture is notified only after its ids and total are set; on failure it
                    // is not notified.
                    picture.notifyListeners();
                } catch (Exception ex) {
                    Log.e(TAG, "Failed getting comments", ex);
                } finally {
                    synchronized (sFillingPictures) {
                        // Removal in finally lets the next fill of this picture run after success
                        // or failure.
                        sFillingPictures.remove(pictureId);
                    }
                }
            }
        });
    }
}

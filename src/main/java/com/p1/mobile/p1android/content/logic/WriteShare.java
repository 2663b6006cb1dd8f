/*
 * Builds and sends a share of one or more pictures in steps that must come in order. createShare
 * makes a local Share under a fake id and keeps its caption and entities in sDrafts.
 * addSinglePicture adds local pictures that hold a bitmap and copy that draft. send puts the share
 * at the top of the feed and queues a RetryRunnable. The runnable uploads each picture that still
 * has a fake id as a JPEG, then posts the share JSON, while the fake-id tracker swaps each fake id
 * for the server's.
 */
package com.p1.mobile.p1android.content.logic;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.p1.mobile.p1android.content.ContentHandler;
import com.p1.mobile.p1android.content.Feed;
import com.p1.mobile.p1android.content.FreetextEntity;
import com.p1.mobile.p1android.content.Picture;
import com.p1.mobile.p1android.content.Share;
import com.p1.mobile.p1android.content.background.RetryRunnable;
import com.p1.mobile.p1android.net.Network;
import com.p1.mobile.p1android.net.NetworkUtilities;

import org.apache.http.entity.ByteArrayEntity;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class WriteShare {

    public static final String TAG = WriteShare.class.getSimpleName();

    /**
     * The quality passed to Bitmap.compress, on its 0 to 100 scale.
     */
    private static final int JPEG_QUALITY = 90;

    /**
     * Caption and entities of shares not sent yet. The model keeps them on the pictures, which
     * are added after the share is created.
     */
    private static final Map<String, Draft> sDrafts = new HashMap<String, Draft>();

    /**
     * Holds a caption and an entity list as given; the list is stored, not copied.
     */
    private static class Draft {
        final String caption;
        final List<FreetextEntity> entities;

        Draft(String caption, List<FreetextEntity> entities) {
            this.caption = caption;
            this.entities = entities;
        }
    }

    /**
     * A new local share under a fake id, owned by the logged-in user. venueId may be null.
     */
    public static Share createShare(String caption, String venueId, List<FreetextEntity> entities) {
        String fakeId = FakeIdGenerator.getNextFakeId();
        Share share = ContentHandler.getInstance().getShare(fakeId, null);
        // The share is tracked under its own fake id, so update rewrites its id once the server
        // answers.
        ContentHandler.getInstance().getFakeIdTracker().track(fakeId, share);
        Share.ShareIOSession io = share.getIOSession();
        try {
            io.setOwnerId(NetworkUtilities.getLoggedInUserId());
            io.setVenueId(venueId);
            // Valid from the start, so it can be shown before any picture is added or the share is
            // sent.
            io.setValid(true);
        } finally {
            io.close();
        }
        synchronized (sDrafts) {
            sDrafts.put(fakeId, new Draft(caption, entities));
        }
        return share;
    }

    /**
     * Adds a local picture holding the bitmap, under a fake id, with the share's caption.
     */
    public static void addSinglePicture(Share share, Bitmap bitmap) {
        String fakeId = FakeIdGenerator.getNextFakeId();
        Picture picture = ContentHandler.getInstance().getPicture(fakeId, null);
        ContentHandler.getInstance().getFakeIdTracker().track(fakeId, picture);
        ContentHandler.getInstance().getFakeIdTracker().track(fakeId, share);
        // Three trackings: the picture and the share under the picture's fake id, so the share's
        // picture list changes when the upload returns; and the picture under the share's id, so
        // its parent share id follows when the share gets its real id.
        ContentHandler.getInstance().getFakeIdTracker().track(share.getId(), picture);
        Draft draft;
        synchronized (sDrafts) {
            // Looked up by the share's current id; after a successful send the draft is gone, and
            // a picture added then gets no caption.
            draft = sDrafts.get(share.getId());
        }

        Picture.PictureIOSession io = picture.getIOSession();
        try {
            io.setTemporaryFullImage(bitmap);
            // The bitmap is kept as the full image until upload, and the size is its pixel width
            // and height.
            io.setSize(new Point(bitmap.getWidth(), bitmap.getHeight()));
            io.setOwnerId(NetworkUtilities.getLoggedInUserId());
            io.setParentShareId(share.getId());
            io.setCreatedTime(new Date());
            // Every picture of a share copies the same caption and entities, but createShareJson
            // reads them from the first picture only.
            if (draft != null) {
                io.setCaption(draft.caption);
                io.setEntities(draft.entities);
            }
            io.setValid(true);
        } finally {
            io.close();
        }
        Share.ShareIOSession shareIO = share.getIOSession();
        try {
            // Appended, so pictures keep the order they were added in, and the first one added
            // supplies the caption.
            shareIO.getPictureIds().add(fakeId);
        } finally {
            shareIO.close();
        }
        share.notifyListeners();
    }

    /**
     * Shows the share first in the feed as sending, then uploads the pictures not uploaded yet
     * and posts the share. The server's ids replace the fake ones; a final failure marks the
     * share failed.
     */
    public static void send(final Share share) {
        Share.ShareIOSession io = share.getIOSession();
        try {
            io.setSending(true);
            // Clearing the failed flag lets a share sent again show as sending rather than failed.
            io.setHasFailedNetworkOperation(false);
        } finally {
            io.close();
        }
        final Feed feed = ContentHandler.getInstance().getFeed(null);
        Feed.FeedIOSession feedIO = feed.getIOSession();
        try {
            // The contains check keeps a share that is sent again from appearing twice in the
            // feed; a new share goes to the top, at index 0.
            if (!feedIO.getShareIdList().contains(share.getId())) {
                feedIO.getShareIdList().add(0, share.getId());
            }
        } finally {
            feedIO.close();
        }
        // The feed is tracked under the share's id, so its entry is rewritten when the real id
        // arrives.
        ContentHandler.getInstance().getFakeIdTracker().track(share.getId(), feed);
        share.notifyListeners();
        feed.notifyListeners();

        ContentHandler.getInstance().getNetworkHandler().post(new RetryRunnable() {
            @Override
            public void run() {
                try {
                    Network network = NetworkUtilities.getNetwork();
                    List<String> pictureIds;
                    Share.ShareIOSession io = share.getIOSession();
                    try {
                        // Copied so the session can close before the uploads, which open sessions
                        // of their own; the tracker changes the share's list, not this copy.
                        pictureIds = new ArrayList<String>(io.getPictureIds());
                    } finally {
                        io.close();
                    }
                    // Pictures uploaded on an earlier attempt already have their real ids.
                    for (String pictureId : pictureIds) {
                        if (FakeIdGenerator.isFakeId(pictureId)) {
                            uploadPicture(network, pictureId);
                        }
                    }

                    // Read before the update below changes the share's id; sDrafts is keyed by
                    // this old id.
                    String fakeId = share.getId();
                    // By now the tracker has put the uploaded pictures' real ids into the share's
                    // list, so createShareJson sends those ids.
                    JsonObject data = network.makePostRequest(
                            ReadContentUtil.netFactory.createSharesRequest(), createShareJson(share))
                            .getAsJsonObject("data");
                    String realId = data.getAsJsonArray("shares").get(0).getAsJsonObject().get("id")
                            .getAsString();
                    ContentHandler.getInstance().getFakeIdTracker().update(fakeId, realId);
                    synchronized (sDrafts) {
                        // The draft is dropped only after success, so a failed attempt keeps it
                        // for the next one.
                        sDrafts.remove(fakeId);
                    }
                    ReadContentUtil.saveAllObjects(data);

                    io = share.getIOSession();
                    try {
                        io.setSending(false);
                    } finally {
                        io.close();
                    }
                    share.notifyListeners();
                    // The feed is told too, since the share id it holds has changed.
                    feed.notifyListeners();
                } catch (Exception e) {
                    Log.e(TAG, "Failed sending share", e);
                    // A failure partway through the uploads also lands here; the next attempt
                    // skips pictures that already have real ids.
                    retry();
                }
            }

            @Override
            protected void failedLastRetry() {
                super.failedLastRetry();
                Share.ShareIOSession io = share.getIOSession();
                try {
                    // The share stays in the feed under its fake id, and retrySendingShare can
                    // send it again.
                    io.setHasFailedNetworkOperation(true);
                } finally {
                    io.close();
                }
                share.notifyListeners();
            }
        });
    }

    /**
     * Sends a failed share again; pictures already uploaded are not sent twice.
     */
    public static void retrySendingShare(Share share) {
        send(share);
    }

    /**
     * Compresses the picture's bitmap in memory, posts the bytes, and takes the real id from the
     * first entry of "pictures".
     */
    private static void uploadPicture(Network network, String fakeId) {
        Picture picture = ContentHandler.getInstance().getPicture(fakeId, null);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Picture.PictureIOSession io = picture.getIOSession();
        try {
            io.getTemporaryFullImage().compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, jpeg);
        } finally {
            io.close();
        }
        JsonObject data = network.makePostImageRequest(
                ReadContentUtil.netFactory.createPictureUploadRequest(),
                new ByteArrayEntity(jpeg.toByteArray())).getAsJsonObject("data");
        String realId = data.getAsJsonArray("pictures").get(0).getAsJsonObject().get("id").getAsString();
        // The swap updates the picture and the share's picture list, both tracked in
        // addSinglePicture.
        ContentHandler.getInstance().getFakeIdTracker().update(fakeId, realId);
    }

    /**
     * {caption, entities, pictures, venue}; caption and entities come from the first picture.
     */
    private static JsonObject createShareJson(Share share) {
        JsonObject json = new JsonObject();
        JsonArray pictures = new JsonArray();
        String firstPictureId = null;
        Share.ShareIOSession io = share.getIOSession();
        try {
            // Ids are added in the share's order, and the first one is remembered as the source of
            // the caption.
            for (String pictureId : io.getPictureIds()) {
                pictures.add(pictureId);
                if (firstPictureId == null) {
                    firstPictureId = pictureId;
                }
            }
            // A null venue id is written as JSON null for "venue".
            json.addProperty("venue", io.getVenueId());
        } finally {
            io.close();
        }
        json.add("pictures", pictures);

        JsonArray entities = new JsonArray();
        Picture.PictureIOSession pictureIO = ContentHandler.getInstance().getPicture(firstPictureId, null)
                .getIOSession();
        try {
            json.addProperty("caption", pictureIO.getCaption());
            for (FreetextEntity entity : pictureIO.getEntities()) {
                JsonObject resource = new JsonObject();
                resource.addProperty("id", entity.getResource().id);
                resource.addProperty("type", entity.getResource().type.name().toLowerCase(Locale.US));
                JsonObject entityJson = new JsonObject();
                // Offset and count are passed through as the entity holds them.
                entityJson.addProperty("offset", entity.getOffset());
                entityJson.addProperty("count", entity.getCount());
                entityJson.add("resource", resource);
                entities.add(entityJson);
            }
        } finally {
            pictureIO.close();
        }
        json.add("entities", entities);
        return json;
    }
}

/*
 * Loads Picture objects in two ways. requestPicture returns the cached picture for an id. If that
 * picture is not valid and its id is not a fake id, it posts one low-priority fetch guarded by the
 * last-API-request marker; the response's entities are handed to saveAllObjects rather than parsed
 * into the picture directly. requestStreetstylePicture creates a picture under a newly generated
 * fake id and registers it with the fake id tracker. It then fills the picture from the first
 * streetstyle picture the server returns and maps the fake id to the real one. State access goes
 * through IO sessions that are closed in finally blocks.
 */
package com.p1.mobile.p1android.content.logic;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.p1.mobile.p1android.content.ContentHandler;
import com.p1.mobile.p1android.content.IContentRequester;
import com.p1.mobile.p1android.content.Picture;
import com.p1.mobile.p1android.content.background.RetryRunnable;
import com.p1.mobile.p1android.content.parsing.PictureParser;
import com.p1.mobile.p1android.net.Network;
import com.p1.mobile.p1android.net.NetworkUtilities;

import java.util.Iterator;

public class ReadPicture {

    public static final String TAG = ReadPicture.class.getSimpleName();

    public static Picture requestPicture(String pictureId, IContentRequester owner) {
        if (pictureId == null)
            throw new NullPointerException("Id must be non-null");

        Picture result = ContentHandler.getInstance().getPicture(pictureId, owner);

        boolean valid;
        Picture.PictureIOSession sessionWrapper
            = result.getIOSession();

        try {
            valid = sessionWrapper.isValid();
        } finally {
            sessionWrapper.close();
            sessionWrapper = null;
        }

        // Pictures with fake ids, such as the streetstyle placeholder, are never fetched by id
        // here.
        if (!valid && !FakeIdGenerator.isFakeId(result.getId())) {
            fetchPicture(result);
        }

        return result;
    }

    /**
     * The marker is read and set in one session. A non-zero marker means a fetch is already
     * pending, so nothing is posted.
     */
    private static void fetchPicture(final Picture picture) {
        final boolean shouldGetPicture;
        Picture.PictureIOSession sessionWrapper = picture.getIOSession();
        try {
            shouldGetPicture = (sessionWrapper.getLastAPIRequest() == 0);
            if (shouldGetPicture) {
                // Indicate that we are requesting the picture
                sessionWrapper.refreshLastAPIRequest();
            }
        } finally {
            sessionWrapper.close();
            sessionWrapper = null;
        }

        if (shouldGetPicture) {
            // Proceed to actually request picture info
            ContentHandler.getInstance().getLowPriorityNetworkHandler().post(new Runnable() {
                @Override
                public void run() {
                    String pictureId = picture.getId();
                    final String request = ReadContentUtil.netFactory.createGetPictureRequest(pictureId);

                    try {
                        Network network = NetworkUtilities.getNetwork();
                        JsonObject resp = network.makeGetRequest(request);
                        // get child so we can parse all of the children in one call
                        JsonObject data = resp.getAsJsonObject("data");
                        // Nothing is parsed into the picture here; the whole "data" object goes to
                        // saveAllObjects. Listeners are not notified in this method.
                        ReadContentUtil.saveAllObjects(data);
                        Log.d(TAG, "All listeners notified as result of fetchPicture");
                    } catch (Exception ex) {
                        Log.e(TAG, "Failed getting picture", ex);
                    } finally {
                        // Runs on every outcome, so a failed fetch can be posted again on a later
                        // requestPicture.
                        Picture.PictureIOSession sessionWrapper = picture.getIOSession();
                        try {
                            // Clear last API request
                            sessionWrapper.clearLastAPIRequest();
                        } finally {
                            sessionWrapper.close();
                            sessionWrapper = null;
                        }
                    }
                }
            });
        }
    }

    /**
     * Returns at once with an empty placeholder. It is filled and notified later from the posted
     * RetryRunnable.
     */
    public static Picture requestStreetstylePicture(IContentRequester owner) {
        final String fakePictureId = FakeIdGenerator.getNextFakeId();
        final Picture result = ContentHandler.getInstance().getPicture(fakePictureId, owner);

        // Register result with fake id tracker
        ContentHandler.getInstance().getFakeIdTracker().track(fakePictureId, result);

        // Request Streetstyle picture from network
        ContentHandler.getInstance().getNetworkHandler().post(new RetryRunnable() {
            @Override
            public void run() {
                String streetstyleRequest = ReadContentUtil.netFactory.createStreetstylePictureRequest();

                try {
                    Network network = NetworkUtilities.getNetwork();
                    JsonObject resp = network.makeGetRequest(streetstyleRequest);
                    JsonArray picturesArr = resp.getAsJsonObject("data").getAsJsonArray("pictures");

                    // Only the first picture of the array is used
                    Iterator<JsonElement> itr = picturesArr.iterator();
                    if (itr.hasNext()) {
                        JsonObject picture = itr.next().getAsJsonObject();
                        // A missing "id" field throws here. The exception is caught below and
                        // leads to a retry.
                        String newPicId = picture.get("id").getAsString();

                        // Update the fake id tracker if the ID has changed
                        if (!fakePictureId.equalsIgnoreCase(newPicId))
                            ContentHandler.getInstance().getFakeIdTracker().update(fakePictureId, newPicId);

                        PictureParser.parseToPicture(picture, result);
                    } else {
                        // No streetstyle pictures available
                        Log.w(TAG, "No streetstyle picture available");
                    }

                    Log.d(TAG, "Successfully got streetstyle picture");
                } catch (Exception ex) {
                    // Retry
                    Log.e(TAG, "Failed getting streetstyle picture", ex);
                    // Schedules another attempt through RetryRunnable.
                    retry();
                } finally {
                    // Listeners are notified on every attempt, including failures and an empty
                    // array, so they may see the placeholder still unfilled.
                    result.notifyListeners();
                }
            }
        });

        return result;
    }
}

package com.p1.mobile.p1android.content.logic;

import android.graphics.Bitmap;

import com.google.gson.JsonObject;
import com.p1.mobile.p1android.content.ContentHandler;
import com.p1.mobile.p1android.content.User;
import com.p1.mobile.p1android.net.Network;
import com.p1.mobile.p1android.net.NetworkUtilities;

import org.apache.http.entity.ByteArrayEntity;

import java.io.ByteArrayOutputStream;

/**
 * Edits the logged-in user's profile.
 */
public class WriteUser {

    public static final String TAG = WriteUser.class.getSimpleName();

    private static final int JPEG_QUALITY = 90;

    /**
     * Changes the name and city locally first, then sends them.
     */
    public static void updateProfile(String firstName, String lastName, String city) {
        User user = ContentHandler.getInstance().getUser(NetworkUtilities.getLoggedInUserId(), null);
        User.UserIOSession io = user.getIOSession();
        try {
            io.setFirstName(firstName);
            io.setLastName(lastName);
            io.setCity(city);
            io.incrementUnfinishedUserModifications();
        } finally {
            io.close();
        }
        user.notifyListeners();

        JsonObject json = new JsonObject();
        json.addProperty("given_name", firstName);
        json.addProperty("surname", lastName);
        json.addProperty("city", city);
        patchMe(user, json, null);
    }

    /**
     * Uploads the picture, then makes it the profile picture. The user changes only from the
     * server's reply, which carries the new thumbnails.
     */
    public static void changeProfilePicture(Bitmap bitmap) {
        User user = ContentHandler.getInstance().getUser(NetworkUtilities.getLoggedInUserId(), null);
        User.UserIOSession io = user.getIOSession();
        try {
            io.incrementUnfinishedUserModifications();
        } finally {
            io.close();
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, jpeg);
        patchMe(user, new JsonObject(), jpeg.toByteArray());
    }

    /**
     * With a jpeg, it is uploaded first (once, also over retries) and its id sent as
     * profile_picture. The unfinished modification ends after success or the last retry.
     */
    private static void patchMe(User user, final JsonObject json, final byte[] jpeg) {
        new PatchModification(user, TAG, "Failed changing profile") {
            @Override
            JsonObject patch(Network network) {
                if (jpeg != null && !json.has("profile_picture")) {
                    JsonObject data = network.makePostImageRequest(
                            ReadContentUtil.netFactory.createPictureUploadRequest(),
                            new ByteArrayEntity(jpeg)).getAsJsonObject("data");
                    json.add("profile_picture",
                            data.getAsJsonArray("pictures").get(0).getAsJsonObject().get("id"));
                }
                return network.makePatchRequest(ReadContentUtil.netFactory.createMeRequest(), json);
            }

            @Override
            void patched(JsonObject resp) {
                ReadContentUtil.saveAllObjects(resp.getAsJsonObject("data"));
            }
        }.post();
    }
}

/*
 * Makes sure a user's profile picture id is known. If the cached user has none, a GET request runs
 * on the low-priority network handler. The first entry of the response's pictures array becomes
 * the profile picture id, and the objects in the response data are saved to the ContentHandler.
 * This uses a plain Runnable rather than a RetryRunnable, so a failed request is only logged and
 * never retried.
 */
package com.p1.mobile.p1android.content.logic;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.p1.mobile.p1android.content.ContentHandler;
import com.p1.mobile.p1android.content.IContentRequester;
import com.p1.mobile.p1android.content.User;
import com.p1.mobile.p1android.net.Network;
import com.p1.mobile.p1android.net.NetworkUtilities;

public class ProfilePictureRequester {
    public static final String TAG = ReadPicture.class.getSimpleName();
       
    /**
     * A null id is rejected before the ContentHandler lookup. The requester goes to getUser, and
     * when the user already has a profile picture id nothing is fetched.
     */
    public static void requestProfilePicture(String id, IContentRequester requester ) {
        if (id == null) {
            throw new NullPointerException("Id must be non-null");
        }
        
        User user = ContentHandler.getInstance().getUser(id, requester);
        User.UserIOSession io = user.getIOSession();
        // The flag carries the result out of the session, so the fetch starts only after the
        // session is closed.
        boolean hasProfilePicture = false;
        try {
            if (io.getProfilePictureId() != null) {
                hasProfilePicture = true;
            }
        } finally {
            io.close();
        }
        
        if (!hasProfilePicture) {
            fetchProfilePicture(user);
        }
    }

    /**
     * A fetch is posted on every call that finds the id missing, so calls made before the first
     * response arrives queue further requests.
     */
    private static void fetchProfilePicture(final User user) {
        ContentHandler.getInstance().getLowPriorityNetworkHandler().post(new Runnable() {
            
            @Override
            public void run() {
                String id = user.getId();
                String profilePictureIdRequest = ReadContentUtil.netFactory
                        .createGetProfilePictureRequest(id);
                try {
                    Network network = NetworkUtilities.getNetwork();
                    JsonObject jsObj = network.makeGetRequest(profilePictureIdRequest).getAsJsonObject(
                            "data");
                    // Expects data.pictures to be an array; a missing field or another shape
                    // throws and only gets logged. An empty array sets nothing, saves nothing and
                    // notifies no one, so a later requestProfilePicture fetches again.
                    JsonArray pictureArray = jsObj.get("pictures").getAsJsonArray();
                    if (pictureArray.size() > 0) {
                        User.UserIOSession io = user.getIOSession();
                        try {
                            // Only the first picture's id is used. For example, with pictures
                            // [{id: p7}, {id: p9}] the profile picture becomes p7.
                            io.setProfilePictureId(pictureArray.get(0).getAsJsonObject()
                                    .get("id").getAsString());
                        } finally {
                            io.close();
                        }
                        // parse all the content into ContentHandler
                        ReadContentUtil.saveAllObjects(jsObj);
                        // Listeners hear of the change only after the session is closed and the
                        // response objects are saved.
                        user.notifyListeners();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Failed getting profile picture", e);
                }
            }
        });
    }

}

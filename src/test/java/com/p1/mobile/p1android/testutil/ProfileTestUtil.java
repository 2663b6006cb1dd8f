package com.p1.mobile.p1android.testutil;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.p1.mobile.p1android.content.Picture;
import com.p1.mobile.p1android.content.logic.ReadPicture;
import com.p1.mobile.p1android.io.model.AuthData;

/** Shown texts, the server's relationship, a cached picture. */
public final class ProfileTestUtil {

    private ProfileTestUtil() {
    }

    /** The texts shown under the view, each followed by "|". */
    public static String shown(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + "|";
        StringBuilder texts = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.append(shown(((ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }

    /** The server's relationship of this user to the other one. */
    public static JsonObject relationship(AuthData me, String otherId) {
        return FeedTestUtil.call(me, "GET", "users/" + otherId, null).getAsJsonObject("data").getAsJsonArray("users")
                .get(0).getAsJsonObject().getAsJsonObject("relationship");
    }

    /** Loads the picture into the app's content, as the feed has done before its screens open. */
    public static void loadPicture(String pictureId) {
        Picture picture = ReadPicture.requestPicture(pictureId, null);
        FeedTestUtil.waitFor(() -> {
            Picture.PictureIOSession io = picture.getIOSession();
            try {
                return io.isValid();
            } finally {
                io.close();
            }
        });
    }
}

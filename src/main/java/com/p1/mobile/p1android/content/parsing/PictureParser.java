/*
 * Fills a Picture from its JSON through its IO session, closing it in finally. Scalar fields are
 * overwritten when present and not null, and image URLs are set for each ImageFormat key found
 * under images. The comment and like id lists are replaced whole by replace, which ShareParser
 * also uses. The like count, likers and has-liked flag are read only while the session reports no
 * unfinished user modifications.
 */
package com.p1.mobile.p1android.content.parsing;

import static com.p1.mobile.p1android.content.parsing.GenericParser.has;

import android.graphics.Point;

import com.google.gson.JsonObject;
import com.p1.mobile.p1android.content.Picture;

import java.util.List;

public class PictureParser {
    public static final String TAG = PictureParser.class.getSimpleName();
    public static final String OWNER = "owner";
    public static final String SHARE = "share";
    public static final String CAPTION = "caption";
    public static final String ENTITIES = "entities";
    public static final String CREATED_TIME = "created_time";
    public static final String IMAGES = "images";
    public static final String SIZE = "size";
    public static final String TOTAL_COMMENTS = "total_comments";
    public static final String COMMENTS = "comments";
    public static final String TOTAL_LIKES = "total_likes";
    public static final String LIKES = "likes";
    public static final String HAS_LIKED = "has_liked";

    /**
     * Absent fields keep their value. The like state is left alone while a like of the user is
     * still on its way to the server.
     */
    public static boolean parseToPicture(JsonObject json, Picture picture) {
        Picture.PictureIOSession io = picture.getIOSession();
        try {
            GenericParser.parseToContent(json, io);
            if (has(json, OWNER)) {
                io.setOwnerId(json.get(OWNER).getAsString());
            }
            if (has(json, SHARE)) {
                io.setParentShareId(json.get(SHARE).getAsString());
            }
            if (has(json, CAPTION)) {
                io.setCaption(json.get(CAPTION).getAsString());
            }
            if (has(json, ENTITIES)) {
                io.setEntities(GenericParser.parseEntities(json.getAsJsonArray(ENTITIES)));
            }
            if (has(json, CREATED_TIME)) {
                io.setCreatedTime(GenericParser.parseAPITime(json.get(CREATED_TIME).getAsString()));
            }
            if (has(json, IMAGES)) {
                JsonObject images = json.getAsJsonObject(IMAGES);
                // Each format the app knows is looked up by its key; formats missing from images
                // keep their old URL, and keys with no matching format are ignored.
                for (Picture.ImageFormat format : Picture.ImageFormat.values()) {
                    if (has(images, format.getKey())) {
                        io.setImageUrl(format, images.get(format.getKey()).getAsString());
                    }
                }
            }
            if (has(json, SIZE)) {
                JsonObject size = json.getAsJsonObject(SIZE);
                // Both width and height must be present; they are stored as the Point's x and y.
                io.setSize(new Point(size.get("width").getAsInt(), size.get("height").getAsInt()));
            }
            if (has(json, TOTAL_COMMENTS)) {
                io.setTotalComments(json.get(TOTAL_COMMENTS).getAsInt());
            }
            if (has(json, COMMENTS)) {
                // Replaced rather than merged as ConversationParser does with messages, so the
                // held comment ids match the latest list sent, in its order.
                replace(io.getCommentIds(), GenericParser.parseIds(json.getAsJsonArray(COMMENTS)));
            }
            // With a count of 1, all three like fields from the reply are skipped together, so the
            // total, the liker list and the flag stay consistent with one another.
            if (io.getUnfinishedUserModifications() == 0) {
                if (has(json, TOTAL_LIKES)) {
                    io.setTotalLikes(json.get(TOTAL_LIKES).getAsInt());
                }
                if (has(json, LIKES)) {
                    replace(io.getLikeUserIds(), GenericParser.parseIds(json.getAsJsonArray(LIKES)));
                }
                if (has(json, HAS_LIKED)) {
                    io.setHasLiked(json.get(HAS_LIKED).getAsBoolean());
                }
            }
            io.setValid(true);
        } finally {
            io.close();
        }
        return true;
    }

    /**
     * Clears and refills the given list in place instead of assigning a new one, so the list
     * object held by the content stays the same; an empty ids list leaves it empty.
     */
    static void replace(List<String> live, List<String> ids) {
        live.clear();
        live.addAll(ids);
    }
}

/*
 * Fills a Share from its JSON through its IO session, closing it in finally. The picture and
 * comment id lists are replaced whole using PictureParser.replace, and the remaining fields are
 * overwritten when present.
 */
package com.p1.mobile.p1android.content.parsing;

import static com.p1.mobile.p1android.content.parsing.GenericParser.has;

import com.google.gson.JsonObject;
import com.p1.mobile.p1android.content.Share;

public class ShareParser {
    public static final String TAG = ShareParser.class.getSimpleName();
    public static final String OWNER = "owner";
    public static final String PICTURES = "pictures";
    public static final String VENUE = "venue";
    public static final String IS_STAFFPICK = "is_staffpick";
    public static final String PUBLIC_LINK = "public_link";
    public static final String COMMENTS = "comments";

    /** Absent fields keep their value. */
    public static boolean parseToShare(JsonObject json, Share share) {
        Share.ShareIOSession io = share.getIOSession();
        try {
            GenericParser.parseToContent(json, io);
            if (has(json, OWNER)) {
                io.setOwnerId(json.get(OWNER).getAsString());
            }
            if (has(json, PICTURES)) {
                // The picture order follows the response.
                PictureParser.replace(io.getPictureIds(), GenericParser.parseIds(json.getAsJsonArray(PICTURES)));
            }
            // Unlike the other fields, this checks plain presence rather than has(), so an
            // explicit JSON null clears the venue while an absent key leaves it alone; for
            // example, {"venue":null} sets null and {} changes nothing.
            if (json.has(VENUE)) {
                io.setVenueId(json.get(VENUE).isJsonNull() ? null : json.get(VENUE).getAsString());
            }
            if (has(json, IS_STAFFPICK)) {
                io.setStaffpick(json.get(IS_STAFFPICK).getAsBoolean());
            }
            if (has(json, PUBLIC_LINK)) {
                io.setPublicLink(json.get(PUBLIC_LINK).getAsString());
            }
            if (has(json, COMMENTS)) {
                PictureParser.replace(io.getCommentIds(), GenericParser.parseIds(json.getAsJsonArray(COMMENTS)));
            }
            io.setValid(true);
        } finally {
            io.close();
        }
        return true;
    }
}

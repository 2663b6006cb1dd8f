/*
 * Feeds saveAllObjects one parsed response body holding users, pictures and shares, plus a
 * contacts array that is expected to be skipped. It checks that every cached object named in the
 * body is filled and announced. The objects are requested first so that a requester is registered
 * on each of them. The picture's data is then read back through its IO session.
 */
package com.p1.mobile.p1android.content.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.p1.mobile.p1android.content.Content;
import com.p1.mobile.p1android.content.ContentHandler;
import com.p1.mobile.p1android.content.IContentRequester;
import com.p1.mobile.p1android.content.IdTypePair;
import com.p1.mobile.p1android.content.Picture;
import com.p1.mobile.p1android.content.Share;
import com.p1.mobile.p1android.content.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReadContentUtilTest {

    @Test
    public void saveAllObjectsFillsAndNotifiesEachObject() {
        final List<Content> changed = new ArrayList<Content>();
        IContentRequester requester = new IContentRequester() {
            @Override
            public void contentChanged(Content content) {
                changed.add(content);
            }
        };
        ContentHandler handler = ContentHandler.getInstance();
        User user = handler.getUser("u1", requester);
        Picture picture = handler.getPicture("p1", requester);
        Share share = handler.getShare("s1", requester);

        // The picture's share field links it to s1, its entity's offset 3 and count 4 cover "#sun"
        // in the caption, and its created_time carries a Z, so it is in UTC.
        JsonObject data = new JsonParser().parse("{"
                + "\"users\":[{\"id\":\"u1\",\"type\":\"user\",\"given_name\":\"Ann\"}],"
                + "\"pictures\":[{\"id\":\"p1\",\"type\":\"picture\",\"share\":\"s1\","
                + "\"caption\":\"hi #sun\",\"entities\":[{\"offset\":3,\"count\":4,"
                + "\"resource\":{\"id\":\"sun\",\"type\":\"hashtag\"}}],\"created_time\":\"2014-05-01T12:00:00Z\","
                + "\"images\":{\"medium\":\"http://img/p1.jpg\"}}],"
                + "\"shares\":[{\"id\":\"s1\",\"type\":\"share\",\"owner\":\"u1\",\"pictures\":[\"p1\"]}],"
                + "\"contacts\":[{\"id\":\"ignored\"}]}").getAsJsonObject();

        ReadContentUtil.saveAllObjects(data);
        // Notifications are posted to the main looper, so they reach changed only after this idle.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(changed.containsAll(Arrays.asList(user, picture, share)));
        Picture.PictureIOSession io = picture.getIOSession();
        try {
            assertEquals("s1", io.getParentShareId());
            assertEquals("http://img/p1.jpg", io.getImageUrl(Picture.ImageFormat.IMAGE_MEDIUM));
            // The expected millisecond value is the UTC instant of created_time, so the timestamp
            // must be parsed as UTC and not in the device's local zone.
            assertEquals(1398945600000L, io.getCreatedTime().getTime());
            // The entity resource's "hashtag" type string must map to the HASHTAG enum value.
            assertEquals(IdTypePair.Type.HASHTAG, io.getEntities().get(0).getResource().type);
        } finally {
            io.close();
        }
    }
}

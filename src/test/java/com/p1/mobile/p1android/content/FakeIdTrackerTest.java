/*
 * Exercises ContentHandler's fake-id tracker. An object created locally under a temporary id is
 * tracked, and update then gives it the server's id. Afterwards, lookups under either id return
 * that same object. Requesters waiting on the server id are told about it, and handler-wide
 * collections such as all devices list it under the new id.
 */
package com.p1.mobile.p1android.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.p1.mobile.p1android.content.logic.FakeIdGenerator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** A fake id becomes the server's id; both ids then give the same object. */
@RunWith(RobolectricTestRunner.class)
public class FakeIdTrackerTest {

    @Test
    public void streetstylePictureTakesOverTheCachedRealPicture() {
        ContentHandler handler = ContentHandler.getInstance();
        String fakeId = FakeIdGenerator.getNextFakeId();
        Picture picture = handler.getPicture(fakeId, null);
        handler.getFakeIdTracker().track(fakeId, picture);
        final List<Content> changed = new ArrayList<Content>();
        // An object is already cached under the server id with a requester on it; the update must
        // replace it with the tracked picture and notify that requester with the picture, not with
        // the older object.
        handler.getPicture("streetstyle-7", new IContentRequester() {
            @Override
            public void contentChanged(Content content) {
                changed.add(content);
            }
        });

        handler.getFakeIdTracker().update(fakeId, "streetstyle-7");
        // The notification is posted to the main looper, so changed stays empty until this idle.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("streetstyle-7", picture.getId());
        assertSame(picture, handler.getPicture("streetstyle-7", null));
        assertSame(picture, handler.getPicture(fakeId, null));
        assertEquals(1, changed.size());
        assertSame(picture, changed.get(0));
    }

    @Test
    public void localDeviceGetsTheServerId() {
        ContentHandler handler = ContentHandler.getInstance();
        Device device = handler.getDevice(Device.LOCAL_ID, null);
        handler.getFakeIdTracker().track(Device.LOCAL_ID, device);

        handler.getFakeIdTracker().update(Device.LOCAL_ID, "device-42");

        assertEquals("device-42", device.getId());
        assertSame(device, handler.getDevice("device-42", null));
        // The rename must reach getAllDevices and the id read inside an IO session, not only the
        // object's own getter.
        assertTrue(handler.getAllDevices().contains(device));
        Device.DeviceIOSession io = device.getIOSession();
        try {
            assertEquals("device-42", io.getId());
        } finally {
            io.close();
        }
    }
}

/*
 * Checks three rules of the content objects cached by ContentHandler. Notifications raised on any
 * thread reach requesters on the main looper. A removed requester is neither called back nor left
 * with child requesters. An IO session can be reentered by the thread that holds it. Requester
 * records its call count, the calling thread and whether removeChildRequestors ran, and the tests
 * read these after idling the main looper.
 */
package com.p1.mobile.p1android.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Listener delivery and the session lock. */
@RunWith(RobolectricTestRunner.class)
public class ContentTest {

    private static class Requester implements IContentRequester,
            IContentRequester.IChildContentRequester {
        int calls;
        Thread thread;
        boolean childrenRemoved;

        @Override
        public void contentChanged(Content content) {
            calls++;
            thread = Thread.currentThread();
        }

        @Override
        public void removeChildRequestors() {
            childrenRemoved = true;
        }
    }

    @Test
    public void notifyFromAnotherThreadArrivesOnTheMainThread() throws Exception {
        // The test relies on the second getUser call for the same id returning this cached object
        // with the requester attached.
        final User user = ContentHandler.getInstance().getUser("user-main", null);
        Requester requester = new Requester();
        ContentHandler.getInstance().getUser("user-main", requester);

        Thread network = new Thread(new Runnable() {
            @Override
            public void run() {
                user.notifyListeners();
            }
        });
        network.start();
        network.join();
        // Zero calls here shows that notifyListeners posts the callback instead of running it on
        // the caller's thread; the callback runs only when the main looper idles.
        assertEquals(0, requester.calls);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, requester.calls);
        assertSame(Looper.getMainLooper().getThread(), requester.thread);
    }

    @Test
    public void removedRequesterIsNotCalledBackAndDropsItsChildren() {
        Requester requester = new Requester();
        User user = ContentHandler.getInstance().getUser("user-removed", requester);

        user.notifyListeners();
        // The removal comes after the notification is posted but before the looper runs, so a
        // callback that is already pending must be dropped as well.
        ContentHandler.getInstance().removeRequester(requester);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, requester.calls);
        assertTrue(requester.childrenRemoved);
    }

    @Test
    public void sessionOpenedTwiceOnOneThreadIsFreeAfterTwoCloses() throws Exception {
        final Picture picture = ContentHandler.getInstance().getPicture("picture-nested", null);
        Picture.PictureIOSession outer = picture.getIOSession();
        Picture.PictureIOSession inner = picture.getIOSession();
        // The same thread gets the same session back; the lock is free only after both closes.
        assertSame(outer, inner);
        inner.close();
        outer.close();

        Thread other = new Thread(new Runnable() {
            @Override
            public void run() {
                picture.getIOSession().close();
            }
        });
        other.start();
        // If the lock were still held, the other thread would block in getIOSession; the
        // two-second join limit turns that into a failed isAlive check instead of a hung test.
        other.join(2000);
        assertFalse(other.isAlive());
    }
}

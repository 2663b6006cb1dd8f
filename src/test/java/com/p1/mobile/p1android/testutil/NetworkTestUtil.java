package com.p1.mobile.p1android.testutil;

import com.p1.mobile.p1android.content.ContentHandler;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Waits for the app's network threads. */
public final class NetworkTestUtil {

    private NetworkTestUtil() {
    }

    /**
     * Returns once the low-priority and then the network thread have run what is queued on them,
     * including what the low-priority tasks queue on the network thread.
     */
    public static void drainNetwork() {
        final CountDownLatch done = new CountDownLatch(1);
        final ContentHandler handler = ContentHandler.getInstance();
        handler.getLowPriorityNetworkHandler().post(() -> handler.getNetworkHandler().post(done::countDown));
        try {
            if (!done.await(10, TimeUnit.SECONDS)) throw new AssertionError("Network threads busy for 10 s");
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }
}

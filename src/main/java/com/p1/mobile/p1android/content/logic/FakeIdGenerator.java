package com.p1.mobile.p1android.content.logic;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Ids for content created locally before the server knows it. The prefix is never a server id.
 */
public final class FakeIdGenerator {
    private static final String PREFIX = "fake_";
    private static final AtomicLong sCounter = new AtomicLong();

    private FakeIdGenerator() {
    }

    public static String getNextFakeId() {
        return PREFIX + sCounter.incrementAndGet();
    }

    public static boolean isFakeId(String id) {
        return id != null && id.startsWith(PREFIX);
    }
}

/*
 * Checks RetryRunnable's schedule with a task that calls retry on every run. The task runs once
 * and is not rerun within 999 simulated ms. Within a minute it runs MAX_RETRIES more times, and
 * failedLastRetry is called exactly once.
 */
package com.p1.mobile.p1android.content.background;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RetryRunnableTest {

    @Test
    public void retriesWithBackOffThenGivesUpOnce() {
        final int[] runs = {0};
        final int[] failures = {0};
        RetryRunnable task = new RetryRunnable() {
            @Override
            public void run() {
                runs[0]++;
                retry();
            }

            @Override
            protected void failedLastRetry() {
                super.failedLastRetry();
                failures[0]++;
            }
        };

        task.run();
        // No rerun within 999 simulated ms shows that the first back-off delay is at least one
        // second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertEquals(1, runs[0]);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertEquals(RetryRunnable.MAX_RETRIES + 1, runs[0]);
        assertEquals(1, failures[0]);
    }
}

/*
 * Times code spans by id: startMeasure records elapsedRealtime under a fresh id from an atomic
 * counter, and endMeasure takes it out and logs the elapsed milliseconds with a label.
 */
package com.p1.mobile.p1android.util;

import android.os.SystemClock;
import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Logs the time between startMeasure and endMeasure. Safe to use from several threads at once.
 */
public class PerformanceMeasure {
    public static final String TAG = PerformanceMeasure.class.getSimpleName();

    private static final AtomicInteger sNextId = new AtomicInteger();
    private static final Map<Integer, Long> sStartTimes = new ConcurrentHashMap<Integer, Long>();

    public static int startMeasure() {
        int id = sNextId.incrementAndGet();
        sStartTimes.put(id, SystemClock.elapsedRealtime());
        return id;
    }

    public static void endMeasure(int id, String label) {
        // remove makes each id log only once; an unknown or already ended id logs nothing.
        Long start = sStartTimes.remove(id);
        if (start != null) {
            Log.d(TAG, label + " took " + (SystemClock.elapsedRealtime() - start) + " ms");
        }
    }
}

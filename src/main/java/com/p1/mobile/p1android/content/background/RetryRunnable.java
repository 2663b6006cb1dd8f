package com.p1.mobile.p1android.content.background;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.p1.mobile.p1android.content.ContentHandler;

/**
 * A network task that run() may hand back through retry(). Each retry is posted again on the
 * current thread's looper after a doubling delay; after MAX_RETRIES the next retry() calls
 * failedLastRetry() instead, once.
 */
public abstract class RetryRunnable implements Runnable {
    public static final String TAG = RetryRunnable.class.getSimpleName();
    public static final int MAX_RETRIES = 3;
    private static final long FIRST_DELAY_MILLIS = 1000;

    private int mRetries = 0;

    protected void retry() {
        mRetries++;
        if (mRetries > MAX_RETRIES) {
            if (mRetries == MAX_RETRIES + 1) {
                failedLastRetry();
            }
            return;
        }
        long delay = FIRST_DELAY_MILLIS << (mRetries - 1);
        Looper looper = Looper.myLooper();
        Handler handler = looper != null ? new Handler(looper)
                : ContentHandler.getInstance().getLowPriorityNetworkHandler();
        Log.d(TAG, "Retry " + mRetries + " of " + MAX_RETRIES + " in " + delay + " ms");
        handler.postDelayed(this, delay);
    }

    protected void failedLastRetry() {
        Log.w(TAG, "Giving up after " + MAX_RETRIES + " retries");
    }
}

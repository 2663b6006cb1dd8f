package com.p1.mobile.p1android.util;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

public class AsyncTaskUtils {
	
	/** Public methods */
	
    /**
     * Runs an {@link AsyncTask} on the thread pool executor where available,
     * otherwise with the default execute().
     */
	@SuppressLint("NewApi")
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static void executeInParallel(AsyncTask task, Object[] param) {
	    // executeOnExecutor exists only from Honeycomb on; the pool executor lets tasks run side
	    // by side instead of one at a time.
	    if (SdkUtils.hasHoneycomb()) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, param);
        } else {
            task.execute(param);
        }
    }
	/**
     * Runs the task in parallel without parameters.
     */
    @SuppressWarnings("rawtypes")
	public static void executeInParallel(AsyncTask task) {
        executeInParallel(task, null);
    }
}

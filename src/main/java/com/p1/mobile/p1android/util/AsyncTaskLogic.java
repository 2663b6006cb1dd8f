package com.p1.mobile.p1android.util;

import java.io.Serializable;

/**
 * Logic run by an {@link AsyncTaskLogicRunner}: {@link #onPreExecute()} and
 * {@link #onPostExecute()} run on the main thread, {@link #doInBackground()}
 * on a background thread.
 */
public abstract class AsyncTaskLogic implements Serializable {
	public abstract void onPreExecute();
	public abstract void doInBackground();
	public abstract void onPostExecute();
	
	/**
	 * Hands this logic to the runner, which stores it and starts a new AsyncTask at once.
	 */
	public void runOn(AsyncTaskLogicRunner runner){
		runner.run(this);
	}
}

package com.p1.mobile.p1android.util;

import android.os.AsyncTask;

/**
 * Runs an {@link AsyncTaskLogic} inside an {@link AsyncTask}.
 */
public class AsyncTaskLogicRunner {
	protected AsyncTaskLogic mLogic;
		
	/** Public methods */
	
	public void run(AsyncTaskLogic logic){
		// Task reads mLogic at every callback, so a later run() changes the logic seen by tasks
		// still running.
		mLogic = logic;
		(new Task()).execute();
	}
	
	/** Private methods & classes */
	
	private class Task extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			mLogic.onPreExecute();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			mLogic.doInBackground();
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result){
			mLogic.onPostExecute();
		}
	}
}

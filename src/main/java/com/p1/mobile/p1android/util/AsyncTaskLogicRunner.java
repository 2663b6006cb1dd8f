package com.p1.mobile.p1android.util;

import android.os.AsyncTask;

/**
 * Runs an {@link AsyncTaskLogic} inside an {@link AsyncTask}.
 */
public class AsyncTaskLogicRunner {
	protected AsyncTaskLogic mLogic;
		
	/** Public methods */
	
	public void run(AsyncTaskLogic logic){
		// Each task keeps the logic it was started with, so a later run() leaves running tasks alone.
		mLogic = logic;
		(new Task()).execute();
	}
	
	/** Private methods & classes */
	
	private class Task extends AsyncTask<Void, Void, Void> {
		private final AsyncTaskLogic mLogic = AsyncTaskLogicRunner.this.mLogic;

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

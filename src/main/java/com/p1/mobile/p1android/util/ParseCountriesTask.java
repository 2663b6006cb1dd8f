/*
 * Loads a raw JSON resource of countries on a background thread and keeps the parsed array in one
 * shared instance. A one-permit semaphore is held for the whole read-and-parse step, so
 * getCountriesArray waits for a parse in progress to finish before it returns. The parse must be
 * started first; until the background task has taken the permit, the getter returns whatever array
 * is stored, which is null before the first parse completes.
 */
package com.p1.mobile.p1android.util;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.p1.mobile.p1android.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.Semaphore;

/**
 * Main Parsing class for Countries.
 *
 */
public class ParseCountriesTask {
	
	private static final String TAG = ParseCountriesTask.class.getSimpleName();
	private static ParseCountriesTask me = null;

	private JsonArray mCountriesArray;
	private Semaphore mSemaphore = new Semaphore(1);

	/**
	 * ParseCountriesTask singleton method.
	 */
	public static ParseCountriesTask getInstance() {
		if (me == null) {
			me = new ParseCountriesTask();
		}
		return me;
	}

	/**
	 * Parse the countries file in async mode.
	 */
	public void parseCountriesString(final Context context) {
		AsyncTask<Void, Void, Void> countryCodeTask = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... voids) {
				try {
					// Holding the permit through reading and parsing makes callers of
					// getCountriesArray block until mCountriesArray has been assigned.
					mSemaphore.acquire();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				InputStream is =  context.getResources().openRawResource(R.raw.countries);
				String countries = extractString(is);
				JsonParser parser = new JsonParser();
				mCountriesArray = parser.parse(countries).getAsJsonArray();
				Log.i(TAG, "Done parsing countries array.");
				mSemaphore.release();
				return null;
			}
		};
		countryCodeTask.execute();
	}

	private String extractString(InputStream is) {
		try {
			// Returns an empty string for a null stream and null if reading fails; readLine strips
			// line breaks and lines are joined with nothing between them.
			String countries = "";
			if (is != null) {
				BufferedReader reader = new BufferedReader
						(new InputStreamReader(is));
				String line = "";
				while ((line = reader.readLine()) != null) {
					countries += line;
				}
				reader.close();
			}
			return countries;
		} catch (IOException e) {
			Log.d(TAG, "Failed to extract response string: ", e);
		}
		return null;
	}

	/**
	 * Call this method only after calling {@link #parseCountriesString(Context)}.
	 * Check for null, if null try again later.
	 */
	public JsonArray getCountriesArray() {
		try {
			// Taking the permit and releasing it at once works as a wait: it returns only when no
			// parse holds the permit.
			mSemaphore.acquire();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		mSemaphore.release();
		return mCountriesArray;
	}
}

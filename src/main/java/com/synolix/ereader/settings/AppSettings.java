/*
 * Wraps one private SharedPreferences file of string settings. Each getInstance call builds a new
 * wrapper over that file, so a value set through one wrapper can be read through any other; only
 * API_URL has a fallback when nothing is stored.
 */
package com.synolix.ereader.settings;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored settings (customer id, prompt times, the store API's address).
 */
public class AppSettings {

	/** The store API's address; everything the app asks the API goes there. */
	public static final String API_URL = "API_URL";
	private static final String DEFAULT_API_URL = "https://www.ebook-store.example/";

	private SharedPreferences preferences;

	private AppSettings(Context context) {
		preferences = context.getSharedPreferences("ereader_settings", Context.MODE_PRIVATE);
	}

	public static AppSettings getInstance(Context context) {
		return new AppSettings(context);
	}

	/** The stored value, or null when none is stored (the API address has its default). */
	public String get(String key) {
		return preferences.getString(key, API_URL.equals(key) ? DEFAULT_API_URL : null);
	}

	public void set(String key, String value) {
		// apply() updates the in-memory values at once and writes them to disk in the background.
		preferences.edit().putString(key, value).apply();
	}
}

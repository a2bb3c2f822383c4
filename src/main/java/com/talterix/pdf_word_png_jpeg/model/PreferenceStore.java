/*
 * Opens one named SharedPreferences file in the constructor. Each getter returns the stored value
 * or the given default. Each put opens its own editor and calls commit(), which writes to disk
 * before returning, so the value is read back at once by any screen.
 */
package com.talterix.pdf_word_png_jpeg.model;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Typed access to one SharedPreferences file.
 */
public class PreferenceStore {
	private SharedPreferences preferences;

	public PreferenceStore(Context context, String name, int mode) {
		preferences = context.getSharedPreferences(name, mode);
	}

	public int getInt(String key, int defaultValue) {
		return preferences.getInt(key, defaultValue);
	}

	public void putInt(String key, int value) {
		preferences.edit().putInt(key, value).commit();
	}

	public String getString(String key, String defaultValue) {
		return preferences.getString(key, defaultValue);
	}

	public void putString(String key, String value) {
		preferences.edit().putString(key, value).commit();
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		return preferences.getBoolean(key, defaultValue);
	}

	public void putBoolean(String key, boolean value) {
		preferences.edit().putBoolean(key, value).commit();
	}
}

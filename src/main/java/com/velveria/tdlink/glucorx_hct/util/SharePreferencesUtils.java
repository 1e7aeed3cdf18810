package com.velveria.tdlink.glucorx_hct.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's preferences. Each value is kept with its own type (Boolean, Integer, Long, Float or
 * String) and comes back with it, since callers cast what they read.
 */
public class SharePreferencesUtils {

	/** The stored value, or defaultValue when the key has none. */
	public static Object getValueFromSharedPreferences(Context context, String key, Object defaultValue) {
		Object value = PreferenceManager.getDefaultSharedPreferences(context).getAll().get(key);
		return value == null ? defaultValue : value;
	}

	/** Stores value under key; null removes the key. */
	public static void setValueToSharedPreferences(Context context, String key, Object value) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		if (value == null) {
			editor.remove(key);
		} else if (value instanceof Boolean) {
			editor.putBoolean(key, (Boolean) value);
		} else if (value instanceof Integer) {
			editor.putInt(key, (Integer) value);
		} else if (value instanceof Long) {
			editor.putLong(key, (Long) value);
		} else if (value instanceof Float) {
			editor.putFloat(key, (Float) value);
		} else {
			editor.putString(key, value.toString());
		}
		editor.apply();
	}
}

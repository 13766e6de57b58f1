/*
 * Opens one private preferences file through the application context, falling back to the passed
 * context when that is null; putString and remove change memory at once and write to disk
 * asynchronously through apply.
 */
package com.evrovan.plus.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SogouPlus自己的SharedPreferences文件
 */
public final class PrefsUtils {

	private static final String PREFS_NAME = "sogouplus_prefs";

	public static SharedPreferences getPreferences(Context context) {
		Context app = context.getApplicationContext();
		return (app != null ? app : context).getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static void putString(Context context, String key, String value) {
		getPreferences(context).edit().putString(key, value).apply();
	}

	public static void remove(Context context, String key) {
		getPreferences(context).edit().remove(key).apply();
	}
}

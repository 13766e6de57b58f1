/*
 * Static helpers over SharedPreferences. The first group opens a preference file by name, with the
 * package name as a prefix, and reads or writes a single string or boolean. The second group works
 * on a SharedPreferences or Editor that the caller already holds. Each write commits at once, so
 * every helper call is its own synchronous save. Bad arguments never throw: writes return quietly
 * and reads return the default, except getString, which returns an empty string.
 */
package com.evrovan.passportsdk.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;

import java.util.Iterator;
import java.util.Map;

public class BasePreferences {
	
	public static void clearPrefs(Context context, String preferenceName) {
		if (context == null || TextUtils.isEmpty(preferenceName)) {
			return;
		}

		// For package "a.b" and preferenceName "cfg" the file is "a.b.cfg"; every name-based
		// helper builds the same prefix, so readers and writers use one file.
		String name = context.getPackageName() + "." + preferenceName;
		SharedPreferences sp = context.getSharedPreferences(name,
				Context.MODE_MULTI_PROCESS|Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		// commit writes synchronously and blocks until the clear is saved.
		editor.clear().commit();
	}
	public static void writeStringPublicPrefs(Context context, String preferenceName, String key, String value) {
		if (context == null || TextUtils.isEmpty(preferenceName) ||
				TextUtils.isEmpty(key)) {
			return;
		}
		String name = context.getPackageName() + "." + preferenceName;
		// The public variants open the same named file as the private ones and differ only in the
		// mode flags they pass.
		SharedPreferences sp = context.getSharedPreferences(name,
				Context.MODE_MULTI_PROCESS|Context.MODE_WORLD_READABLE);
		sp.edit().putString(key, value).commit();
	}
	public static void writeStringPrefs(Context context, String preferenceName, String key, String value) {
		if (context == null || TextUtils.isEmpty(preferenceName) ||
				TextUtils.isEmpty(key)) {
			return;
		}
		String name = context.getPackageName() + "." + preferenceName;
		SharedPreferences sp = context.getSharedPreferences(name,
				Context.MODE_PRIVATE);
		sp.edit().putString(key, value).commit();
	}
		
	public static void writeBoolPrefs(Context context, String preferenceName, String key, boolean value) {
		if (context == null || TextUtils.isEmpty(preferenceName) ||
				TextUtils.isEmpty(key)) {
			return;
		}
		String name = context.getPackageName() + "." + preferenceName;
		SharedPreferences sp = context.getSharedPreferences(name, 
				Context.MODE_PRIVATE);
		sp.edit().putBoolean(key, value).commit();
	}

	public static void writeBoolPublicPrefs(Context context, String preferenceName, String key, boolean value) {
		if (context == null || TextUtils.isEmpty(preferenceName) ||
				TextUtils.isEmpty(key)) {
			return;
		}
		String name = context.getPackageName() + "." + preferenceName;
		SharedPreferences sp = context.getSharedPreferences(name,
				Context.MODE_MULTI_PROCESS|Context.MODE_WORLD_READABLE);
		sp.edit().putBoolean(key, value).commit();
	}

	public static String readStringPrefs(Context context, String preferenceName, String key, String defaultValue) {
		if (context == null || TextUtils.isEmpty(preferenceName) ||
				TextUtils.isEmpty(key)) {
			return defaultValue;
		}
		String name = context.getPackageName() + "." + preferenceName;
		SharedPreferences sp = context.getSharedPreferences(name,
				Context.MODE_PRIVATE);
		// Reading with a null default makes a stored empty string and a missing key both fall
		// through to defaultValue, so a stored "" returns defaultValue.
		String ret = sp.getString(key, null);
		if (TextUtils.isEmpty(ret)) {
			return defaultValue;
		}
		return ret;
	}
	
	public static boolean readBoolPrefs(Context context, String preferenceName, String key, boolean defaultValue) {
		if (context == null || TextUtils.isEmpty(preferenceName) ||
				TextUtils.isEmpty(key)) {
			return defaultValue;
		}
		String name = context.getPackageName() + "." + preferenceName;
		SharedPreferences sp = context.getSharedPreferences(name,
				Context.MODE_PRIVATE);
		// getBoolean throws ClassCastException if the key holds a value of another type, so a key
		// must keep one type.
		return sp.getBoolean(key, defaultValue);
	}
	
	public static void putString(Editor editor, String key, String value) {
		if (editor == null || TextUtils.isEmpty(key)) {
			return;
		}
		// Each put helper commits its editor, so any changes already pending in that editor are
		// saved along with this one.
		editor.putString(key, value).commit();
	}
	public static void putMap(Editor editor, Map<String, Object> params) {
		if(editor == null || params == null || params.size() <= 0) {
			return;
		}
		// Values of any other type, and null values, fail every instanceof test and are skipped; a
		// Double, for example, is not stored.
		Iterator<String> itor = params.keySet().iterator();
		while (itor.hasNext()) {
			String key = itor.next();
			Object value = params.get(key);
			if(value instanceof String) {
				editor.putString(key, (String)value);
			} else if(value instanceof Long) {
				editor.putLong(key, (Long)value);
			}else if(value instanceof Integer) {
				editor.putInt(key, (Integer)value);
			}else if(value instanceof Boolean) {
				editor.putBoolean(key, (Boolean)value);
			}else if(value instanceof Float) {
				editor.putFloat(key, (Float)value);
			}
		}
		// One commit covers the whole map, so all supported entries are saved together.
		editor.commit();
	}
	public static String getString(SharedPreferences sp, String key, String defaultValue) {
		if (sp == null || TextUtils.isEmpty(key)) {
			// Here an empty string comes back, not defaultValue, when sp is null or the key is
			// empty.
			return "";
		}
		return sp.getString(key, defaultValue);
	}
	
	public static void putLong(Editor editor, String key, long value) {
		if (editor == null || TextUtils.isEmpty(key)) {
			return;
		}
		editor.putLong(key, value).commit();
	}
	
	public static long getLong(SharedPreferences sp, String key, long defaultValue) {
		if (sp == null || TextUtils.isEmpty(key)) {
			return defaultValue;
		}
		return sp.getLong(key, defaultValue);
	}
	
    public static void putInt(Editor editor, String key, int value) {
        if (editor == null || TextUtils.isEmpty(key)) {
            return;
        }
        editor.putInt(key, value).commit();
    }
    
    /**
     * As with getLong, a null sp or an empty key returns defaultValue instead of throwing.
     */
    public static int getInt(SharedPreferences sp, String key, int defaultValue) {
        if (sp == null || TextUtils.isEmpty(key)) {
            return defaultValue;
        }
        return sp.getInt(key, defaultValue);
    }

	public static void putBoolean(Editor editor, String key, boolean value) {
		if (editor == null || TextUtils.isEmpty(key)) {
			return;
		}
		editor.putBoolean(key, value).commit();
	}
	
	public static boolean getBoolean(SharedPreferences sp, String key, boolean defaultValue) {
		if (sp == null || TextUtils.isEmpty(key)) {
			return defaultValue;
		}
		return sp.getBoolean(key, defaultValue);
	}
	public static void remove(Editor editor, String key) {
		if (editor == null) {
			return;
		}
		editor.remove(key).commit();
	}
	
	public static void clear(Editor editor) {
		if (editor == null) {
			return;
		}
		editor.clear().commit();
	}
}

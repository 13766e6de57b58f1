/*
 * Reads application meta-data from the package manager on every call, with no caching, and
 * converts the raw Bundle value to an int or a string; any failed lookup is logged and treated as
 * absent.
 */
package com.evrovan.plus.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * 读取AndroidManifest.xml中application节点下的meta-data
 */
public final class MetaDataReader {

	private static final String TAG = MetaDataReader.class.getSimpleName();

	// 没有配置或不是数字时返回0
	public static int getInt(Context context, String key) {
		Object value = get(context, key);
		// Float values are truncated by intValue, so 2.9 gives 2.
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		if (value instanceof String) {
			try {
				// Trimmed first, so " 42 " gives 42.
				return Integer.parseInt(((String) value).trim());
			} catch (NumberFormatException e) {
				LogUtils.w(TAG, "meta-data " + key + " is not a number: " + value);
			}
		}
		return 0;
	}

	// 没有配置时返回null；数字等其他类型的值转成字符串（如纯数字的渠道名）
	public static String getString(Context context, String key) {
		Object value = get(context, key);
		return value == null ? null : String.valueOf(value);
	}

	private static Object get(Context context, String key) {
		if (context == null || key == null) return null;
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle metaData = info.metaData;
			return metaData == null ? null : metaData.get(key);
		} catch (Exception e) {
			LogUtils.e(TAG, "read meta-data " + key + " failed: " + e);
			return null;
		}
	}
}

/*
 * Wraps android.util.Log at each level, using a default tag for a null tag and the text "null" for
 * a null message.
 */
package com.evrovan.plus.util;

import android.util.Log;

/**
 * SogouPlus的日志输出，空的tag或msg不会让android.util.Log抛异常
 */
public final class LogUtils {

	/**
	 * Used whenever the caller passes a null tag.
	 */
	private static final String DEFAULT_TAG = "SogouPlus";

	public static void v(String tag, String msg) {
		Log.v(tag(tag), msg(msg));
	}

	public static void d(String tag, String msg) {
		Log.d(tag(tag), msg(msg));
	}

	public static void i(String tag, String msg) {
		Log.i(tag(tag), msg(msg));
	}

	public static void w(String tag, String msg) {
		Log.w(tag(tag), msg(msg));
	}

	public static void e(String tag, String msg) {
		Log.e(tag(tag), msg(msg));
	}

	private static String tag(String tag) {
		return tag == null ? DEFAULT_TAG : tag;
	}

	private static String msg(String msg) {
		return String.valueOf(msg);
	}
}

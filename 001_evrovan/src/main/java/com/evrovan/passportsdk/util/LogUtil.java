package com.evrovan.passportsdk.util;

import android.text.TextUtils;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.PrintWriter;
import java.io.StringWriter;

public class LogUtil {

	private static final String TAG = "PassportSDK";

	public static void logErr(String msg) {
		Log.e(TAG, String.valueOf(msg));
	}

	/**
	 * The stack trace as text, as printStackTrace writes it. Null gives an empty string.
	 */
	public static String getExceptionInfo(Throwable e) {
		if (e == null) {
			return "";
		}
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		pw.flush();
		return sw.toString();
	}

	/**
	 * A log file's text, one JSON object per "\r\n"-separated line, as a JSON array. Lines that
	 * are not JSON objects are skipped.
	 */
	public static JSONArray parseLog(String log) {
		JSONArray array = new JSONArray();
		if (TextUtils.isEmpty(log)) {
			return array;
		}
		String[] lines = log.split("\r\n|\n");
		for (String line : lines) {
			if (TextUtils.isEmpty(line.trim())) {
				continue;
			}
			try {
				array.put(new JSONObject(line));
			} catch (JSONException e) {
				Log.w(TAG, "parseLog: skip a line that is not JSON");
			}
		}
		return array;
	}
}

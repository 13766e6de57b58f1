/*
 * Adds a "time" field holding SDKTimeUtil.getCurrentTime() to each JSON log entry and then passes
 * the entry on through the superclass appendLog.
 */
package com.evrovan.passportsdk.logbase;

import com.evrovan.passportsdk.util.SDKTimeUtil;

import org.json.JSONObject;

public class TimeSDKLog extends DefSDKLog {
	public TimeSDKLog(SDKLog nextSDKLog) {
		super(nextSDKLog);
	}

	public final static String KEY="time";
	@Override
	public void appendLog(JSONObject jo) {
		if (jo == null) return;
		try {
			jo.put(KEY, SDKTimeUtil.getCurrentTime());
		} catch (Exception e) {
			// ignore
		}
		super.appendLog(jo);
	}

}

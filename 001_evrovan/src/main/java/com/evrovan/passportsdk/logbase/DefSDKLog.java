package com.evrovan.passportsdk.logbase;

import org.json.JSONObject;

/**
 * Base of the decorating logs: it writes to the same file as the log it wraps and passes every read
 * and write on to it, so a subclass adds its fields in appendLog and then calls super.appendLog.
 */
public class DefSDKLog extends SDKLog {

	private SDKLog mNextSDKLog;

	public DefSDKLog(SDKLog nextSDKLog) {
		super(nextSDKLog.getContext(), nextSDKLog.getFileName());
		mNextSDKLog = nextSDKLog;
	}

	@Override
	public String readLog() {
		return mNextSDKLog.readLog();
	}

	@Override
	public void writeLog(String log) {
		mNextSDKLog.writeLog(log);
	}

	@Override
	public void appendLog(JSONObject jo) {
		mNextSDKLog.appendLog(jo);
	}

}

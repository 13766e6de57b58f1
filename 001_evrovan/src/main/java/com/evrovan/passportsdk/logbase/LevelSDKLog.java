/*
 * Stamps each JSON log entry with a "level" field of "high", "middle" or "low", mapped from the
 * enum, and then passes it on through the superclass appendLog.
 */
package com.evrovan.passportsdk.logbase;

import org.json.JSONObject;

public class LevelSDKLog extends DefSDKLog {

	public enum Level {		
		LEV_H,LEV_M,LEV_L
	}
	private Level mLevel;
	
	public LevelSDKLog(SDKLog nextSDKLog,Level lev) {
		super(nextSDKLog);
		mLevel=lev;
	}

	public void setLevel(Level lev){
		mLevel=lev;
	}
	
	public final static String KEY="level";
	@Override
	public void appendLog(JSONObject jo) {
		if (jo == null) return;
		String levStr=null;
		// mLevel must be non-null, because a switch on a null enum throws NullPointerException
		// before anything is written.
		switch (mLevel) {
		case LEV_H:
			levStr="high";
			break;
		case LEV_M:
			levStr="middle";
			break;
		case LEV_L:
			levStr="low";
			break;
		default:
			break;
		}
		try {
			jo.put(KEY, levStr);
		} catch (Exception e) {
			// ignore
		}
		super.appendLog(jo);
	}

}

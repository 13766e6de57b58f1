/*
 * Adds one key/value pair, chosen by the caller, to each JSON log entry and then passes the entry
 * on through the superclass appendLog; setDiyPreffix swaps the pair for later entries.
 */
package com.evrovan.passportsdk.logbase;

import org.json.JSONObject;

public class DiyPreffixSDKLog extends DefSDKLog {

	private String key_diyPreffix;
	private String value_diyPreffix;
	
	public DiyPreffixSDKLog(SDKLog nextSDKLog,String key_preffix,String value_preffix) {
		super(nextSDKLog);
		key_diyPreffix = key_preffix;
		value_diyPreffix = value_preffix;
	}

	public void setDiyPreffix(String key_preffix,String value_preffix) {
		key_diyPreffix = key_preffix;
		value_diyPreffix = value_preffix;
	}
	
	@Override
	public void appendLog(JSONObject jo) {
		if (jo == null) return;
		try {
			// A failing put is only printed, so the entry still reaches super.appendLog.
			jo.put(key_diyPreffix, value_diyPreffix);
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.appendLog(jo);
	}

}

/*
 * Stamps each JSON log entry with a "tag" field naming its category (exception, product, flow,
 * response or common) and then passes it on through the superclass appendLog; setTag changes the
 * category for later entries.
 */
package com.evrovan.passportsdk.logbase;

import org.json.JSONObject;

public class TagSDKLog extends DefSDKLog {

	public enum Tag {
		Tag_Exception,Tag_Product,Tag_Flow,Tag_Response,Tag_Common
	}
	private Tag mTag;
	
	public TagSDKLog(SDKLog nextSDKLog,Tag tag) {
		super(nextSDKLog);
		mTag=tag;
	}

	public void setTag(Tag t){
		mTag=t;
	}
	
	public final static String KEY="tag";
	@Override
	public void appendLog(JSONObject jo) {
		if (jo == null) return;
		String tagStr=null;
		// A null mTag makes this switch throw NullPointerException.
		switch (mTag) {
		case Tag_Exception:
			tagStr="exception";
			break;
		case Tag_Product:
			tagStr="product";
			break;
		case Tag_Flow:
			tagStr="flow";
			break;
		case Tag_Response:
			tagStr="response";
			break;
		case Tag_Common:
			tagStr="common";
			break;
		default:
			break;
		}
		try {
			jo.put(KEY, tagStr);
		} catch (Exception e) {
			// ignore
		}
		super.appendLog(jo);
	}

}

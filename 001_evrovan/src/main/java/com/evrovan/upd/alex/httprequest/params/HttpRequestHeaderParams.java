package com.evrovan.upd.alex.httprequest.params;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * 请求头参数类
 */
public class HttpRequestHeaderParams {

	private HashMap<String, String> mParams;

	public HttpRequestHeaderParams() {
		mParams = new LinkedHashMap<String, String>();
	}

	/**
	 * A key added again replaces its earlier value.
	 */
	public void addHeaderParams(String key, String value) {
		mParams.put(key, value);
	}

	public HashMap<String, String> getmParams() {
		return mParams;
	}

	/**
	 * Replaces the whole map, including the default headers HttpRequest added.
	 */
	public void setmParams(HashMap<String, String> params) {
		this.mParams = params;
	}
}

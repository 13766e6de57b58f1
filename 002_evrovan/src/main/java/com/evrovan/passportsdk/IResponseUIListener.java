package com.evrovan.passportsdk;

import org.json.JSONObject;

/**
 * 异步请求结果回调
 *
 * onSuccess receives the "data" object of a passport response (it may be null, e.g. from
 * LogManager); onFail receives a PassportConstant error code or an HTTP status and its message.
 */
public interface IResponseUIListener {

	void onSuccess(JSONObject result);

	void onFail(int errCode, String errMsg);
}

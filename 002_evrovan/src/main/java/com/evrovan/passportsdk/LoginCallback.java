package com.evrovan.passportsdk;

import org.json.JSONObject;

/**
 * 第三方SDK（运营商一键登录、Facebook分享等）步骤回调
 *
 * Serves both caller shapes: the carrier login steps call onSuccess, the Facebook share step calls
 * onComplete. Every method has an empty body, so a caller overrides only the ones it gets.
 */
public abstract class LoginCallback {

	/** 成功，result为token或结果 */
	public void onSuccess(JSONObject result) {
	}

	/** 完成（分享） */
	public void onComplete(JSONObject result) {
	}

	/** 用户取消 */
	public void onCancel() {
	}

	/** 失败 */
	public void onFail(int errCode, String errMsg) {
	}
}

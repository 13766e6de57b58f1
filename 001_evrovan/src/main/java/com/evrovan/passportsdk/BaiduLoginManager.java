/*
 * Runs the login flow for this provider through a single shared instance, created lazily by
 * getInstance. login saves the caller's listener in a public static field, where other classes can
 * read it, and opens WebViewLoginActivity. logout sends a signed POST to the logout URL and clears
 * the stored user state. getUserInfo answers from the JSON cached in preferences. destroy drops
 * the instance and the listener, so the next getInstance builds a fresh one from its arguments.
 */
package com.evrovan.passportsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.evrovan.passportsdk.activity.WebViewLoginActivity;
import com.evrovan.passportsdk.http.HttpTransaction;
import com.evrovan.passportsdk.prefs.UserInfoManager;
import com.evrovan.passportsdk.util.CommonUtil;
import com.evrovan.passportsdk.util.MobileUtil;
import com.evrovan.passportsdk.util.PreferenceUtil;
import com.evrovan.upd.alex.httprequest.core.HttpRequestConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class BaiduLoginManager extends BaseLoginManager {

	private  Context mContext;
	private  String mClientId;
	private  String mClientSecret;
	private static BaiduLoginManager sBaiduLoginManager = null;
	/**
	 * Replaced on every login call and set to null by destroy.
	 */
	public static IResponseUIListener mIResponseUIListener;

	private String mInstanceId;

	private BaiduLoginManager(Context context, String mobile_appId,
			String client_id, String client_secret) {

		super(client_id, client_secret, context);
		mContext = context;
		mClientId = client_id;
		mClientSecret = client_secret;

		// Read once at construction; logout sends it as instance_id.
		mInstanceId = MobileUtil.getInstanceId(mContext);
	}

	public static synchronized ILoginManager getInstance(Context context,
			String mobile_appId, String client_id, String client_secret) {
		// Once an instance exists, later arguments are ignored; mobile_appId is never stored.
		if (sBaiduLoginManager == null) {
			sBaiduLoginManager = new BaiduLoginManager(context, mobile_appId,
					client_id, client_secret);
		}

		return sBaiduLoginManager;
	}

	@Override
	public void login(Activity activity, String loginType, IResponseUIListener listener, boolean isthird) {
		mIResponseUIListener = listener;
		Intent intent = new Intent(activity, WebViewLoginActivity.class);
		intent.putExtra("type", LoginManagerFactory.ProviderType.BAIDU);
		intent.putExtra("clientId", mClientId);
		// The boolean is sent as the string "1" or "0".
		intent.putExtra("thirdInfo", isthird ? "1" : "0");
		activity.startActivity(intent);
	}

	public static LoginManagerFactory.ProviderType getProviderType() {
		return LoginManagerFactory.ProviderType.BAIDU;
	}

	@Override
	public void logout() {
		HttpTransaction loginoutTransaction = new HttpTransaction(mContext,
				PassportInternalConstant.PASSPORT_URL_LOGOUT,
				HttpRequestConstants.HTTP_POST, HttpRequestConstants.HTTP_ASYNC, null);
		// Must be read before removeSgid below, or the request would carry no sgid.
		String sgid = PreferenceUtil.getSgid(mContext);
		// LinkedHashMap keeps insertion order, and the signature string is built in that order.
		HashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("client_id", mClientId);
		params.put("instance_id", mInstanceId);
		params.put("sgid", sgid);
		 
		// Computed before "code" is added, so the signature covers only the three preceding
		// entries.
		String code = getParamsMD5(params);
		params.put("code", code);

		loginoutTransaction.setUrlParams(params);
		// Local state is cleared before the async request runs, and the request has no listener,
		// so the local logout does not depend on the server reply.
		UserInfoManager.getInstance(mContext).clearUserInfo();
		PreferenceUtil.removeThirdPartOpenId(mContext);
		PreferenceUtil.removeUserinfo(mContext);
		PreferenceUtil.removeSgid(mContext);
		loginoutTransaction.execute();
	}

	// Signs "k1=v1&k2=v2&...&secret" with MD5
	private String getParamsMD5(HashMap<String, String> params) {
		Set<String> set = params.keySet();
		ArrayList<String> array = new ArrayList<String>(set);
		StringBuilder code = new StringBuilder();
		for (int i = 0, len = array.size(); i < len; i++) {
			String key = array.get(i);
			code.append("&" + key + "=" + params.get(key));
		}
		code.append("&" + mClientSecret);
		// Drops the leading "&". For client_id=a, instance_id=b, sgid=c and secret s, the input is
		// "client_id=a&instance_id=b&sgid=c&s". A null value appears as the text "null".
		code.deleteCharAt(0);

		return CommonUtil.String2MD5(code.toString());
	}

	@Override
	public void getUserInfo(IResponseUIListener listener) {

		String userinfo = PreferenceUtil.getUserinfo(mContext);

		// A missing or empty entry fails with the no-content code. Text that is not valid JSON
		// fails with the format code.
		if (null != userinfo && !TextUtils.isEmpty(userinfo)) {
			try {
				JSONObject json = new JSONObject(userinfo);
				listener.onSuccess(json);
			} catch (JSONException e) {
				e.printStackTrace();
				listener.onFail(PassportConstant.ERR_CODE_RESULT_FORMAT,"\u7528\u6237\u4fe1\u606f\u683c\u5f0f\u4e0d\u6b63\u786e");
			}
		} else {
			listener.onFail(PassportConstant.ERR_CODE_USERINFO_NO_CONTENT,
					"\u6ca1\u6709\u7528\u6237\u4fe1\u606f");
		}
	}

	@Override
	public String getThirdPartOpenId() {
		return PreferenceUtil.getThirdPartOpenId(mContext);
	}

	/**
	 * 释放单例和回调，下次getInstance重新创建
	 */
	@Override
	public void destroy() {
		mIResponseUIListener = null;
		// Both fields are static, so a later getInstance call creates a new manager with new
		// credentials.
		sBaiduLoginManager = null;
	}

}

/*
 * Drives a WeChat sign-in against the passport server. login checks that WeChat is installed and
 * new enough, then sends a SendAuth request tagged with state "sogou_sdk". The answer comes back
 * through callback, which parses the response URL in getCode, checks the state and passes the code
 * to loginSogouPassport. That request posts the code and, on success, saves the user info, sgid
 * and openid in preferences. getUserInfo, getThirdPartOpenId and logout later read those values.
 * The static fields are shared process-wide, and destroy clears isLogin, the listener and the
 * instance.
 */
package com.evrovan.passportsdk;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.evrovan.passportsdk.http.HttpTransaction;
import com.evrovan.passportsdk.log.LogManager;
import com.evrovan.passportsdk.prefs.UserInfoManager;
import com.evrovan.passportsdk.util.CommonUtil;
import com.evrovan.passportsdk.util.MobileUtil;
import com.evrovan.passportsdk.util.PreferenceUtil;
import com.evrovan.upd.alex.httprequest.core.HttpRequestConstants;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class WeiXinLoginManager extends BaseLoginManager{

	private String clientId;
	private String clientSecret;

	/**
	 * Created and registered in the constructor, so it is reassigned each time a new instance is
	 * built.
	 */
	public static IWXAPI iwxapi;


	/**
	 * Set by getInstance on the first call and cleared by destroy. While it is set, later
	 * getInstance arguments are ignored.
	 */
	public static WeiXinLoginManager sLoginManager;
	/**
	 * isLogin表示是否正在进行微信登录
	 */
	public static boolean isLogin = false;
	private Context mContext;
	private IResponseUIListener sIResponseUIListener;
	/**
	 *使用该appid通过微信提供的API获取code来进行身份验证
	 */
	private String appid = "";
	/**
	 * instanceId随请求发送给后台
	 */
	private String instanceId;
	/**
	 * Remembered from login so callback can forward it with the code.
	 */
	private boolean isthird;
	/**
	 * Returns the shared instance, building it on the first call. mobileAppId becomes the WeChat
	 * app id.
	 */
	public static synchronized ILoginManager getInstance(Context context,
			String mobileAppId, String wapAppId, String clientId,
			String clientSecret) {
		if (sLoginManager == null) {
			sLoginManager = new WeiXinLoginManager(context, mobileAppId,
					clientId, clientSecret);
		}

		return sLoginManager;
	}

	/**
	 * Stores the application context rather than the one passed in. The instance id is read once
	 * here and reused in every request.
	 */
	protected WeiXinLoginManager(Context context, String appId,
			String clientId, String clientSecret) {
		super(clientId, clientSecret, context);
		this.mContext = context.getApplicationContext();
		this.appid = appId;
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		this.instanceId = MobileUtil.getInstanceId(mContext);
		// The client is created and registered under the same app id before any login request can
		// be sent.
		iwxapi = WXAPIFactory.createWXAPI(mContext, appId, false);
		iwxapi.registerApp(appId);
	}

	/**
	 * 该方法用于进行登录操作，首先判断是否安装微信，再判断微信版本是否支持SSO登录，如果两者都满足要求，那么使用微信提供的API来获取code，并将使用code进行身份验证
	 */
	@Override
	public void login(Activity activity, String loginType, IResponseUIListener listener,
			boolean isthird) {

		LogManager.getInstance(mContext).addProduct(TAG, "login_weixin");

		// Stored before the checks because both the failures below and the later callback report
		// through it.
		sIResponseUIListener = listener;
		this.isthird = isthird;
		if (!iwxapi.isWXAppInstalled()) {
			LogManager.getInstance(mContext).addProduct(TAG,
					"login_weixin_uninstall");
			sIResponseUIListener.onFail(
					PassportConstant.ERR_CODE_NOT_INSTALL, "未安装微信");
			return;
		}

		// The caller's activity serves as the Context for the package lookup.
		if (!isSupportSSO(activity)) {
			LogManager.getInstance(mContext).addProduct(TAG,
					"login_weixin_not_support_sso");
			sIResponseUIListener.onFail(
					PassportConstant.ERR_CODE_WEIXIN_NOT_SUPPORT_SSO, "微信版本太低，不支持登陆");
			return;
		}

		LogManager.getInstance(mContext).addProduct(TAG, "login_weixin_sso");
		// Marks a login as in progress until callback or destroy clears it.
		isLogin = true;
		final SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo,snsapi_friend,snsapi_message,snsapi_timeline";
		// getCode rejects any response whose state differs from this value.
		req.state = "sogou_sdk";
		iwxapi.sendReq(req);
	}

	/**
	 * 判断微信版本
	 */
	public static boolean isSupportSSO(Context c){
		// Returns false only when WeChat's major.minor is below 4.6. For example, "4.5.2" gives 4
		// and 5, and 5 <= 5, so the result is false, while "4.6.0" and "5.0" pass. A missing
		// package, an empty version or non-numeric leading parts all return true.
		try {
			PackageInfo info = c.getPackageManager().getPackageInfo("com.tencent.mm", 0);

			if (info == null || TextUtils.isEmpty(info.versionName)) {
				return true;
			}
			String[] versionArray = info.versionName.split("\\.");
			if(versionArray.length < 2 || !CommonUtil.isNumeric(versionArray[0]) || !CommonUtil.isNumeric(versionArray[1])){
				return true;
			}
			// 需要4.6及以上版本
			if(Integer.valueOf(versionArray[0]) < 4){
				return false;
			}else if(Integer.valueOf(versionArray[0]) == 4 && Integer.valueOf(versionArray[1]) <= 5){
				return false;

			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return true;
		}
		return true;
	}

	/**
	 *用于微信SSO登录时接收code进行身份验证
	 * @param errCode 用于判断是否使用code进行登录操作
	 * @param bundle 获取code
	 */

	public void callback(int errCode, Bundle bundle) {

		// The flag is cleared first, so it is reset whatever the result.
		isLogin = false;
		switch (errCode) {
		// 用户取消
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			sIResponseUIListener.onFail(
					PassportConstant.ERR_CODE_LOGIN_CANCEL, "用户取消1");
			LogManager.getInstance(mContext).addProduct(TAG,
					"login_weixin_sso_cancel");
			break;
		// 用户拒绝授权
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			sIResponseUIListener.onFail(
					PassportConstant.ERR_CODE_AUTH_DENIED, "用户取消2");
			LogManager.getInstance(mContext).addProduct(TAG,
					"login_weixin_sso_cancel");
			break;
		// 登陆请求失败的时候
		case BaseResp.ErrCode.ERR_SENT_FAILED:
			sIResponseUIListener.onFail(
					PassportConstant.ERR_CODE_LOGIN_SENT_FAILED, "登陆请求失败");
			LogManager.getInstance(mContext).addProduct(TAG,
					"login_weixin_sso_fail.-3");
			break;
		// 用户同意
		case BaseResp.ErrCode.ERR_OK:
			// 从返回结果中获取code
			String code = getCode(bundle);
			// getCode reports its own parse failures to the listener, so an empty code here only
			// logs.
			if (!TextUtils.isEmpty(code)) {
				loginSogouPassport(code, isthird, sIResponseUIListener);
			} else {
				LogManager.getInstance(mContext).addProduct(TAG,
						"login_weixin_sso_succ");
			}
			break;
		// Any other WeChat error code is treated as a failed send.
		default:
			sIResponseUIListener.onFail(
					PassportConstant.ERR_CODE_LOGIN_SENT_FAILED, "登陆请求失败");
			break;
		}
	}

	/**
	 * 通过微信的SSO登录方式获得code值，并且对返回的state进行验证，用于判断是否由SDK发出的请求
	 */
	private String getCode(Bundle bundle) {
		// Expects a URL like "x?code=abc&state=sogou_sdk". Its query becomes {code: abc, state:
		// sogou_sdk}, and "abc" is returned. Each failure path calls onFail and returns an empty
		// string.
		String code = "";
		String url = "";
		String resp_url = bundle.getString("_wxapi_sendauth_resp_url");
		if(resp_url == null){
			sIResponseUIListener.onFail(
					PassportConstant.ERR_CODE_WEIXIN_NOT_SUPPORT_SSO,
					"微信版本太低，请升级");
			return "";
		}
		// A URL without a query part fails here.
		String[] tmp = resp_url.split("\\?");
		if (tmp == null || tmp.length < 2) {
			sIResponseUIListener.onFail(
					PassportConstant.ERR_CODE_REQUEST_CODE_FAILED,
					"code解析错误");
			return "";
		}
		url = tmp[1];

		// At least two parameters are required, since both code and state must be present.
		tmp = url.split("&");
		if (tmp == null || tmp.length < 2) {
			sIResponseUIListener.onFail(
					PassportConstant.ERR_CODE_REQUEST_CODE_FAILED,
					"code解析错误");
			return "";
		}
		JSONObject jsonObject = new JSONObject();

		for (int i = 0; i < tmp.length; i++) {
			// Pairs that do not split into exactly a key and a value are skipped, such as a bare
			// name or a value containing "=".
			String[] params = tmp[i].split("=");
			if (params.length == 2) {
				try {
					jsonObject.put(params[0], params[1]);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		if (jsonObject.has("state")) {
			try {
				String state = jsonObject.getString("state");
				// A different state means the response does not belong to this SDK's request, so
				// it is rejected.
				if (!"sogou_sdk".equals(state)) {
					sIResponseUIListener.onFail(
							PassportConstant.ERR_CODE_REQUEST_CODE_FAILED,
							"state错误");
					return "";
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (jsonObject.has("code")) {
				try {
					code = jsonObject.getString("code");

					LogManager.getInstance(mContext).addProduct(TAG,
							"login_weixin_code_succ");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				sIResponseUIListener.onFail(
						PassportConstant.ERR_CODE_REQUEST_CODE_FAILED,
						"code解析错误");
				LogManager.getInstance(mContext).addProduct(TAG,
						"login_weixin_code_fail");
			}
		} else {
			sIResponseUIListener.onFail(
					PassportConstant.ERR_CODE_REQUEST_CODE_FAILED,
					"state错误");
		}

		return code;
	}
	/**
	 * 获取code后，使用code进行身份验证，并对返回的JSON内容进行处理，保存userInfo和sgid
	 */
	private void loginSogouPassport(String jsCode, boolean isthird, final IResponseUIListener listener) {
		// The listener runs when the asynchronous POST finishes. execute is called only after the
		// parameters below are set.
		HttpTransaction loginTransaction = new HttpTransaction(
				mContext, PassportInternalConstant.PASSPORT_URL_AUTH_WEIXIN, HttpRequestConstants.HTTP_POST, HttpRequestConstants.HTTP_ASYNC, new IResponseUIListener(){

					@Override
					public void onSuccess(JSONObject userInfo) {
						try {
							LogManager.getInstance(mContext).addProduct(TAG,
									"login_weixin_pp_succ");
							// 保存用户信息
							UserInfoManager.getInstance(mContext).writeUserInfo(userInfo);
							// sgid is kept for logout, and openid for getThirdPartOpenId.
							if(userInfo.has("sgid")){
								PreferenceUtil.setSgid(mContext, userInfo.getString("sgid"));
							}
							if(userInfo.has("openid")){
								PreferenceUtil.setThirdPartOpenId(mContext, userInfo.getString("openid"));
							}

							// The response is copied before passport_id and sgid are removed. The
							// stored user info lacks them, while the caller's listener still
							// receives the full object.
							JSONObject userinfoObject = new JSONObject(userInfo.toString());
							userinfoObject.remove("passport_id");
							userinfoObject.remove("sgid");
							String jsonUserinfo = userinfoObject.toString();
							PreferenceUtil.setUserinfo(mContext, jsonUserinfo, LoginManagerFactory.ProviderType.WECHAT.toString());

							listener.onSuccess(userInfo);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFail(int errCode, String errMsg) {
						LogManager.getInstance(mContext).addProduct(TAG,
								"login_weixin_pp_fail." + errCode + "." + errMsg);
						listener.onFail(errCode, errMsg);
					}
				});
		LinkedHashMap<String, String> urlParams = new LinkedHashMap<String, String>();
		urlParams.put("tcode", jsCode);
		urlParams.put("appid_type", "1");
		urlParams.put("client_id", clientId);
		urlParams.put("instance_id", instanceId);
		// isthird is sent as "1" or "0". third_appid is the WeChat app id from the constructor.
		urlParams.put("isthird", isthird ? "1" : "0");
		urlParams.put("third_appid", appid);

		loginTransaction.setUrlParams(urlParams);
		loginTransaction.execute();
	}

	/**
	 * 通过调用logoutSogou退出登录
	 */
	@Override
	public void logout() {
		logoutSogou();
	}

	private void logoutSogou() {

		// No listener is passed, so the server's answer is not reported to anyone.
		HttpTransaction loginoutTransaction = new HttpTransaction(
				mContext, PassportInternalConstant.PASSPORT_URL_LOGOUT, HttpRequestConstants.HTTP_POST, HttpRequestConstants.HTTP_ASYNC, null);
		String sgid = PreferenceUtil.getSgid(mContext);
		LinkedHashMap<String, String> urlParams = new LinkedHashMap<String, String>();
		urlParams.put("client_id", clientId);
		urlParams.put("instance_id", instanceId);
		urlParams.put("sgid", sgid);

		// Derived from the three parameters above and the client secret, and added to the map only
		// after them.
		String md5 = CommonUtil.getParamsMD5(urlParams, this.clientSecret);
		urlParams.put("code", md5);

		loginoutTransaction.setUrlParams(urlParams);
		loginoutTransaction.execute();
		// Local data is cleared right after the request starts, without waiting for the server.
		// The user is therefore signed out locally whatever the request's outcome.
		clearUserInfo();
	}

	/**
	 * 清除本地保存的用户信息、openid和sgid
	 */
	private void clearUserInfo() {
		UserInfoManager.getInstance(mContext).clearUserInfo();
		PreferenceUtil.removeThirdPartOpenId(mContext);
		PreferenceUtil.removeUserinfo(mContext);
		PreferenceUtil.removeSgid(mContext);
	}


	/**
	 * 获取用户信息，若没有用户信息，则返回失败
	 */
	@Override
	public void getUserInfo(IResponseUIListener listener) {
		// Returns the trimmed copy saved by loginSogouPassport, so passport_id and sgid are
		// absent. Empty storage and bad JSON report different error codes.
		String jsonUserinfo = PreferenceUtil.getUserinfo(mContext);
		if(TextUtils.isEmpty(jsonUserinfo)){
			listener.onFail(PassportConstant.ERR_CODE_USERINFO_NO_CONTENT, "没有用户信息");
		} else {
			try {
				JSONObject userinfoObject = new JSONObject(jsonUserinfo);
				listener.onSuccess(userinfoObject);
			} catch (JSONException e) {
				e.printStackTrace();
				listener.onFail(PassportConstant.ERR_CODE_RESULT_FORMAT, "用户信息格式不正确");
			}
		}
	}

	/**
	 * 微信账号的openid，没有时返回“”
	 */
	@Override
	public String getThirdPartOpenId() {
		// A null or empty stored openid becomes an empty string.
		String openid = PreferenceUtil.getThirdPartOpenId(mContext);
		if(TextUtils.isEmpty(openid)){
			return "";
		}
		return openid;
	}

	public static LoginManagerFactory.ProviderType getProviderType(){
		return LoginManagerFactory.ProviderType.WECHAT;
	}

	/**
	 * 释放单例和回调，下次getInstance重新创建
	 */
	@Override
	public void destroy() {
		// iwxapi is left as is. The next getInstance builds a new instance, which recreates it.
		isLogin = false;
		sIResponseUIListener = null;
		sLoginManager = null;
	}
}

/*
 * Signs in with the access token and uid held in the given BaseExtraEntity by POSTing signed
 * parameters to the HuaWei auth URL. On success it stores three values: the sgid, the response as
 * user info with passport_id and sgid removed, and the entity's uid as the third-party open id. It
 * then forwards the full response to the caller. logout builds a signed POST, clears the same
 * stored values and then sends the request. getUserInfo answers from the cached JSON. The manager
 * is a lazily created singleton. destroy releases it so a later getInstance can take a new
 * extraEntity.
 */
package com.evrovan.passportsdk;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.evrovan.passportsdk.entity.BaseExtraEntity;
import com.evrovan.passportsdk.http.HttpTransaction;
import com.evrovan.passportsdk.prefs.UserInfoManager;
import com.evrovan.passportsdk.util.CommonUtil;
import com.evrovan.passportsdk.util.MobileUtil;
import com.evrovan.passportsdk.util.PreferenceUtil;
import com.evrovan.upd.alex.httprequest.core.HttpRequestConstants;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 华为登录管理类
 *
 */
public class HuaWeiLoginMananger extends BaseLoginManager{

	private Context context;
	private String clientId;
	private String instanceId;
	private String clientSecret;
	private String mobileAppId;
	private BaseExtraEntity extraEntity;
	private static HuaWeiLoginMananger sLoginMananger;
	
	private HuaWeiLoginMananger(Context context, String mobileAppId, String clientId,
							   String clientSecret, BaseExtraEntity extraEntity){
		super(clientId,clientSecret,context);
		this.context = context;
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		this.extraEntity = extraEntity;
		this.mobileAppId = mobileAppId;
		instanceId = MobileUtil.getInstanceId(context);
	}
	
	public static synchronized HuaWeiLoginMananger getInstance(Context context, String mobileAppId, String clientId,
															  String clientSecret, BaseExtraEntity extraEntity) {
		if(sLoginMananger == null) {
			// The extraEntity is fixed when the instance is created; later calls cannot change it
			// until destroy is called.
			sLoginMananger = new HuaWeiLoginMananger(context, mobileAppId, clientId, clientSecret, extraEntity);
		}
		return sLoginMananger;
	}

	@Override
	public void login(Activity activity, String loginType, IResponseUIListener listener, boolean isthird) {
		HttpTransaction loginTransaction = new HttpTransaction(context,
				PassportInternalConstant.PASSPORT_URL_AUTH_HUAWEI, 
				HttpRequestConstants.HTTP_POST, HttpRequestConstants.HTTP_ASYNC, new IResponseUIListener() {

					@Override
					public void onSuccess(JSONObject obj) {
						try {
							// The sgid is stored only when the response contains one; otherwise
							// any previously stored sgid remains.
							if(obj.has("sgid"))
								PreferenceUtil.setSgid(context, obj.getString("sgid"));
							// A copy is made so that removing keys does not alter obj, which the
							// listener receives in full.
							JSONObject resultObj = new JSONObject(obj.toString());
							resultObj.remove("passport_id");
							resultObj.remove("sgid");
							String uerInfo = resultObj.toString();
							// The uid also serves as the openid request parameter below.
							PreferenceUtil.setThirdPartOpenId(context, extraEntity.getUid());
							// Saved under the PASSPORT_THIRD provider type rather than a
							// HuaWei-specific one.
							PreferenceUtil.setUserinfo(context, uerInfo, LoginManagerFactory.ProviderType.PASSPORT_THIRD.toString());
							listener.onSuccess(obj);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFail(int errCode, String errInfo) {
						listener.onFail(errCode, errInfo);
					}
				});

		// The insertion order matters: "code" is computed over the map as it stands at that point.
		// It therefore covers access_token through openid, while uniqname and third_appid, added
		// afterwards, are not part of its input.
		HashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("access_token", extraEntity.getAccessToken());
		params.put("client_id", clientId);
		params.put("expires_in", "7776000");
		params.put("instance_id", instanceId);
		params.put("isthird", "1");
		params.put("openid", extraEntity.getUid());
		params.put("code", CommonUtil.getParamsMD5(params, clientSecret));
		params.put("uniqname", extraEntity.getUniqname());
		params.put("third_appid", mobileAppId);
		loginTransaction.setUrlParams(params);
		loginTransaction.execute();
	}

	/**
	 * 退出登录
	 */
	@Override
	public void logout() {
		HttpTransaction loginoutTransaction = new HttpTransaction(context,
				PassportInternalConstant.PASSPORT_URL_LOGOUT,
				HttpRequestConstants.HTTP_POST, HttpRequestConstants.HTTP_ASYNC, null);
		// Read before removeSgid below so the request still carries it.
		String sgid = PreferenceUtil.getSgid(context);
		HashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("client_id", clientId);
		params.put("instance_id", instanceId);
		params.put("sgid", sgid);
		 
		// Signed over client_id, instance_id and sgid only, since "code" is added last.
		params.put("code", CommonUtil.getParamsMD5(params, clientSecret));

		loginoutTransaction.setUrlParams(params);
		// Local state is cleared before the async request is sent, and the request has no
		// listener, so the outcome of the request does not affect it.
		UserInfoManager.getInstance(context).clearUserInfo();
		PreferenceUtil.removeThirdPartOpenId(context);
		PreferenceUtil.removeUserinfo(context);
		PreferenceUtil.removeSgid(context);
		loginoutTransaction.execute();
	}

	/**
	 * 获取用户信息
	 */
	@Override
	public void getUserInfo(IResponseUIListener listener) {
		String userinfo = PreferenceUtil.getUserinfo(context);

		// A missing or empty value fails with the no-content code. Unparsable text fails with the
		// format code.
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
		return PreferenceUtil.getThirdPartOpenId(context);
	}

	/**
	 * 释放单例，下次getInstance以新的extraEntity重新创建
	 */
	@Override
	public void destroy() {
		// There is no static listener here, so clearing the instance is enough.
		sLoginMananger = null;
	}

}

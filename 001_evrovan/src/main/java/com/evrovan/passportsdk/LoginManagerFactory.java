package com.evrovan.passportsdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.evrovan.passportsdk.entity.BaseExtraEntity;
import com.evrovan.passportsdk.entity.UserEntity;
import com.evrovan.passportsdk.http.HttpTransaction;
import com.evrovan.passportsdk.log.LogManager;
import com.evrovan.passportsdk.prefs.DynasticConfigPreferences;
import com.evrovan.passportsdk.util.CommonUtil;
import com.evrovan.passportsdk.util.LogUtil;
import com.evrovan.passportsdk.util.MobileUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Set;

import org.json.JSONObject;

public class LoginManagerFactory {

	public static enum ProviderType {
		QQ, WEIBO, SOGOU, RENREN,BAIDU,WEIXIN,HUAWEI,SSO
	}
	
	private Context mContext;
	private static LoginManagerFactory sFactory = null;
	
	private LoginManagerFactory(Context context){
		mContext = context;
		
		initConfig();
	}

	/**
	 * 获取登陆工厂
	 * 
	 * @param context
	 *            上下文对象
	 * @return
	 */
	public static synchronized LoginManagerFactory getInstance(Context context) {
		
		if(!checkSdkVersion(context)){
			throw new RuntimeException("passport sdk\u7248\u672c\u8bbe\u7f6e\u9519\u8bef!");
		}
		
		if (null == sFactory) {
			sFactory = new LoginManagerFactory(context);
		}
		return sFactory;
	}

	public static UserEntity userEntity;
	
	/**
	 * 获取SSO登录管理
	 * @param context
	 * @param userEntity
	 * @param providerType
	 * @return
	 */
	public SSOManager createSSOManager(Context context, UserEntity userEntity, ProviderType providerType){
		if (userEntity == null || TextUtils.isEmpty(userEntity.getClientId())
				|| TextUtils.isEmpty(userEntity.getClientSecret())) {
			throw new RuntimeException("clientId\u3001ClientSecret\u4e0d\u80fd\u4e3a\u7a7a!");
		}
		context.getApplicationContext();
		LoginManagerFactory.userEntity = userEntity;
		String client_id = userEntity.getClientId();
		String client_secret = userEntity.getClientSecret();
		return SSOManager.getInstance(context, client_id, client_secret);
	}
	
	/**
	 * 获取登录管理
	 * 
	 * @param context
	 *            上下文对象
	 * @param userEntity
	 *            用户相关参数，详见
	 *            {@link com.evrovan.passportsdk.entity.UserEntity}
	 * @param providerType
	 *            登录方式，目前暂时支持 {@link QQLoginManager},
	 *            {@link WeiboLoginManager},{@link RenLoginManager},
	 *            {@link WeiXinLoginManager},
	 *            {@link SogouLoginManager},{@link BaiduLoginManager}
	 * @return
	 */
	public ILoginManager createLoginManager(Context context,
			UserEntity userEntity, ProviderType providerType) {
		Context mcontext = null;
		ILoginManager loginManager = null;
		if (userEntity == null || TextUtils.isEmpty(userEntity.getClientId())
				|| TextUtils.isEmpty(userEntity.getClientSecret())) {
			throw new RuntimeException("clientId\u3001ClientSecret\u4e0d\u80fd\u4e3a\u7a7a!");
		}

		mcontext = context.getApplicationContext();
		LoginManagerFactory.userEntity = userEntity;
		String client_id_from_factory = userEntity.getClientId();
		String client_secret_from_factory = userEntity.getClientSecret();

		if (providerType == ProviderType.SOGOU) {
			loginManager = SogouLoginManager.getInstance(mcontext,
					client_id_from_factory, client_secret_from_factory);
		} else if (providerType == ProviderType.QQ) {
			loginManager = QQLoginManager.getInstance(mcontext,
					userEntity.getQqMobileAppId(), userEntity.getQqWapAppId(),
					client_id_from_factory, client_secret_from_factory);
		} else if (providerType == ProviderType.WEIBO) {
			loginManager = WeiboLoginManager.getInstance(mcontext,
					userEntity.getWeiboMobileAppId(),
					userEntity.getWeiboWapAppId(),
					userEntity.getWeiboRedirectUrl(),
					client_id_from_factory, client_secret_from_factory);
		} else if (providerType == ProviderType.RENREN) {
			loginManager = RenLoginManager.getInstance(mcontext,
					"",
					client_id_from_factory, client_secret_from_factory);
		} else if (providerType == ProviderType.BAIDU){
			loginManager = BaiduLoginManager.getInstance(mcontext,
					"",
					client_id_from_factory, client_secret_from_factory);
		}else if (providerType == ProviderType.WEIXIN){
			loginManager = WeiXinLoginManager.getInstance(mcontext,
					userEntity.getWeChatMobileAppId(), userEntity.getWeChatWapAppId(),
					client_id_from_factory, client_secret_from_factory);		}
		else if (providerType == ProviderType.HUAWEI) {
			BaseExtraEntity entity = userEntity.getExtraEntity();
			if(entity == null || TextUtils.isEmpty(entity.getUid()) ||
					TextUtils.isEmpty(entity.getAccessToken()) ||
					TextUtils.isEmpty(entity.getMobileAppId())) {
				throw new RuntimeException("BaseExtraEntity\u8bbe\u7f6e\u9519\u8bef!");
			}
			loginManager = HuaWeiLoginMananger.getInstance(mcontext,
					entity.getMobileAppId(), client_id_from_factory,
					client_secret_from_factory,	entity);
		}
		return loginManager;
	}
	
	
	/**
	 * @param on_line
	 *            是否使用线上环境
	 */
	public void setOnline(boolean on_line) {
		PassportInternalConstant.PUBLIC_ONLINE = on_line;
		
		initConfig();
	}

	/**
	 * 校验sdk版本号
	 * @param context
	 * @return
	 */
	private static boolean checkSdkVersion(Context context){
		PackageManager packageManager = null;
		ApplicationInfo applicationInfo = null;
		String pName = context.getApplicationInfo().packageName;
		
		try {
			packageManager = context.getPackageManager();
			applicationInfo = packageManager.getApplicationInfo(pName,
					PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if(applicationInfo == null){
			return false;
		}
		
		if(applicationInfo.metaData == null){
			LogUtil.logErr("Androidmanifest 无SDK VERSION");
			return false;
		}
		float sdk_version = applicationInfo.metaData
				.getFloat("sg_passport_sdk_version");
		
		if(!"1.3".equals(String.valueOf(sdk_version))){
			LogUtil.logErr("Androidmanifest SDK VERSION设置错误");
			return false;
		}
		return true;
	}
	
	private void initConfig(){
		
		PassportInternalConstant.refConfigUrl(mContext);
		
		LogManager.getInstance(mContext);
		
		// 线上环境下动态配置一天内只刷新一次
		if (PassportInternalConstant.PUBLIC_ONLINE
				&& !PassportInternalConstant.DEBUG){
			
			String configTime = DynasticConfigPreferences.getInstance(mContext).getConfigTime();
			
			long t = Long.parseLong(configTime);
			if(t + 86400000L >= System.currentTimeMillis()){
				
				return ;
			}
		}
		HttpTransaction requestDynasticConfig = new HttpTransaction(mContext,
				PassportInternalConstant.PASSPORT_URL_DYNASTIC_CONFIG, 11, 0,
				new IResponseUIListener() {

					@Override
					public void onSuccess(JSONObject obj) {
						
						if (null == obj || TextUtils.isEmpty(obj.toString())){
							onFail(0, "");
						}
						
						parseJson(mContext,obj);
						DynasticConfigPreferences.getInstance(mContext).writeConfigTime(
								System.currentTimeMillis() + "");
						PassportInternalConstant.refConfigUrl(mContext);
					}

					@Override
					public void onFail(int errCode, String errInfo) {
						
					}
				});

		HashMap<String, String> params = new LinkedHashMap<String, String>();
		params.put("udid", MobileUtil.getInstanceId(mContext));
		params.put("client_id", "YOUR_CLIENT_ID");
		params.put("server_secret", "YOUR_SERVER_SECRET");
		params.put("ct", String.valueOf(System.currentTimeMillis()));
		params.put("code", getParamsMD5(params));
		requestDynasticConfig.setUrlParams(params);
		requestDynasticConfig.execute();
	}
	
	// MD5 of all parameter values concatenated in insertion order
	private String getParamsMD5(HashMap<String, String> params) {
		Set<String> set = params.keySet();
		ArrayList<String> array = new ArrayList<String>(set);
		StringBuilder code = new StringBuilder();
		for (int i = 0, len = array.size(); i < len; i++) {
			String key = array.get(i);
			code.append(params.get(key));
		}

		return CommonUtil.String2MD5(code.toString());
	}
	
	private void parseJson(Context context, JSONObject json){
		
		if (null == context || null == json){
			return ;
		}
		
		DynasticConfigPreferences preferences = DynasticConfigPreferences.getInstance(context);
		
		preferences.writeUrlSSoOther(json.optString("connectSSOLoginUrl", ""));
		preferences.writeUrlThirdLogin(json.optString("connectWapLoginUrl", ""));
		preferences.writeUrlReport(json.optString("statReportUrl", ""));
		preferences.writeLimitWifi(String.valueOf(json.optInt("statReportSizeWifi", 1024)));
		preferences.writeLimitMobile(String.valueOf(json.optInt("statReportSizeMobile", 100)));
		preferences.writeTimeGapM(String.valueOf(json.optInt("statReportTimeSpace",120)));
		preferences.writeHttpReTryTimes(String.valueOf(json.optInt("httpRetryTimes", 3)));
		preferences.writeHttpTimeOut(String.valueOf(json.optInt("httpReadTimeout", 10)));
		
		preferences.writeUrlPassportSSOCheckApp(json.optString("ssoCheckAppUrl", ""));
		preferences.writeUrlPassportSSOSwapSgid(json.optString("ssoSwapSgidUrl", ""));
		
		preferences.writeUrlSsoWeibo(json.optString("sinaSSOLoginUrl", ""));
		preferences.writeUrlSsoQQ(json.optString("qqSSOLoginUrl", ""));
		preferences.writeUrlSsoWX(json.optString("wxSSOLoginUrl", ""));
		
		preferences.writeUrlPassportVerifyCode(json.optString("getSmsCodeUrl", ""));
		preferences.writeUrlPassportLoginCode(json.optString("getloginCaptchaUrl", ""));
		
		preferences.writeUrlLogout(json.optString("logoutUrl", ""));
		preferences.writeUrlPassportRegist(json.optString("registUrl", ""));
		preferences.writeUrlPassportFindPsw(json.optString("findPswUrl", ""));
		preferences.writeUrlPassportLogin(json.optString("wapLoginUrl", ""));
		preferences.writeUrlPassportGetUserInfo(json.optString("getUserInfoUrl", ""));
		
		preferences.writeCommLogEnable(json.optBoolean("isDebugLog",false));
		preferences.writeExceptionEnable(json.optBoolean("isExceptionLog",false));
		preferences.writeErrorEnable(json.optBoolean("isErrorLog",false));
		preferences.writeNetFlowEnable(json.optBoolean("isNetFlowStatistics",false));
		preferences.writeResponseEnable(json.optBoolean("isInterfaceStatistics",false));
		preferences.writeProductEnable(json.optBoolean("isProductStatistics",false));
		
	}
	
}

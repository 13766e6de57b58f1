package com.evrovan.passportsdk;

import android.content.Context;

import com.evrovan.passportsdk.prefs.DynasticConfigPreferences;

/**
 * SDK内部使用的服务器地址与开关
 *
 * Every server URL is built on HTTPS_PASSPORT_BASE_URL or HTTP_PASSPORT_BASE_URL. When the system
 * property "passport.base.url" is set (e.g. http://127.0.0.1:8080/), both bases are that value;
 * otherwise they are the built-in host. The URL fields are not final: refConfigUrl rebuilds them
 * from the dynamic configuration stored by LoginManagerFactory.
 */
public class PassportInternalConstant {

	/** 指向替代服务器的系统属性名 */
	public static final String PROPERTY_BASE_URL = "passport.base.url";

	/** 内置的服务器域名 */
	private static final String DEFAULT_HOST = "passport.example";

	/** 是否为线上环境；线上且非调试时动态配置一天只拉取一次 */
	public static boolean PUBLIC_ONLINE = true;

	/** 调试开关，由ConfigUtils.syncIsDebug设置 */
	public static boolean DEBUG = false;

	/** Both end with "/", because paths such as "mapp/logout" are appended. */
	public static String HTTPS_PASSPORT_BASE_URL = "https://" + DEFAULT_HOST + "/";
	public static String HTTP_PASSPORT_BASE_URL = "http://" + DEFAULT_HOST + "/";

	/** 动态配置接口（不随配置变化） */
	public static String PASSPORT_URL_DYNASTIC_CONFIG;

	/** 登出 */
	public static String PASSPORT_URL_LOGOUT;
	/** 日志上报 */
	public static String PASSPORT_URL_REPORT;
	/** 账号密码登录 */
	public static String PASSPORT_URL_LOGIN;
	/** 手机号注册 */
	public static String PASSPORT_URL_REGIST;
	/** 登录验证码图片，后接token */
	public static String PASSPORT_URL_CAPTCHA;
	/** 发送短信验证码 */
	public static String PASSPORT_URL_SMS_CODE;
	/** 手机号+短信验证码登录 */
	public static String PASSPORT_URL_SMS_LOGIN;
	/** 找回密码页面 */
	public static String PASSPORT_URL_FINDPASSWORD;
	/** 获取用户信息 */
	public static String PASSPORT_URL_GETUSERINFO;
	/** 校验sgid */
	public static String PASSPORT_URL_VERIFY_SGID;
	/** 修改用户信息 */
	public static String PASSPORT_URL_UPDATE_USERINFO;

	/** SSO校验应用 */
	public static String PASSPORT_URL_SSO_CHECKAPP;
	/** SSO换取sgid */
	public static String PASSPORT_URL_SSO_SWAPSGID;

	/** 第三方SSO登录后换取通行证（afterauth） */
	public static String PASSPORT_URL_AUTH_QQ;
	public static String PASSPORT_URL_AUTH_WEIBO;
	public static String PASSPORT_URL_AUTH_WEIXIN;
	/** 其他第三方afterauth地址的公共前缀，以"/"结尾，后接provider名 */
	public static String PASSPORT_URL_AUTH_OTHER;
	public static String PASSPORT_URL_AUTH_HUAWEI;
	public static String PASSPORT_URL_AUTH_NUBIA;
	public static String PASSPORT_URL_AUTH_VIVO;
	public static String PASSPORT_URL_AUTH_SAMSUNG;
	/** 运营商一键登录 */
	public static String PASSPORT_URL_AUTH_UNION_PHONE;
	/** 运营商一键绑定手机号 */
	public static String PASSPORT_URL_UNIONPHONE_BIND_MOBILE;

	/** 第三方wap登录页面（connect/login） */
	public static String PASSPORT_URL_THIRD_LOGIN;
	/**
	 * Web login pages. Each ends in "client_id=", so that clientId + "&thirdInfo=..." can be
	 * appended (WebViewLoginActivity).
	 */
	public static String PASSPORT_URL_WAP_QQ;
	public static String PASSPORT_URL_WAP_WEIBO;
	public static String PASSPORT_URL_WAP_REN;
	public static String PASSPORT_URL_WAP_BAIDU;
	public static String PASSPORT_URL_WAP_SOGOU;
	public static String PASSPORT_URL_WAP_UNION;
	public static String PASSPORT_URL_WAP_MI;
	public static String PASSPORT_URL_WAP_FACEBOOK;
	public static String PASSPORT_URL_WAP_MEIZU;
	public static String PASSPORT_URL_WAP_ALIPAY;

	/** refConfigUrl上次使用的Context（application context）和系统属性值 */
	private static Context sContext;
	private static String sAppliedBaseUrl;

	static {
		refConfigUrl(null);
	}

	/**
	 * 服务器根地址，以"/"结尾：设置了系统属性passport.base.url时为该值，否则为内置的https地址。
	 * The statistics part builds its URLs on this as well.
	 */
	public static String getBaseUrl() {
		String base = System.getProperty(PROPERTY_BASE_URL);
		if (base == null || base.trim().length() == 0) {
			return "https://" + DEFAULT_HOST + "/";
		}
		base = base.trim();
		if (!base.endsWith("/")) {
			base = base + "/";
		}
		return base;
	}

	/**
	 * Re-reads the system property into both base URLs.
	 */
	private static void refBaseUrl() {
		String base = System.getProperty(PROPERTY_BASE_URL);
		if (base == null || base.trim().length() == 0) {
			HTTPS_PASSPORT_BASE_URL = "https://" + DEFAULT_HOST + "/";
			HTTP_PASSPORT_BASE_URL = "http://" + DEFAULT_HOST + "/";
		} else {
			HTTPS_PASSPORT_BASE_URL = getBaseUrl();
			HTTP_PASSPORT_BASE_URL = getBaseUrl();
		}
	}

	/**
	 * 根据本地保存的动态配置刷新各接口地址
	 *
	 * A value the server delivered replaces the whole default URL; anything not delivered is built
	 * on the base URLs. With a null context only the defaults are used.
	 */
	public static synchronized void refConfigUrl(Context context) {
		if (context != null) {
			Context app = context.getApplicationContext();
			sContext = app != null ? app : context;
		}
		sAppliedBaseUrl = System.getProperty(PROPERTY_BASE_URL);
		refBaseUrl();

		PASSPORT_URL_DYNASTIC_CONFIG = HTTPS_PASSPORT_BASE_URL + "mapp/config";
		PASSPORT_URL_VERIFY_SGID = HTTPS_PASSPORT_BASE_URL + "mapp/verifysgid";
		PASSPORT_URL_SMS_LOGIN = HTTPS_PASSPORT_BASE_URL + "wap/smslogin";
		PASSPORT_URL_UPDATE_USERINFO = HTTPS_PASSPORT_BASE_URL + "mapp/userinfo/updateuserinfo";
		PASSPORT_URL_UNIONPHONE_BIND_MOBILE = HTTPS_PASSPORT_BASE_URL + "mapp/unionphone/bindmobile";

		if (context == null) {
			PASSPORT_URL_LOGOUT = HTTPS_PASSPORT_BASE_URL + "mapp/logout";
			PASSPORT_URL_REPORT = HTTP_PASSPORT_BASE_URL + "mapp/stat/report";
			PASSPORT_URL_LOGIN = HTTPS_PASSPORT_BASE_URL + "wap/login";
			PASSPORT_URL_REGIST = HTTPS_PASSPORT_BASE_URL + "wap/reguser";
			PASSPORT_URL_CAPTCHA = HTTP_PASSPORT_BASE_URL + "captcha";
			PASSPORT_URL_SMS_CODE = HTTPS_PASSPORT_BASE_URL + "web/sendsms";
			PASSPORT_URL_FINDPASSWORD = HTTPS_PASSPORT_BASE_URL + "wap/findpwd";
			PASSPORT_URL_GETUSERINFO = HTTPS_PASSPORT_BASE_URL + "mapp/userinfo/getuserinfo";
			PASSPORT_URL_SSO_CHECKAPP = HTTPS_PASSPORT_BASE_URL + "mapp/sso/checkapp";
			PASSPORT_URL_SSO_SWAPSGID = HTTPS_PASSPORT_BASE_URL + "mapp/sso/swapsgid";
			PASSPORT_URL_AUTH_QQ = HTTPS_PASSPORT_BASE_URL + "connect/sso/afterauth/qq";
			PASSPORT_URL_AUTH_WEIBO = HTTPS_PASSPORT_BASE_URL + "connect/sso/afterauth/sina";
			PASSPORT_URL_AUTH_WEIXIN = HTTPS_PASSPORT_BASE_URL + "connect/sso/afterauth/weixin";
			PASSPORT_URL_AUTH_OTHER = HTTPS_PASSPORT_BASE_URL + "connect/sso/afterauth/";
			PASSPORT_URL_THIRD_LOGIN = HTTPS_PASSPORT_BASE_URL + "connect/login";
		} else {
			DynasticConfigPreferences prefs = DynasticConfigPreferences.getInstance(context);
			PASSPORT_URL_LOGOUT = prefs.getUrlLogout();
			PASSPORT_URL_REPORT = prefs.getUrlReport();
			PASSPORT_URL_LOGIN = prefs.getUrlPassportLogin();
			PASSPORT_URL_REGIST = prefs.getUrlPassportRegist();
			PASSPORT_URL_CAPTCHA = prefs.getUrlPassportLoginCode();
			PASSPORT_URL_SMS_CODE = prefs.getUrlPassportVerifyCode();
			PASSPORT_URL_FINDPASSWORD = prefs.getUrlPassportFindPsw();
			PASSPORT_URL_GETUSERINFO = prefs.getUrlPassportGetUserInfo();
			PASSPORT_URL_SSO_CHECKAPP = prefs.getUrlPassportSSOCheckApp();
			PASSPORT_URL_SSO_SWAPSGID = prefs.getUrlPassportSSOSwapSgid();
			PASSPORT_URL_AUTH_QQ = prefs.getUrlSSoQQ();
			PASSPORT_URL_AUTH_WEIBO = prefs.getUrlSSoWeibo();
			PASSPORT_URL_AUTH_WEIXIN = prefs.getUrlSSoWX();
			PASSPORT_URL_AUTH_OTHER = prefs.getUrlSSoOther();
			PASSPORT_URL_THIRD_LOGIN = prefs.getUrlThirdLogin();
		}

		String other = PASSPORT_URL_AUTH_OTHER.endsWith("/") ? PASSPORT_URL_AUTH_OTHER
				: PASSPORT_URL_AUTH_OTHER + "/";
		PASSPORT_URL_AUTH_HUAWEI = other + "huawei";
		PASSPORT_URL_AUTH_NUBIA = other + "nubia";
		PASSPORT_URL_AUTH_VIVO = other + "vivo";
		PASSPORT_URL_AUTH_SAMSUNG = other + "samsung";
		PASSPORT_URL_AUTH_UNION_PHONE = other + "unionphone";

		PASSPORT_URL_WAP_QQ = wapUrl("qq");
		PASSPORT_URL_WAP_WEIBO = wapUrl("sina");
		PASSPORT_URL_WAP_REN = wapUrl("renren");
		PASSPORT_URL_WAP_BAIDU = wapUrl("baidu");
		PASSPORT_URL_WAP_SOGOU = wapUrl("sogou");
		PASSPORT_URL_WAP_UNION = wapUrl("union");
		PASSPORT_URL_WAP_MI = wapUrl("xiaomi");
		PASSPORT_URL_WAP_FACEBOOK = wapUrl("facebook");
		PASSPORT_URL_WAP_MEIZU = wapUrl("meizu");
		PASSPORT_URL_WAP_ALIPAY = wapUrl("alipay");
	}

	/**
	 * Rebuilds the URLs when the system property changed since they were last built (for example
	 * a host or test that points the SDK at another server after it was first used).
	 */
	public static synchronized void syncBaseUrl() {
		String base = System.getProperty(PROPERTY_BASE_URL);
		if (base == null ? sAppliedBaseUrl != null : !base.equals(sAppliedBaseUrl)) {
			refConfigUrl(sContext);
		}
	}

	/**
	 * e.g. https://passport.example/connect/login?provider=qq&type=wap&client_id=
	 */
	private static String wapUrl(String provider) {
		String sep = PASSPORT_URL_THIRD_LOGIN.contains("?") ? "&" : "?";
		return PASSPORT_URL_THIRD_LOGIN + sep + "provider=" + provider + "&type=wap&client_id=";
	}
}

/*
 * Persists the SDK's dynamically delivered settings (report switches, traffic limits, timing
 * values, HTTP retry and timeout, and the passport endpoint URLs) as entries in one preference
 * file, and hands every read and write to BasePreferences. Booleans are stored as booleans, while
 * all numeric values and URLs are stored as strings, so callers such as NetFlowManager parse the
 * numbers themselves. saveConfig maps one JSON config answer onto the write methods. Each getter
 * passes its own fallback value to BasePreferences. The instance is a process-wide singleton, so
 * all callers share one context and one file.
 */
package com.evrovan.passportsdk.prefs;

import android.content.Context;

import com.evrovan.passportsdk.PassportInternalConstant;

import org.json.JSONObject;

public class DynasticConfigPreferences {

	/**
	 * Kept for the life of the singleton and passed to every BasePreferences call below.
	 */
	private Context mContext;
	private static DynasticConfigPreferences mInstance;

	/**
	 * Every key below is stored under this single file name, so every getter and writer here, and
	 * every caller that goes through getInstance, sees the same values.
	 */
	private static final String FILE_NAME = "pp_uploadConfig";
	private static final String P_EXCEPTION_ENABLE = "exception_enable";
	private static final String P_NETFLOW_ENABLE = "netflow_enable";
	private static final String P_PRODUCT_ENABLE = "product_enable";
	private static final String P_RESPONSE_ENABLE = "response_enable";
	private static final String P_COMMLOG_ENABLE = "commlog_enable";
	private static final String P_ERRLOG_ENABLE = "errorlog_enable";

	/**
	 * The M and L names (timeGap, nextTime) are kept under separate keys; of these, saveConfig
	 * fills only timeGap_m, and the L gap and both nextTime values change only through their own
	 * write methods.
	 */
	private static final String P_TIMEGAP_M = "timeGap_m";
	private static final String P_TIMEGAP_L = "timeGap_l";

	private static final String P_LIMIT_MOBILE = "limit_mobile";
	private static final String P_LIMIT_WIFI = "limit_wifi";

	private static final String P_HTTP_RETRY_TIMES = "http_retryTimes";
	private static final String P_HTTP_TIMEOUT = "http_timeOut";

	private static final String P_BUFFERTIMES_M = "bufferTimes_m";

	private static final String P_URL_LOGOUT = "interface_logout";
	private static final String P_URL_REPORT = "interface_report";

	private static final String P_URL_PP_THIRD_LOGIN = "interface_pp_third_login";
	private static final String P_URL_SSO_WEIBO = "interface_sso_weibo";
	private static final String P_URL_SSO_QQ = "interface_sso_qq";
	private static final String P_URL_SSO_WX = "interface_sso_wx";
	private static final String P_URL_SSO_OTHER = "interface_sso_other";
	private static final String P_URL_PP_REGIST = "interface_pp_regist";
	private static final String P_URL_PP_FINDPSW = "interface_pp_findPsw";
	private static final String P_URL_PP_LOGIN = "interface_pp_login";
	private static final String P_URL_PP_VERIFYCODE = "interface_pp_verifyCode";
	private static final String P_URL_PP_LOGINCODE = "interface_pp_loginCode";
	private static final String P_URL_PP_GETUSERINFO = "interface_pp_getuserinfo";
	private static final String P_URL_PP_SSO_CHECKAPP = "interface_sso_checkApp";
	private static final String P_URL_PP_SSO_SWAPSGID = "interface_sso_swapSgid";

	private static final String P_NEXTTIME_M = "nextTime_m";
	private static final String P_NEXTTIME_L = "nextTime_l";

	/**
	 * Read back as "0" until something writes it; getLastConfigTime and setLastConfigTime go
	 * through this same key.
	 */
	private static final String P_CONFIG_TIME = "config_time";
	/**
	 * 1秒的时间戳
	 * */
	private static final int ONE_SECOND = 1000;
	/**
	 * 1分钟的时间戳
	 * */
	private static final int ONE_MIN = 60 * ONE_SECOND;
	/**
	 * 1小时的时间戳
	 * */
	private static final int ONE_HOUR = 60 * ONE_MIN;
	/**
	 * 1天的时间戳
	 * */
	private static final int ONE_DAY = 24 * ONE_HOUR;

	/**
	 * 默认移动网络流量上限
	 * */
	private static final int DEF_LIMIT_MOBILE = 100000;
	/**
	 * 默认wifi网络流量上限
	 * */
	private static final int DEF_LIMIT_WIFI = 10000000;

	/**
	 * 默认时间间隔M（4小时）
	 * */
	private static final int DEF_TIMEGAP_M = ONE_HOUR * 4;
	/**
	 * 默认时间间隔L（1天）
	 * */
	private static final int DEF_TIMEGAP_L = ONE_DAY;

	private DynasticConfigPreferences(Context context) {
		mContext = context;
	}

	/**
	 * Creates the instance on the first call and returns that same object afterwards, so the
	 * context from the first call is kept and every later context argument is ignored.
	 */
	public static DynasticConfigPreferences getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new DynasticConfigPreferences(context);
		}
		return mInstance;
	}

	/**
	 * Each boolean switch has its own key, and the matching get...Enable reads it with false as
	 * the fallback, so a switch that was never written reads as off.
	 */
	public void writeExceptionEnable(boolean value) {
		BasePreferences.writeBoolPrefs(mContext, FILE_NAME, P_EXCEPTION_ENABLE,
				value);
	}

	public void writeNetFlowEnable(boolean value) {
		BasePreferences.writeBoolPrefs(mContext, FILE_NAME, P_NETFLOW_ENABLE,
				value);
	}

	public void writeProductEnable(boolean value) {
		BasePreferences.writeBoolPrefs(mContext, FILE_NAME, P_PRODUCT_ENABLE,
				value);
	}

	public void writeErrorEnable(boolean value) {
		BasePreferences
				.writeBoolPrefs(mContext, FILE_NAME, P_ERRLOG_ENABLE, value);
	}

	public void writeResponseEnable(boolean value) {
		BasePreferences.writeBoolPrefs(mContext, FILE_NAME, P_RESPONSE_ENABLE,
				value);
	}

	/**
	 * saveConfig fills this key from the JSON flag isDebugLog, not from a key named after comm
	 * logs.
	 */
	public void writeCommLogEnable(boolean value) {
		BasePreferences.writeBoolPrefs(mContext, FILE_NAME, P_COMMLOG_ENABLE,
				value);
	}

	/**
	 * Limits are stored as text; getMobileLimit and getWifiLimit return the raw string, and
	 * NetFlowManager converts it with Integer.parseInt, so the stored value has to be a plain
	 * integer string.
	 */
	public void writeLimitMobile(String value) {
		BasePreferences
				.writeStringPrefs(mContext, FILE_NAME, P_LIMIT_MOBILE, value);
	}

	public void writeLimitWifi(String value) {
		BasePreferences.writeStringPrefs(mContext, FILE_NAME, P_LIMIT_WIFI,
				value);
	}

	public void writeConfigTime(String value) {
		BasePreferences.writeStringPrefs(mContext, FILE_NAME, P_CONFIG_TIME,
				value);
	}

	public void writeHttpReTryTimes(String value) {
		BasePreferences.writeStringPrefs(mContext, FILE_NAME,
				P_HTTP_RETRY_TIMES, value);
	}

	/**
	 * The fallback here is "5", while saveConfig writes "3" when its JSON lacks httpRetryTimes.
	 */
	public String getHttpReTryTimes() {
		String retryTimes = BasePreferences.readStringPrefs(mContext,
				FILE_NAME, P_HTTP_RETRY_TIMES, "5");
		return retryTimes;
	}

	public void writeHttpTimeOut(String value) {
		BasePreferences.writeStringPrefs(mContext, FILE_NAME, P_HTTP_TIMEOUT,
				value);
	}

	/**
	 * Stored as text; getTimeGapM falls back to DEF_TIMEGAP_M as a string, 4 × 3,600,000 =
	 * "14400000".
	 */
	public void writeTimeGapM(String value) {
		BasePreferences.writeStringPrefs(mContext, FILE_NAME, P_TIMEGAP_M,
				value);
	}

	public void writeUrlPassportLogin(String value) {
		BasePreferences
				.writeStringPrefs(mContext, FILE_NAME, P_URL_PP_LOGIN, value);
	}

	public void writeUrlPassportLoginCode(String value) {
		BasePreferences.writeStringPrefs(mContext, FILE_NAME,
				P_URL_PP_LOGINCODE, value);
	}

	public void writeUrlPassportGetUserInfo(String value) {
		BasePreferences.writeStringPrefs(mContext, FILE_NAME,
				P_URL_PP_GETUSERINFO, value);
	}

	public void writeUrlPassportSSOCheckApp(String value) {
		BasePreferences.writeStringPrefs(mContext, FILE_NAME,
				P_URL_PP_SSO_CHECKAPP, value);
	}

	public void writeUrlPassportSSOSwapSgid(String value) {
		BasePreferences.writeStringPrefs(mContext, FILE_NAME,
				P_URL_PP_SSO_SWAPSGID, value);
	}

	public void writeUrlPassportVerifyCode(String value) {
		BasePreferences.writeStringPrefs(mContext, FILE_NAME,
				P_URL_PP_VERIFYCODE, value);
	}

	public void writeUrlPassportRegist(String value) {
		BasePreferences.writeStringPrefs(mContext, FILE_NAME,
				P_URL_PP_REGIST, value);
	}

	public void writeUrlReport(String value) {
		BasePreferences.writeStringPrefs(mContext, FILE_NAME, P_URL_REPORT,
				value);
	}

	public void writeUrlSsoQQ(String value) {
		BasePreferences.writeStringPrefs(mContext, FILE_NAME, P_URL_SSO_QQ,
				value);
	}

	public void writeUrlSsoWeibo(String value) {
		BasePreferences.writeStringPrefs(mContext, FILE_NAME, P_URL_SSO_WEIBO,
				value);
	}

	public void writeUrlSsoWX(String value) {
		BasePreferences.writeStringPrefs(mContext, FILE_NAME, P_URL_SSO_WX,
				value);
	}

	public void writeUrlThirdLogin(String value) {
		BasePreferences.writeStringPrefs(mContext, FILE_NAME,
				P_URL_PP_THIRD_LOGIN, value);
	}

	public void writeUrlLogout(String value) {
		BasePreferences
				.writeStringPrefs(mContext, FILE_NAME, P_URL_LOGOUT, value);
	}

	public void writeUrlPassportFindPsw(String value) {
		BasePreferences.writeStringPrefs(mContext, FILE_NAME,
				P_URL_PP_FINDPSW, value);
	}

	public void writeUrlSSoOther(String value) {
		BasePreferences.writeStringPrefs(mContext, FILE_NAME,
				P_URL_SSO_OTHER, value);
	}

	/**
	 * getTimeGapL falls back to ONE_DAY as a string, 24 × 3,600,000 = "86400000", which still fits
	 * in an int.
	 */
	public void writeTimeGapL(String value) {
		BasePreferences.writeStringPrefs(mContext, FILE_NAME, P_TIMEGAP_L,
				value);
	}

	public void writeBufferTimesM(String value) {
		BasePreferences.writeStringPrefs(mContext, FILE_NAME, P_BUFFERTIMES_M,
				value);
	}

	public void writeNextTimeM(String value) {
		BasePreferences
				.writeStringPrefs(mContext, FILE_NAME, P_NEXTTIME_M, value);
	}

	public void writeNextTimeL(String value) {
		BasePreferences
				.writeStringPrefs(mContext, FILE_NAME, P_NEXTTIME_L, value);
	}

	public boolean getExceptionEnable() {
		return BasePreferences.readBoolPrefs(mContext, FILE_NAME,
				P_EXCEPTION_ENABLE, false);
	}

	public boolean getNetFlowEnable() {
		return BasePreferences.readBoolPrefs(mContext, FILE_NAME,
				P_NETFLOW_ENABLE, false);
	}

	public boolean getProductEnable() {
		return BasePreferences.readBoolPrefs(mContext, FILE_NAME,
				P_PRODUCT_ENABLE, false);
	}

	public boolean getResponseEnable() {
		return BasePreferences.readBoolPrefs(mContext, FILE_NAME,
				P_RESPONSE_ENABLE, false);
	}

	public boolean getCommLogEnable() {
		return BasePreferences.readBoolPrefs(mContext, FILE_NAME,
				P_COMMLOG_ENABLE, false);
	}

	public boolean getErrorEnable() {
		return BasePreferences.readBoolPrefs(mContext, FILE_NAME,
				P_ERRLOG_ENABLE, false);
	}

	/**
	 * Falls back to "100000"; saveConfig instead writes "100" when its JSON lacks
	 * statReportSizeMobile.
	 */
	public String getMobileLimit() {
		return BasePreferences.readStringPrefs(mContext, FILE_NAME,
				P_LIMIT_MOBILE, String.valueOf(DEF_LIMIT_MOBILE));
	}

	/**
	 * Falls back to "10000000"; saveConfig's own fallback for statReportSizeWifi is 1024.
	 */
	public String getWifiLimit() {
		return BasePreferences.readStringPrefs(mContext, FILE_NAME,
				P_LIMIT_WIFI, String.valueOf(DEF_LIMIT_WIFI));
	}

	public String getConfigTime() {
		return BasePreferences.readStringPrefs(mContext, FILE_NAME,
				P_CONFIG_TIME, "0");
	}

	/**
	 * Same stored value as getConfigTime, the time of the last dynamic config fetch.
	 */
	public String getLastConfigTime() {
		return getConfigTime();
	}

	/**
	 * Same stored value as writeConfigTime.
	 */
	public void setLastConfigTime(String value) {
		writeConfigTime(value);
	}

	/**
	 * The next-time values, like the buffer count and config time, read as "0" until written.
	 */
	public String getNextTimeM() {
		return BasePreferences.readStringPrefs(mContext, FILE_NAME,
				P_NEXTTIME_M, "0");
	}

	public String getNextTimeL() {
		return BasePreferences.readStringPrefs(mContext, FILE_NAME,
				P_NEXTTIME_L, "0");
	}

	public String getTimeGapM() {
		return BasePreferences.readStringPrefs(mContext, FILE_NAME,
				P_TIMEGAP_M, String.valueOf(DEF_TIMEGAP_M));
	}

	public String getTimeGapL() {
		return BasePreferences.readStringPrefs(mContext, FILE_NAME,
				P_TIMEGAP_L, String.valueOf(DEF_TIMEGAP_L));
	}

	public String getBufferTimesM() {
		return BasePreferences.readStringPrefs(mContext, FILE_NAME,
				P_BUFFERTIMES_M, "0");
	}

	/**
	 * QQ第三方登录地址
	 * */
	public String getUrlSSoQQ() {

		// The fallback is rebuilt on each call by joining HTTPS_PASSPORT_BASE_URL with a path, so
		// it follows that constant; the other URL getters build theirs the same way.
		return BasePreferences.readStringPrefs(mContext, FILE_NAME,
				P_URL_SSO_QQ, PassportInternalConstant.HTTPS_PASSPORT_BASE_URL
						+ "connect/sso/afterauth/qq");
	}

	/**
	 * 微博第三方登录地址
	 * */
	public String getUrlSSoWeibo() {
		return BasePreferences
				.readStringPrefs(mContext, FILE_NAME, P_URL_SSO_WEIBO,
						PassportInternalConstant.HTTPS_PASSPORT_BASE_URL
								+ "connect/sso/afterauth/sina");
	}

	/**
	 * 微信第三方登录地址
	 * */
	public String getUrlSSoWX() {
		return BasePreferences
				.readStringPrefs(mContext, FILE_NAME, P_URL_SSO_WX,
						PassportInternalConstant.HTTPS_PASSPORT_BASE_URL
								+ "connect/sso/afterauth/weixin");
	}

	/**
	 * 其他第三方登录地址
	 * */
	public String getUrlSSoOther() {
		// This fallback ends in a slash with no provider segment, unlike the qq, sina and weixin
		// variants above.
		return BasePreferences
				.readStringPrefs(mContext, FILE_NAME, P_URL_SSO_OTHER,
						PassportInternalConstant.HTTPS_PASSPORT_BASE_URL
								+ "connect/sso/afterauth/");
	}

	/**
	 * SSo验证登录接口
	 * */
	public String getUrlPassportSSOCheckApp() {

		return BasePreferences.readStringPrefs(mContext, FILE_NAME,
				P_URL_PP_SSO_CHECKAPP,
				PassportInternalConstant.HTTPS_PASSPORT_BASE_URL
						+ "mapp/sso/checkapp");
	}

	/**
	 * SSo换取sgid接口
	 * */
	public String getUrlPassportSSOSwapSgid() {

		return BasePreferences.readStringPrefs(mContext, FILE_NAME,
				P_URL_PP_SSO_SWAPSGID,
				PassportInternalConstant.HTTPS_PASSPORT_BASE_URL
						+ "mapp/sso/swapsgid");
	}

	/**
	 * 第三方登录地址
	 * */
	public String getUrlThirdLogin() {

		// saveConfig fills this key from connectWapLoginUrl.
		return BasePreferences.readStringPrefs(mContext, FILE_NAME,
				P_URL_PP_THIRD_LOGIN,
				PassportInternalConstant.HTTPS_PASSPORT_BASE_URL
						+ "connect/login");
	}

	public String getUrlLogout() {
		return BasePreferences.readStringPrefs(mContext, FILE_NAME,
				P_URL_LOGOUT, PassportInternalConstant.HTTPS_PASSPORT_BASE_URL
						+ "mapp/logout");
	}

	public String getUrlPassportLogin() {
		return BasePreferences.readStringPrefs(mContext, FILE_NAME,
				P_URL_PP_LOGIN, PassportInternalConstant.HTTPS_PASSPORT_BASE_URL
						+ "wap/login");
	}

	/**
	 * This default, like the other URL defaults that carry the user's data, is built on the HTTPS
	 * base URL; the captcha and report defaults use the HTTP one.
	 */
	public String getUrlPassportVerifyCode() {
		return BasePreferences.readStringPrefs(mContext, FILE_NAME,
				P_URL_PP_VERIFYCODE,
				PassportInternalConstant.HTTPS_PASSPORT_BASE_URL + "web/sendsms");
	}

	public String getUrlPassportRegist() {
		return BasePreferences.readStringPrefs(mContext, FILE_NAME,
				P_URL_PP_REGIST, PassportInternalConstant.HTTPS_PASSPORT_BASE_URL
						+ "wap/reguser");
	}

	/**
	 * saveConfig fills this key from getloginCaptchaUrl.
	 */
	public String getUrlPassportLoginCode() {
		return BasePreferences.readStringPrefs(mContext, FILE_NAME,
				P_URL_PP_LOGINCODE,
				PassportInternalConstant.HTTP_PASSPORT_BASE_URL + "captcha");
	}

	public String getUrlPassportGetUserInfo() {
		return BasePreferences.readStringPrefs(mContext, FILE_NAME,
				P_URL_PP_GETUSERINFO,
				PassportInternalConstant.HTTPS_PASSPORT_BASE_URL
						+ "mapp/userinfo/getuserinfo");
	}

	public String getUrlPassportFindPsw() {
		return BasePreferences.readStringPrefs(mContext, FILE_NAME,
				P_URL_PP_FINDPSW, PassportInternalConstant.HTTPS_PASSPORT_BASE_URL
						+ "wap/findpwd");
	}

	public String getUrlReport() {
		return BasePreferences.readStringPrefs(mContext, FILE_NAME,
				P_URL_REPORT, PassportInternalConstant.HTTP_PASSPORT_BASE_URL
						+ "mapp/stat/report");
	}

	/**
	 * Stores the settings of a dynamic config answer; missing keys store their defaults.
	 */
	public void saveConfig(JSONObject json){
		
		// A null answer returns at once and leaves every stored setting as it was.
		if (null == json){
			return ;
		}
		
		// optString with "" as its fallback means a URL key missing from the JSON overwrites the
		// stored URL with an empty string rather than leaving the old value; this key is fed by
		// connectSSOLoginUrl.
		writeUrlSSoOther(json.optString("connectSSOLoginUrl", ""));
		writeUrlThirdLogin(json.optString("connectWapLoginUrl", ""));
		writeUrlReport(json.optString("statReportUrl", ""));
		// Numbers come through optInt and are turned back into strings; for example, a JSON
		// without statReportSizeWifi stores "1024".
		writeLimitWifi(String.valueOf(json.optInt("statReportSizeWifi", 1024)));
		writeLimitMobile(String.valueOf(json.optInt("statReportSizeMobile", 100)));
		// statReportTimeSpace lands in the timeGap_m key, so a missing value stores "120", whereas
		// getTimeGapM's own fallback is "14400000".
		writeTimeGapM(String.valueOf(json.optInt("statReportTimeSpace",120)));
		writeHttpReTryTimes(String.valueOf(json.optInt("httpRetryTimes", 3)));
		writeHttpTimeOut(String.valueOf(json.optInt("httpReadTimeout", 10)));
		
		writeUrlPassportSSOCheckApp(json.optString("ssoCheckAppUrl", ""));
		writeUrlPassportSSOSwapSgid(json.optString("ssoSwapSgidUrl", ""));
		
		writeUrlSsoWeibo(json.optString("sinaSSOLoginUrl", ""));
		writeUrlSsoQQ(json.optString("qqSSOLoginUrl", ""));
		writeUrlSsoWX(json.optString("wxSSOLoginUrl", ""));
		
		// The SMS-code URL feeds the verify-code key, whose getter falls back to the HTTPS
		// web/sendsms path.
		writeUrlPassportVerifyCode(json.optString("getSmsCodeUrl", ""));
		writeUrlPassportLoginCode(json.optString("getloginCaptchaUrl", ""));
		
		writeUrlLogout(json.optString("logoutUrl", ""));
		writeUrlPassportRegist(json.optString("registUrl", ""));
		writeUrlPassportFindPsw(json.optString("findPswUrl", ""));
		writeUrlPassportLogin(json.optString("wapLoginUrl", ""));
		writeUrlPassportGetUserInfo(json.optString("getUserInfoUrl", ""));
		
		// The six switches fall back to false, matching the getters, so a config without them
		// stores every switch as off; timeGap_l, bufferTimes_m, both nextTime keys and config_time
		// are never written here.
		writeCommLogEnable(json.optBoolean("isDebugLog",false));
		writeExceptionEnable(json.optBoolean("isExceptionLog",false));
		writeErrorEnable(json.optBoolean("isErrorLog",false));
		// isNetFlowStatistics feeds netflow_enable, and isInterfaceStatistics on the next line
		// feeds response_enable.
		writeNetFlowEnable(json.optBoolean("isNetFlowStatistics",false));
		writeResponseEnable(json.optBoolean("isInterfaceStatistics",false));
		writeProductEnable(json.optBoolean("isProductStatistics",false));
		
	}
}

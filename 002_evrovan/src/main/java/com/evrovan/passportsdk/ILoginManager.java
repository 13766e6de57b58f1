/*
 * Defines the contract that each login provider implements: starting a login from an Activity and
 * reporting through a listener, logging out, loading all or selected user-info fields, checking or
 * validating the sgid, and reading session values. Two nested helpers join string arrays with
 * commas.
 */
package com.evrovan.passportsdk;

import android.app.Activity;

public interface ILoginManager {
	final static String TAG = ILoginManager.class.getSimpleName();

	public static class UserInfo{
		public static final String BIRTHDAY = "birthday";
		public static final String PROVINCE = "province";
		public static final String CITY = "city";

		/**
		 * Returns null for a null or empty array; otherwise appends each element and a comma, then
		 * cuts the final comma, so {"a","b"} becomes "a,b," and then "a,b". A null element appears
		 * as the text null.
		 */
		public static String stringConnect(String[]vals){
			if (null == vals || vals.length == 0){
				return  null;
			}

			String str = "";
			for (int i = 0; i < vals.length; i ++){
				str += vals[i] + ",";
			}

			return str.substring(0, str.length() - 1);
		}
	}

	/**
	 * 登錄接口
	 * 
	 * @param activity
	 *            授权结果activity
	 * @param listener
	 *            回调接口
	 */
	void login(Activity activity, final String loginType, IResponseUIListener uiResponseListener, boolean isSingleLogin);

	/**
	 * @param isAudoUpload 是否自动触发上行第三方关系
     */
	void login(Activity activity, final String loginType, IResponseUIListener uiResponseListener, boolean isSingleLogin, boolean isAudoUpload);

	void logout();


	/**
	 * 获取用户信息
	 */
	void getUserInfo(IResponseUIListener resultListener);

	/**
	 * 指定加载的用户信息字段
	 * 
	 * @param fields
	 *            用户信息展示字段
	 * @param resultListener
	 *            回调方法
	 */
	void requestUserInfo(String[] fields, IResponseUIListener resultListener);

	/**
	 * 单点登陆，sso
	 */
	void requestUserWithSgUnionId(IResponseUIListener resultListener);

	String getSgid();

	String getThirdPartOpenId();

	String getLastLoginType();
	
	void destroy();

	/**
	 * 检查当前sgid是否有效
     */
	void verifySgid(String sgid, IResponseUIListener listener);

	public static class ArrayJoiner {
		/**
		 * Gives the same result as stringConnect and has the same null and empty handling.
		 */
		public static String join(String[] source) {
			String splitSymbol = ",";
			if (null == source || source.length == 0) {
				return null;
			}
			String result = "";
			for (int i = 0; i < source.length; i++) {
				result += (source[i] + splitSymbol);
			}
			return result.substring(0, result.length() - 1);
		}
	}

}

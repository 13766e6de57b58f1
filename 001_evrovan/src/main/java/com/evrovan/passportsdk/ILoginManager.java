package com.evrovan.passportsdk;

import android.app.Activity;

public interface ILoginManager {

	public static final String TAG = ILoginManager.class.getSimpleName();

	public static class UserInfo{
		public static final String BIRTHDAY = "birthday";
		public static final String PROVINCE = "province";
		public static final String CITY = "city";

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
	public void login(Activity activity, IResponseUIListener listener, boolean isthird);

	/**
	 * 退出登錄接口
	 */
	public void logout();

	/**
	 * 获取用户信息
	 *
	 * @param listener
	 */
	public void getUserInfo(IResponseUIListener listener);

	/**
	 * 有的平台輸入的數組為空，表示獲取所有字段
	 *
	 * @param userInfoItems
	 *            用来获取用户字段集合，数组格式
	 *            {ILoginManager.UserInfo.BIRTHDAY}
	 * @param listener
	 */
	public abstract void requestUserInfo(String[] userInfoItems,
			IResponseUIListener listener);

	/**
	 * 获取用户sgid
	 */
	public String getSgid();

	/**
	 * 获取三方平台uid
	 */
	public abstract String getThirdPartOpenId();

}

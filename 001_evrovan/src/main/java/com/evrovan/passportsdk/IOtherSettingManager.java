package com.evrovan.passportsdk;

import android.app.Activity;

public interface IOtherSettingManager {

	/**
	 * 是否支持SSO登录
	 * @return	true,支持SSO登录返回true；其余返回false
	 */
	public boolean isSupportSSOLogin(Activity activity);
	
	
	/**
	 * 设置WebView登录状态
	 * @param status	true:开启WebView,false:不启用WebView
	 */
	public void setWebLoginStatus(boolean status);
	
}

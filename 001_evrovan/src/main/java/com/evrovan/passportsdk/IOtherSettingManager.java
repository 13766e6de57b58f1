package com.evrovan.passportsdk;

import android.app.Activity;

public interface IOtherSettingManager {

	/**
	 * 是否支持SSO登录
	 * @return	true,支持SSO登录返回true；其余返回false
	 */
	public boolean isSupportSSOLogin(Activity activity);
	
	
	/**
	 * 是否安装了对应的应用
	 * @return	true,已安装返回true；其余返回false
	 */
	public boolean isInstalled(Activity activity);
	
	/**
	 * 设置WebView登录状态；不提供WebView登录的实现无需处理
	 * @param status	true:开启WebView,false:不启用WebView
	 */
	public default void setWebLoginStatus(boolean status) {
	}
	
}

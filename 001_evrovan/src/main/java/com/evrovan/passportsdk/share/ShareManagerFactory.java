package com.evrovan.passportsdk.share;

import android.content.Context;
import android.text.TextUtils;

import com.evrovan.passportsdk.share.entity.AppidObject;
import com.evrovan.passportsdk.share.manager.IShareManager;
import com.evrovan.passportsdk.share.manager.QQShareManager;
import com.evrovan.passportsdk.share.manager.WeChatShareManager;
import com.evrovan.passportsdk.share.manager.WeiboShareManager;

public class ShareManagerFactory {

	private static ShareManagerFactory sFactory;
	
	private Context mContext;
	
	private ShareManagerFactory() {
		
	}
	
	public ShareManagerFactory(Context context) {
		mContext = context;
	}

	public enum ProviderType{
		QQ,
		WEIBO,
		WECHAT,
	}
	
	/**
	 * The first context passed in is kept. Later calls return the same factory and ignore their
	 * context.
	 */
	public static synchronized ShareManagerFactory getInstance(Context context){
		if(sFactory == null){
			sFactory = new ShareManagerFactory(context);
		}
		return sFactory;
	}
	
	/**
	 * Returns null when appidObject is null, when the type is null, or when QQ or WeChat is
	 * requested with an empty appid.
	 */
	public IShareManager createShareManager(AppidObject appidObject, ProviderType type){
		
		IShareManager instance = null;
		
		if(appidObject == null){
			return null;
		}
		
		if(type == ProviderType.QQ && !TextUtils.isEmpty(appidObject.appid)){
			instance = QQShareManager.getInstance(mContext, appidObject.appid);
		}else if(type == ProviderType.WECHAT && !TextUtils.isEmpty(appidObject.appid)){
			instance = WeChatShareManager.getInstance(mContext, appidObject.appid);
		}else if(type == ProviderType.WEIBO){
			instance = WeiboShareManager.getInstance(mContext, appidObject);
		}
		
		return instance;
	}
	
}

/*
 * Carries the fields of one QQ or QZone share; QQShareManager reads the activity, share type, text
 * and URL fields to build its request.
 */
package com.evrovan.passportsdk.share.entity;

import android.app.Activity;

import com.evrovan.passportsdk.share.manager.IShareManager;

public class QQShareObject extends BaseShareObject{

	/** QQ分享从此Activity启动，不能为空（分享管理器持有的是应用上下文） */
	public Activity activity;

	public IShareManager.ShareType shareType;

	private boolean isQzoneAutoOpen;

	private String appName;
	
	public String title;
	public String summary;
	public String targetUrl;
	public String imageUrl;
	public String audioUrl;

}

package com.evrovan.passportsdk.share.entity;

import com.evrovan.passportsdk.share.manager.IShareManager;

/**
 * For SHARE_TO_QQ_TYPE_IMAGE, imageUrl is sent as the local image path and must be non-empty.
 */
public class QQShareObject extends BaseShareObject{

	public IShareManager.ShareType shareType;

	private boolean isQzoneAutoOpen;

	private String appName;
	
	public String title;
	public String summary;
	public String targetUrl;
	public String imageUrl;
	public String audioUrl;

}

package com.evrovan.passportsdk.share.entity;

import android.graphics.Bitmap;

import com.evrovan.passportsdk.share.manager.IShareManager;

/**
 * This is a plain data holder with no methods or checks, so any field may be null when share
 * receives it.
 */
public class WeChatShareObject extends BaseShareObject{
	
	public IShareManager.ShareType shareType;
	public String text;
	public String title;
	public String description;
	public Bitmap imageBmp;
	public String imageLocalPath;
	public String musicUrl;
	private String musicLowBandUrl;
	public String videoUrl;
	private String videoLowBandUrl;
	public String webpageUrl;
	public String appLocalFilePath;
	public byte[] appFileData;
	public String extInfo;
	public byte[] emojiData;
	public String emojiPath;
	
	public boolean scene;
	public byte[] thumbByte;
}

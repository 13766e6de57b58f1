package com.evrovan.passportsdk.share.entity;

import android.graphics.Bitmap;

import com.evrovan.passportsdk.share.manager.IShareManager;

/**
 * duration starts at 10 unless the caller sets it. Its unit is not defined here.
 */
public class WeiboShareObject extends BaseShareObject{
	
	public IShareManager.ShareType shareType;
	
	public String title;
	public String text;
	public String description;
	public String defaultText;
	public String webpageUrl;
	
	private String voiceUrl;
	public String videoUrl;
	public String musicUrl;
	public int duration = 10;
	public String dataUrl;
	public String dataHdUrl;

	public Bitmap imageBmp;
	public Bitmap thumbBmp;
	
}

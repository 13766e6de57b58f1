/*
 * Inputs for one Sohu share: activity must be set and referId is required, while SohuShareManager
 * maps the non-empty topic, title, description and thumbnail fields into parameters, adding live
 * fields only for live shares.
 */
package com.evrovan.passportsdk.share.entity;

import android.app.Activity;

import com.evrovan.passportsdk.share.manager.IShareManager;

/**
 * 搜狐分享配置参数
 */
public class SohuShareObject extends BaseShareObject{

    public Activity activity;

    public IShareManager.ShareType shareType;

    public String referId;

    public String title;

    public String description;

    public String thumbImageUrl;

    public String url;

    public String imagePath;

    public String topicId;

    public String topicName;

    public String topicContent;

    public String roomId;

    public String liveId;

    public String liveUserId;

    public String createTime;

    public String coverPic;

    public String liveType;

    public String longitude;

    public String latitude;

    public String location;
}

/*
 * Plain holder for one Weibo share, with no checks of its own. shareType picks the content kind,
 * and activity is documented as the source of the login check and the callback. The other fields
 * are grouped by content kind. duration is the only field whose starting value is not Java's
 * default.
 */
package com.evrovan.passportsdk.share.entity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;

import com.evrovan.passportsdk.share.manager.IShareManager;

import java.util.ArrayList;

/**
 * 微博分享配置
 */
public class WeiboShareObject extends BaseShareObject{

    /**
     * 微博触发登录检测、同时提供回调
     */
    public Activity activity;

    /**
     * 分享的类型，参考
     * {@link IShareManager.ShareType}
     *
     */
    public IShareManager.ShareType shareType;

    /**
     * 与{@link #shareType}{@link IShareManager.ShareType#SHARE_TO_WEIBO_TYPE_STORY}搭配使用
     * 微博STORY分享的视频片源时间
     *
     */
    public int duration = 10;


    /**
     * 与{@link #shareType}{@link IShareManager.ShareType#SHARE_TO_WEIBO_TYPE_STORY}搭配使用
     * 微博metadata信息
     */
    public String dataUrl;
    public String dataHdUrl;
    public String defaultText;

    //—————————————————文字、图片、视屏、音频、网页共用区域——————————————————
    /**
     * 普通字段标题
     */
    public String title;
    /**
     * 图标转名字描述
     */
    public String description;
    /**
     * 用于微博分享的缩略图
     */
    public Bitmap thumbBmp;
    /**
     * Elements are Uri objects, not path strings.
     */
    public ArrayList<Uri> imagePathList;
    //——————————————————文字信息区域————————————————————
    /**
     * 分享纯文字消息的内容
     */
    public String text;
    //——————————————————图片信息区域——————————————————————
    /**
     * 用于微博分享的图片
     */
    public Bitmap imageBmp;
    /**
     * 图片位置
     */
    public String imagePath;

    //——————————————————音频信息区域——————————————————————
    /**
     * 音频地址
     */
    public String musicUrl;
    private String voiceUrl;
    //——————————————————视频信息区域——————————————————————
    /**
     * 视频地址
     */
    public String videoUrl;
    /**
     * 用于微博视频分享
     */
    public String videoPath;
    //——————————————————网页信息区域——————————————————————
    /**
     * 网页地址
     */
    public String webpageUrl;

}

/*
 * Plain holder for one WeChat share, with no checks or behaviour of its own. shareType picks the
 * content kind, and the fields are grouped by the kind they serve: text, images, music, video, web
 * pages, custom emoji, files and mini programs. title, description and thumbByte are shared across
 * kinds. Every field starts at Java's default, so scene is false and the arrays and strings are
 * null until a caller sets them.
 */
package com.evrovan.passportsdk.share.entity;

import android.graphics.Bitmap;

import com.evrovan.passportsdk.share.manager.IShareManager;

/**
 * 微信分享配置
 */
public class WeChatShareObject extends BaseShareObject{

    /**
     * 分享的类型，参考{@link IShareManager.ShareType}
     */
    public IShareManager.ShareType shareType;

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
     * 图片/视屏/音频/网页缩略图
     */
    public byte[] thumbByte;

    /**
     * 分享场景
     */
    public boolean scene;
    //——————————————————文字信息区域————————————————————
    /**
     * 分享纯文字消息的内容
     */
    public String text;
    //——————————————————图片信息区域——————————————————————
    /**
     * 图片原始图
     */
    public Bitmap imageBmp;
    /**
     * 图片本地地址/网络地址
     */
    public String imageLocalPath;
    //——————————————————音频信息区域——————————————————————
    /**
     * 音频地址
     */
    public String musicUrl;
    private String musicLowBandUrl;
    //——————————————————视频信息区域——————————————————————
    /**
     * 视频地址
     */
    public String videoUrl;
    private String videoLowBandUrl;
    //——————————————————网页信息区域——————————————————————
    /**
     * 网页地址
     */
    public String webpageUrl;

    //——————————————————微信自定义表情区域——————————————————————
    /**
     * 自定义微信表情本地路径
     */
    public String emojiPath;
    public byte[] emojiData;

    //——————————————————文件区域——————————————————————
    /**
     * 文件本地路径
     */
    public String  appLocalFilePath;
    public byte[] appFileData;
    public String extInfo;

    //————————————————分享小程序———————————————————————
    /**
     * 小程序原始id
     */
    public String miniProgramId;
    /**
     * 小程序页面路径
     */
    public String miniProgramPath;
}

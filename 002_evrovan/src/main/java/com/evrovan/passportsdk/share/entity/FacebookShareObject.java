package com.evrovan.passportsdk.share.entity;

import android.app.Activity;
import android.graphics.Bitmap;

import com.evrovan.passportsdk.share.manager.IShareManager;

import java.util.ArrayList;

/**
 * Facebook分享配置
 */
public class FacebookShareObject extends BaseShareObject{

    /**
     * 用于打开Facebook分享对话框，不能为空
     */
    public Activity activity;

    /**
     * 分享的类型，取值为SHARE_TO_FB_TYPE_*，参考
     * {@link IShareManager.ShareType}
     */
    public IShareManager.ShareType shareType;

    //——————————————————链接信息区域——————————————————————
    /**
     * 链接分享的引用文字
     */
    public String title;
    /**
     * 网页地址
     */
    public String webpageUrl;

    //——————————————————图片信息区域——————————————————————
    /**
     * 分享的图片，不为空时优先于{@link #imagePaths}
     */
    public ArrayList<Bitmap> bitmaps;
    /**
     * 分享的图片地址
     */
    public ArrayList<String> imagePaths;

    //——————————————————视频信息区域——————————————————————
    /**
     * 本地视频地址，视频分享取第一个，混合分享全部加入；视频、混合分享时不能为空
     */
    public ArrayList<String> localVideoPaths;
    /**
     * 视频描述
     */
    public String videoDescription;
    /**
     * 视频标题
     */
    public String videoTitle;

}

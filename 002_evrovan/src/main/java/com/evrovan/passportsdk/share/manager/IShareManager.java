/*
 * Common contract for the platform share managers that ShareManagerFactory returns. share takes
 * the base share object, and each implementation casts it to its own subclass, so the object's
 * class must match the manager; results come back through the IResponseUIListener. ShareType
 * values carry their platform in the name, and a manager acts only on its own platform's values.
 * ShareRet lists generic result states. isInstalled and destroy differ by platform: the Sohu
 * manager always reports false and its destroy does nothing, while the Facebook one clears its
 * singleton.
 */
package com.evrovan.passportsdk.share.manager;

import android.app.Activity;

import com.evrovan.passportsdk.IResponseUIListener;
import com.evrovan.passportsdk.share.entity.BaseShareObject;

/**
 * 三方分享接口，所有分享都需要实现此接口
 */
public interface IShareManager {

    /**
     * 分享公共类型
     */
    public enum ShareRet {
        /**
         * 开始加载
         */
        SHARE_START,
        /**
         * 加载成功
         */
        SHARE_SUCEE,
        /**
         * 取消分享
         */
        SHARE_CANCEL,
        /**
         * 加载失败
         */
        SHARE_FAIL
    }

    /**
     * 分享具体子类型
     */
    public enum ShareType {

        /**
         * 分享图文消息到QQ
         */
        SHARE_TO_QQ_TYPE_IMAGE_TEXT,
        /**
         * 分享图片到QQ
         */
        SHARE_TO_QQ_TYPE_IMAGE,
        /**
         * 分享音乐消息到QQ
         */
        SHARE_TO_QQ_TYPE_AUDIO,
        /**
         * 分享应用消息到QQ
         */
        SHARE_TO_QQ_TYPE_APP,

        /**
         * 分享图文消息到QQ空间
         */
        SHARE_TO_QZONE_TYPE_IMAGE_TEXT,
        /**
         * 分享应用消息到QQ空间
         */
        SHARE_TO_QZONE_TYPE_APP,

        /**
         * 分享文本消息到微信指定场景
         */
        SHARE_TO_WECHAT_TYPE_TEXT,
        /**
         * 分享图片消息到微信指定场景
         */
        SHARE_TO_WECHAT_TYPE_IMAGE,
        /**
         * 分享音乐消息到微信指定场景
         */
        SHARE_TO_WECHAT_TYPE_MUSIC,
        /**
         * 分享视频消息到微信指定场景
         */
        SHARE_TO_WECHAT_TYPE_VIDEO,
        /**
         * 分享网页链接到微信指定场景
         */
        SHARE_TO_WECHAT_TYPE_WEBPAGE,
        /**
         * 分享文件消息到微信指定场景
         */
        SHARE_TO_WECHAT_TYPE_APP,
        /**
         * 分享自定义表情到微信指定场景
         */
        SHARE_TO_WECHAT_TYPE_EMOJI,
        /**
         * Neither FacebookShareManager nor SohuShareManager handles this value: Facebook fails
         * with a parameter error, and Sohu unregisters without calling the listener.
         */
        SHARE_TO_WECHAT_TYPE_MINIPROGRAM,

        /**
         * 分享文本消息到微博
         */
        SHARE_TO_WEIBO_TYPE_TEXT,
        /**
         * 分享图片消息到微博
         */
        SHARE_TO_WEIBO_TYPE_IMAGE,
        /**
         * 分享音频消息到微博
         */
        SHARE_TO_WEIBO_TYPE_MUSIC,
        /**
         * 分享视频消息到微博
         */
        SHARE_TO_WEIBO_TYPE_VIDEO,
        /**
         * 分享链接消息到微博
         */
        SHARE_TO_WEIBO_TYPE_WEBPAGE,
        /**
         * 分享文本，单张图片，多张图片或视频
         * @see ShareManagerImpl#share(BaseShareObject, IResponseUIListener)
         */
        SHARE_TO_WEIBO_TYPE_MULTI_MESSAGE,

        /**
         * 新浪微博限时消息，分享图片，视频
         * @see ShareManagerImpl#share(BaseShareObject, IResponseUIListener)
         */
        SHARE_TO_WEIBO_TYPE_STORY,

        /**
         * FB分享链接消息到facebook
         */
        SHARE_TO_FB_TYPE_WEBPAGE,

        /**
         * 发送图片至facebook，每次分享一个或多个图片
         */
        SHARE_TO_FB_TYPE_IMAGE,

        /**
         * 发送一个视频至facebook
         */
        SHARE_TO_FB_TYPE_VIDEO,

        /**
         * 在facebook 分享图片，视频
         */
        SHARE_TO_FB_TYPE_MEDIA,

        /**
         * Skips the parameter map: SohuShareManager passes the object's fields straight to
         * videoShareToSns, though buildParams still runs first and can stop the share when referId
         * is missing.
         */
        SHARE_TO_SOHU_TYPE_VIDEO,
        /**
         * The only Sohu type that adds the live fields; liveUserId is sent under the passportId
         * key.
         */
        SHARE_TO_SOHU_TYPE_LIVE,
        /**
         * Shares imagePath as a one-element array.
         */
        SHARE_TO_SOHU_TYPE_IMAGE,
        /**
         * Puts url, title and description even when they are empty, replacing any entries that
         * buildParams added.
         */
        SHARE_TO_SOHU_TYPE_URL,
    }

    /**
     * 分享方法总入口，需要具体分享功能在子类实现
     * @param baseShareObject 分享对象信息，如WeChatShareObject、SohuShareObject等，
     *                        都继承自{@link BaseShareObject}
     * @param listener 分享结果反馈
     */
    void share(BaseShareObject baseShareObject, IResponseUIListener listener);

    /**
     * 是否安装对应分享app
     * @param activity {@link Activity}
     * @return true-已安装，false-没有安装或没有启用
     *
     */
    boolean isInstalled(Activity activity);

    /**
     * 销毁
     */
    void destroy();

}

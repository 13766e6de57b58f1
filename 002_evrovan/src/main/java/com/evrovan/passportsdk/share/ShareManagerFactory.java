/*
 * Entry point for apps that want third-party sharing. getInstance checks that PassportService is
 * declared in the manifest and keeps one process-wide factory. createShareManager maps a
 * ProviderType to the manager for that platform: QQ, WeChat, Weibo and Facebook come from their
 * own getInstance methods, while each Sohu request builds a new SohuShareManager. The host
 * activity's onActivityResult must call the static onActivityResultData so that Weibo and QQ
 * results reach the listener.
 */
package com.evrovan.passportsdk.share;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.evrovan.passportsdk.IResponseUIListener;
import com.evrovan.passportsdk.SdkChecker;
import com.evrovan.passportsdk.service.PassportService;
import com.evrovan.passportsdk.share.entity.AppidObject;
import com.evrovan.passportsdk.share.manager.FacebookShareManager;
import com.evrovan.passportsdk.share.manager.IShareManager;
import com.evrovan.passportsdk.share.manager.QQShareManager;
import com.evrovan.passportsdk.share.manager.SohuShareManager;
import com.evrovan.passportsdk.share.manager.WeChatShareManager;
import com.evrovan.passportsdk.share.manager.WeiboShareManager;
import com.evrovan.passportsdk.util.CommonUtil;
import com.evrovan.passportsdk.util.ConfigUtils;

/**
 * 分享管理类工厂类，供应用调用第三方分享
 */
public class ShareManagerFactory {

    public enum ProviderType{
        QQ,
        WEIBO,
        WECHAT,
        FACEBOOK,
        SOHU,
    }

    private Context appContext;
    private static ShareManagerFactory instance;

    private ShareManagerFactory(){
    }

    public ShareManagerFactory(Context context){
        // Keeping the application context rather than the caller's stops the singleton from
        // holding an activity alive.
        appContext = context.getApplicationContext();
    }

    /**
     * 获取ShareManagerFactory实例
     * @param context 上下文对象
     * @return ShareManagerFactory实例
     */
    public static synchronized ShareManagerFactory getInstance(Context context){
        SdkChecker.check();
        // 检查PassportService是否已在AndroidManifest.xml中声明
        boolean isOK = CommonUtil.checkPassportServiceConfig(context);
        // The check runs before the singleton is read, so a missing manifest entry throws on every
        // call, not only the first.
        if(!isOK){
            throw new RuntimeException("Unable to find " + PassportService.class.getSimpleName()
                    + ", have you declared this service in your AndroidManifest.xml?");
        }
        // Only the first caller's context is kept; later calls get the same instance whatever
        // context they pass.
        if(null == instance){
            instance = new ShareManagerFactory(context);
        }
        return instance;
    }

    /**
     * 构建分享管理器
     * @param appidObject 分享的appid
     * @param type 分享的类型，具体类型见{@link ProviderType}
     * @return 分享管理对象，{@link IShareManager}；QQ、微信的appid为空时返回null
     */
    public IShareManager createShareManager(AppidObject appidObject, ProviderType type){
        IShareManager shareManager = null;
        ConfigUtils.syncIsDebug(appContext);
        ConfigUtils.checkArgs("[createShareManager] appidObject", appidObject);
        // QQ and WeChat need a non-empty appid and otherwise get null, so callers must check the
        // result; Weibo receives the whole AppidObject, and Facebook reads none of it.
        if(type == ProviderType.QQ && !TextUtils.isEmpty(appidObject.appid)){
            shareManager = QQShareManager.getInstance(appContext, appidObject.appid);
        }else if(type == ProviderType.WECHAT && !TextUtils.isEmpty(appidObject.appid)){
            shareManager = WeChatShareManager.getInstance(appContext, appidObject.appid);
        }else if(type == ProviderType.WEIBO){
            shareManager = WeiboShareManager.getInstance(appContext, appidObject);
        } else if (type == ProviderType.FACEBOOK) {
            shareManager = FacebookShareManager.getInstance(appContext);
        } else if (type == ProviderType.SOHU) {
            // Not cached: each call runs SnsShareUtil.init again and builds a new receiver.
            shareManager = new SohuShareManager(appidObject.appKey, appidObject.appid);
        }
        return shareManager;
    }

    /**
     * 分享回调，在activity.onActivityResult回调中调用
     */
    public static void onActivityResultData(int requestCode, int resultCode, Intent data, IResponseUIListener listener) {
        // Routes by request code: 60011 goes to Weibo, 6 and 10104 go to QQ, and any other code is
        // ignored without calling the listener.
        if (requestCode == 60011) {
            // 微博
            WeiboShareManager.onActivityResultData(resultCode, data, listener);
        } else if (requestCode == 6 || requestCode == 10104) {
            // qq、qzone
            QQShareManager.onActivityResultData(requestCode, resultCode, data, listener);
        }
    }
}

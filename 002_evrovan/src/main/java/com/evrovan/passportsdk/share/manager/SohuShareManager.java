/*
 * Sohu implementation of IShareManager, driven by the Sohu SNS share SDK. The constructor
 * initialises SnsShareUtil and creates a broadcast receiver, and share picks one SnsShareUtil call
 * from the share type. Each share first registers the receiver and creates a ShareResultListener,
 * which reports the result to the latest listener and then unregisters. A path that registers but
 * sends nothing unregisters at once. The shareListener field doubles as the registered flag, and
 * register and unregister are synchronized on the manager, so a second share while one is pending
 * only logs.
 */
package com.evrovan.passportsdk.share.manager;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.evrovan.passportsdk.IResponseUIListener;
import com.evrovan.passportsdk.PassportConstant;
import com.evrovan.passportsdk.share.entity.BaseShareObject;
import com.evrovan.passportsdk.share.entity.SohuShareObject;
import com.evrovan.passportsdk.util.Logger;
import com.evrovan.passportsdk.util.NetworkUtil;
import com.sohu.snssharesdk.SNSBroadCastReceiver;
import com.sohu.snssharesdk.SnsShareListener;
import com.sohu.snssharesdk.SnsShareUtil;

import java.util.HashMap;

/**
 * 搜狐分享管理，实现搜狐相关的所有分享功能
 */
public class SohuShareManager extends ShareManagerImpl{

    /**
     * Non-null exactly while the receiver is registered; the four share helpers hand it to the
     * SDK, so registerReceiver must set it first.
     */
    private ShareResultListener shareListener;//分享结果接收者
    private Context appContext;
    /**
     * Replaced on each share call, so a result that arrives after a second share goes to the newer
     * listener.
     */
    private IResponseUIListener listener;
    private SNSBroadCastReceiver receiver;
    /**
     * 构造函数
     * @param appKey 应用key
     * @param appId 应用id
     */
    public SohuShareManager(String appKey, String appId){
        // SDK init runs in the constructor, so every factory call that builds a manager
        // initialises the SDK again with the given key and id.
        SnsShareUtil.init(appKey, appId);
        receiver = new SNSBroadCastReceiver();
    }

    /**
     * 往搜狐分享数据
     * @param baseShareObject 分享信息参数{@link SohuShareObject}
     * @param listener 分享回调{@link IResponseUIListener}
     */
    @Override
    public void share(BaseShareObject baseShareObject, IResponseUIListener listener) {
        final String TAG = "SohuShareManager";
        SohuShareObject shareObject = (SohuShareObject) baseShareObject;

        this.listener = listener;
        // Returns without calling the listener, because there is no activity to take a context
        // from.
        if(null == shareObject.activity){
            Logger.i(TAG, "[share] activity or listener is null");
            return;
        }

        // appContext must be set before registerReceiver, which registers on it.
        appContext = shareObject.activity.getApplicationContext();
        // 判断网络
        if(!NetworkUtil.isNetworkAvailable(appContext)){
            Logger.i(TAG, "##share## [share] [fail, no network]");
            listener.onFail(PassportConstant.ERR_CODE_NO_NETWORK, "网络不可用");
            return;
        }

        // Registered before buildParams runs, so every branch below that sends nothing has to
        // unregister again.
        registerReceiver();

        ShareType type = shareObject.shareType;
        Logger.i(TAG, "##share## [share] type=" + type);

        HashMap<String, String> param = buildParams(shareObject);
        if(null != param){
            if(type == ShareType.SHARE_TO_SOHU_TYPE_VIDEO){
                shareVideo(shareObject);
            }else if(type == ShareType.SHARE_TO_SOHU_TYPE_LIVE){
                shareLive(shareObject, param);
            }else if(type == ShareType.SHARE_TO_SOHU_TYPE_IMAGE){
                sharePic(shareObject, param);
            }else if(type == ShareType.SHARE_TO_SOHU_TYPE_URL){
                shareUrl(shareObject, param);
            }else{
                // Types from other platforms unregister and return without calling the listener.
                unregisterReceiver();
            }
        }else{
            // buildParams has already reported the missing referId, so only the receiver is
            // released here.
            unregisterReceiver();
        }
    }


    /**
     * Sohu 视频分享
     */
    private void shareVideo(SohuShareObject shareObject){
        // Reads description, thumbnail, title, url and referId straight from the object and
        // ignores the built map.
        SnsShareUtil.videoShareToSns(shareObject.activity, shareObject.description, shareObject.thumbImageUrl,
                shareObject.title, shareObject.url, shareObject.referId, shareListener);
    }

    /**
     * 分享直播
     */
    private void shareLive(SohuShareObject shareObject, HashMap<String, String> params){
        // These are put even when null, unlike in buildParams, which skips empty values.
        params.put("roomId", shareObject.roomId);
        params.put("liveId", shareObject.liveId);
        params.put("passportId", shareObject.liveUserId);
        params.put("createTime", shareObject.createTime);
        params.put("coverPic", shareObject.coverPic);
        params.put("liveType", shareObject.liveType);
        params.put("longitude", shareObject.longitude);
        params.put("latitude", shareObject.latitude);
        SnsShareUtil.liveShareToSns(shareObject.activity, params, shareListener);
    }

    /**
     * Sohu 图片分享
     */
    private void sharePic(SohuShareObject shareObject, HashMap<String, String> params){
        SnsShareUtil.picShareToSns(shareObject.activity, new String[] { shareObject.imagePath }, params, shareListener);
    }

    /**
     * Sohu URL分享
     */
    private void shareUrl(SohuShareObject shareObject, HashMap<String, String> params){
        params.put("url", shareObject.url);
        params.put("description", shareObject.description);
        params.put("title", shareObject.title);
        SnsShareUtil.urlShareToSns(shareObject.activity, params, shareListener);
    }


    /**
     * 构建分享参数
     * @param shareObject 所能提供的参数都封装在此
     * @return 分享参数
     */
    private HashMap<String, String> buildParams(SohuShareObject shareObject){
        // Only non-empty values are added; thumbImageUrl goes under sharePic and referId under
        // refer_id.
        HashMap<String, String> params = new HashMap<String, String>();
        if(!TextUtils.isEmpty(shareObject.topicId)){
            params.put("topicId", shareObject.topicId);
        }
        if(!TextUtils.isEmpty(shareObject.topicName)){
            params.put("topicName", shareObject.topicName);
        }
        if(!TextUtils.isEmpty(shareObject.topicContent)){
            params.put("topicContent", shareObject.topicContent);
        }

        if(!TextUtils.isEmpty(shareObject.title)){
            params.put("title", shareObject.title);
        }
        if(!TextUtils.isEmpty(shareObject.description)){
            params.put("description", shareObject.description);
        }
        if(!TextUtils.isEmpty(shareObject.thumbImageUrl)){
            params.put("sharePic", shareObject.thumbImageUrl);
        }

        // referId is the one required value: with a listener set, a missing one calls onFail with
        // ERR_CODE_LOGIN_PARAM and returns null; with no listener, the map comes back without it.
        if(!TextUtils.isEmpty(shareObject.referId)){
            params.put("refer_id", shareObject.referId);
        }else{
            if(null != listener){
                listener.onFail(PassportConstant.ERR_CODE_LOGIN_PARAM, "missing referId");
                return null;
            }
        }
        return params;
    }

    /**
     * 是否安装对应分享app，Sohu不支持
     * @param activity {@link Activity}
     * @return 始终返回false
     *
     */
    @Override
    public boolean isInstalled(Activity activity) {
        Logger.i("SohuShareManager", "not support this method");
        return false;
    }

    @Override
    public void destroy() {

    }

    /**
     * sohu分享结果回调接收者，此接收者在{@link #share(BaseShareObject, IResponseUIListener)}方法中进入注册
     * <br/>分享结果由{@link IResponseUIListener#onSuccess(JSONObject)} {@link IResponseUIListener#onFail(int, String)}回调
     */
    private class ShareResultListener implements SnsShareListener{

        /**
         * 接收分享结果
         * @param status 此次分享状态，详细状态参考{@link com.sohu.snssharesdk.SnsShareUtil}
         */
        @Override
        public void onShareResponse(int status) {
            Logger.i("SohuShareManager", "[dealShareResult] status = " + status);
            // Status 1 is success with a null response; any other status becomes the error code,
            // so status 0 gives onFail(0, "share fail").
            if(null != listener){
                switch(status){
                    case 1:
                        listener.onSuccess(null);
                        break;
                    default:
                        listener.onFail(status, "share fail");
                }
            }
            // Unregisters after every result, even with no listener, so the next share can
            // register again.
            unregisterReceiver();
    }

    }

    /**
     * 注册广播接收者，分为两步，先将广播接收者注册，若之前的接收者还在则只打印日志；
     * 再创建ShareResultListener接收分享结果。
     * @see ShareResultListener#onShareResponse(int)
     */
    private synchronized void registerReceiver(){
        //判断是否需要注册广播接收者
        if (shareListener == null){
            String shareAction = "com.sohu.snssharesdk.ACTION_SHARE";
            IntentFilter shareFilter = new IntentFilter(shareAction);
            // Registered on the application context; unregisterReceiver uses appContext as well,
            // because a receiver has to be unregistered on the context it was registered with.
            appContext.registerReceiver(receiver, shareFilter);
            //注册接收Sohu的结果的接口的实例
            shareListener = new ShareResultListener();
        }else {
            Logger.e("SohuShareManager", "register shareListener not null");
        }
    }

    /**
     * 此方法具有线程安全性，防止以下情况的发生
     * 1.正在异步执行分享逻辑的时候，又一次调用分享，出现shareListener为空或者其他问题
     * 2.分享逻辑执行到分享回调的时候，有回退事件，导致无法执行到结果回调中去
     * @see IResponseUIListener#onSuccess(JSONObject) 分享成功回调
     * @see IResponseUIListener#onFail(int, String)  分享失败回调
     */
    private synchronized void unregisterReceiver() {
        // The null check makes repeat calls harmless, since unregistering a receiver that is not
        // registered would throw IllegalArgumentException.
        if (shareListener != null){
            appContext.unregisterReceiver(receiver);
            shareListener = null;
        }else {
            Logger.e("SohuShareManager", "unregister shareListener already null");
        }
    }
}

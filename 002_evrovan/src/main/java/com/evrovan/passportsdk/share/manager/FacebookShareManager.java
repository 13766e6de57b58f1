/*
 * Facebook implementation of IShareManager, kept as a lazily created singleton that holds the
 * application context. share checks the network, requires an activity and builds a ShareContent
 * for one of the four SHARE_TO_FB types through the build helpers. It then asks
 * ShareDialog.canShow before launching FacebookShareAssistActivity. Each early failure goes to
 * shareListener.onFail and returns at once. The final result comes later through the LoginCallback
 * set on that activity, which maps completion, cancel and failure onto the listener, and destroy
 * clears the cached instance.
 */
package com.evrovan.passportsdk.share.manager;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.facebook.internal.NativeProtocol;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.ShareMedia;
import com.facebook.share.model.ShareMediaContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.model.ShareVideo;
import com.facebook.share.model.ShareVideoContent;
import com.facebook.share.widget.ShareDialog;
import com.evrovan.passportsdk.IResponseUIListener;
import com.evrovan.passportsdk.PassportConstant;
import com.evrovan.passportsdk.LoginCallback;
import com.evrovan.passportsdk.activity.FacebookShareAssistActivity;
import com.evrovan.passportsdk.share.entity.BaseShareObject;
import com.evrovan.passportsdk.share.entity.FacebookShareObject;
import com.evrovan.passportsdk.util.Logger;
import com.evrovan.passportsdk.util.NetworkUtil;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Facebook分享管理类，实现所有Facebook相关的分享操作
 */
public class FacebookShareManager extends ShareManagerImpl{

    private Context context;
    private static FacebookShareManager instance;

    private FacebookShareManager(Context context){
        this.context = context;
    }

    /**
     * 获取{@link FacebookShareManager}实例
     * @param context 上下文实例
     * @return {@link FacebookShareManager}实例
     */
    public static synchronized FacebookShareManager getInstance(Context context){
        // synchronized stops two threads from both seeing null and building two instances; only
        // the first context counts, converted to the application context.
        if(null == instance){
            instance = new FacebookShareManager(context.getApplicationContext());
        }
        return instance;
    }


    /**
     * 分享，分享结果在回调中 {@link IResponseUIListener#onSuccess(JSONObject)}和{@link IResponseUIListener#onFail(int, String)}返回
     * @param baseShareObject 分享相关参数，参考 {@link FacebookShareObject}
     * @param shareListener 分享回调接口
     */
    @Override
    public void share(BaseShareObject baseShareObject, final IResponseUIListener shareListener) {
        final String TAG = "FacebookShareManager";
        // 判断网络
        if(!NetworkUtil.isNetworkAvailable(context)){
            Logger.i(TAG, "##share## [share] [fail, no network]");
            shareListener.onFail(PassportConstant.ERR_CODE_NO_NETWORK, "网络不可用");
            return;
        }

        // A share object of another subclass throws ClassCastException here instead of reaching
        // the listener.
        final FacebookShareObject shareObject = (FacebookShareObject) baseShareObject;
        if (shareObject.activity == null) {
            shareListener.onFail(PassportConstant.ERR_CODE_FACEBOOK_PARAM_ERR, "BaseShareObject中activity不能为空");
            return;
        }

        ShareType shareType = shareObject.shareType;
        Logger.i(TAG, "##share## [share] type=" + shareType);

        // 创建分享内容
        ShareContent shareContent = null;
        // Any type outside the four Facebook values leaves shareContent null, and the next check
        // reports that as a parameter error.
        if (shareType == IShareManager.ShareType.SHARE_TO_FB_TYPE_WEBPAGE) {
            shareContent = buildLinkContent(shareObject);
        } else if (shareType == IShareManager.ShareType.SHARE_TO_FB_TYPE_IMAGE) {
            shareContent = buildPhotoContent(shareObject);
        } else if (shareType == IShareManager.ShareType.SHARE_TO_FB_TYPE_VIDEO) {
            shareContent = buildVideoContent(shareObject);
        } else if (shareType == IShareManager.ShareType.SHARE_TO_FB_TYPE_MEDIA) {
            shareContent = buildMediaContent(shareObject);
        }

        // This check also catches buildMediaContent returning null for more than six items.
        if (shareContent == null) {
            Logger.i(TAG, "##share## [share] [create content fail]");
            shareListener.onFail(PassportConstant.ERR_CODE_FACEBOOK_PARAM_ERR, "build share content fail");
            return;
        }

        // 判断当此分享是否支持
        ShareDialog shareDialog = new ShareDialog(shareObject.activity);
        // canShow lets the Facebook SDK judge this content for this dialog, so unsupported content
        // fails with ERR_CODE_FACEBOOK_PARAM_ERR before any activity starts.
        if (!shareDialog.canShow(shareContent)) {
            Logger.i(TAG, "##share## [share] [no support share this content] type=" + shareType);
            shareListener.onFail(PassportConstant.ERR_CODE_FACEBOOK_PARAM_ERR, "share fail, no support this type");
            return;
        }

        // 开始分享
        FacebookShareAssistActivity.startShare(shareObject.activity, shareContent);

        // 设置监听
        FacebookShareAssistActivity.setShareCallback(new LoginCallback() {
            @Override
            public void onComplete(JSONObject result) {
                Logger.i(TAG, "[share.onComplete]");
                if(null != shareListener)shareListener.onSuccess(result);
            }

            @Override
            public void onCancel() {
                Logger.i(TAG, "[share.onCancel]");
                // A cancel becomes a failure with ERR_CODE_USER_SHARE_CANCEL, so listeners can
                // tell it apart only by the code.
                if(null != shareListener)shareListener.onFail(PassportConstant.ERR_CODE_USER_SHARE_CANCEL
                        , "user cancel facebook share");
            }

            @Override
            public void onFail(int errCode, String errMsg) {
                Logger.i(TAG, "[share.onFail]");
                if(null != shareListener)shareListener.onFail(errCode, errMsg);
            }
        });
    }

    /**
     * 创建链接分享内容 . <br />
     * 方法中会对输入的值进行初步的校验,不保证facebook支持创建的shareContent
     */
    private ShareLinkContent buildLinkContent(FacebookShareObject shareObject) {
        // The title becomes the quote and webpageUrl becomes the link; Uri.parse does not
        // validate, so a malformed URL reaches the SDK unchanged.
        return new ShareLinkContent.Builder()
                .setQuote(shareObject.title)
                .setContentUrl(Uri.parse(shareObject.webpageUrl))
                .build();
    }

    private ArrayList<SharePhoto> buildPhotoList(FacebookShareObject shareObject) {
        ArrayList<SharePhoto> photoList = new ArrayList<>();
        // Bitmaps win over paths: with 2 bitmaps and 3 imagePaths the list holds 2 photos and
        // ignores the paths, and with neither the list is empty.
        if (shareObject.bitmaps != null && !shareObject.bitmaps.isEmpty()) {
            for (Bitmap itemBmp : shareObject.bitmaps) {
                SharePhoto photo = new SharePhoto.Builder().setBitmap(itemBmp).build();
                photoList.add(photo);
            }
        } else if (shareObject.imagePaths != null && !shareObject.imagePaths.isEmpty()) {
            for (String itemImg : shareObject.imagePaths) {
                SharePhoto photo = new SharePhoto.Builder().setImageUrl(Uri.parse(itemImg)).build();
                photoList.add(photo);
            }
        }
        return photoList;
    }

    /**
     * 创建图片分享内容 . <br />
     * 方法中会对输入的值进行初步的校验,不保证facebook支持创建的shareContent
     */
    private SharePhotoContent buildPhotoContent(FacebookShareObject shareObject) {
        ArrayList<SharePhoto> photoList = buildPhotoList(shareObject);
        // An empty photo list is still built into content, and canShow in share decides whether it
        // can be shown.
        return new SharePhotoContent.Builder().addPhotos(photoList).build();
    }

    /**
     * 创建视频分享内容 . <br />
     * 方法中会对输入的值进行初步的校验,不保证facebook支持创建的shareContent
     */
    private ShareVideoContent buildVideoContent(FacebookShareObject shareObject) {
        // Only the first path is shared; localVideoPaths must be non-null and non-empty, or get(0)
        // throws before any listener call.
        String localVideoPath = shareObject.localVideoPaths.get(0);
        ShareVideo shareVideo = new ShareVideo.Builder()
                .setLocalUrl(Uri.parse(localVideoPath))
                .build();
        return new ShareVideoContent.Builder()
                .setContentDescription(shareObject.videoDescription)
                .setContentTitle(shareObject.videoTitle)
                .setVideo(shareVideo)
                .build();
    }

    /**
     * 创建图片、视频混合分享内容，媒体总数超过6个时返回null . <br />
     * 方法中会对输入的值进行初步的校验,不保证facebook支持创建的shareContent
     */
    private ShareMediaContent buildMediaContent(FacebookShareObject shareObject) {
        ArrayList<ShareMedia> mediaList = new ArrayList<>();
        mediaList.addAll(buildPhotoList(shareObject));

        // localVideoPaths must be non-null here even for media shares with photos only, because
        // the loop always reads it.
        for(String videoPath: shareObject.localVideoPaths) {
            ShareVideo shareVideo = new ShareVideo.Builder().setLocalUrl(Uri.parse(videoPath)).build();
            mediaList.add(shareVideo);
        }

        // Photos and videos count together: 4 photos plus 3 videos make 7, which returns null and
        // makes share report a build failure.
        if (mediaList.size() > 6) {
            Logger.i("FacebookShareManager", "[createMediaContent] [media size > 6]");
            return null;
        } else {
            return new ShareMediaContent.Builder().addMedia(mediaList).build();
        }
    }

    /**
     * 判断是否安装facebook分享所需要的客户端
     */
    @Override
    public boolean isInstalled(Activity activity) {
        String TAG = "FacebookShareManager";
        // A -1 from the SDK's protocol lookup returns false at once; otherwise the app counts as
        // installed only when the SDK can build a platform service intent for this activity.
        if (NativeProtocol.getLatestAvailableProtocolVersionForService(20121101) == -1) {
            return false;
        }

        boolean isInstalled = (NativeProtocol.createPlatformServiceIntent(activity) != null);
        Logger.i(TAG, "[isInstalled] [call] isInstalled =" + isInstalled);
        return isInstalled;
    }

    @Override
    public void destroy() {
        final String TAG = "FacebookShareManager";
        Logger.i(TAG, "[destroy] [call] mContext =" + context+ ",manager=" + instance);
        // Clears both the context and the static instance: a caller still holding this object
        // afterwards has a null context, and the next getInstance builds a new one.
        this.context = null;
        instance = null;
    }

}

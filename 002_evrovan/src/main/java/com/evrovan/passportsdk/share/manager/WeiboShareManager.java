/*
 * Shares to Weibo through its SDK and reports the outcome to one IResponseUIListener. share checks
 * the network and the Activity, then builds a StoryMessage or a WeiboMultiMessage from the
 * shareType. authorizeAndShare gets a token once when needed, and doShare hands the message to a
 * new WbShareHandler. The latest handler and listener live in instance fields, so
 * onActivityResultData must reach the same instance after share and before destroy. The single
 * shareCallback turns the SDK result into onSuccess or onFail on whichever listener is current at
 * that moment.
 */
package com.evrovan.passportsdk.share.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.evrovan.passportsdk.IResponseUIListener;
import com.evrovan.passportsdk.PassportConstant;
import com.evrovan.passportsdk.prefs.SharePreferences;
import com.evrovan.passportsdk.share.entity.AppidObject;
import com.evrovan.passportsdk.share.entity.BaseShareObject;
import com.evrovan.passportsdk.share.entity.WeiboShareObject;
import com.evrovan.passportsdk.util.Logger;
import com.evrovan.passportsdk.util.NetworkUtil;
import com.sina.weibo.sdk.WbSdk;
import com.sina.weibo.sdk.api.BaseMediaObject;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.MultiImageObject;
import com.sina.weibo.sdk.api.MusicObject;
import com.sina.weibo.sdk.api.StoryMessage;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.VideoObject;
import com.sina.weibo.sdk.api.VideoSourceObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.share.WbShareCallback;
import com.sina.weibo.sdk.share.WbShareHandler;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * 微博分享管理类，通过微博SDK分享文字、图片、音乐、视频、网页、多图/视频及微博故事。
 * 进程内单例，微博的appKey、回调页、scope取自首次调用{@link #getInstance(Context, AppidObject)}时的AppidObject。
 * 分享结果由微博以requestCode 60011返回给宿主的onActivityResult，
 * 宿主经ShareManagerFactory.onActivityResultData交给{@link #onActivityResultData(int, Intent, IResponseUIListener)}。
 */
public class WeiboShareManager extends ShareManagerImpl {

    private static final String TAG = "WeiboShareManager";

    /** 默认的appkey，与微博登录一致 */
    private static final String DEFAULT_APP_KEY = "YOUR_WEIBO_APP_KEY";
    /** 默认的授权回调页 */
    private static final String DEFAULT_REDIRECT_URL = "https://api.weibo.com/oauth2/default.html";
    private static final String DEFAULT_SCOPE = "";

    /**
     * Created lazily under the class lock in getInstance and cleared by destroy.
     * onActivityResultData reads it without the lock and returns early when it is null.
     */
    private static WeiboShareManager instance;

    /**
     * The application context, so the singleton never holds an Activity. It serves the network
     * check, the token preferences and SDK setup.
     */
    private Context appContext;
    /**
     * Built once and reused for every SsoHandler, so a changed AppidObject has no effect until
     * destroy and a new getInstance.
     */
    private AuthInfo authInfo;
    /** 最近一次分享所用的handler，分享结果经它解析 */
    private WbShareHandler shareHandler;
    /** 最近一次分享的回调，结果总是交给最近一次分享的调用方 */
    private IResponseUIListener ppListener;

    /**
     * 获取{@link WeiboShareManager}实例，之后调用传入的参数被忽略
     * @param context 上下文对象
     * @param appidObject appKey（为空时取appid）、redirectUrl、scope
     */
    public static synchronized IShareManager getInstance(Context context, AppidObject appidObject) {
        if (null == instance) {
            instance = new WeiboShareManager(context, appidObject);
        }
        return instance;
    }

    private WeiboShareManager(Context context, AppidObject appidObject) {
        // The context passed to the first getInstance must not be null.
        appContext = context.getApplicationContext();

        String appKey = null;
        String redirectUrl = null;
        String scope = null;
        if (null != appidObject) {
            // An empty appKey falls back to appid. For example, appKey "" with appid "abc" gives
            // "abc"; if both are empty, the default key below applies.
            appKey = TextUtils.isEmpty(appidObject.appKey) ? appidObject.appid : appidObject.appKey;
            redirectUrl = appidObject.redirectUrl;
            scope = appidObject.scope;
        }
        if (TextUtils.isEmpty(appKey)) {
            appKey = DEFAULT_APP_KEY;
        }
        if (TextUtils.isEmpty(redirectUrl)) {
            redirectUrl = DEFAULT_REDIRECT_URL;
        }
        // Only a null scope is replaced. An empty scope from the AppidObject is kept as given,
        // unlike appKey and redirectUrl, which also fall back when empty.
        if (null == scope) {
            scope = DEFAULT_SCOPE;
        }
        authInfo = new AuthInfo(appContext, appKey, redirectUrl, scope);
        // Runs once per instance, before any handler is created; a new instance after destroy
        // installs again.
        WbSdk.install(appContext, authInfo);
    }

    /**
     * 分享，分享结果在回调中 {@link IResponseUIListener#onSuccess(JSONObject)}和{@link IResponseUIListener#onFail(int, String)}返回
     * @param baseShareObject 分享相关参数，参考 {@link WeiboShareObject}，其中activity不能为空
     * @param listener 分享回调接口
     */
    @Override
    public void share(BaseShareObject baseShareObject, IResponseUIListener listener) {
        // 判断网络
        if (!NetworkUtil.isNetworkAvailable(appContext)) {
            Logger.i(TAG, "##share## [share] [fail, no network]");
            // Reported straight to the argument, because ppListener is replaced only after these
            // checks and onFail would reach an earlier caller's listener.
            if (null != listener) listener.onFail(PassportConstant.ERR_CODE_NO_NETWORK, "网络不可用");
            return;
        }

        // The object must be a non-null WeiboShareObject; the cast and the activity check assume
        // it.
        WeiboShareObject shareObject = (WeiboShareObject) baseShareObject;
        if (null == shareObject.activity) {
            Logger.i(TAG, "##share## [share] [fail, activity is null]");
            if (null != listener) listener.onFail(PassportConstant.ERR_CODE_WB_PARAM_ERR, "WeiboShareObject中activity不能为空");
            return;
        }

        ShareType shareType = shareObject.shareType;
        Logger.i(TAG, "##share## [share] type=" + shareType);

        // From here on every failure goes through onFail to this listener, and any listener from
        // an earlier share is no longer called.
        ppListener = listener;

        // Stories take a separate path because they are sent with shareToStory, not shareMessage.
        if (shareType == ShareType.SHARE_TO_WEIBO_TYPE_STORY) {
            StoryMessage storyMessage = buildStoryMessage(shareObject);
            if (null == storyMessage) {
                // buildStoryMessage has already reported the failure through onFail.
                return;
            }
            authorizeAndShare(shareObject.activity, storyMessage, null);
            return;
        }

        WeiboMultiMessage message = null;
        if (shareType == ShareType.SHARE_TO_WEIBO_TYPE_TEXT) {
            message = buildTextMessage(shareObject);
        } else if (shareType == ShareType.SHARE_TO_WEIBO_TYPE_IMAGE) {
            message = buildImageMessage(shareObject);
        } else if (shareType == ShareType.SHARE_TO_WEIBO_TYPE_MUSIC) {
            message = buildMusicMessage(shareObject);
        } else if (shareType == ShareType.SHARE_TO_WEIBO_TYPE_VIDEO) {
            message = buildVideoMessage(shareObject);
        } else if (shareType == ShareType.SHARE_TO_WEIBO_TYPE_WEBPAGE) {
            message = buildWebpageMessage(shareObject);
        } else if (shareType == ShareType.SHARE_TO_WEIBO_TYPE_MULTI_MESSAGE) {
            message = buildMultiMessage(shareObject);
        } else {
            // Also reached when shareType is null or belongs to another platform.
            Logger.i(TAG, "##share## [share] [fail, not a weibo type] type=" + shareType);
            onFail(PassportConstant.ERR_CODE_SHARE_TYPE_ERR, "不支持的微博分享类型");
            return;
        }

        // null时已经回调过错误
        if (null == message) {
            return;
        }

        authorizeAndShare(shareObject.activity, null, message);
    }

    /**
     * 经微博客户端分享需要用户授权：先读SharePreferences中保存的token，没有时授权一次并保存，再分享
     */
    private void authorizeAndShare(final Activity activity, final StoryMessage storyMessage, final WeiboMultiMessage message) {
        SsoHandler ssoHandler = new SsoHandler(activity, authInfo);
        // Authorization is skipped when the Weibo client is absent or any non-empty token was
        // saved earlier. Only an installed client with no stored token triggers the SSO step.
        if (!ssoHandler.isWeiboAppInstalled() || !TextUtils.isEmpty(SharePreferences.getInstance(appContext).readWBShareToken())) {
            doShare(activity, storyMessage, message);
            return;
        }
        ssoHandler.authorize(new WeiboAuthListener() {
            @Override
            public void onComplete(Bundle values) {
                Oauth2AccessToken token = Oauth2AccessToken.parseAccessToken(values);
                // An unparsable or expired token fails the share with ERR_CODE_SIGN_ERROR, and
                // nothing is stored.
                if (null == token || !token.isSessionValid()) {
                    onFail(PassportConstant.ERR_CODE_SIGN_ERROR, "授权失败");
                    return;
                }
                // Saved so that later shares skip authorization entirely.
                SharePreferences.getInstance(appContext).writeWBShareToken(token.getToken());
                doShare(activity, storyMessage, message);
            }

            @Override
            public void onCancel() {
                onFail(PassportConstant.ERR_CODE_USER_SHARE_CANCEL, "用户取消");
            }

            @Override
            public void onWeiboException(WeiboException e) {
                onFail(PassportConstant.ERR_CODE_AUTH_EXCEPTION, e.getMessage());
            }
        });
    }

    private void doShare(Activity activity, StoryMessage storyMessage, WeiboMultiMessage message) {
        // A new handler per share, kept in the field so onActivityResultData can parse the result
        // with the handler that sent it.
        shareHandler = createHandler(activity);
        // Callers pass exactly one non-null message: the story path passes only storyMessage, and
        // every other path passes only message.
        if (null != storyMessage) {
            shareHandler.shareToStory(storyMessage);
        } else {
            // false：未安装微博客户端时允许走网页分享
            shareHandler.shareMessage(message, false);
        }
    }

    private WbShareHandler createHandler(Activity activity) {
        WbShareHandler handler = new WbShareHandler(activity);
        handler.registerApp();
        return handler;
    }

    private WeiboMultiMessage buildTextMessage(WeiboShareObject shareObject) {
        // Text is the only content of a text share, so empty text fails before any message is
        // built.
        if (TextUtils.isEmpty(shareObject.text)) {
            onFail(PassportConstant.ERR_CODE_WB_PARAM_ERR, "文本不能为空");
            return null;
        }
        WeiboMultiMessage message = new WeiboMultiMessage();
        message.textObject = buildTextObject(shareObject.text);
        return message;
    }

    private WeiboMultiMessage buildImageMessage(WeiboShareObject shareObject) {
        ImageObject imageObject = buildImageObject(shareObject);
        if (null == imageObject) {
            onFail(PassportConstant.ERR_CODE_WB_PARAM_ERR, "图片不能为空");
            return null;
        }
        WeiboMultiMessage message = new WeiboMultiMessage();
        message.imageObject = imageObject;
        // Text is optional alongside an image and is attached only when non-empty.
        if (!TextUtils.isEmpty(shareObject.text)) {
            message.textObject = buildTextObject(shareObject.text);
        }
        return message;
    }

    private WeiboMultiMessage buildMusicMessage(WeiboShareObject shareObject) {
        // musicUrl becomes the media object's actionUrl; dataUrl, dataHdUrl and duration are
        // copied as given, even when null or zero.
        if (TextUtils.isEmpty(shareObject.musicUrl)) {
            onFail(PassportConstant.ERR_CODE_WB_PARAM_ERR, "音频url不能为空");
            return null;
        }
        MusicObject musicObject = new MusicObject();
        fillMediaObject(musicObject, shareObject, shareObject.musicUrl);
        musicObject.dataUrl = shareObject.dataUrl;
        musicObject.dataHdUrl = shareObject.dataHdUrl;
        musicObject.duration = shareObject.duration;
        return buildMediaMessage(shareObject, musicObject);
    }

    private WeiboMultiMessage buildVideoMessage(WeiboShareObject shareObject) {
        if (TextUtils.isEmpty(shareObject.videoUrl)) {
            onFail(PassportConstant.ERR_CODE_WB_PARAM_ERR, "视频url不能为空");
            return null;
        }
        VideoObject videoObject = new VideoObject();
        fillMediaObject(videoObject, shareObject, shareObject.videoUrl);
        videoObject.dataUrl = shareObject.dataUrl;
        videoObject.dataHdUrl = shareObject.dataHdUrl;
        videoObject.duration = shareObject.duration;
        return buildMediaMessage(shareObject, videoObject);
    }

    private WeiboMultiMessage buildWebpageMessage(WeiboShareObject shareObject) {
        if (TextUtils.isEmpty(shareObject.webpageUrl)) {
            onFail(PassportConstant.ERR_CODE_WB_PARAM_ERR, "网页url不能为空");
            return null;
        }
        WebpageObject webpageObject = new WebpageObject();
        fillMediaObject(webpageObject, shareObject, shareObject.webpageUrl);
        return buildMediaMessage(shareObject, webpageObject);
    }

    /**
     * 文本、单图、多图或视频，至少要有一项
     */
    private WeiboMultiMessage buildMultiMessage(WeiboShareObject shareObject) {
        // Each non-empty part is added on its own. For example, text plus imagePathList gives a
        // message with textObject and multiImageObject; with no parts at all the share fails.
        WeiboMultiMessage message = new WeiboMultiMessage();
        boolean hasContent = false;
        if (!TextUtils.isEmpty(shareObject.text)) {
            message.textObject = buildTextObject(shareObject.text);
            hasContent = true;
        }
        ImageObject imageObject = buildImageObject(shareObject);
        if (null != imageObject) {
            message.imageObject = imageObject;
            hasContent = true;
        }
        if (null != shareObject.imagePathList && !shareObject.imagePathList.isEmpty()) {
            MultiImageObject multiImageObject = new MultiImageObject();
            multiImageObject.setImageList(shareObject.imagePathList);
            message.multiImageObject = multiImageObject;
            hasContent = true;
        }
        if (!TextUtils.isEmpty(shareObject.videoPath)) {
            VideoSourceObject videoSourceObject = new VideoSourceObject();
            // Local file paths are turned into file URIs; the file itself is not checked here.
            videoSourceObject.videoPath = Uri.fromFile(new File(shareObject.videoPath));
            message.videoSourceObject = videoSourceObject;
            hasContent = true;
        }
        if (!hasContent) {
            onFail(PassportConstant.ERR_CODE_WB_PARAM_ERR, "分享内容不能为空");
            return null;
        }
        return message;
    }

    /**
     * 微博故事，图片优先于视频
     */
    private StoryMessage buildStoryMessage(WeiboShareObject shareObject) {
        StoryMessage storyMessage = new StoryMessage();
        // With both paths set, only the image is used and the video path is ignored.
        if (!TextUtils.isEmpty(shareObject.imagePath)) {
            storyMessage.setImageUri(Uri.fromFile(new File(shareObject.imagePath)));
        } else if (!TextUtils.isEmpty(shareObject.videoPath)) {
            storyMessage.setVideoUri(Uri.fromFile(new File(shareObject.videoPath)));
        } else {
            onFail(PassportConstant.ERR_CODE_WB_PARAM_ERR, "图片或视频路径不能为空");
            return null;
        }
        return storyMessage;
    }

    private TextObject buildTextObject(String text) {
        TextObject textObject = new TextObject();
        textObject.text = text;
        return textObject;
    }

    /**
     * 图片：bitmap优先于本地路径，都没有时返回null
     */
    private ImageObject buildImageObject(WeiboShareObject shareObject) {
        // A non-null bitmap wins even when imagePath is also set; with neither, each caller
        // decides whether null is an error.
        if (null != shareObject.imageBmp) {
            ImageObject imageObject = new ImageObject();
            imageObject.setImageObject(shareObject.imageBmp);
            return imageObject;
        } else if (!TextUtils.isEmpty(shareObject.imagePath)) {
            ImageObject imageObject = new ImageObject();
            imageObject.imagePath = shareObject.imagePath;
            return imageObject;
        }
        return null;
    }

    private void fillMediaObject(BaseMediaObject mediaObject, WeiboShareObject shareObject, String actionUrl) {
        mediaObject.title = shareObject.title;
        mediaObject.description = shareObject.description;
        mediaObject.actionUrl = actionUrl;
        mediaObject.defaultText = shareObject.defaultText;
        // The thumbnail is optional; without a bitmap the media object keeps no thumb.
        if (null != shareObject.thumbBmp) {
            mediaObject.setThumbImage(shareObject.thumbBmp);
        }
    }

    private WeiboMultiMessage buildMediaMessage(WeiboShareObject shareObject, BaseMediaObject mediaObject) {
        WeiboMultiMessage message = new WeiboMultiMessage();
        message.mediaObject = mediaObject;
        // Music, video and webpage messages all attach the text the same way, only when it is
        // non-empty.
        if (!TextUtils.isEmpty(shareObject.text)) {
            message.textObject = buildTextObject(shareObject.text);
        }
        return message;
    }

    /**
     * 是否安装微博客户端
     */
    @Override
    public boolean isInstalled(Activity activity) {
        // A new SsoHandler each call; it needs the authInfo from construction and a non-null
        // Activity.
        boolean isInstalled = new SsoHandler(activity, authInfo).isWeiboAppInstalled();
        Logger.i(TAG, "[isInstalled] [call] isInstalled =" + isInstalled);
        return isInstalled;
    }

    @Override
    public void destroy() {
        Logger.i(TAG, "[destroy] [call] mContext =" + appContext + ",manager=" + instance);
        // After this, a pending result is ignored, and the next getInstance rebuilds from the
        // AppidObject passed then.
        shareHandler = null;
        ppListener = null;
        instance = null;
    }

    /**
     * 分享回调，在activity.onActivityResult中requestCode为60011时调用
     * @param resultCode onActivityResult的resultCode
     * @param data onActivityResult的data
     * @param listener 不为空时替换分享时传入的回调
     */
    public static void onActivityResultData(int resultCode, Intent data, IResponseUIListener listener) {
        // Read once into a local, so a concurrent destroy cannot null it between the checks below.
        WeiboShareManager manager = instance;
        Logger.i(TAG, "[onActivityResultData] resultCode=" + resultCode + ",manager=" + manager);
        if (null == manager) {
            return;
        }
        // Replacing the listener here lets a host that was recreated since share still receive the
        // result.
        if (null != listener) {
            manager.ppListener = listener;
        }
        // Without data or a handler, the outcome is judged from resultCode alone. RESULT_OK counts
        // as success, and any other code counts as cancel, never as failure.
        if (null == data || null == manager.shareHandler) {
            // 没有结果数据时只能按resultCode判断
            if (resultCode == Activity.RESULT_OK) {
                manager.shareCallback.onWbShareSuccess();
            } else {
                manager.shareCallback.onWbShareCancel();
            }
            return;
        }
        // The SDK reads the result intent and calls one of shareCallback's three methods.
        manager.shareHandler.doResultIntent(data, manager.shareCallback);
    }

    private void onFail(int code, String msg) {
        Logger.i(TAG, "[onFail] code=" + code + ",msg=" + msg);
        // With no current listener, the failure is only logged.
        if (null != ppListener) ppListener.onFail(code, msg);
    }

    /**
     * One callback per instance; it always reports to the current ppListener, not to the listener
     * that was set when the share started.
     */
    private final WbShareCallback shareCallback = new WbShareCallback() {
        @Override
        public void onWbShareSuccess() {
            Logger.i(TAG, "[shareCallback.onWbShareSuccess]");
            JSONObject json = new JSONObject();
            try {
                // The success JSON carries only "ret" with ERR_CODE_USER_SHARE_SUCC.
                json.put("ret", PassportConstant.ERR_CODE_USER_SHARE_SUCC);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (null != ppListener) ppListener.onSuccess(json);
        }

        @Override
        public void onWbShareCancel() {
            Logger.i(TAG, "[shareCallback.onWbShareCancel]");
            // Cancellation is reported as a failure with ERR_CODE_USER_SHARE_CANCEL, the same code
            // used when authorization is cancelled.
            onFail(PassportConstant.ERR_CODE_USER_SHARE_CANCEL, "用户取消");
        }

        @Override
        public void onWbShareFail() {
            Logger.i(TAG, "[shareCallback.onWbShareFail]");
            // SDK failures carry a fixed message; no detail from the SDK is passed on.
            onFail(PassportConstant.ERR_CODE_USER_SHARE_FAIL, "分享失败");
        }
    };
}

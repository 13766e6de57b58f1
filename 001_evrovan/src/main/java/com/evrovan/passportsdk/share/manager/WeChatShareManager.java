/*
 * Sends share requests to the WeChat client through the WeChat open SDK and turns their outcomes
 * into listener calls and product log entries. A single instance, made by getInstance with an app
 * id, holds the SDK handle. share checks the network and the client, stores the listener and share
 * type, logs a start entry, builds a media message for the requested type and sends it. The result
 * comes back later through callback, which reports to the listener kept by the latest share.
 * callback is also called by share itself when the SDK refuses the send. addProduct turns the
 * stored share type and the outcome into a log label.
 */
package com.evrovan.passportsdk.share.manager;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.evrovan.passportsdk.IResponseUIListener;
import com.evrovan.passportsdk.PassportConstant;
import com.evrovan.passportsdk.log.LogManager;
import com.evrovan.passportsdk.share.entity.BaseShareObject;
import com.evrovan.passportsdk.share.entity.WeChatShareObject;
import com.evrovan.passportsdk.util.NetworkUtil;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.modelmsg.WXEmojiObject;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXMusicObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXVideoObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class WeChatShareManager extends ShareManagerImpl {

    /**
     * Set to true just before a message is built and back to false only in callback. It is static,
     * so every reader sees one value. It stays true when a builder rejects the input and no
     * request goes out.
     */
    public static boolean isShare;
    /**
     * Type of the share in progress; addProduct reads it to pick its label, both for the start
     * entry and for the later result.
     */
    private ShareType eShareType;
    /**
     * Listener of the most recent share that passed the network and install checks; the builders
     * and callback report to it, so a newer share takes over any result still pending from an
     * older one.
     */
    private IResponseUIListener ppListener;
    private Context mContext;
    /**
     * SDK handle created once in the constructor; public and static, so it is shared beyond this
     * instance.
     */
    public static IWXAPI iwxapi;
    /**
     * Lazily created single instance returned by getInstance.
     */
    public static WeChatShareManager sWeChatShareManager;

    /**
     * Creates the instance on the first call only; later calls return it and ignore both
     * arguments, so the first context and app id stay in use. synchronized keeps two threads from
     * building two instances and two handles.
     */
    public static synchronized IShareManager getInstance(Context context, String appid) {
        if (null == sWeChatShareManager) {
            sWeChatShareManager = new WeChatShareManager(context, appid);
        }

        return sWeChatShareManager;
    }

    private WeChatShareManager(Context context, String appid) {
        mContext = context;

        // The false argument turns off the SDK's signature check; registerApp then registers the
        // app id with the client.
        iwxapi = WXAPIFactory.createWXAPI(context, appid, false);
        iwxapi.registerApp(appid);
    }

    @Override
    public void share(BaseShareObject shareObj, IResponseUIListener listener) {
        // Both checks run before any field changes, so a refused share leaves the listener, type
        // and flag of the previous share as they were.
        if (!NetworkUtil.isNetworkAvailable(mContext)) {
            listener.onFail(PassportConstant.ERR_CODE_NO_NETWORK, "网络不可用");
            return;
        }

        if (!iwxapi.isWXAppInstalled()) {
            listener.onFail(PassportConstant.ERR_CODE_NOT_INSTALL, "微信客户端未安装");
            return;
        }

        ppListener = listener;
        // The cast throws ClassCastException for any BaseShareObject that is not a
        // WeChatShareObject.
        WeChatShareObject weChatShareObject = (WeChatShareObject) shareObj;

        WXMediaMessage weChatShareMsg = null;

        isShare = true;
        // The type must be stored before addProduct runs, since addProduct reads it to choose the
        // start label.
        eShareType = weChatShareObject.shareType;
        this.addProduct(ShareRet.SHARE_START, null, null);

        // Each builder returns null after reporting the input error to ppListener itself. A type
        // matched by no branch also leaves the message null; then nothing is sent and the listener
        // is not called.
        if (weChatShareObject.shareType == ShareType.SHARE_TO_WECHAT_TYPE_TEXT) {
            weChatShareMsg = createTextObject(weChatShareObject);
        } else if (weChatShareObject.shareType == ShareType.SHARE_TO_WECHAT_TYPE_IMAGE) {
            weChatShareMsg = createImageObject(weChatShareObject);
        } else if (weChatShareObject.shareType == ShareType.SHARE_TO_WECHAT_TYPE_MUSIC) {
            weChatShareMsg = createMusicObject(weChatShareObject);
        } else if (weChatShareObject.shareType == ShareType.SHARE_TO_WECHAT_TYPE_VIDEO) {
            weChatShareMsg = createVideoObject(weChatShareObject);
        } else if (weChatShareObject.shareType == ShareType.SHARE_TO_WECHAT_TYPE_WEBPAGE) {
            weChatShareMsg = createWebPageObject(weChatShareObject);
        } else if (weChatShareObject.shareType == ShareType.SHARE_TO_WECHAT_TYPE_APP) {
            weChatShareMsg = createAppObject(weChatShareObject);
        } else if (weChatShareObject.shareType == ShareType.SHARE_TO_WECHAT_TYPE_EMOJI) {
            weChatShareMsg = createEmojiObject(weChatShareObject);
        } else if (weChatShareObject.shareType == ShareType.SHARE_TO_WECHAT_TYPE_MINIPROGRAM) {
            weChatShareMsg = createMiniProgramObject(weChatShareObject);
        }

        if (weChatShareMsg != null) {
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // The current time in milliseconds tags the request; two shares made in the same
            // millisecond get the same tag.
            req.transaction = String.valueOf(System.currentTimeMillis());
            req.message = weChatShareMsg;
            // App and emoji shares never set scene, so their request keeps whatever default the
            // SDK gives it; for every other type, scene true picks the timeline and false a chat
            // session.
            if (weChatShareObject.shareType == ShareType.SHARE_TO_WECHAT_TYPE_MINIPROGRAM) {
                // A mini program can only be shared to a chat session.
                req.scene = SendMessageToWX.Req.WXSceneSession;
            } else if (weChatShareObject.shareType != ShareType.SHARE_TO_WECHAT_TYPE_APP && weChatShareObject.shareType != ShareType.SHARE_TO_WECHAT_TYPE_EMOJI) {
                req.scene = weChatShareObject.scene ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
            }
            // The open SDK refuses a request it cannot send, e.g. a thumbnail over 64 KB.
            if (!iwxapi.sendReq(req)) {
                // A refused send goes through callback, so it clears isShare, logs a fail entry
                // and calls onFail, as a failure returned by the client would.
                callback(BaseResp.ErrCode.ERR_SENT_FAILED, "发送失败");
            }
        }
    }

    @Override
    public boolean isInstalled(Activity activity) {
        // The activity argument is not used; the answer comes from the shared SDK handle.
        return iwxapi.isWXAppInstalled();
    }

    @Override
    public void destroy() {

    }

    /**
     * Rejects null or empty text before building anything; description is copied as given, even
     * when null.
     */
    private WXMediaMessage createTextObject(WeChatShareObject weChatShareObject) {
        WXTextObject textObj = new WXTextObject();

        if (TextUtils.isEmpty(weChatShareObject.text)) {
            ppListener.onFail(PassportConstant.ERR_CODE_WECHAT_PARAM_ERR, "文本不能为空");
            return null;
        }

        textObj.text = weChatShareObject.text;

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = textObj;
        msg.description = weChatShareObject.description;

        return msg;
    }

    /**
     * Both an image and a thumbnail are required; the thumbnail is checked only after the image
     * object has been made, so a missing one still fails the share.
     */
    private WXMediaMessage createImageObject(WeChatShareObject weChatShareObject) {
        WXImageObject imgObj = null;
        // A local path wins over a bitmap. Neither is a parameter error, as the open SDK cannot
        // send a message without its object.
        if (weChatShareObject.imageLocalPath != null) {
            imgObj = new WXImageObject();
            imgObj.setImagePath(weChatShareObject.imageLocalPath);
        } else if (weChatShareObject.imageBmp != null) {
            imgObj = new WXImageObject(weChatShareObject.imageBmp);
        } else {
            ppListener.onFail(PassportConstant.ERR_CODE_WECHAT_PARAM_ERR, "图片不能为空");
            return null;
        }

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;

        if (weChatShareObject.thumbByte != null) {
            msg.thumbData = weChatShareObject.thumbByte;
        } else {
            ppListener.onFail(PassportConstant.ERR_CODE_WECHAT_PARAM_ERR, "缩略图不能为空");
            return null;
        }

        return msg;
    }

    /**
     * Music, video and emoji follow one pattern: the media source is required, title and
     * description are copied as given, and a null thumbnail fails the share.
     */
    private WXMediaMessage createMusicObject(WeChatShareObject weChatShareObject) {
        WXMusicObject music = new WXMusicObject();

        if (weChatShareObject.musicUrl != null) {
            music.musicUrl = weChatShareObject.musicUrl;
        } else {
            ppListener.onFail(PassportConstant.ERR_CODE_WECHAT_PARAM_ERR, "音频url不能为空");
            return null;
        }

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = music;

        msg.title = weChatShareObject.title;
        msg.description = weChatShareObject.description;

        if (weChatShareObject.thumbByte != null) {
            msg.thumbData = weChatShareObject.thumbByte;
        } else {
            ppListener.onFail(PassportConstant.ERR_CODE_WECHAT_PARAM_ERR, "缩略图不能为空");
            return null;
        }

        return msg;
    }

    /**
     * Only null is rejected for the URL; an empty string passes and is sent.
     */
    private WXMediaMessage createVideoObject(WeChatShareObject weChatShareObject) {
        WXVideoObject video = new WXVideoObject();
        if (weChatShareObject.videoUrl != null) {
            video.videoUrl = weChatShareObject.videoUrl;
        } else {
            ppListener.onFail(PassportConstant.ERR_CODE_WECHAT_PARAM_ERR, "视频url不能为空");
            return null;
        }

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = video;

        msg.title = weChatShareObject.title;
        msg.description = weChatShareObject.description;

        if (weChatShareObject.thumbByte != null) {
            msg.thumbData = weChatShareObject.thumbByte;
        } else {
            ppListener.onFail(PassportConstant.ERR_CODE_WECHAT_PARAM_ERR, "缩略图不能为空");
            return null;
        }

        return msg;
    }

    /**
     * Only the URL is required here; unlike the music and video builders, a missing thumbnail is
     * allowed and the message goes out without one.
     */
    private WXMediaMessage createWebPageObject(WeChatShareObject weChatShareObject) {
        WXWebpageObject webpage = new WXWebpageObject();
        if (weChatShareObject.webpageUrl != null) {
            webpage.webpageUrl = weChatShareObject.webpageUrl;
        } else {
            ppListener.onFail(PassportConstant.ERR_CODE_WECHAT_PARAM_ERR, "网页url不能为空");
            return null;
        }

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = webpage;

        msg.title = weChatShareObject.title;
        msg.description = weChatShareObject.description;

        if (weChatShareObject.thumbByte != null) {
            msg.thumbData = weChatShareObject.thumbByte;
        }

        return msg;
    }

    /**
     * Never fails. A non-empty local path wins over file data; with neither, the object is sent
     * with no file. extInfo is copied only when non-empty.
     */
    private WXMediaMessage createAppObject(WeChatShareObject weChatShareObject) {
        WXAppExtendObject appdata = new WXAppExtendObject();

        if (!TextUtils.isEmpty(weChatShareObject.appLocalFilePath)) {
            appdata.filePath = weChatShareObject.appLocalFilePath;
        } else if (weChatShareObject.appFileData != null) {
            appdata.fileData = weChatShareObject.appFileData;
        }

        if (!TextUtils.isEmpty(weChatShareObject.extInfo)) {
            appdata.extInfo = weChatShareObject.extInfo;
        }

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = appdata;

        msg.title = weChatShareObject.title;
        msg.description = weChatShareObject.description;

        if (weChatShareObject.thumbByte != null) {
            msg.thumbData = weChatShareObject.thumbByte;
        }

        return msg;
    }

    /**
     * A non-empty path wins over raw emoji data; one of the two and a thumbnail are required.
     */
    private WXMediaMessage createEmojiObject(WeChatShareObject weChatShareObject) {
        WXEmojiObject emoji = new WXEmojiObject();
        if (!TextUtils.isEmpty(weChatShareObject.emojiPath)) {
            emoji.emojiPath = weChatShareObject.emojiPath;
        } else if (weChatShareObject.emojiData != null) {
            emoji.emojiData = weChatShareObject.emojiData;
        } else {
            ppListener.onFail(PassportConstant.ERR_CODE_WECHAT_PARAM_ERR, "表情不能为空");
            return null;
        }

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = emoji;

        msg.title = weChatShareObject.title;
        msg.description = weChatShareObject.description;

        if (weChatShareObject.thumbByte != null) {
            msg.thumbData = weChatShareObject.thumbByte;
        } else {
            ppListener.onFail(PassportConstant.ERR_CODE_WECHAT_PARAM_ERR, "缩略图不能为空");
            return null;
        }

        return msg;
    }

    /**
     * Only the id is checked; path and webpageUrl are copied even when null, and the thumbnail is
     * optional.
     */
    private WXMediaMessage createMiniProgramObject(WeChatShareObject weChatShareObject) {
        // The original id is required; the web page URL is what WeChat clients too old for mini
        // programs open instead.
        WXMiniProgramObject miniProgram = new WXMiniProgramObject();
        if (!TextUtils.isEmpty(weChatShareObject.miniProgramId)) {
            miniProgram.userName = weChatShareObject.miniProgramId;
        } else {
            ppListener.onFail(PassportConstant.ERR_CODE_WECHAT_PARAM_ERR, "小程序id不能为空");
            return null;
        }
        miniProgram.path = weChatShareObject.miniProgramPath;
        miniProgram.webpageUrl = weChatShareObject.webpageUrl;

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = miniProgram;

        msg.title = weChatShareObject.title;
        msg.description = weChatShareObject.description;

        if (weChatShareObject.thumbByte != null) {
            msg.thumbData = weChatShareObject.thumbByte;
        }

        return msg;
    }

    /**
     * Maps a result code to one listener call. ERR_OK gives onSuccess with a JSON object whose ret
     * holds the share success code. A failed send and any unknown code give the share fail code.
     * User cancel and denied authorization give the cancel code. Every branch but default also
     * logs an entry. It uses ppListener, so it must follow a share that stored one.
     */
    public void callback(int errCode, String errMsg) {
        isShare = false;

        switch (errCode) {
            // success
            case BaseResp.ErrCode.ERR_OK:
                this.addProduct(ShareRet.SHARE_SUCEE, null, null);
                JSONObject jsonObject = new JSONObject();
                // If put throws, the stack trace is printed and the listener still gets the
                // object, only without ret.
                try {
                    jsonObject.put("ret", PassportConstant.ERR_CODE_USER_SHARE_SUCC);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                ppListener.onSuccess(jsonObject);
                break;
            // sending failed
            case BaseResp.ErrCode.ERR_SENT_FAILED:
                // Only the fail entry passes the code, as decimal text, and the message on to
                // addProduct, which appends them to the label.
                this.addProduct(ShareRet.SHARE_FAIL, new StringBuilder().append(errCode).toString(), errMsg);
                ppListener.onFail(PassportConstant.ERR_CODE_USER_SHARE_FAIL, errMsg);
                break;
            // user cancelled
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                this.addProduct(ShareRet.SHARE_CANCEL, null, null);
                ppListener.onFail(PassportConstant.ERR_CODE_USER_SHARE_CANCEL, errMsg);
                break;
            // authorization denied
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                // Denied authorization is logged and reported exactly like a user cancel, not as a
                // failure.
                this.addProduct(ShareRet.SHARE_CANCEL, null, null);
                ppListener.onFail(PassportConstant.ERR_CODE_USER_SHARE_CANCEL, errMsg);
                break;
            default:
                // Other codes reach the listener as failures but write no log entry.
                ppListener.onFail(PassportConstant.ERR_CODE_USER_SHARE_FAIL, errMsg);
                break;
        }
    }

    /**
     * Picks a label from the outcome and the stored share type, then hands it to the log manager
     * under this class's tag. A type with no branch here, such as the mini program, keeps the
     * initial label.
     */
    private void addProduct(ShareRet ret, String code, String msg) {
        String info = "";
        if (ret == ShareRet.SHARE_START) {
            if (eShareType == ShareType.SHARE_TO_WECHAT_TYPE_TEXT) {
                info = "share_wx_text_start";
            } else if (eShareType == ShareType.SHARE_TO_WECHAT_TYPE_IMAGE) {
                info = "share_wx_image_start";
            } else if (eShareType == ShareType.SHARE_TO_WECHAT_TYPE_MUSIC) {
                info = "share_wx_audio_start";
            } else if (eShareType == ShareType.SHARE_TO_WECHAT_TYPE_VIDEO) {
                info = "share_wx_video_start";
            } else if (eShareType == ShareType.SHARE_TO_WECHAT_TYPE_WEBPAGE) {
                info = "share_wx_webpage_start";
            } else if (eShareType == ShareType.SHARE_TO_WECHAT_TYPE_APP) {
                info = "share_wx_app_start";
            } else if (eShareType == ShareType.SHARE_TO_WECHAT_TYPE_EMOJI) {
                info = "share_wx_emoji_start";
            }
        } else if (ret == ShareRet.SHARE_SUCEE) {
            if (eShareType == ShareType.SHARE_TO_WECHAT_TYPE_TEXT) {
                info = "share_wx_text_succ";
            } else if (eShareType == ShareType.SHARE_TO_WECHAT_TYPE_IMAGE) {
                info = "share_wx_image_succ";
            } else if (eShareType == ShareType.SHARE_TO_WECHAT_TYPE_MUSIC) {
                info = "share_wx_audio_succ";
            } else if (eShareType == ShareType.SHARE_TO_WECHAT_TYPE_VIDEO) {
                info = "share_wx_video_succ";
            } else if (eShareType == ShareType.SHARE_TO_WECHAT_TYPE_WEBPAGE) {
                info = "share_wx_webpage_succ";
            } else if (eShareType == ShareType.SHARE_TO_WECHAT_TYPE_APP) {
                info = "share_wx_app_succ";
            } else if (eShareType == ShareType.SHARE_TO_WECHAT_TYPE_EMOJI) {
                info = "share_wx_emoji_succ";
            }
        } else if (ret == ShareRet.SHARE_CANCEL) {
            if (eShareType == ShareType.SHARE_TO_WECHAT_TYPE_TEXT) {
                info = "share_wx_text_cancel";
            } else if (eShareType == ShareType.SHARE_TO_WECHAT_TYPE_IMAGE) {
                info = "share_wx_image_cancel";
            } else if (eShareType == ShareType.SHARE_TO_WECHAT_TYPE_MUSIC) {
                info = "share_wx_audio_cancel";
            } else if (eShareType == ShareType.SHARE_TO_WECHAT_TYPE_VIDEO) {
                info = "share_wx_video_cancel";
            } else if (eShareType == ShareType.SHARE_TO_WECHAT_TYPE_WEBPAGE) {
                info = "share_wx_webpage_cancel";
            } else if (eShareType == ShareType.SHARE_TO_WECHAT_TYPE_APP) {
                info = "share_wx_app_cancel";
            } else if (eShareType == ShareType.SHARE_TO_WECHAT_TYPE_EMOJI) {
                info = "share_wx_emoji_cancel";
            }
        } else if (ret == ShareRet.SHARE_FAIL) {
            if (eShareType == ShareType.SHARE_TO_WECHAT_TYPE_TEXT) {
                info = "share_wx_text_fail";
            } else if (eShareType == ShareType.SHARE_TO_WECHAT_TYPE_IMAGE) {
                info = "share_wx_image_fail";
            } else if (eShareType == ShareType.SHARE_TO_WECHAT_TYPE_MUSIC) {
                info = "share_wx_audio_fail";
            } else if (eShareType == ShareType.SHARE_TO_WECHAT_TYPE_VIDEO) {
                info = "share_wx_video_fail";
            } else if (eShareType == ShareType.SHARE_TO_WECHAT_TYPE_WEBPAGE) {
                info = "share_wx_webpage_fail";
            } else if (eShareType == ShareType.SHARE_TO_WECHAT_TYPE_APP) {
                info = "share_wx_app_fail";
            } else if (eShareType == ShareType.SHARE_TO_WECHAT_TYPE_EMOJI) {
                info = "share_wx_emoji_fail";
            }

            // Only fail entries get the code and message appended, each after a dot. For example,
            // an image share failing with code "5" and message "x" logs share_wx_image_fail.5.x. A
            // null code or message is appended as the text null.
            info = new StringBuilder().append(info).append(".").append(code).append(".").append(msg).toString();
        }

        // Runs for every outcome passed in, even when no branch chose a label.
        LogManager.getInstance(mContext).addProduct("WeChatShareManager", info);
    }
}

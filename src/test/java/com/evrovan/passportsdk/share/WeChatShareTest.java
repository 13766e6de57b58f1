/*
 * Exercises the WeChat share manager against the open SDK inside Robolectric. Each share is caught
 * as the activity started for the WeChat package, decoded back into a SendMessageToWX.Req and
 * checked for media type and scene. A fake WeChat reply then goes through the host's
 * WXEntryActivity, so the Answer can report its code. Because sent() and weChatAnswers both take
 * from the same started-activity queue, sent() must run first so the reply is what weChatAnswers
 * reads. Other tests cover the mini program request, the mapping of WeChat error codes, and the
 * refusals for a missing app, bad input, an oversized thumbnail and no network.
 */
package com.evrovan.passportsdk.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.evrovan.example.wxapi.WXEntryActivity;
import com.evrovan.passportsdk.PassportConstant;
import com.evrovan.passportsdk.share.ShareManagerFactory.ProviderType;
import com.evrovan.passportsdk.share.entity.WeChatShareObject;
import com.evrovan.passportsdk.share.manager.IShareManager;
import com.evrovan.passportsdk.share.manager.IShareManager.ShareType;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage.IMediaObject;

import org.junit.Test;
import org.robolectric.Robolectric;

/** J31: WeChat chat and Moments through the open SDK; WeChat answers through the host's WXEntryActivity. */
public class WeChatShareTest extends ShareTestBase {

    /**
     * Used both to create the manager and in the reply's content URI, so the reply names the same
     * app id the manager was made with.
     */
    private static final String APP_ID = "wx0123456789abcdef";

    private static WeChatShareObject object(ShareType type) {
        WeChatShareObject o = new WeChatShareObject();
        o.shareType = type;
        // scene is true, which the loop below expects to give the Timeline scene for most kinds.
        o.scene = true;
        o.title = "title";
        o.description = "description";
        o.thumbByte = new byte[] {1, 2, 3};
        o.text = "hello";
        o.musicUrl = "http://127.0.0.1/song.mp3";
        o.videoUrl = "http://127.0.0.1/video.mp4";
        o.webpageUrl = "http://127.0.0.1/page";
        o.extInfo = "ext";
        return o;
    }

    /** The request that left for the WeChat app. */
    private static SendMessageToWX.Req sent() {
        // getNextStartedActivity removes the intent from the shadow's queue, so each call consumes
        // one outgoing request; the package check fails if anything but WeChat was started.
        Intent request = shadowOf(app()).getNextStartedActivity();
        assertEquals("com.tencent.mm", request.getComponent().getPackageName());
        // Rebuilds the request from the intent's extras so its message and scene can be inspected.
        return new SendMessageToWX.Req(request.getExtras());
    }

    /** WeChat answers the host's entry activity, which hands the answer to the share manager. */
    private static void weChatAnswers(int errCode) {
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.errCode = errCode;
        resp.errStr = "wechat " + errCode;
        Bundle bundle = new Bundle();
        // The response is written into a bundle and wrapped in MMessageActV2 arguments aimed at
        // this app's WXEntryActivity.
        resp.toBundle(bundle);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app().getPackageName();
        args.targetClassName = WXEntryActivity.class.getName();
        args.bundle = bundle;
        args.content = "weixin://sendresp?appid=" + APP_ID;
        // The sending context delegates everything to the application except getPackageName, which
        // reports the WeChat package.
        Context weChat = new ContextWrapper(app()) {
            @Override
            public String getPackageName() {
                return "com.tencent.mm";
            }
        };
        MMessageActV2.send(weChat, args);
        // ContextWrapper passes startActivity to the application, so the reply lands in the same
        // queue that sent() reads.
        Intent answer = shadowOf(app()).getNextStartedActivity();
        // The WeChat app marks its answers with its token; the SDK's handleIntent looks for it.
        answer.putExtra("wx_token_key", "com.tencent.mm.openapi.token");
        // setup() takes WXEntryActivity through create, start and resume with the reply as its
        // intent.
        Robolectric.buildActivity(WXEntryActivity.class, answer).setup();
    }

    @Test
    public void everyKindLeavesForWeChatAndItsAnswerComesBack() throws Exception {
        install("com.tencent.mm");
        IShareManager manager = manager(APP_ID, null, ProviderType.WECHAT);
        // The two image objects cover both sources, a local path and a 4×4 bitmap, and both must
        // come out as TYPE_IMAGE.
        WeChatShareObject imagePath = object(ShareType.SHARE_TO_WECHAT_TYPE_IMAGE);
        imagePath.imageLocalPath = "/sdcard/image.png";
        WeChatShareObject imageBmp = object(ShareType.SHARE_TO_WECHAT_TYPE_IMAGE);
        imageBmp.imageBmp = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        WeChatShareObject app = object(ShareType.SHARE_TO_WECHAT_TYPE_APP);
        app.appLocalFilePath = "/sdcard/app.dat";
        WeChatShareObject emoji = object(ShareType.SHARE_TO_WECHAT_TYPE_EMOJI);
        emoji.emojiPath = "/sdcard/emoji.gif";
        WeChatShareObject[] objects = {object(ShareType.SHARE_TO_WECHAT_TYPE_TEXT), imagePath, imageBmp,
                object(ShareType.SHARE_TO_WECHAT_TYPE_MUSIC), object(ShareType.SHARE_TO_WECHAT_TYPE_VIDEO),
                object(ShareType.SHARE_TO_WECHAT_TYPE_WEBPAGE), app, emoji};
        // Expected media types in the same order as objects; indexes 6 and 7 are the app data and
        // emoji objects.
        int[] mediaTypes = {IMediaObject.TYPE_TEXT, IMediaObject.TYPE_IMAGE, IMediaObject.TYPE_IMAGE,
                IMediaObject.TYPE_MUSIC, IMediaObject.TYPE_VIDEO, IMediaObject.TYPE_URL,
                IMediaObject.TYPE_APPDATA, IMediaObject.TYPE_EMOJI};
        for (int i = 0; i < objects.length; i++) {
            Answer answer = new Answer();
            manager.share(objects[i], answer);
            SendMessageToWX.Req req = sent();
            String kind = objects[i].shareType.name();
            assertEquals(kind, mediaTypes[i], req.message.getType());
            // Moments was asked for; app files and emoji go to a chat all the same.
            boolean chatOnly = i >= 6;
            assertEquals(kind, chatOnly ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline,
                    req.scene);
            // A reply code of 0 must reach the Answer as -4000.
            weChatAnswers(0);
            assertEquals(kind, -4000, answer.await());
        }

        // With scene false a text share goes to a chat; this Answer is never awaited, only the
        // outgoing scene is checked.
        WeChatShareObject chat = object(ShareType.SHARE_TO_WECHAT_TYPE_TEXT);
        chat.scene = false;
        manager.share(chat, new Answer());
        assertEquals(SendMessageToWX.Req.WXSceneSession, sent().scene);
    }

    @Test
    public void miniProgramGoesToAChatWithItsIdAndPath() throws Exception {
        // a WeChat new enough for mini programs; the open SDK sends older ones the web page instead
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        weChat.applicationInfo = new ApplicationInfo();
        weChat.applicationInfo.packageName = weChat.packageName;
        weChat.applicationInfo.metaData = new Bundle();
        // The package is installed by hand so that its application meta-data carries the open SDK
        // version key with this value.
        weChat.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", 0x27000D00);
        shadowOf(app().getPackageManager()).installPackage(weChat);
        IShareManager manager = manager(APP_ID, null, ProviderType.WECHAT);
        WeChatShareObject mini = object(ShareType.SHARE_TO_WECHAT_TYPE_MINIPROGRAM);
        mini.miniProgramId = "gh_0123456789ab";
        mini.miniProgramPath = "pages/index?id=7";
        // The same object is shared twice: reply 0 must map to -4000 and reply -2 to -4001.
        int[] errCodes = {0, -2};
        int[] expected = {-4000, -4001};
        for (int i = 0; i < errCodes.length; i++) {
            Answer answer = new Answer();
            manager.share(mini, answer);
            SendMessageToWX.Req req = sent();
            assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
            // The cast fails with ClassCastException if the manager built any other media object.
            WXMiniProgramObject sentMini = (WXMiniProgramObject) req.message.mediaObject;
            // the open SDK marks the id and the page as an app's on their way
            assertEquals("gh_0123456789ab@app", sentMini.userName);
            assertEquals("pages/index.html?id=7", sentMini.path);
            // The object's web page URL and title travel with the mini program.
            assertEquals("http://127.0.0.1/page", sentMini.webpageUrl);
            assertEquals("title", req.message.title);
            weChatAnswers(errCodes[i]);
            assertEquals(expected[i], answer.await());
        }
    }

    @Test
    public void weChatAnswersMapToShareCodes() throws Exception {
        install("com.tencent.mm");
        IShareManager manager = manager(APP_ID, null, ProviderType.WECHAT);
        // Pairs by index: -2 and -4 both become -4001, and -3 and -5 both become -4002.
        int[] errCodes = {-2, -4, -3, -5};
        int[] expected = {-4001, -4001, -4002, -4002};
        for (int i = 0; i < errCodes.length; i++) {
            Answer answer = new Answer();
            manager.share(object(ShareType.SHARE_TO_WECHAT_TYPE_WEBPAGE), answer);
            // The request is consumed only so that the reply, not the request, is what
            // weChatAnswers takes next.
            sent();
            weChatAnswers(errCodes[i]);
            assertEquals("errCode " + errCodes[i], expected[i], answer.await());
        }
    }

    @Test
    public void badInputNoWeChatAndNoNetworkFail() throws Exception {
        // No package is installed yet, so even a valid text share must fail with
        // ERR_CODE_NOT_INSTALL.
        IShareManager manager = manager(APP_ID, null, ProviderType.WECHAT);
        Answer answer = new Answer();
        manager.share(object(ShareType.SHARE_TO_WECHAT_TYPE_TEXT), answer);
        assertEquals(PassportConstant.ERR_CODE_NOT_INSTALL, answer.await());

        install("com.tencent.mm");
        WeChatShareObject noText = object(ShareType.SHARE_TO_WECHAT_TYPE_TEXT);
        noText.text = "";
        WeChatShareObject noThumb = object(ShareType.SHARE_TO_WECHAT_TYPE_IMAGE);
        noThumb.thumbByte = null;
        WeChatShareObject noMusic = object(ShareType.SHARE_TO_WECHAT_TYPE_MUSIC);
        noMusic.musicUrl = null;
        WeChatShareObject noVideo = object(ShareType.SHARE_TO_WECHAT_TYPE_VIDEO);
        noVideo.videoUrl = null;
        WeChatShareObject noPage = object(ShareType.SHARE_TO_WECHAT_TYPE_WEBPAGE);
        noPage.webpageUrl = null;
        // noEmoji, noImage and noMiniProgram are plain defaults, lacking an emoji path, any image
        // source and a mini program id in turn; all eight must give -4006.
        WeChatShareObject noEmoji = object(ShareType.SHARE_TO_WECHAT_TYPE_EMOJI);
        WeChatShareObject noImage = object(ShareType.SHARE_TO_WECHAT_TYPE_IMAGE);
        WeChatShareObject noMiniProgram = object(ShareType.SHARE_TO_WECHAT_TYPE_MINIPROGRAM);
        for (WeChatShareObject bad : new WeChatShareObject[] {noText, noThumb, noMusic, noVideo, noPage, noEmoji,
                noImage, noMiniProgram}) {
            answer = new Answer();
            manager.share(bad, answer);
            assertEquals(bad.shareType.name(), -4006, answer.await());
        }
        // a thumbnail over the open SDK's 64 KB: it refuses to send the message
        WeChatShareObject bigThumb = object(ShareType.SHARE_TO_WECHAT_TYPE_WEBPAGE);
        // 65537 bytes is one byte past 65536, so the limit is missed by a single byte.
        bigThumb.thumbByte = new byte[65537];
        answer = new Answer();
        manager.share(bigThumb, answer);
        assertEquals(PassportConstant.ERR_CODE_USER_SHARE_FAIL, answer.await());
        // Nothing may have been started for WeChat: the refusal happens before any intent leaves.
        assertNull(shadowOf(app()).getNextStartedActivity());

        // offline() comes after the install, so the network check is reached with WeChat present
        // and valid input.
        offline();
        answer = new Answer();
        manager.share(object(ShareType.SHARE_TO_WECHAT_TYPE_TEXT), answer);
        assertEquals(PassportConstant.ERR_CODE_NO_NETWORK, answer.await());
    }
}

/*
 * Runs the Weibo share manager through each Weibo share kind, the story case without the Weibo
 * app, invalid input, a share type of another provider, and token reuse across shares. Every share
 * waits on its own Answer for the code the manager reports. One case skips the manager and
 * delivers a cancel straight to ShareManagerFactory.onActivityResultData.
 */
package com.evrovan.passportsdk.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;

import com.evrovan.passportsdk.prefs.SharePreferences;
import com.evrovan.passportsdk.share.ShareManagerFactory.ProviderType;
import com.evrovan.passportsdk.share.entity.WeiboShareObject;
import com.evrovan.passportsdk.share.manager.IShareManager;
import com.evrovan.passportsdk.share.manager.IShareManager.ShareType;

import java.util.ArrayList;

import org.junit.Test;

/** J32: Weibo through the Weibo SDK; the result comes back as activity result 60011 through the factory. */
public class WeiboShareTest extends ShareTestBase {

    /**
     * Fills the fields the kinds have in common; the tests add the image bitmap, image list and
     * story paths where a kind needs them.
     */
    private static WeiboShareObject object(Activity activity, ShareType type) {
        WeiboShareObject o = new WeiboShareObject();
        o.activity = activity;
        o.shareType = type;
        o.title = "title";
        o.description = "description";
        o.text = "hello";
        o.musicUrl = "http://127.0.0.1/song.mp3";
        o.videoUrl = "http://127.0.0.1/video.mp4";
        o.webpageUrl = "http://127.0.0.1/page";
        return o;
    }

    @Test
    public void everyKindIsSharedAndTheResultComesThroughTheHost() throws Exception {
        install("com.sina.weibo");
        IShareManager manager = manager(null, "1000000001", ProviderType.WEIBO);
        Activity host = host();
        WeiboShareObject image = object(host, ShareType.SHARE_TO_WEIBO_TYPE_IMAGE);
        image.imageBmp = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // Text is cleared and one file Uri is supplied, so the message rests on the image list
        // alone.
        WeiboShareObject multi = object(host, ShareType.SHARE_TO_WEIBO_TYPE_MULTI_MESSAGE);
        multi.text = null;
        multi.imagePathList = new ArrayList<Uri>();
        multi.imagePathList.add(Uri.parse("file:///sdcard/a.png"));
        WeiboShareObject story = object(host, ShareType.SHARE_TO_WEIBO_TYPE_STORY);
        story.videoPath = "/sdcard/story.mp4";
        // All seven, including the story with only a video path, must give -4000.
        WeiboShareObject[] objects = {object(host, ShareType.SHARE_TO_WEIBO_TYPE_TEXT), image,
                object(host, ShareType.SHARE_TO_WEIBO_TYPE_MUSIC), object(host, ShareType.SHARE_TO_WEIBO_TYPE_VIDEO),
                object(host, ShareType.SHARE_TO_WEIBO_TYPE_WEBPAGE), multi, story};
        for (WeiboShareObject o : objects) {
            Answer answer = new Answer();
            manager.share(o, answer);
            assertEquals(o.shareType.name(), -4000, answer.await());
        }
    }

    @Test
    public void storyWithoutWeiboFailsAndAResultWithoutDataCancels() throws Exception {
        IShareManager manager = manager(null, "1000000001", ProviderType.WEIBO);
        Answer first = new Answer();
        // A story needs the Weibo app: without it Weibo answers with a failure.
        WeiboShareObject story = object(host(), ShareType.SHARE_TO_WEIBO_TYPE_STORY);
        // The story carries an image path, but with no Weibo package installed the expected code
        // is -4002.
        story.imagePath = "/sdcard/story.png";
        manager.share(story, first);
        assertEquals(-4002, first.await());

        Answer cancelled = new Answer();
        // Request code 60011 with RESULT_CANCELED and null data must give -4001.
        ShareManagerFactory.onActivityResultData(60011, Activity.RESULT_CANCELED, null, cancelled);
        assertEquals(-4001, cancelled.await());
    }

    @Test
    public void badInputFails() throws Exception {
        IShareManager manager = manager(null, "1000000001", ProviderType.WEIBO);
        Activity host = host();
        WeiboShareObject noText = object(host, ShareType.SHARE_TO_WEIBO_TYPE_TEXT);
        noText.text = "";
        WeiboShareObject noMusic = object(host, ShareType.SHARE_TO_WEIBO_TYPE_MUSIC);
        noMusic.musicUrl = null;
        WeiboShareObject noPage = object(host, ShareType.SHARE_TO_WEIBO_TYPE_WEBPAGE);
        noPage.webpageUrl = null;
        WeiboShareObject noActivity = object(null, ShareType.SHARE_TO_WEIBO_TYPE_TEXT);
        WeiboShareObject emptyMulti = object(host, ShareType.SHARE_TO_WEIBO_TYPE_MULTI_MESSAGE);
        emptyMulti.text = null;
        WeiboShareObject emptyStory = object(host, ShareType.SHARE_TO_WEIBO_TYPE_STORY);
        // An image with no bitmap, empty text, no music URL, no page URL, a null activity, a
        // multi-message with neither text nor images, and a story with neither path: each must
        // give -4004.
        for (WeiboShareObject bad : new WeiboShareObject[] {object(host, ShareType.SHARE_TO_WEIBO_TYPE_IMAGE),
                noText, noMusic, noPage, noActivity, emptyMulti, emptyStory}) {
            Answer answer = new Answer();
            manager.share(bad, answer);
            assertEquals(bad.shareType.name(), -4004, answer.await());
        }
        Answer answer = new Answer();
        // A QQ share type handed to the Weibo manager gets -4003, not the bad-input code.
        manager.share(object(host, ShareType.SHARE_TO_QQ_TYPE_IMAGE), answer);
        assertEquals(-4003, answer.await());
    }

    @Test
    public void theFirstShareAuthorisesOnceAndTheKeptTokenServesTheNext() throws Exception {
        install("com.sina.weibo");
        IShareManager manager = manager(null, "1000000001", ProviderType.WEIBO);
        Answer first = new Answer();
        manager.share(object(host(), ShareType.SHARE_TO_WEIBO_TYPE_TEXT), first);
        assertEquals(-4000, first.await());
        // The first share must leave a token in SharePreferences.
        String token = SharePreferences.getInstance(app()).readWBShareToken();
        assertNotNull(token);

        Answer second = new Answer();
        manager.share(object(host(), ShareType.SHARE_TO_WEIBO_TYPE_WEBPAGE), second);
        // The second share must still succeed, served by the kept token.
        assertEquals(-4000, second.await());
        // A second authorisation would have kept a new token.
        assertEquals(token, SharePreferences.getInstance(app()).readWBShareToken());
    }
}

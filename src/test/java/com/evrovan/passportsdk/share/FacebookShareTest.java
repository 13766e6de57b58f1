/*
 * Checks Facebook sharing. The share manager from the factory starts FacebookShareAssistActivity,
 * and building that page from the captured intent performs the post and answers the listener. The
 * object helper fills every field that a link, photo, video or media share could need, and each
 * test switches only the share type. Tests cover a post of each kind, cancel on back press, a
 * Facebook error once the app is removed, and content rejected with -4007 before any page starts.
 */
package com.evrovan.passportsdk.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.evrovan.passportsdk.activity.FacebookShareAssistActivity;
import com.evrovan.passportsdk.share.ShareManagerFactory.ProviderType;
import com.evrovan.passportsdk.share.entity.FacebookShareObject;
import com.evrovan.passportsdk.share.manager.IShareManager;
import com.evrovan.passportsdk.share.manager.IShareManager.ShareType;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** J33: Facebook link, photo, video and media content through FacebookShareAssistActivity. */
public class FacebookShareTest extends ShareTestBase {

    /**
     * One object carries a page URL, one image path and one video path at once, so any Facebook
     * type can be shared from it. Only the bitmap case adds bitmaps.
     */
    private static FacebookShareObject object(Activity activity, ShareType type) {
        FacebookShareObject o = new FacebookShareObject();
        o.activity = activity;
        o.shareType = type;
        o.title = "quote";
        o.webpageUrl = "http://127.0.0.1/page";
        o.imagePaths = new ArrayList<String>(Arrays.asList("file:///sdcard/a.png"));
        o.localVideoPaths = new ArrayList<String>(Arrays.asList("file:///sdcard/v.mp4"));
        o.videoTitle = "video";
        o.videoDescription = "description";
        return o;
    }

    /** The assist page the share started, created by the system. */
    private static ActivityController<FacebookShareAssistActivity> assistPage(Activity host) {
        // Robolectric records started activities without launching them, so tests capture the
        // intent here and build the page themselves.
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(FacebookShareAssistActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(FacebookShareAssistActivity.class, started);
    }

    @Test
    public void everyKindIsPostedThroughTheAssistPage() throws Exception {
        install("com.facebook.katana");
        IShareManager manager = manager(null, null, ProviderType.FACEBOOK);
        Activity host = host();
        FacebookShareObject bitmaps = object(host, ShareType.SHARE_TO_FB_TYPE_IMAGE);
        // A 4x4 ARGB bitmap adds in-memory image content, giving a second image share that uses
        // bitmaps alongside the path.
        bitmaps.bitmaps = new ArrayList<Bitmap>(Arrays.asList(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)));
        FacebookShareObject[] objects = {object(host, ShareType.SHARE_TO_FB_TYPE_WEBPAGE),
                object(host, ShareType.SHARE_TO_FB_TYPE_IMAGE), bitmaps,
                object(host, ShareType.SHARE_TO_FB_TYPE_VIDEO), object(host, ShareType.SHARE_TO_FB_TYPE_MEDIA)};
        for (FacebookShareObject o : objects) {
            Answer answer = new Answer();
            manager.share(o, answer);
            FacebookShareAssistActivity page = assistPage(host).setup().get();
            // await returns 0 for a success whose answer has no "ret". succeeded is asserted too,
            // with the type name as message, because a failure with code 0 would also return 0.
            assertEquals(0, answer.await());
            assertTrue(o.shareType.name(), answer.succeeded);
            assertTrue(answer.data.getString("postId").startsWith("fb_post_"));
            assertTrue(page.isFinishing());
        }
    }

    @Test
    public void leavingThePageCancelsAndAFacebookErrorFails() throws Exception {
        install("com.facebook.katana");
        IShareManager manager = manager(null, null, ProviderType.FACEBOOK);
        Activity host = host();

        Answer cancelled = new Answer();
        manager.share(object(host, ShareType.SHARE_TO_FB_TYPE_WEBPAGE), cancelled);
        ActivityController<FacebookShareAssistActivity> page = assistPage(host);
        // Only create runs before back is pressed, so the page never reaches resume. Leaving it at
        // that point must answer -4001.
        page.create();
        page.get().onBackPressed();
        assertEquals(-4001, cancelled.await());

        // Facebook can't show the content any more once the page is up: it answers with an error.
        Answer failed = new Answer();
        manager.share(object(host, ShareType.SHARE_TO_FB_TYPE_WEBPAGE), failed);
        // The Facebook package is removed after share was called but before the page is set up.
        // Facebook then can't show the content, and the page answers -4002.
        shadowOf(app().getPackageManager()).deletePackage("com.facebook.katana");
        assistPage(host).setup();
        assertEquals(-4002, failed.await());
    }

    @Test
    public void contentFacebookCantTakeFailsBeforeThePage() throws Exception {
        // Facebook is not installed yet, so the share fails with -4007 and starts no page.
        IShareManager manager = manager(null, null, ProviderType.FACEBOOK);
        Activity host = host();
        Answer answer = new Answer();
        manager.share(object(host, ShareType.SHARE_TO_FB_TYPE_WEBPAGE), answer);
        assertEquals(-4007, answer.await());

        install("com.facebook.katana");
        FacebookShareObject tooMany = object(host, ShareType.SHARE_TO_FB_TYPE_MEDIA);
        // Adding six images to the one already present gives seven image paths on the media
        // object, and the share rejects that.
        for (int i = 0; i < 6; i++) {
            tooMany.imagePaths.add("file:///sdcard/" + i + ".png");
        }
        for (FacebookShareObject bad : new FacebookShareObject[] {tooMany,
                object(null, ShareType.SHARE_TO_FB_TYPE_WEBPAGE), object(host, ShareType.SHARE_TO_QQ_TYPE_APP)}) {
            answer = new Answer();
            manager.share(bad, answer);
            assertEquals(bad.shareType.name(), -4007, answer.await());
        }
        // None of the rejected shares in this test, including the one made before Facebook was
        // installed, started an activity.
        assertNull(shadowOf(host).getNextStartedActivity());
    }
}

/*
 * Drives the Sohu share manager through each Sohu share kind and through its failure cases. Every
 * share gets a fresh Answer and blocks on await() for the code the manager reports. The success
 * test installs the Sohu package first, while the failure test installs it only partway through,
 * so the missing-app status is seen before the image case.
 */
package com.evrovan.passportsdk.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.evrovan.passportsdk.share.ShareManagerFactory.ProviderType;
import com.evrovan.passportsdk.share.entity.SohuShareObject;
import com.evrovan.passportsdk.share.manager.IShareManager;
import com.evrovan.passportsdk.share.manager.IShareManager.ShareType;

import org.junit.Test;

/** J34: Sohu through the SNS share SDK; the result comes back as a broadcast to the registered receiver. */
public class SohuShareTest extends ShareTestBase {

    /**
     * Fills every field, so each case changes only the one field it is about and the rest stay
     * valid.
     */
    private static SohuShareObject object(Activity activity, ShareType type) {
        SohuShareObject o = new SohuShareObject();
        o.activity = activity;
        o.shareType = type;
        o.referId = "refer1";
        o.title = "title";
        o.description = "description";
        o.url = "http://127.0.0.1/page";
        o.imagePath = "/sdcard/a.png";
        o.roomId = "room1";
        o.liveId = "live1";
        return o;
    }

    @Test
    public void everyKindIsSharedAndTheBroadcastAnswers() throws Exception {
        install("com.sohu.sns");
        IShareManager manager = manager("sohu_appid", "sohu_key", ProviderType.SOHU);
        Activity host = host();
        for (ShareType kind : new ShareType[] {ShareType.SHARE_TO_SOHU_TYPE_VIDEO, ShareType.SHARE_TO_SOHU_TYPE_LIVE,
                ShareType.SHARE_TO_SOHU_TYPE_IMAGE, ShareType.SHARE_TO_SOHU_TYPE_URL}) {
            // A new Answer for each kind, so a reply left over from an earlier kind cannot satisfy
            // this await.
            Answer answer = new Answer();
            manager.share(object(host, kind), answer);
            assertEquals(kind.name(), 0, answer.await());
            assertTrue(kind.name(), answer.succeeded);
        }
    }

    @Test
    public void missingReferIdAndSohuStatusesFail() throws Exception {
        IShareManager manager = manager("sohu_appid", "sohu_key", ProviderType.SOHU);
        Activity host = host();
        SohuShareObject noRefer = object(host, ShareType.SHARE_TO_SOHU_TYPE_URL);
        // Only referId is cleared on an otherwise complete URL share, and the expected code is
        // 10002.
        noRefer.referId = null;
        Answer answer = new Answer();
        manager.share(noRefer, answer);
        assertEquals(10002, answer.await());

        // The Sohu app is missing: its status comes through as the failure code.
        answer = new Answer();
        manager.share(object(host, ShareType.SHARE_TO_SOHU_TYPE_URL), answer);
        assertEquals(3, answer.await());

        // From here the package is present, so the image share without an imagePath must end with
        // code 2 instead of the missing-app 3.
        install("com.sohu.sns");
        SohuShareObject noImage = object(host, ShareType.SHARE_TO_SOHU_TYPE_IMAGE);
        noImage.imagePath = null;
        answer = new Answer();
        manager.share(noImage, answer);
        assertEquals(2, answer.await());
    }
}

/*
 * Checks QQ and QZone sharing through the Tencent SDK. Each share answers the listener once, and a
 * success shows as -4000 from Answer.await because its answer carries that "ret". Later results
 * passed to ShareManagerFactory.onActivityResultData reach the new listener handed in with them.
 * Bad input, a missing QQ app and no network each fail with their own code.
 */
package com.evrovan.passportsdk.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.evrovan.passportsdk.log.LogManager;
import com.evrovan.passportsdk.share.ShareManagerFactory.ProviderType;
import com.evrovan.passportsdk.share.entity.QQShareObject;
import com.evrovan.passportsdk.share.manager.IShareManager;
import com.evrovan.passportsdk.share.manager.IShareManager.ShareType;

import org.junit.Test;

/** J30: QQ and QZone through the Tencent SDK; results through IUiListener and onActivityResultData. */
public class QQShareTest extends ShareTestBase {

    /**
     * Fills title, summary, target URL, a local image path and an audio URL, so the same object
     * serves every QQ and QZone type.
     */
    private static QQShareObject object(Activity activity, ShareType type) {
        QQShareObject o = new QQShareObject();
        o.activity = activity;
        o.shareType = type;
        o.title = "title";
        o.summary = "summary";
        o.targetUrl = "http://127.0.0.1/page";
        o.imageUrl = "/sdcard/share.png";
        o.audioUrl = "http://127.0.0.1/song.mp3";
        return o;
    }

    @Test
    public void everyQQAndQZoneKindIsShared() throws Exception {
        install("com.tencent.mobileqq");
        IShareManager manager = manager("100000001", null, ProviderType.QQ);
        Activity host = host();
        ShareType[] kinds = {ShareType.SHARE_TO_QQ_TYPE_IMAGE_TEXT, ShareType.SHARE_TO_QQ_TYPE_IMAGE,
                ShareType.SHARE_TO_QQ_TYPE_AUDIO, ShareType.SHARE_TO_QQ_TYPE_APP,
                ShareType.SHARE_TO_QZONE_TYPE_IMAGE_TEXT, ShareType.SHARE_TO_QZONE_TYPE_APP};
        // All six kinds share through one manager and one host, and each must be answered once
        // with -4000.
        for (ShareType kind : kinds) {
            Answer answer = new Answer();
            manager.share(object(host, kind), answer);
            assertEquals(kind.name(), -4000, answer.await());
        }
        // The log product must record both the start of the first QQ share and the success of the
        // last QZone share, so the manager logs events around each share.
        String product = LogManager.getInstance(app()).getProduct();
        assertTrue(product, product.contains("share_qq_image_text_start")
                && product.contains("share_qzone_app_succ"));
    }

    @Test
    public void activityResultReachesTheNewListener() throws Exception {
        install("com.tencent.mobileqq");
        IShareManager manager = manager("100000001", null, ProviderType.QQ);
        Activity host = host();
        Answer first = new Answer();
        // A finished QZone share comes first. The later results then go only through the factory,
        // each with a new listener.
        manager.share(object(host, ShareType.SHARE_TO_QZONE_TYPE_IMAGE_TEXT), first);
        assertEquals(-4000, first.await());

        Answer cancelled = new Answer();
        // A cancelled result with null data answers the new listener with -4001.
        ShareManagerFactory.onActivityResultData(10104, Activity.RESULT_CANCELED, null, cancelled);
        assertEquals(-4001, cancelled.await());

        Answer shared = new Answer();
        // The listener's answer still carries ret -4000 here, not the 0 sent in "key_response".
        Intent data = new Intent().putExtra("key_response", "{\"ret\":0}");
        ShareManagerFactory.onActivityResultData(6, Activity.RESULT_OK, data, shared);
        assertEquals(-4000, shared.await());
    }

    @Test
    public void badInputAndMissingQQFail() throws Exception {
        IShareManager manager = manager("100000001", null, ProviderType.QQ);
        Activity host = host();

        // QQ is not installed in this test, yet the missing image yields -4005. Input is therefore
        // checked before the QQ app is.
        QQShareObject noImage = object(host, ShareType.SHARE_TO_QQ_TYPE_IMAGE);
        noImage.imageUrl = null;
        Answer answer = new Answer();
        manager.share(noImage, answer);
        assertEquals(-4005, answer.await());

        answer = new Answer();
        // A null activity fails with the same -4005 as a missing image.
        manager.share(object(null, ShareType.SHARE_TO_QQ_TYPE_IMAGE_TEXT), answer);
        assertEquals(-4005, answer.await());

        // QQ not installed: the SDK's error code comes through unchanged.
        answer = new Answer();
        manager.share(object(host, ShareType.SHARE_TO_QQ_TYPE_IMAGE_TEXT), answer);
        assertEquals(-6, answer.await());

        // With QQ still missing, going offline turns the -6 above into the no-network code, so the
        // network check comes before the SDK's install error.
        offline();
        answer = new Answer();
        manager.share(object(host, ShareType.SHARE_TO_QQ_TYPE_IMAGE_TEXT), answer);
        assertEquals(com.evrovan.passportsdk.PassportConstant.ERR_CODE_NO_NETWORK, answer.await());
    }
}

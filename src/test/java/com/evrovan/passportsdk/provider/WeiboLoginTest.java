/*
 * Drives Weibo login two ways. With the Weibo app installed, the login opens SogouAssistActivity,
 * where the authorize is answered at once and the listener hears the result once the page is
 * built. Without the app, the login starts the web login page carrying the web app id. Tests also
 * feed results straight into LoginManagerFactory.onActivityResultData after a login, and check
 * that a server refusal stores nothing.
 */
package com.evrovan.passportsdk.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.evrovan.passportsdk.ILoginManager;
import com.evrovan.passportsdk.LoginManagerFactory;
import com.evrovan.passportsdk.LoginManagerFactory.ProviderType;
import com.evrovan.passportsdk.PassportConstant;
import com.evrovan.passportsdk.WeiboLoginManager;
import com.evrovan.passportsdk.activity.SogouAssistActivity;
import com.evrovan.passportsdk.entity.UserEntity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** J07: Weibo through the Weibo app (SogouAssistActivity relay) or, without it, the web login. */
public class WeiboLoginTest extends ProviderTestBase {

    /**
     * The mobile key drives the app path, where the session is expected under uid
     * "weibo_uid_wbkey1". The wap id is what the web login must pass as "third_appid".
     */
    private static UserEntity wb() {
        UserEntity ue = entity();
        ue.setWeiboMobileAppId("wbkey1");
        ue.setWeiboWapAppId("wbwap1");
        return ue;
    }

    /** The relay page the login opens; the Weibo app (stand-in) answers its authorize at once. */
    private static SogouAssistActivity relay(Activity host) {
        // Setting up the activity from the captured intent runs its create, start and resume
        // steps, and that is when the relay answers and the listener is called.
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(SogouAssistActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(SogouAssistActivity.class, started).setup().get();
    }

    @Test
    public void weiboAppLoginStoresSessionThenLogsOut() throws Exception {
        install("com.sina.weibo");
        ILoginManager manager = manager(wb(), ProviderType.WEIBO);
        Answer answer = new Answer();
        Activity host = host();
        manager.login(host, null, answer, false);
        SogouAssistActivity page = relay(host);
        JSONObject data = answer.awaitSuccess();
        assertTrue(page.isFinishing());
        assertStoredThenLogout(manager, ProviderType.WEIBO, data, "weibo_uid_wbkey1");
    }

    @Test
    public void weiboActivityResultGoesThroughTheFactory() throws Exception {
        install("com.sina.weibo");
        Activity host = host();
        Answer first = new Answer();
        manager(wb(), ProviderType.WEIBO).login(host, null, first, false);
        // The results below go only through the factory, so a Weibo login is completed first from
        // the same host.
        relay(host);
        first.awaitSuccess();

        Answer answer = new Answer();
        Intent data = new Intent().putExtra("uid", "wb_result_user").putExtra("access_token", "t2")
                .putExtra("expires_in", "2592000");
        // A RESULT_OK intent carrying uid, access_token and expires_in reaches the new listener,
        // with the uid returned as "openid".
        LoginManagerFactory.onActivityResultData(60010, Activity.RESULT_OK, data, answer);
        assertEquals("wb_result_user", answer.awaitSuccess().getString("openid"));

        Answer cancel = new Answer();
        // A cancelled result with null data reports login cancel rather than failing on the
        // missing intent.
        LoginManagerFactory.onActivityResultData(60010, Activity.RESULT_CANCELED, null, cancel);
        assertEquals(PassportConstant.ERR_CODE_LOGIN_CANCEL, cancel.awaitFail());
    }

    @Test
    public void serverRefusalReachesTheListener() throws Exception {
        install("com.sina.weibo");
        useRefusingServer();
        Activity host = host();
        Answer answer = new Answer();
        manager(wb(), ProviderType.WEIBO).login(host, null, answer, false);
        relay(host);
        assertEquals(10010, answer.awaitFail());
        assertNothingStored();
    }

    @Test
    public void withoutWeiboAppBothFormsUseTheWebLogin() throws Exception {
        // The factory's form takes the web app id from the host's UserEntity.
        ILoginManager manager = manager(wb(), ProviderType.WEIBO);
        Activity host = host();
        Answer answer = new Answer();
        manager.login(host, null, answer, true);
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals("wbwap1", started.getStringExtra("third_appid"));
        runWebLogin(started);
        // The web path has no fixed uid to expect, so null is passed as the uid.
        assertStoredThenLogout(manager, ProviderType.WEIBO, answer.awaitSuccess(), null);

        // The factory's manager is destroyed first, then WeiboLoginManager.getInstance is called
        // directly with its own key and web id. The second login must therefore show "wbwap2", not
        // the first entity's "wbwap1".
        manager.destroy();
        ILoginManager six = WeiboLoginManager.getInstance(app(), "wbkey2", "wbwap2", null, CLIENT_ID, CLIENT_SECRET);
        Answer again = new Answer();
        six.login(host, null, again, false);
        started = shadowOf(host).getNextStartedActivity();
        assertEquals("wbwap2", started.getStringExtra("third_appid"));
        runWebLogin(started);
        assertTrue(server.isSgidValid(again.awaitSuccess().getString("sgid")));
    }
}

/*
 * Tests QQ and QQWAP logins. With the QQ package installed the app path finishes directly; without
 * it, the web login page started from the host carries the user. Activity results are fed straight
 * to LoginManagerFactory.onActivityResultData. The last test logs this app in, sends two other
 * apps' wap requests to PassportService through Messengers, completes both pages, and checks each
 * reply while this app's session stays the same.
 */
package com.evrovan.passportsdk.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.webkit.WebView;

import com.evrovan.passportsdk.ILoginManager;
import com.evrovan.passportsdk.LoginManagerFactory;
import com.evrovan.passportsdk.LoginManagerFactory.ProviderType;
import com.evrovan.passportsdk.PassportConstant;
import com.evrovan.passportsdk.activity.WebViewLoginActivity;
import com.evrovan.passportsdk.entity.UserEntity;
import com.evrovan.passportsdk.service.PassportService;
import com.evrovan.passportsdk.util.PreferenceUtil;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** J05: QQ through the QQ app (Tencent SDK) or, without it, the QQ web login; QQWAP. */
public class QQLoginTest extends ProviderTestBase {

    /**
     * Mobile and wap app ids; the wap id qqw1 shows up as third_appid in this app's web login URL.
     */
    private static UserEntity qq() {
        UserEntity ue = entity();
        ue.setQqMobileAppId("qqm1");
        ue.setQqWapAppId("qqw1");
        return ue;
    }

    @Test
    public void qqAppLoginStoresSessionThenLogsOut() throws Exception {
        install("com.tencent.mobileqq");
        ILoginManager manager = manager(qq(), ProviderType.QQ);
        Answer answer = new Answer();
        manager.login(host(), null, answer, false);
        JSONObject data = answer.awaitSuccess();
        assertEquals("qq_openid_qqm1", data.getString("openid"));
        assertStoredThenLogout(manager, ProviderType.QQ, data, "qq_openid_qqm1");
    }

    @Test
    public void qqActivityResultGoesThroughTheFactory() throws Exception {
        install("com.tencent.mobileqq");
        manager(qq(), ProviderType.QQ);
        Answer answer = new Answer();
        // key_response holds the JSON a result carries; ret 0 with an openid must succeed and
        // report that openid.
        Intent data = new Intent().putExtra("key_response",
                "{\"ret\":0,\"openid\":\"qq_result_user\",\"access_token\":\"t1\",\"expires_in\":\"7776000\"}");
        LoginManagerFactory.onActivityResultData(60000, Activity.RESULT_OK, data, answer);
        assertEquals("qq_result_user", answer.awaitSuccess().getString("openid"));

        Answer cancel = new Answer();
        // A cancelled result with null data fails with ERR_CODE_LOGIN_CANCEL.
        LoginManagerFactory.onActivityResultData(60000, Activity.RESULT_CANCELED, null, cancel);
        assertEquals(PassportConstant.ERR_CODE_LOGIN_CANCEL, cancel.awaitFail());
    }

    @Test
    public void withoutQQAppTheWebLoginCarriesTheUser() throws Exception {
        ILoginManager manager = manager(qq(), ProviderType.QQ);
        Answer answer = new Answer();
        Activity host = host();
        manager.login(host, null, answer, true);
        // Without the QQ package, the login starts WebViewLoginActivity from the host.
        runWebLogin(shadowOf(host).getNextStartedActivity());
        JSONObject data = answer.awaitSuccess();
        // The QQ user's openid is the part of userid before "@qq".
        String userid = data.getString("userid");
        assertTrue(userid.contains("@qq"));
        // For a userid of the form X@qq..., the expected openid is X, the text before the first
        // "@qq".
        assertStoredThenLogout(manager, ProviderType.QQ, data, userid.substring(0, userid.indexOf("@qq")));
    }

    @Test
    public void serverRefusalReachesTheListener() throws Exception {
        install("com.tencent.mobileqq");
        useRefusingServer();
        Answer answer = new Answer();
        manager(qq(), ProviderType.QQ).login(host(), null, answer, false);
        assertEquals(10010, answer.awaitFail());
        assertNothingStored();
    }

    @Test
    public void qqWapLoginsInTheWebPage() throws Exception {
        ILoginManager manager = manager(qq(), ProviderType.QQWAP);
        Answer answer = new Answer();
        Activity host = host();
        manager.login(host, null, answer, false);
        runWebLogin(shadowOf(host).getNextStartedActivity());
        assertStoredThenLogout(manager, ProviderType.QQWAP, answer.awaitSuccess(), null);
    }

    /**
     * The URL the page's login_webview last loaded, as recorded by the shadow.
     */
    private static String loadedUrl(WebViewLoginActivity page) {
        return shadowOf((WebView) page.findViewById(id("login_webview"))).getLastLoadedUrl();
    }

    /**
     * Other apps' QQ wap logins run with their own ids, go to them only (the first one's page is
     * still open when the second app asks), and leave this app's session.
     */
    @Test
    public void passportServiceRunsQQWapLoginForAnotherApp() throws Exception {
        ILoginManager own = manager(qq(), ProviderType.QQWAP);
        Activity host = host();
        Answer mine = new Answer();
        own.login(host, null, mine, false);
        runWebLogin(shadowOf(host).getNextStartedActivity());
        String sgid = mine.awaitSuccess().getString("sgid");
        // The sgid, userinfo and openid are kept to compare against after the other apps' logins.
        String userinfo = PreferenceUtil.getUserinfo(app());
        String openid = own.getThirdPartOpenId();

        PassportService service = Robolectric.buildService(PassportService.class).create().get();
        String[] callers = {"3001", "3002"};
        final Message[] replies = new Message[2];
        WebViewLoginActivity[] pages = new WebViewLoginActivity[2];
        for (int i = 0; i < 2; i++) {
            final int index = i;
            String caller = callers[i];
            // Each caller binds anew and wraps the returned IBinder in a Messenger, as a client
            // would.
            Messenger messenger = new Messenger(service.onBind(new Intent()));
            Message msg = Message.obtain(null, 2);
            // For caller 3001 the param is qqw3001,3001,secret3001; the first two values come back
            // as third_appid and client_id in the page URL.
            msg.getData().putString("param", "qqw" + caller + "," + caller + ",secret" + caller);
            msg.replyTo = new Messenger(new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message m) {
                    // The message is copied because the delivered one is recycled after
                    // handleMessage returns.
                    replies[index] = Message.obtain(m);
                }
            });
            messenger.send(msg);
            // Idling lets the service handle the message and start the page.
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app()).getNextStartedActivity();
            // The page is started outside any activity, so it must carry FLAG_ACTIVITY_NEW_TASK.
            assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
            pages[i] = Robolectric.buildActivity(WebViewLoginActivity.class, started).setup().get();
            String url = loadedUrl(pages[i]);
            // The "&" after the id keeps client_id=3001 from matching a longer id.
            assertTrue(url, url.contains("client_id=" + caller + "&") && url.endsWith("third_appid=qqw" + caller));
        }
        // Both pages are already open; each one is now completed in turn and its reply awaited.
        for (int i = 0; i < 2; i++) {
            final int index = i;
            runWebLogin(pages[i]);
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return replies[index] != null;
                }
            });
            assertEquals(2, replies[i].what);
            String callerSgid = new JSONObject(replies[i].getData().getString("result")).getString("sgid");
            assertTrue(server.isSgidValid(callerSgid));
            // The caller gets its own session, while this app's stored sgid, userinfo and openid
            // stay unchanged.
            assertNotEquals(sgid, callerSgid);
            assertEquals(sgid, PreferenceUtil.getSgid(app()));
            assertEquals(userinfo, PreferenceUtil.getUserinfo(app()));
            assertEquals(openid, own.getThirdPartOpenId());
        }

        // A later login of this app still loads its own client id and qqw1, so the callers' ids
        // did not stay behind.
        own.login(host, null, new Answer(), false);
        String url = loadedUrl(Robolectric.buildActivity(WebViewLoginActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get());
        assertTrue(url, url.contains("client_id=" + CLIENT_ID + "&") && url.endsWith("third_appid=qqw1"));
    }
}

/*
 * Drives WeChat login through the WeChat open SDK under Robolectric, where "installing" WeChat
 * only registers its package name. Each test starts a login from an activity, then calls
 * weChatAnswers. That helper reads the SendAuth request the login started, builds a SendAuth
 * response with the chosen error code and code, and delivers it through the host's
 * WXEntryActivity. Tests cover success followed by logout, cancel and denial, a missing WeChat
 * app, and a server refusal. They also cover the WeChat buttons on the own-account login screen
 * and on the SSO screen.
 */
package com.evrovan.passportsdk.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;

import com.evrovan.example.wxapi.WXEntryActivity;
import com.evrovan.passportsdk.ILoginManager;
import com.evrovan.passportsdk.LoginManagerFactory.ProviderType;
import com.evrovan.passportsdk.LoginManagerFactory;
import com.evrovan.passportsdk.PassportConstant;
import com.evrovan.passportsdk.activity.LoginActivity;
import com.evrovan.passportsdk.activity.SSOActivity;
import com.evrovan.passportsdk.entity.UserEntity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** J06: WeChat through the open SDK; WeChat's answer comes back through the host's WXEntryActivity. */
public class WeChatLoginTest extends ProviderTestBase {

    private static UserEntity wx() {
        UserEntity ue = entity();
        ue.setWeChatMobileAppId("wx0001");
        return ue;
    }

    /** WeChat takes the SendAuth request and answers the host's entry activity. */
    private static void weChatAnswers(Activity from, int errCode, String code) {
        // The login must already have started WeChat from this activity. The request's extras are
        // parsed back into a SendAuth.Req so its state can be checked and then copied into the
        // response.
        Intent request = shadowOf(from).getNextStartedActivity();
        assertEquals("com.tencent.mm", request.getComponent().getPackageName());
        SendAuth.Req req = new SendAuth.Req(request.getExtras());
        assertEquals("sogou_sdk", req.state);

        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        // The response carries the request's state back unchanged, so the answer matches the
        // request the login sent.
        resp.state = req.state;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app().getPackageName();
        args.targetClassName = WXEntryActivity.class.getName();
        args.bundle = bundle;
        args.content = "weixin://sendresp?appid=wx0001";
        // This wrapper reports WeChat's package name, so the message sent below goes out as if
        // from WeChat rather than from the test application.
        Context weChat = new ContextWrapper(app()) {
            @Override
            public String getPackageName() {
                return "com.tencent.mm";
            }
        };
        MMessageActV2.send(weChat, args);
        // send leaves a started-activity intent on the application. The test takes that intent,
        // adds the token extra that marks it as a message, and builds WXEntryActivity from it, so
        // the entry activity handles the response and the SDK answers the listener.
        Intent answer = shadowOf(app()).getNextStartedActivity()
                .putExtra(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
        Robolectric.buildActivity(WXEntryActivity.class, answer).setup();
    }

    @Test
    public void weChatLoginStoresSessionThenLogsOut() throws Exception {
        install("com.tencent.mm");
        ILoginManager manager = manager(wx(), ProviderType.WECHAT);
        Answer answer = new Answer();
        Activity host = host();
        manager.login(host, null, answer, false);
        weChatAnswers(host, 0, "wxcode1");
        JSONObject data = answer.awaitSuccess();
        assertStoredThenLogout(manager, ProviderType.WECHAT, data, data.getString("openid"));
    }

    @Test
    public void userCancelAndDenialReachTheListener() throws Exception {
        install("com.tencent.mm");
        ILoginManager manager = manager(wx(), ProviderType.WECHAT);
        Activity host = host();
        // Each row pairs WeChat's errCode with the listener code expected for it: -2 is cancel and
        // -4 is auth denied. The same manager and host serve both rows, so a second login must
        // work after a failed one.
        int[][] answers = {{-2, PassportConstant.ERR_CODE_LOGIN_CANCEL}, {-4, PassportConstant.ERR_CODE_AUTH_DENIED}};
        for (int[] a : answers) {
            Answer answer = new Answer();
            manager.login(host, null, answer, false);
            weChatAnswers(host, a[0], null);
            assertEquals(a[1], answer.awaitFail());
        }
        assertNothingStored();
    }

    @Test
    public void weChatNotInstalled() throws Exception {
        Answer answer = new Answer();
        Activity host = host();
        manager(wx(), ProviderType.WECHAT).login(host, null, answer, false);
        assertEquals(PassportConstant.ERR_CODE_NOT_INSTALL, answer.awaitFail());
        // Without WeChat installed the login fails at once and starts no activity at all.
        assertEquals(null, shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void serverRefusalReachesTheListener() throws Exception {
        install("com.tencent.mm");
        useRefusingServer();
        Answer answer = new Answer();
        Activity host = host();
        manager(wx(), ProviderType.WECHAT).login(host, null, answer, false);
        weChatAnswers(host, 0, "wxcode2");
        assertEquals(10010, answer.awaitFail());
        assertNothingStored();
    }

    @Test
    public void loginScreenWeChatButton() throws Exception {
        install("com.tencent.mm");
        // A SOGOU manager opens the SDK's LoginActivity. The test builds that screen from the
        // intent the host started and presses its WeChat button, so the WeChat request starts from
        // the screen, not from the host.
        ILoginManager sogou = manager(wx(), ProviderType.SOGOU);
        Answer answer = new Answer();
        Activity host = host();
        sogou.login(host, null, answer, false);
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        click(screen, "passport_activity_login_wechat_btn");
        weChatAnswers(screen, 0, "wxcode3");
        JSONObject data = answer.awaitSuccess();
        assertTrue(screen.isFinishing());
        // The own-account manager the host holds logs the WeChat session out.
        assertStoredThenLogout(sogou, ProviderType.WECHAT, data, data.getString("openid"));
    }

    @Test
    public void ssoScreenWeChatButton() throws Exception {
        install("com.tencent.mm");
        UserEntity ue = wx();
        // An earlier login of this app is what the SSO screen lists.
        Activity host = host();
        Answer earlier = new Answer();
        manager(ue, ProviderType.WECHAT).login(host, null, earlier, false);
        weChatAnswers(host, 0, "wxcode4");
        earlier.awaitSuccess();
        // No other app answers fastLogin; the host's SSO listener then hears the SSO screen.
        Answer answer = new Answer();
        LoginManagerFactory.getInstance(app()).createSSOManager(app(), ue, ProviderType.SSO).fastLogin(answer);
        // The same listener later receives the SSO screen's success, so the fail code it recorded
        // here is cleared first.
        assertEquals(PassportConstant.ERR_CODE_USERINFO_NO_CONTENT, answer.awaitFail());
        answer.code = null;
        // The screen must stay open after setup, listing the earlier login, until the WeChat
        // answer finishes it.
        SSOActivity screen = Robolectric.buildActivity(SSOActivity.class).setup().get();
        assertTrue(!screen.isFinishing());
        click(screen, "passport_activity_sso_login_ll1_wx");
        weChatAnswers(screen, 0, "wxcode5");
        // Success is judged by asking the test server whether the returned sgid is valid, not by
        // checking a stored session.
        assertTrue(server.isSgidValid(answer.awaitSuccess().getString("sgid")));
        assertTrue(screen.isFinishing());
    }

    /**
     * Looks the view id up by name in the screen's own package resources, so tests can press
     * buttons by their layout id names.
     */
    private static void click(Activity screen, String id) {
        screen.findViewById(screen.getResources().getIdentifier(id, "id", screen.getPackageName())).performClick();
    }
}

/*
 * Covers the HUAWEI login. With the HMS package installed, the login finishes directly. Without
 * it, a resolve round runs through HuaweiAssistActivity, and that round's result decides success
 * or failure. Sign-in results are also fed straight into LoginManagerFactory.onActivityResultData,
 * and a refusing server checks that its status code reaches the listener.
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
import com.evrovan.passportsdk.activity.HuaweiAssistActivity;
import com.evrovan.passportsdk.util.PreferenceUtil;
import com.huawei.hms.support.api.client.Status;
import com.huawei.hms.support.api.hwid.SignInHuaweiId;
import com.huawei.hms.support.api.hwid.SignInResult;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** J10: Huawei ID through HMS (app id from the manifest's com.huawei.hms.client.appid). */
public class HuaweiLoginTest extends ProviderTestBase {

    /**
     * The package install() puts on the device so the login takes the installed path.
     */
    private static final String HMS = "com.huawei.hwid";

    @Test
    public void hmsLoginStoresSessionThenSignsOut() throws Exception {
        install(HMS);
        ILoginManager manager = manager(entity(), ProviderType.HUAWEI);
        Answer answer = new Answer();
        manager.login(host(), null, answer, false);
        JSONObject data = answer.awaitSuccess();
        assertEquals("hw_user_100000001", data.getString("uniqname"));
        assertStoredThenLogout(manager, ProviderType.HUAWEI, data, "hw_openid_100000001");
    }

    /** Without HMS the connection fails; HuaweiAssistActivity opens HMS's resolve screen (1000). */
    private static HuaweiAssistActivity resolveRound(Answer answer) {
        manager(entity(), ProviderType.HUAWEI).login(host(), null, answer, false);
        // Idling runs the posted work that starts HuaweiAssistActivity, which is read from the
        // application's started activities rather than the host's.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent assist = shadowOf(app()).getNextStartedActivity();
        assertEquals(HuaweiAssistActivity.class.getName(), assist.getComponent().getClassName());
        return Robolectric.buildActivity(HuaweiAssistActivity.class, assist).setup().get();
    }

    @Test
    public void resolveRoundInstallsHmsThenSignsIn() throws Exception {
        Answer answer = new Answer();
        HuaweiAssistActivity assist = resolveRound(answer);
        ShadowActivity page = shadowOf(assist);
        // The resolve screen the assist activity started.
        Intent screen = page.getNextStartedActivity();
        // Installed before the result is delivered, so the sign-in that follows finds the package.
        install(HMS);
        // RESULT_OK with intent.extra.RESULT 0 leads to success; the next test sends 13 and gets
        // failure -7 instead.
        page.receiveResult(screen, Activity.RESULT_OK, new Intent().putExtra("intent.extra.RESULT", 0));
        assertTrue(server.isSgidValid(answer.awaitSuccess().getString("sgid")));
        assertTrue(assist.isFinishing());
    }

    @Test
    public void userCancellingTheResolveScreen() throws Exception {
        Answer answer = new Answer();
        ShadowActivity page = shadowOf(resolveRound(answer));
        page.receiveResult(page.getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("intent.extra.RESULT", 13));
        assertEquals(-7, answer.awaitFail());
        assertNothingStored();
    }

    @Test
    public void authorisationResultGoesThroughTheFactory() throws Exception {
        install(HMS);
        // Created only for its effect on the factory; the returned manager is not kept.
        manager(entity(), ProviderType.HUAWEI);
        Answer answer = new Answer();
        // A successful SignInResult carrying openid hw_granted and user granted_user; its
        // getData() is the intent the factory receives.
        Intent granted = new SignInResult(Status.SUCCESS, new SignInHuaweiId("hw_granted", "hw_t", "granted_user")).getData();
        LoginManagerFactory.onActivityResultData(1001, Activity.RESULT_OK, granted, answer);
        assertEquals("granted_user", answer.awaitSuccess().getString("uniqname"));
        // The granted account's openid is stored as the third-party openid.
        assertEquals("hw_granted", PreferenceUtil.getThirdPartOpenId(app()));

        Answer refused = new Answer();
        // A cancelled result with null data fails with -11.
        LoginManagerFactory.onActivityResultData(1001, Activity.RESULT_CANCELED, null, refused);
        assertEquals(-11, refused.awaitFail());
    }

    @Test
    public void serverRefusalReachesTheListener() throws Exception {
        install(HMS);
        // From here on every passport request gets status 10010, which the listener receives as
        // its error code.
        useRefusingServer();
        Answer answer = new Answer();
        manager(entity(), ProviderType.HUAWEI).login(host(), null, answer, false);
        assertEquals(10010, answer.awaitFail());
        assertNothingStored();
    }
}

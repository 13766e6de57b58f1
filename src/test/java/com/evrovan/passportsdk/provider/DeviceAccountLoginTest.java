/*
 * Runs the VIVO, NUBIA and SAMSUNG device-account logins against a device made ready for them:
 * vendor packages installed, permissions granted, and for SAMSUNG an account with an auth token in
 * the shadow AccountManager. Successful logins end in assertStoredThenLogout. The denial test
 * answers the permission screens through denyPermissions, then checks the failure code and that no
 * session was stored.
 */
package com.evrovan.passportsdk.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;

import com.evrovan.passportsdk.ILoginManager;
import com.evrovan.passportsdk.LoginManagerFactory.ProviderType;
import com.evrovan.passportsdk.PassportConstant;
import com.evrovan.passportsdk.activity.SamsungAssistActivity;
import com.evrovan.passportsdk.entity.UserEntity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAccountManager;

/** J12 vivo, J13 Nubia, J14 Samsung: device-account logins behind runtime permissions. */
public class DeviceAccountLoginTest extends ProviderTestBase {

    /**
     * All four are granted for the NUBIA path in the granted test.
     */
    private static final String[] NUBIA_PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.GET_ACCOUNTS,
            Manifest.permission.READ_PHONE_STATE};

    /**
     * One entity carries the app ids, keys and redirect URLs of all three providers, so any of the
     * three ProviderTypes can be built from it.
     */
    private static UserEntity devices() {
        UserEntity ue = entity();
        ue.setVivoMobileAppId("vivo1");
        ue.setVivoRedirectUrl("https://vivo.example/cb");
        ue.setNubiaAppId("nubia1");
        ue.setNubiaAppKey("nubiakey");
        ue.setNubiaRedirectUrl("https://nubia.example/cb");
        ue.setSamsumgAppId("sam1");
        return ue;
    }

    /** One login from its start to logout; returns the account's userid. */
    private static String loginAndCheck(ProviderType type) throws Exception {
        Activity host = host();
        ILoginManager manager = manager(devices(), type);
        Answer answer = new Answer();
        manager.login(host, null, answer, false);
        // For SAMSUNG the login starts SamsungAssistActivity from the host, and the answer only
        // arrives once that activity is built and set up.
        if (type == ProviderType.SAMSUNG) {
            Robolectric.buildActivity(SamsungAssistActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        }
        JSONObject data = answer.awaitSuccess();
        // A null openid skips the third-party openid check.
        assertStoredThenLogout(manager, type, data, null);
        return data.getString("userid");
    }

    @Test
    public void vivoAndNubiaLoginWithPermissionsGranted() throws Exception {
        install("com.bbk.account");
        install("cn.nubia.account");
        grant(Manifest.permission.READ_CONTACTS);
        grant(NUBIA_PERMISSIONS);
        // the device's user logs in to the same account each time
        assertEquals(loginAndCheck(ProviderType.VIVO), loginAndCheck(ProviderType.VIVO));
        assertEquals(loginAndCheck(ProviderType.NUBIA), loginAndCheck(ProviderType.NUBIA));
    }

    @Test
    public void nubiaLoginAsSystemAppAsksNoPermission() throws Exception {
        install("cn.nubia.account");
        ApplicationInfo info = shadowOf(app().getPackageManager())
                .getInternalMutablePackageInfo(app().getPackageName()).applicationInfo;
        // Sets FLAG_SYSTEM on this app's own ApplicationInfo; no permission is granted and no
        // RequestActivity is answered, yet the login must complete.
        info.flags |= ApplicationInfo.FLAG_SYSTEM;
        loginAndCheck(ProviderType.NUBIA);
    }

    @Test
    public void samsungLoginWithAccountOnDevice() throws Exception {
        grant(Manifest.permission.GET_ACCOUNTS);
        Account account = new Account("user@samsung.example", "com.osp.app.signin");
        ShadowAccountManager accounts = shadowOf(AccountManager.get(app()));
        accounts.addAccount(account);
        // The token is stored under sam1, the SAMSUNG app id set in devices().
        AccountManager.get(app()).setAuthToken(account, "sam1", "samsung_token_1");
        loginAndCheck(ProviderType.SAMSUNG);
    }

    @Test
    public void samsungLoginSignsInFirstWithoutAccount() throws Exception {
        grant(Manifest.permission.GET_ACCOUNTS);
        ShadowAccountManager accounts = shadowOf(AccountManager.get(app()));
        accounts.addAuthenticator("com.osp.app.signin");
        Activity host = host();
        Answer answer = new Answer();
        manager(devices(), ProviderType.SAMSUNG).login(host, null, answer, false);
        Intent started = shadowOf(host).getNextStartedActivity();
        // The relay is told no account is signed in; the extra defaults to true here, so a missing
        // extra fails the check.
        assertTrue(!started.getBooleanExtra("isLoggedIn", true));
        Robolectric.buildActivity(SamsungAssistActivity.class, started).setup();
        // The user signs in on the Samsung account screen the relay opened.
        Account account = new Account("new@samsung.example", "com.osp.app.signin");
        // The account appears only after the relay is running, and the login still finishes with a
        // sgid the server accepts.
        accounts.addAccount(account);
        AccountManager.get(app()).setAuthToken(account, "sam1", "samsung_token_2");
        assertTrue(server.isSgidValid(answer.awaitSuccess().getString("sgid")));
    }

    @Test
    public void deniedPermissionsEndEachLogin() throws Exception {
        install("com.bbk.account");
        install("cn.nubia.account");
        for (ProviderType type : new ProviderType[] {ProviderType.VIVO, ProviderType.NUBIA, ProviderType.SAMSUNG}) {
            Activity host = host();
            Answer answer = new Answer();
            manager(devices(), type).login(host, null, answer, false);
            // Nothing is granted in this test, so each login starts RequestActivity, which
            // denyPermissions answers.
            denyPermissions(host);
            assertEquals(type.name(), PassportConstant.ERR_CODE_LOGIN_NOT_AUTH_APP, answer.awaitFail());
            // Each type's failure leaves no sgid behind before the next type runs.
            assertNothingStored();
        }
    }
}

/*
 * Drives AccountLoginActivity inside Robolectric as a host app would. open() registers a recording
 * listener and starts the screen, and fill() sets the account, the password and the policy box.
 * Each test then taps login or back and checks what reached the listener, what was stored in
 * preferences and whether the screen finished. Other tests in this package call open() and then
 * read the static listener, so it must be read only after open() has replaced it.
 */
package com.evrovan.passportsdk.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.evrovan.passportsdk.LoginManagerFactory;
import com.evrovan.passportsdk.PassportConstant;
import com.evrovan.passportsdk.activity.AccountLoginActivity;
import com.evrovan.passportsdk.util.PreferenceUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** J03 on the second-generation screen: AccountLoginActivity, started by the host with its listener. */
public class AccountLoginActivityTest extends AccountTestSupport {

    /**
     * Replaced on each open(); CaptchaTest, PasswordRecoveryTest and RegisterTest read it after
     * calling open().
     */
    static Result listener;

    /** The host's start: listener, then start; returns the screen the system opens. */
    static AccountLoginActivity open() {
        listener = new Result();
        Activity host = host();
        // Registered before start, so the listener is in place by the time next() builds the
        // screen from the started intent.
        AccountLoginActivity.setLoginListener(listener);
        AccountLoginActivity.start(host, CLIENT_ID, CLIENT_SECRET);
        // next() throws an AssertionError unless the host's last started intent names
        // AccountLoginActivity.
        return next(host, AccountLoginActivity.class);
    }

    /**
     * Sets all three inputs on every call, so a later call overwrites an earlier one; the refusal
     * test relies on this to try several inputs on one screen.
     */
    static void fill(AccountLoginActivity screen, String account, String password, boolean agree) {
        type(screen, "passport_activity_login_ed_account", account);
        type(screen, "passport_activity_login_ed_psw", password);
        check(screen, "passport_activity_base_policy_check_box", agree);
    }

    @Test
    public void rightPasswordReachesListenerAndIsStored() throws Exception {
        String account = "acc" + SEQ.incrementAndGet();
        server.addAccount(account, "pw123456");
        AccountLoginActivity screen = open();
        fill(screen, account, "pw123456", true);
        tap(screen, "passport_activity_login_login_bt");
        // Login runs off the test thread, so this polls until onSuccess or onFail has raised the
        // listener's call count.
        waitFor(listener.done());

        JSONObject data = listener.data;
        String sgid = data.getString("sgid");
        // The session the listener got must be live on the server and also stored, through
        // PreferenceUtil and LoginManagerFactory.getUserId, for later reads.
        assertTrue(server.isSgidValid(sgid));
        assertEquals(account + "@passport.example", data.getString("userid"));
        assertTrue(screen.isFinishing());
        assertEquals(sgid, PreferenceUtil.getSgid(screen));
        assertEquals(data.getString("uniqname"),
                new JSONObject(PreferenceUtil.getUserinfo(screen)).getString("uniqname"));
        assertEquals(data.getString("userid"), LoginManagerFactory.getUserId(screen));
    }

    @Test
    public void refusalsKeepTheScreenOpen() throws Exception {
        String account = "acc" + SEQ.incrementAndGet();
        server.addAccount(account, "pw123456");
        AccountLoginActivity screen = open();
        fill(screen, account, "", true);
        // Checked through isEnabled rather than tap(), because tap() throws on a disabled button.
        assertFalse(view(screen, "passport_activity_login_login_bt").isEnabled());
        fill(screen, "", "pw", true);
        assertFalse(view(screen, "passport_activity_login_login_bt").isEnabled());

        // With the policy box unchecked the button is enabled, but the click stops at a local
        // toast.
        fill(screen, account, "pw", false);
        tap(screen, "passport_activity_login_login_bt");
        assertEquals(string(screen, "passport_string_select_policy"), ShadowToast.getTextOfLatestToast());
        // An account with spaces is refused locally with its own toast.
        fill(screen, "no spaces allowed", "pw", true);
        tap(screen, "passport_activity_login_login_bt");
        assertEquals(string(screen, "passport_string_account_not_correct"), ShadowToast.getTextOfLatestToast());

        // A wrong password does reach the server, so the wait is for the server's error text as a
        // toast; afterwards nothing has reached the listener and no session is stored.
        fill(screen, account, "wrong!", true);
        tap(screen, "passport_activity_login_login_bt");
        waitFor(() -> "账号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, listener.calls);
        assertFalse(screen.isFinishing());
        assertEquals("", PreferenceUtil.getSgid(screen));
    }

    @Test
    public void backReportsCancelAlsoAfterARotation() throws Exception {
        // Starts the screen by hand, unlike open(), because the test needs the ActivityController
        // to recreate it.
        listener = new Result();
        Activity host = host();
        AccountLoginActivity.setLoginListener(listener);
        AccountLoginActivity.start(host, CLIENT_ID, CLIENT_SECRET);
        ActivityController<AccountLoginActivity> rotated = Robolectric.buildActivity(AccountLoginActivity.class,
                shadowOf(host).getNextStartedActivity()).setup();
        // a configuration change such as a rotation makes a new screen
        rotated.recreate();
        AccountLoginActivity screen = rotated.get();
        screen.onBackPressed();
        // Back on the recreated instance still reaches the listener registered before start, with
        // the cancel code.
        assertEquals(PassportConstant.ERR_CODE_LOGIN_CANCEL, listener.errCode);
        assertTrue(screen.isFinishing());
    }
}

/*
 * Phone registration on RegistActivity, which shows a phone page, then a password page with an SMS
 * code, a resend countdown and an agreement box. askCode(), onPasswordPage() and accept() are the
 * steps, and register() chains them for other tests. Each test reaches RegistActivity from a
 * different entry screen and passes the finished result back with returnResult(), so that screen
 * completes the login.
 */
package com.evrovan.passportsdk.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.evrovan.passportsdk.ILoginManager;
import com.evrovan.passportsdk.LoginManagerFactory;
import com.evrovan.passportsdk.activity.AccountLoginActivity;
import com.evrovan.passportsdk.activity.LoginActivity;
import com.evrovan.passportsdk.activity.RegistActivity;
import com.evrovan.passportsdk.util.PreferenceUtil;
import com.evrovan.passportsdk.view.PassportDialogCheckCode;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Test;

/** J25: phone registration through RegistActivity, from both register entries. */
public class RegisterTest extends AccountTestSupport {

    /** Page 0: types the phone and asks for the SMS code. */
    private static void askCode(RegistActivity regist, String phone) {
        type(regist, "passport_activity_regist_page_account_et", phone);
        tap(regist, "passport_activity_regist_page_account_btn");
    }

    /** Page 1 shown, with the resend countdown running. */
    private static Callable<Boolean> onPasswordPage(RegistActivity regist) {
        // The resend button turning disabled shows its countdown has started, which serves as the
        // sign that the SMS request went through.
        return () -> view(regist, "passport_activity_regist_page_psw").getVisibility() == View.VISIBLE
                && !view(regist, "passport_activity_regist_page_psw_retrieve_btn").isEnabled();
    }

    /** Page 1: password, the stand-in's SMS code, the agreement box (Accept waits for it), Accept. */
    private static void accept(RegistActivity regist, String phone) {
        // Unchecked first, so the disabled-Accept assertion holds even when the box was checked
        // earlier on this page.
        check(regist, "passport_activity_regist_page_check_protocol", false);
        type(regist, "passport_activity_regist_page_psw_psw_et", "newpw123");
        // The code the server sent to this phone.
        type(regist, "passport_activity_regist_page_psw_verifycode_et", server.getLastSmsCode(phone));
        // With password and code filled but no agreement, Accept stays disabled.
        assertFalse(view(regist, "passport_activity_regist_page_psw_accept_btn").isEnabled());
        check(regist, "passport_activity_regist_page_check_protocol", true);
        tap(regist, "passport_activity_regist_page_psw_accept_btn");
    }

    /** The whole registration on RegistActivity, till it finishes with its result. */
    public static void register(RegistActivity regist, String phone) throws Exception {
        // Public so other test classes can run a full registration.
        askCode(regist, phone);
        waitFor(onPasswordPage(regist));
        accept(regist, phone);
        waitFor(regist::isFinishing);
    }

    @Test
    public void registerFromLoginScreenLogsTheNewAccountIn() throws Exception {
        String phone = newPhone();
        Activity host = host();
        Result listener = new Result();
        // The first-generation entry: login() starts LoginActivity, whose title button opens
        // registration.
        ILoginManager manager = LoginManagerFactory.getInstance(host).createLoginManager(host, entity(),
                LoginManagerFactory.ProviderType.SOGOU);
        manager.login(host, null, listener, false);
        LoginActivity login = next(host, LoginActivity.class);
        tap(login, "passport_activity_base_title_right_tv");
        RegistActivity regist = next(login, RegistActivity.class);

        askCode(regist, phone);
        waitFor(onPasswordPage(regist));
        Button retrieve = (Button) view(regist, "passport_activity_regist_page_psw_retrieve_btn");
        // The label already ends in (59s) when the page is first checked, the start of the 60 s
        // countdown the other test waits out.
        assertTrue(retrieve.getText().toString().endsWith("(59s)"));
        accept(regist, phone);
        waitFor(regist::isFinishing);
        // LoginActivity gets RegistActivity's result through onActivityResult and must log the new
        // account in and finish.
        returnResult(login, regist);

        assertEquals(phone + "@passport.example", listener.data.getString("userid"));
        assertTrue(login.isFinishing());
        // The manager holds the same live session that reached the listener.
        assertTrue(server.isSgidValid(manager.getSgid()));
        assertEquals(manager.getSgid(), listener.data.getString("sgid"));
        assertTrue(listener.data.has("passport_id"));
        assertEquals(phone + "@passport.example", LoginManagerFactory.getUserId(host));
    }

    @Test
    public void fastRegisterFromAccountScreenWithCaptchaResendAndTerms() throws Exception {
        String phone = newPhone();
        // The server demands a captcha on the next SMS request, so asking for the code opens the
        // captcha dialog.
        server.requireCaptchaOnNextSms();
        AccountLoginActivity account = AccountLoginActivityTest.open();
        tap(account, "passport_activity_login_register_bt");
        RegistActivity regist = next(account, RegistActivity.class);

        askCode(regist, phone);
        // The same captcha dialog class LoginActivity uses.
        PassportDialogCheckCode dialog = CaptchaTest.captchaDialog(PassportDialogCheckCode.class);
        CaptchaTest.submit(dialog, server.getLastCaptchaCode());
        waitFor(onPasswordPage(regist));
        assertFalse(dialog.isShowing());

        // The resend button comes back after the 60 s countdown and starts it again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        tap(regist, "passport_activity_regist_page_psw_retrieve_btn");
        // The page condition holds again once the new countdown has disabled the button.
        waitFor(onPasswordPage(regist));

        // The read button shows the protocol page, and back returns to the password page instead
        // of closing the screen.
        tap(regist, "passport_activity_regist_page_psw_read_btn");
        assertEquals(View.VISIBLE, view(regist, "passport_activity_regist_page_protocol").getVisibility());
        regist.onBackPressed();
        assertEquals(View.VISIBLE, view(regist, "passport_activity_regist_page_psw").getVisibility());

        accept(regist, phone);
        waitFor(regist::isFinishing);
        // The account screen completes the login from the result and stores the session and the
        // login type.
        returnResult(account, regist);

        assertEquals(phone + "@passport.example", AccountLoginActivityTest.listener.data.getString("userid"));
        assertTrue(server.isSgidValid(PreferenceUtil.getSgid(account)));
        assertEquals("SOGOU", PreferenceUtil.getLastLoginType(account));
    }

    @Test
    public void takenPhoneShowsServerError() throws Exception {
        String phone = newPhone();
        // The phone is taken before registration starts.
        server.addAccount(phone, "old");
        AccountLoginActivity account = AccountLoginActivityTest.open();
        tap(account, "passport_activity_login_register_bt");
        RegistActivity regist = next(account, RegistActivity.class);

        askCode(regist, phone);
        waitFor(onPasswordPage(regist));
        accept(regist, phone);
        // The server's refusal appears in the screen's own toast view, not as an Android toast,
        // and the screen stays open.
        waitForText(regist, "passport_activity_base_toast_tv", "手机号已注册");
        assertFalse(regist.isFinishing());
    }
}

/*
 * Checks the picture captcha on both generations of login screens. The server is told to demand a
 * captcha on the next login; the test waits for the captcha dialog to show its image, submits a
 * wrong code, then submits the code the server last issued. find(), captchaDialog() and submit()
 * work on any Dialog by resource name, and RegisterTest reuses them for the captcha on its SMS
 * request.
 */
package com.evrovan.passportsdk.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrovan.passportsdk.LoginManagerFactory;
import com.evrovan.passportsdk.activity.AccountLoginActivity;
import com.evrovan.passportsdk.activity.LoginActivity;
import com.evrovan.passportsdk.util.PreferenceUtil;
import com.evrovan.passportsdk.view.PassportCheckCodeDialog;
import com.evrovan.passportsdk.view.PassportDialogCheckCode;
import com.evrovan.passportsdk.view.PassportTextViewWithClean;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J29: the picture captcha the stand-in demands (20257), on both generations of login screens. */
public class CaptchaTest extends AccountTestSupport {

    /**
     * Unlike view(), this returns null when the id or the view is absent, so callers cast the
     * result directly.
     */
    static android.view.View find(Dialog d, String name) {
        return d.findViewById(d.getContext().getResources().getIdentifier(name, "id", d.getContext().getPackageName()));
    }

    /** Waits for a dialog of the type to show its captcha image, and returns it. */
    static <T extends Dialog> T captchaDialog(Class<T> type) throws Exception {
        // The wait needs all three: the latest dialog is of the type, it is showing, and its image
        // view already holds a drawable, which marks the captcha image as loaded.
        waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return type.isInstance(d) && d.isShowing()
                    && ((ImageView) find(d, "passport_dialog_checkcode_iv")).getDrawable() != null;
        });
        // Returns whatever dialog is latest, which can be a new instance after a retry.
        return type.cast(ShadowDialog.getLatestDialog());
    }

    static void submit(Dialog d, String code) {
        ((PassportTextViewWithClean) find(d, "passport_dialog_checkcode_et")).getEditText().setText(code);
        find(d, "passport_dialog_checkcode_commit").performClick();
    }

    @Test
    public void loginActivityDialogKeepsWrongCodeAndLogsInWithRightOne() throws Exception {
        String account = "cap" + SEQ.incrementAndGet();
        server.addAccount(account, "pw123456");
        // Applies to the next login only, so the second attempt after a wrong code is still the
        // same captcha round.
        server.requireCaptchaOnNextLogin();
        Activity host = host();
        Result listener = new Result();
        // The first-generation entry: login() on a manager from the factory starts LoginActivity
        // from the host.
        LoginManagerFactory.getInstance(host).createLoginManager(host, entity(), LoginManagerFactory.ProviderType.SOGOU)
                .login(host, null, listener, false);
        LoginActivity screen = next(host, LoginActivity.class);
        type(screen, "passport_activity_login_account_et", account);
        type(screen, "passport_activity_login_psw_et", "pw123456");
        tap(screen, "passport_activity_login_login_btn");

        PassportDialogCheckCode dialog = captchaDialog(PassportDialogCheckCode.class);
        // A wrong code keeps this dialog open and shows the server's error text in the dialog's
        // own message view, with nothing sent to the listener.
        submit(dialog, "x");
        TextView message = (TextView) find(dialog, "passport_dialog_checkcode_toast_tv");
        waitFor(() -> "验证码错误".contentEquals(message.getText()));
        assertTrue(dialog.isShowing());
        assertEquals(0, listener.calls);

        // The code the server last issued, which is what a user would read from the image.
        submit(dialog, server.getLastCaptchaCode());
        waitFor(listener.done());
        assertFalse(dialog.isShowing());
        assertTrue(screen.isFinishing());
        assertTrue(server.isSgidValid(PreferenceUtil.getSgid(screen)));
        // the listener gets the whole session, as after a login without captcha
        assertEquals(PreferenceUtil.getSgid(screen), listener.data.getString("sgid"));
        // After a captcha the listener gets the full login data, passport_id included.
        assertTrue(listener.data.has("passport_id"));
    }

    @Test
    public void accountLoginDialogKeepsWrongCodeAndLogsInWithRightOne() throws Exception {
        String account = "cap" + SEQ.incrementAndGet();
        server.addAccount(account, "pw123456");
        server.requireCaptchaOnNextLogin();
        // open() replaces the shared listener, so it is read only after that.
        AccountLoginActivity screen = AccountLoginActivityTest.open();
        Result listener = AccountLoginActivityTest.listener;
        AccountLoginActivityTest.fill(screen, account, "pw123456", true);
        tap(screen, "passport_activity_login_login_bt");

        // On this screen a wrong code shows a toast instead, and a captcha dialog is shown again;
        // it is fetched anew because it can be another instance.
        submit(captchaDialog(PassportCheckCodeDialog.class), "x");
        waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        PassportCheckCodeDialog again = captchaDialog(PassportCheckCodeDialog.class);
        assertEquals(0, listener.calls);

        // After the wrong attempt the server's last code belongs to the current image.
        submit(again, server.getLastCaptchaCode());
        waitFor(listener.done());
        assertTrue(server.isSgidValid(listener.data.getString("sgid")));
        assertFalse(again.isShowing());
        assertTrue(screen.isFinishing());
    }
}

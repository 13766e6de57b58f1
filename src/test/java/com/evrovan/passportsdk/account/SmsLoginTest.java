/*
 * Tests SMS login started from AccountLoginActivity: the user switches to SmsLoginActivity,
 * requests a code, tries a wrong one, then the right one. The SMS screen's result is handed back
 * to the account screen, which passes it to the host's listener and finishes.
 */
package com.evrovan.passportsdk.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evrovan.passportsdk.activity.AccountLoginActivity;
import com.evrovan.passportsdk.activity.SmsLoginActivity;
import com.evrovan.passportsdk.util.PreferenceUtil;

import org.junit.Test;

/** J04: SMS login from AccountLoginActivity through SmsLoginActivity, back to the host's listener. */
public class SmsLoginTest extends AccountTestSupport {

    @Test
    public void phoneAndSmsCodeLogInThroughTheAccountScreen() throws Exception {
        String phone = newPhone();
        AccountLoginActivity account = AccountLoginActivityTest.open();
        tap(account, "passport_activity_login_sms_login_bt");
        SmsLoginActivity sms = next(account, SmsLoginActivity.class);

        type(sms, "passport_activity_sms_login_phone_et", phone);
        tap(sms, "passport_activity_sms_login_send_btn");
        // Waits until the server has recorded a code and the send button has turned disabled after
        // the request.
        waitFor(() -> server.getLastSmsCode(phone) != null
                && !view(sms, "passport_activity_sms_login_send_btn").isEnabled());
        check(sms, "passport_activity_base_policy_check_box", true);

        // A wrong code: the server's message, the screen stays.
        type(sms, "passport_activity_sms_login_code_et", "000000".equals(server.getLastSmsCode(phone)) ? "111111" : "000000");
        tap(sms, "passport_activity_sms_login_login_btn");
        waitForText(sms, "passport_activity_base_toast_tv", "验证码错误或已过期");
        assertFalse(sms.isFinishing());

        type(sms, "passport_activity_sms_login_code_et", server.getLastSmsCode(phone));
        tap(sms, "passport_activity_sms_login_login_btn");
        waitFor(sms::isFinishing);
        // The account screen only learns of the login when the SMS screen's result is delivered to
        // it here.
        returnResult(account, sms);

        assertEquals(phone + "@passport.example", AccountLoginActivityTest.listener.data.getString("userid"));
        assertTrue(server.isSgidValid(PreferenceUtil.getSgid(account)));
        assertTrue(account.isFinishing());
    }
}

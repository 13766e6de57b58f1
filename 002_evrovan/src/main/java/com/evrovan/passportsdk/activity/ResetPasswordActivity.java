package com.evrovan.passportsdk.activity;

import android.app.Activity;
import android.content.Intent;

import com.evrovan.passportsdk.util.ResourceUtil;
import com.evrovan.passportsdk.util.ToastUtil;

/**
 * 重置密码页面（帐号登录页的"忘记密码"）：与FindPasswordActivity相同的找回密码页
 *
 * Nothing waits for a result here: when the recovery page reaches its return URL the user is told
 * to log in with the new password, and the screen closes back to the login screen.
 */
public class ResetPasswordActivity extends FindPasswordActivity {

    public static void start(Activity activity, String clientId, String clientSecret) {
        Intent intent = new Intent(activity, ResetPasswordActivity.class);
        intent.putExtra("clientId", clientId);
        intent.putExtra("clientSecret", clientSecret);
        activity.startActivity(intent);
    }

    @Override
    protected void onPasswordReset() {
        ToastUtil.longToast(this, ResourceUtil.getStringId(this, "passport_string_find_password_done"));
    }
}

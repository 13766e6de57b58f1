package com.evrovan.passportsdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.evrovan.passportsdk.PassportConstant;
import com.evrovan.passportsdk.WeiboLoginManager;
import com.evrovan.passportsdk.log.LogManager;

/**
 * 微博客户端SSO授权的中转页面（无界面，透明主题）
 *
 * Started by WeiboLoginManager.login with the extras "appId" and "redirectUrl". It builds the
 * AuthInfo and SsoHandler into WeiboLoginManager's static fields and authorizes with
 * WeiboLoginManager.mAuthListener; the Weibo app's answer comes back to onActivityResult and goes
 * to the SsoHandler. The listener closes this page through finishInstance on every outcome.
 */
public class SogouAssistActivity extends Activity {

    private static final String TAG = SogouAssistActivity.class.getSimpleName();

    /** The open instance, closed by finishInstance. */
    private static SogouAssistActivity sInstance;

    public static synchronized void finishInstance() {
        if (sInstance != null) {
            sInstance.finish();
            sInstance = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        synchronized (SogouAssistActivity.class) {
            // Only one authorization at a time: an older page still open is closed.
            if (sInstance != null && sInstance != this) {
                sInstance.finish();
            }
            sInstance = this;
        }
        // After recreation the SsoHandler of the first round is still waiting for its result.
        if (savedInstanceState != null && WeiboLoginManager.mSsoHandler != null) {
            return;
        }

        Bundle bundle = getIntent().getExtras();
        String appId = bundle == null ? null : bundle.getString("appId");
        String redirectUrl = bundle == null ? null : bundle.getString("redirectUrl");
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(redirectUrl) || WeiboLoginManager.mAuthListener == null) {
            LogManager.getInstance(this).addProduct(TAG, "onCreate.fail.appId:" + appId);
            finishInstance();
            if (WeiboLoginManager.mIResponseUIListener != null) {
                WeiboLoginManager.mIResponseUIListener.onFail(PassportConstant.ERR_CODE_WEIBO_ASSIT_ERR,
                        "微博授权参数错误");
            }
            return;
        }

        LogManager.getInstance(this).addProduct(TAG, "onCreate.authorize");
        WeiboLoginManager.mAuthInfo = new AuthInfo(this, appId, redirectUrl, PassportConstant.SCOPE_FOR_WEIBO);
        WeiboLoginManager.mSsoHandler = new SsoHandler(this, WeiboLoginManager.mAuthInfo);
        WeiboLoginManager.mSsoHandler.authorize(WeiboLoginManager.mAuthListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The SsoHandler reports through mAuthListener, which closes this page.
        if (WeiboLoginManager.mSsoHandler != null) {
            WeiboLoginManager.mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
        } else {
            finishInstance();
        }
    }

    @Override
    public void onBackPressed() {
        // Leaving while the Weibo app has not answered counts as a cancel.
        if (WeiboLoginManager.mAuthListener != null) {
            WeiboLoginManager.mAuthListener.onCancel();
        } else {
            finishInstance();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        synchronized (SogouAssistActivity.class) {
            if (sInstance == this) {
                sInstance = null;
            }
        }
    }
}

/*
 * Stand-in for the vivo account OAuth SDK (com.bbk.account.oauth), which can't be had here.
 * Asks the vivo account app for an authorization code, played as a vivo user who accepts, without
 * network. The account app counts as present when its package (com.bbk.account) is installed on
 * the device. requestCode answers on the main thread: onStartLoading, then onResult with status
 * 200 and a one-time code that names the device's vivo user for this app, "vivo_openid_" and the
 * app id, after a counter and a "." (or a failure status when the app is missing
 * or the app id is empty), then onEndLoading. unRegisterOauthCallback drops an answer not yet
 * delivered. The redirect URL and the silent flag are taken and not checked.
 */
package com.bbk.account.oauth;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.concurrent.atomic.AtomicInteger;

public class Oauth {

    private static final String VIVO_ACCOUNT_PACKAGE = "com.bbk.account";

    private static final int STATUS_OK = 200;
    private static final int STATUS_INVALID_APP_ID = 400;
    private static final int STATUS_NO_ACCOUNT_APP = 404;

    private static final AtomicInteger sCounter = new AtomicInteger();

    private final Activity mActivity;
    private final String mAppId;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private OauthCallback mCallback;

    private Oauth(Builder builder) {
        mActivity = builder.mActivity;
        mAppId = builder.mAppId;
    }

    public void requestCode(OauthCallback callback) {
        mCallback = callback;
        final OauthResult result;
        if (!isAccountAppInstalled()) {
            result = new OauthResult(STATUS_NO_ACCOUNT_APP, "vivo account app is not installed", null);
        } else if (TextUtils.isEmpty(mAppId)) {
            result = new OauthResult(STATUS_INVALID_APP_ID, "app id is empty", null);
        } else {
            result = new OauthResult(STATUS_OK, "success", "vivo_code_" + sCounter.incrementAndGet() + ".vivo_openid_" + mAppId);
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                OauthCallback current = mCallback;
                if (current == null) {
                    return;
                }
                current.onStartLoading();
                current.onResult(result);
                // onResult may have unregistered the callback; the loading ends for it all the same.
                current.onEndLoading();
            }
        });
    }

    public void unRegisterOauthCallback() {
        mCallback = null;
    }

    private boolean isAccountAppInstalled() {
        try {
            return mActivity.getPackageManager().getPackageInfo(VIVO_ACCOUNT_PACKAGE, 0) != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static class Builder {
        private final Activity mActivity;
        private String mAppId;
        private String mRedirectUrl;
        private boolean mSilentAuth;

        public Builder(Activity activity) {
            mActivity = activity;
        }

        public Builder setAppID(String appId) {
            mAppId = appId;
            return this;
        }

        public Builder setRedirectUrl(String redirectUrl) {
            mRedirectUrl = redirectUrl;
            return this;
        }

        public Builder setSilentAuth(boolean silentAuth) {
            mSilentAuth = silentAuth;
            return this;
        }

        public Oauth build() {
            return new Oauth(this);
        }
    }
}

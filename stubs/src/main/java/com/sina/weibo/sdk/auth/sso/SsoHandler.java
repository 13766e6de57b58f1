/*
 * Stand-in for the Sina Weibo SDK (com.sina.weibo.sdk), which can't be had here.
 * Single sign-on through the Weibo app, played as a Weibo user who accepts, without network.
 * The Weibo app counts as installed when its package (com.sina.weibo) is on the device.
 * authorize answers on the main thread through the WeiboAuthListener: a bundle with uid (made
 * from the app key), access_token and refresh_token (made from the app key and a counter) and
 * expires_in; without the Weibo app it reports a WeiboException. Since it answers directly,
 * no activity result comes back; authorizeCallBack still reads one, should it arrive: RESULT_OK
 * with the token bundle as extras, RESULT_CANCELED as a cancel.
 */
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;

import java.util.concurrent.atomic.AtomicInteger;

public class SsoHandler {

    private static final String WEIBO_PACKAGE = "com.sina.weibo";

    /** Tokens last 30 days, in seconds. */
    private static final String EXPIRES_IN = "2592000";

    private static final AtomicInteger sCounter = new AtomicInteger();

    private final Activity mActivity;
    private final AuthInfo mAuthInfo;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private WeiboAuthListener mAuthListener;

    public SsoHandler(Activity activity, AuthInfo authInfo) {
        mActivity = activity;
        mAuthInfo = authInfo;
    }

    public boolean isWeiboAppInstalled() {
        try {
            return mActivity.getPackageManager().getPackageInfo(WEIBO_PACKAGE, 0) != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Authorizes through the Weibo app; the answer reaches the listener on the main thread. */
    public void authorize(final WeiboAuthListener listener) {
        mAuthListener = listener;
        if (listener == null) {
            return;
        }
        if (!isWeiboAppInstalled()) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onWeiboException(new WeiboException("Weibo app is not installed"));
                }
            });
            return;
        }
        String appKey = mAuthInfo.getAppKey();
        int n = sCounter.incrementAndGet();
        final Bundle values = new Bundle();
        values.putString("uid", "weibo_uid_" + appKey);
        values.putString("access_token", "weibo_token_" + appKey + "_" + n);
        values.putString("refresh_token", "weibo_refresh_" + appKey + "_" + n);
        values.putString("expires_in", EXPIRES_IN);
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(values);
            }
        });
    }

    /** Hands an activity result of the authorization to the listener given to authorize. */
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
        WeiboAuthListener listener = mAuthListener;
        if (listener == null) {
            return;
        }
        if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
            listener.onComplete(data.getExtras());
        } else if (resultCode == Activity.RESULT_CANCELED) {
            listener.onCancel();
        } else {
            listener.onWeiboException(new WeiboException("authorization result without token, resultCode=" + resultCode));
        }
    }
}

/*
 * Stand-in for the Tencent QQ open SDK (com.tencent.tauth), which can't be had here.
 * It plays the QQ app of a user who accepts, without network: a share to QQ or QZone is
 * confirmed with {"ret":0}, and a sign-in answers with an openid made from the app id and an
 * access token made from the app id and a counter. Answers reach the caller's IUiListener on the
 * main thread. The QQ app counts as present when its package (com.tencent.mobileqq) is installed
 * on the device; without it every request ends in onError. Since it answers directly, no activity
 * result comes back; onActivityResultData still reads one, should it arrive: RESULT_CANCELED as a
 * cancel, RESULT_OK with the answer as JSON text in the extra "key_response".
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {

    /** Package of the QQ app that a real share or sign-in goes through. */
    private static final String QQ_PACKAGE = "com.tencent.mobileqq";

    private static final int ERROR_QQ_NOT_INSTALLED = -6;
    private static final int ERROR_RELEASED = -7;
    private static final int ERROR_PARAM = -5;

    /** Access tokens expire after 90 days, in seconds. */
    private static final long EXPIRES_IN = 7776000L;

    private static final AtomicInteger sCounter = new AtomicInteger();

    private final String mAppId;
    private Context mContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private Tencent(String appId, Context context) {
        mAppId = appId;
        mContext = context.getApplicationContext();
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId, context);
    }

    /**
     * Hands an activity result of a QQ request to the listener. Returns false when there is no
     * listener to tell.
     */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (listener == null) {
            return false;
        }
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onCancel();
            return true;
        }
        String response = data == null ? null : data.getStringExtra("key_response");
        if (resultCode != Activity.RESULT_OK || response == null) {
            listener.onError(new UiError(ERROR_PARAM, "no QQ response in the result", "resultCode=" + resultCode));
            return true;
        }
        try {
            listener.onComplete(new JSONObject(response));
        } catch (JSONException e) {
            listener.onError(new UiError(ERROR_PARAM, "QQ response is not JSON", response));
        }
        return true;
    }

    /** True when the QQ app is installed, so a sign-in can go through it. */
    public boolean isSupportSSOLogin(Activity activity) {
        return isQQInstalled(activity);
    }

    /**
     * Signs in as the user of the QQ app, who accepts. onComplete gets a JSONObject with ret (0),
     * openid, access_token and expires_in. Returns 0 when the request was taken, -1 otherwise.
     */
    public int login(Activity activity, String scope, final IUiListener listener) {
        if (!check(activity, listener)) {
            return -1;
        }
        final JSONObject response = new JSONObject();
        try {
            response.put("ret", 0);
            response.put("openid", "qq_openid_" + mAppId);
            response.put("access_token", "qq_token_" + mAppId + "_" + sCounter.incrementAndGet());
            response.put("expires_in", EXPIRES_IN);
            response.put("scope", scope);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        complete(listener, response);
        return 0;
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        share(activity, params, listener);
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        share(activity, params, listener);
    }

    /** Drops the context; later requests on this instance end in onError. */
    public void releaseResource() {
        mContext = null;
    }

    private void share(Activity activity, Bundle params, IUiListener listener) {
        if (!check(activity, listener)) {
            return;
        }
        if (params == null || !params.containsKey("req_type")) {
            error(listener, new UiError(ERROR_PARAM, "req_type is missing", null));
            return;
        }
        final JSONObject response = new JSONObject();
        try {
            response.put("ret", 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        complete(listener, response);
    }

    private boolean check(Activity activity, IUiListener listener) {
        if (mContext == null) {
            error(listener, new UiError(ERROR_RELEASED, "Tencent resources were released", null));
            return false;
        }
        if (!isQQInstalled(activity != null ? activity : mContext)) {
            error(listener, new UiError(ERROR_QQ_NOT_INSTALLED, "QQ is not installed", QQ_PACKAGE));
            return false;
        }
        return true;
    }

    private boolean isQQInstalled(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(QQ_PACKAGE, 0) != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private void complete(final IUiListener listener, final Object response) {
        if (listener == null) {
            return;
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(response);
            }
        });
    }

    private void error(final IUiListener listener, final UiError error) {
        if (listener == null) {
            return;
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onError(error);
            }
        });
    }
}

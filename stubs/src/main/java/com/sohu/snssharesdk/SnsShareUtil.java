/*
 * Stand-in for the Sohu SNS share SDK (com.sohu.snssharesdk), which can't be had here.
 * It plays the Sohu SNS app of a user who posts what is shared, without network. The app counts as
 * present when its package (com.sohu.sns, the stand-in's choice) is installed on the device. Each
 * share keeps its listener and answers, from the main thread, with the broadcast
 * com.sohu.snssharesdk.ACTION_SHARE sent to the calling app, as the Sohu app would; the app's
 * registered SNSBroadCastReceiver then calls the listener. Status SHARE_SUCCESS (1) when shared;
 * SHARE_NOT_INIT, SHARE_NOT_INSTALLED or SHARE_FAIL (missing content) otherwise.
 */
package com.sohu.snssharesdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.HashMap;

public class SnsShareUtil {

    public static final int SHARE_SUCCESS = 1;
    public static final int SHARE_FAIL = 2;
    public static final int SHARE_NOT_INSTALLED = 3;
    public static final int SHARE_NOT_INIT = 4;

    static final String ACTION_SHARE = "com.sohu.snssharesdk.ACTION_SHARE";
    static final String EXTRA_STATUS = "status";

    private static final String SOHU_SNS_PACKAGE = "com.sohu.sns";

    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    private static String sAppKey;
    private static String sAppId;
    private static SnsShareListener sListener;

    public static void init(String appKey, String appId) {
        sAppKey = appKey;
        sAppId = appId;
    }

    public static void videoShareToSns(Activity activity, String description, String thumbImageUrl, String title,
            String url, String referId, SnsShareListener listener) {
        share(activity, !TextUtils.isEmpty(url), listener);
    }

    public static void liveShareToSns(Activity activity, HashMap<String, String> params, SnsShareListener listener) {
        share(activity, params != null && !TextUtils.isEmpty(params.get("roomId")), listener);
    }

    public static void picShareToSns(Activity activity, String[] imagePaths, HashMap<String, String> params,
            SnsShareListener listener) {
        boolean hasImage = false;
        if (imagePaths != null) {
            for (String path : imagePaths) {
                hasImage |= !TextUtils.isEmpty(path);
            }
        }
        share(activity, hasImage, listener);
    }

    public static void urlShareToSns(Activity activity, HashMap<String, String> params, SnsShareListener listener) {
        share(activity, params != null && !TextUtils.isEmpty(params.get("url")), listener);
    }

    /** Called by SNSBroadCastReceiver; the listener of the share in progress gets the status once. */
    static void dispatchResult(int status) {
        SnsShareListener listener;
        synchronized (SnsShareUtil.class) {
            listener = sListener;
            sListener = null;
        }
        if (listener != null) {
            listener.onShareResponse(status);
        }
    }

    private static void share(Activity activity, boolean hasContent, SnsShareListener listener) {
        final int status;
        if (TextUtils.isEmpty(sAppKey) || TextUtils.isEmpty(sAppId)) {
            status = SHARE_NOT_INIT;
        } else if (!isSohuInstalled(activity)) {
            status = SHARE_NOT_INSTALLED;
        } else if (!hasContent) {
            status = SHARE_FAIL;
        } else {
            status = SHARE_SUCCESS;
        }
        synchronized (SnsShareUtil.class) {
            sListener = listener;
        }
        final Context appContext = activity.getApplicationContext();
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                Intent result = new Intent(ACTION_SHARE);
                result.setPackage(appContext.getPackageName());
                result.putExtra(EXTRA_STATUS, status);
                appContext.sendBroadcast(result);
            }
        });
    }

    private static boolean isSohuInstalled(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(SOHU_SNS_PACKAGE, 0) != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}

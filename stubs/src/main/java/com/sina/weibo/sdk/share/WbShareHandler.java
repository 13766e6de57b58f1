/*
 * Stand-in for the Sina Weibo SDK (com.sina.weibo.sdk), which can't be had here.
 * Shares a post or a story, played as a Weibo user who publishes it, without network. The Weibo
 * app counts as installed when its package (com.sina.weibo) is on the device; without it a post
 * goes through the web share unless the caller asked for the app only. As the Weibo screen would,
 * it answers with an activity result to the sharing activity, on the main thread: its
 * onActivityResult gets REQUEST_CODE_SHARE, RESULT_OK and an Intent that doResultIntent reads
 * (success; failure when registerApp found no WbSdk.install, the content is empty, or the app is
 * required and missing).
 */
package com.sina.weibo.sdk.share;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.WbSdk;
import com.sina.weibo.sdk.api.StoryMessage;
import com.sina.weibo.sdk.api.WeiboMultiMessage;

import java.lang.reflect.Method;

public class WbShareHandler {

    /** Request code of the share result that the sharing activity receives. */
    public static final int REQUEST_CODE_SHARE = 60011;

    private static final String WEIBO_PACKAGE = "com.sina.weibo";
    private static final String EXTRA_RESULT = "weibo_share_result";
    private static final int RESULT_SUCCESS = 0;
    private static final int RESULT_CANCEL = 1;
    private static final int RESULT_FAIL = 2;

    private final Activity mActivity;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private boolean mRegistered;

    public WbShareHandler(Activity activity) {
        mActivity = activity;
    }

    /** Registers with the AuthInfo given to WbSdk.install; without it every share fails. */
    public boolean registerApp() {
        mRegistered = WbSdk.getAuthInfo() != null;
        return mRegistered;
    }

    public void shareMessage(WeiboMultiMessage message, boolean clientOnly) {
        boolean shared = mRegistered && message != null && message.isValid()
                && (!clientOnly || isWeiboAppInstalled());
        answer(shared ? RESULT_SUCCESS : RESULT_FAIL);
    }

    /** A story can only be posted through the Weibo app. */
    public void shareToStory(StoryMessage message) {
        boolean shared = mRegistered && message != null && message.isValid() && isWeiboAppInstalled();
        answer(shared ? RESULT_SUCCESS : RESULT_FAIL);
    }

    /** Reads a share result Intent and tells the callback; an Intent without one counts as a cancel. */
    public void doResultIntent(Intent data, WbShareCallback callback) {
        if (callback == null) {
            return;
        }
        int result = data == null ? RESULT_CANCEL : data.getIntExtra(EXTRA_RESULT, RESULT_CANCEL);
        if (result == RESULT_SUCCESS) {
            callback.onWbShareSuccess();
        } else if (result == RESULT_FAIL) {
            callback.onWbShareFail();
        } else {
            callback.onWbShareCancel();
        }
    }

    private boolean isWeiboAppInstalled() {
        try {
            return mActivity.getPackageManager().getPackageInfo(WEIBO_PACKAGE, 0) != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Returns to the sharing activity as the Weibo screen would on finishing: its onActivityResult
     * (protected, so reached by reflection) gets the result Intent.
     */
    private void answer(int result) {
        final Intent data = new Intent();
        data.putExtra(EXTRA_RESULT, result);
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Method onActivityResult = findOnActivityResult(mActivity.getClass());
                    onActivityResult.setAccessible(true);
                    onActivityResult.invoke(mActivity, REQUEST_CODE_SHARE, Activity.RESULT_OK, data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private static Method findOnActivityResult(Class<?> type) throws NoSuchMethodException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
            } catch (NoSuchMethodException e) {
                // look in the superclass
            }
        }
        throw new NoSuchMethodException("onActivityResult");
    }
}

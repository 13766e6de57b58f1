/*
 * Base listener that re-requests denied permissions until a retry limit is reached, then hands the
 * final outcome to onPermissionResult. Asking again and returning from settings share one counter.
 * Cancelling the settings dialog ends the flow with action 1. Subclasses supply onGranted and
 * onPermissionResult.
 */
package com.evrovan.passportsdk.permission;

import android.content.Context;

import java.util.List;

public abstract class RetryPermissionListener implements PermissionListener {

    protected int maxRetries = 2;
    protected int retryCount = 0;

    public RetryPermissionListener(int maxRetries){
        this.maxRetries = maxRetries;
    }


    @Override
    public boolean handleDenied(Context context, List<String> deniedPermissions) {
        return false;
    }

    @Override
    public void requestAgain(Context context, String...permissions) {
        retryCount++;
        requestWithRetryLimit(context, 0, permissions);
    }

    @Override
    public void onDenied(Context context, String...permissions) {
        onPermissionResult(context, 1, permissions);
    }

    @Override
    public void retryAfterSettings(Context context, String...permissions) {
        retryCount++; //设置页面
        requestWithRetryLimit(context, 1, permissions);
    }

    /**
     * With maxRetries 2, the first denial makes retryCount 1 and requests again, and the second
     * makes it 2 and reports action 0 instead. With maxRetries 0 or less, the first retry already
     * gives up.
     */
    protected void requestWithRetryLimit(Context context, int action, String...permissions) {
        if (retryCount >= maxRetries) { //失败超过最大次数
            onPermissionResult(context, 0, permissions);
        } else {
            AndPermissionUtils.requestPermission(context, this, permissions);
        }
    }

    //由子类实现
    public abstract void onPermissionResult(Context context, int action, String...permissions);
}

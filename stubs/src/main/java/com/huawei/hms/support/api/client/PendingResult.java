/*
 * Stand-in for Huawei HMS 2.x (com.huawei.hms), which can't be had here.
 * The result of an HMS call, handed to the callback on the main thread once one is set.
 */
package com.huawei.hms.support.api.client;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R> {

    private final R mResult;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public PendingResult(R result) {
        mResult = result;
    }

    public void setResultCallback(final ResultCallback<R> callback) {
        if (callback == null) {
            return;
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(mResult);
            }
        });
    }
}

/*
 * Stand-in for Huawei HMS 2.x (com.huawei.hms), which can't be had here.
 * Receives the result of a PendingResult.
 */
package com.huawei.hms.support.api.client;

public interface ResultCallback<R> {

    void onResult(R result);
}

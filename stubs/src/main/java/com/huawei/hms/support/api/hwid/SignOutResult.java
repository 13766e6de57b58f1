/*
 * Stand-in for Huawei HMS 2.x (com.huawei.hms), which can't be had here.
 * Result of a sign-out.
 */
package com.huawei.hms.support.api.hwid;

import com.huawei.hms.support.api.client.Status;

public class SignOutResult {

    private final Status mStatus;

    public SignOutResult(Status status) {
        mStatus = status;
    }

    public Status getStatus() {
        return mStatus;
    }
}

/*
 * Stand-in for Huawei HMS 2.x (com.huawei.hms), which can't be had here.
 * Result of a sign-in: a status and, on success, the account. getData() carries the same result
 * in an Intent, which HuaweiId.HuaweiIdApi.getSignInResultFromIntent reads back.
 */
package com.huawei.hms.support.api.hwid;

import android.content.Intent;

public class SignInResult {

    private static final String EXTRA_STATUS_CODE = "hms.signin.statusCode";
    private static final String EXTRA_STATUS_MESSAGE = "hms.signin.statusMessage";
    private static final String EXTRA_OPEN_ID = "hms.signin.openId";
    private static final String EXTRA_ACCESS_TOKEN = "hms.signin.accessToken";
    private static final String EXTRA_DISPLAY_NAME = "hms.signin.displayName";

    private final com.huawei.hms.support.api.client.Status mStatus;
    private final SignInHuaweiId mAccount;

    public SignInResult(com.huawei.hms.support.api.client.Status status, SignInHuaweiId account) {
        mStatus = status;
        mAccount = account;
    }

    public com.huawei.hms.support.api.client.Status getStatus() {
        return mStatus;
    }

    public SignInHuaweiId getSignInHuaweiId() {
        return mAccount;
    }

    public boolean isSuccess() {
        return mStatus != null && mStatus.isSuccess() && mAccount != null;
    }

    public Intent getData() {
        Intent data = new Intent();
        data.putExtra(EXTRA_STATUS_CODE, mStatus.getStatusCode());
        data.putExtra(EXTRA_STATUS_MESSAGE, mStatus.getStatusMessage());
        if (mAccount != null) {
            data.putExtra(EXTRA_OPEN_ID, mAccount.getOpenId());
            data.putExtra(EXTRA_ACCESS_TOKEN, mAccount.getAccessToken());
            data.putExtra(EXTRA_DISPLAY_NAME, mAccount.getDisplayName());
        }
        return data;
    }

    /** Reads a result written by getData(); null when the Intent holds none. */
    static SignInResult fromIntent(Intent data) {
        if (data == null || !data.hasExtra(EXTRA_STATUS_CODE)) {
            return null;
        }
        com.huawei.hms.support.api.client.Status status = new com.huawei.hms.support.api.client.Status(
                data.getIntExtra(EXTRA_STATUS_CODE, -1), data.getStringExtra(EXTRA_STATUS_MESSAGE));
        SignInHuaweiId account = null;
        if (data.hasExtra(EXTRA_OPEN_ID)) {
            account = new SignInHuaweiId(data.getStringExtra(EXTRA_OPEN_ID),
                    data.getStringExtra(EXTRA_ACCESS_TOKEN), data.getStringExtra(EXTRA_DISPLAY_NAME));
        }
        return new SignInResult(status, account);
    }
}

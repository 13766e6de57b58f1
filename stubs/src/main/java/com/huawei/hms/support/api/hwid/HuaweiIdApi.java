/*
 * Stand-in for Huawei HMS 2.x (com.huawei.hms), which can't be had here.
 * The Huawei ID sign-in service, reached through HuaweiId.HuaweiIdApi.
 */
package com.huawei.hms.support.api.hwid;

import android.app.Activity;
import android.content.Intent;

import com.huawei.hms.api.HuaweiApiClient;
import com.huawei.hms.support.api.client.PendingResult;

public interface HuaweiIdApi {

    PendingResult<SignInResult> signIn(Activity activity, HuaweiApiClient client);

    PendingResult<SignOutResult> signOut(HuaweiApiClient client);

    SignInResult getSignInResultFromIntent(Intent data);
}

/*
 * Stand-in for Huawei HMS 2.x (com.huawei.hms), which can't be had here.
 * The Huawei ID service, played as a Huawei user who accepts, without network. On a connected
 * client built with SIGN_IN_API, signIn answers success with an account whose openid is made from
 * the app id (manifest meta-data com.huawei.hms.client.appid, "appid=..."), whose access token is
 * made from the app id and a counter, and whose display name is given only when
 * HUAEWEIID_BASE_SCOPE was asked for. signOut succeeds on a connected client. A client that is not
 * connected gets a failed status.
 */
package com.huawei.hms.support.api.hwid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.huawei.hms.api.Api;
import com.huawei.hms.api.HuaweiApiClient;
import com.huawei.hms.support.api.client.PendingResult;
import com.huawei.hms.support.api.client.Status;
import com.huawei.hms.support.api.entity.auth.Scope;

import java.util.concurrent.atomic.AtomicInteger;

public class HuaweiId {

    public static final Api<HuaweiIdSignInOptions> SIGN_IN_API = new Api<HuaweiIdSignInOptions>("HuaweiID.API");

    public static final Scope HUAEWEIID_BASE_SCOPE = new Scope("huaweiid.base.profile");

    private static final int STATUS_NOT_CONNECTED = 907135001;
    private static final int STATUS_API_UNAVAILABLE = 907135002;

    private static final AtomicInteger sCounter = new AtomicInteger();

    public static final HuaweiIdApi HuaweiIdApi = new HuaweiIdApi() {
        @Override
        public PendingResult<SignInResult> signIn(Activity activity, HuaweiApiClient client) {
            Status failed = check(client);
            if (failed != null) {
                return new PendingResult<SignInResult>(new SignInResult(failed, null));
            }
            String appId = readAppId(client.getContext());
            String displayName = client.getScopes().contains(HUAEWEIID_BASE_SCOPE) ? "hw_user_" + appId : null;
            SignInHuaweiId account = new SignInHuaweiId("hw_openid_" + appId,
                    "hw_token_" + appId + "_" + sCounter.incrementAndGet(), displayName);
            return new PendingResult<SignInResult>(new SignInResult(Status.SUCCESS, account));
        }

        @Override
        public PendingResult<SignOutResult> signOut(HuaweiApiClient client) {
            Status failed = check(client);
            return new PendingResult<SignOutResult>(new SignOutResult(failed != null ? failed : Status.SUCCESS));
        }

        @Override
        public SignInResult getSignInResultFromIntent(Intent data) {
            return SignInResult.fromIntent(data);
        }
    };

    /** Null when the client can use the sign-in service, else the failed status. */
    private static Status check(HuaweiApiClient client) {
        if (client == null || !client.isConnected()) {
            return new Status(STATUS_NOT_CONNECTED, "HuaweiApiClient is not connected");
        }
        if (!client.hasApi(SIGN_IN_API)) {
            return new Status(STATUS_API_UNAVAILABLE, "HuaweiApiClient was built without SIGN_IN_API");
        }
        return null;
    }

    private static String readAppId(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            String value = info.metaData == null ? null : info.metaData.getString("com.huawei.hms.client.appid");
            if (value == null) {
                return "";
            }
            return value.startsWith("appid=") ? value.substring("appid=".length()) : value;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}

/*
 * Stand-in for the Nubia account OAuth SDK (cn.nubia), which can't be had here.
 * Gets an authorization code from the Nubia account app, played as a Nubia user who accepts,
 * without network. The account app counts as present when its package (cn.nubia.account) is
 * installed on the device. ssOAuthCode answers on the main thread: onSuccess with a one-time code
 * that names the device's Nubia user for this client, "nubia_openid_" and the client id, after a
 * counter and a ".", or onError when no environment was chosen, the account app is
 * missing, the client id or key is empty or the response type is not "code". Scope, redirect URI
 * and skipConfirm are taken and not checked; the user always confirms.
 */
package cn.nubia.oauthsdk;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import cn.nubia.nbaccount.NbAccountEnvironment;
import cn.nubia.oauthsdk.response.OAuthTokenCallBack;

import java.util.concurrent.atomic.AtomicInteger;

public class OAuthManager {

    private static final String NUBIA_ACCOUNT_PACKAGE = "cn.nubia.account";

    private static final String ERROR_NO_ENVIRONMENT = "1001";
    private static final String ERROR_NO_ACCOUNT_APP = "1002";
    private static final String ERROR_INVALID_REQUEST = "1003";

    private static final AtomicInteger sCounter = new AtomicInteger();

    private final Activity mActivity;
    private final OAuthInfo mInfo;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public OAuthManager(Activity activity, OAuthInfo info) {
        mActivity = activity;
        mInfo = info;
    }

    public void ssOAuthCode(final OAuthTokenCallBack callBack, Activity activity) {
        if (callBack == null) {
            return;
        }
        final OAuthError error;
        final OAuthToken token;
        if (NbAccountEnvironment.getEnv() == null) {
            error = new OAuthError(ERROR_NO_ENVIRONMENT, "account environment is not set");
            token = null;
        } else if (!isAccountAppInstalled(activity != null ? activity : mActivity)) {
            error = new OAuthError(ERROR_NO_ACCOUNT_APP, "nubia account app is not installed");
            token = null;
        } else if (TextUtils.isEmpty(mInfo.getClientId()) || TextUtils.isEmpty(mInfo.getClientKey())
                || !"code".equals(mInfo.getResponseType())) {
            error = new OAuthError(ERROR_INVALID_REQUEST, "invalid client id, client key or response type");
            token = null;
        } else {
            error = null;
            token = new OAuthToken("nubia_code_" + sCounter.incrementAndGet() + ".nubia_openid_" + mInfo.getClientId(),
                    mInfo.getState());
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (error != null) {
                    callBack.onError(error);
                } else {
                    callBack.onSuccess(token);
                }
            }
        });
    }

    private boolean isAccountAppInstalled(Activity activity) {
        try {
            return activity.getPackageManager().getPackageInfo(NUBIA_ACCOUNT_PACKAGE, 0) != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}

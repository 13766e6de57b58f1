/*
 * Stand-in for the Nubia account OAuth SDK (cn.nubia), which can't be had here.
 * Receives the outcome of OAuthManager.ssOAuthCode.
 */
package cn.nubia.oauthsdk.response;

import cn.nubia.oauthsdk.OAuthError;
import cn.nubia.oauthsdk.OAuthToken;

public interface OAuthTokenCallBack {

    void onError(OAuthError error);

    void onSuccess(OAuthToken token);
}

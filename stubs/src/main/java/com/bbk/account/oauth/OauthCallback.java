/*
 * Stand-in for the vivo account OAuth SDK (com.bbk.account.oauth), which can't be had here.
 * Receives the progress and the outcome of Oauth.requestCode.
 */
package com.bbk.account.oauth;

public interface OauthCallback {

    void onStartLoading();

    void onResult(OauthResult result);

    void onEndLoading();
}

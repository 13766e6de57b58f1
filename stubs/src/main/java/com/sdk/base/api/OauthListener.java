/*
 * Stand-in for the China Unicom one-tap login SDK (com.sdk.base, com.sdk.mobile), which can't be had here.
 * Receives the outcome of UiOauthManager.openOauthActivityForCode, with the handler that closes
 * the authorization screen.
 */
package com.sdk.base.api;

import com.sdk.base.framework.bean.OauthResultMode;
import com.sdk.mobile.handler.UiOauthHandler;

public interface OauthListener {

    void onSuccess(OauthResultMode resultMode, UiOauthHandler handler);

    void onFailed(OauthResultMode resultMode, UiOauthHandler handler);
}

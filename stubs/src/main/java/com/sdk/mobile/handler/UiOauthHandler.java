/*
 * Stand-in for the China Unicom one-tap login SDK (com.sdk.base, com.sdk.mobile), which can't be had here.
 * Closes the authorization screen that UiOauthManager opened: disMiss hides its loading animation,
 * finish closes it. The stand-in's screen is not drawn; it is the state these calls change.
 */
package com.sdk.mobile.handler;

public class UiOauthHandler {

    private boolean mLoadingShown;
    private boolean mFinished;

    public UiOauthHandler(boolean loadingShown) {
        mLoadingShown = loadingShown;
    }

    public void disMiss() {
        mLoadingShown = false;
    }

    public void finish() {
        mLoadingShown = false;
        mFinished = true;
    }
}

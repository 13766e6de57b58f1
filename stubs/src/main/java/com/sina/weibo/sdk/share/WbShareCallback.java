/*
 * Stand-in for the Sina Weibo SDK (com.sina.weibo.sdk), which can't be had here.
 * Receives the outcome of a share, from WbShareHandler.doResultIntent.
 */
package com.sina.weibo.sdk.share;

public interface WbShareCallback {

    void onWbShareSuccess();

    void onWbShareCancel();

    void onWbShareFail();
}

/*
 * Stand-in for the Tencent QQ open SDK (com.tencent.tauth), which can't be had here.
 * The error that Tencent hands to IUiListener.onError: a code, a message and a detail.
 */
package com.tencent.tauth;

public class UiError {

    public int errorCode;

    public String errorMessage;

    public String errorDetail;

    public UiError(int errorCode, String errorMessage, String errorDetail) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.errorDetail = errorDetail;
    }
}

/*
 * Stand-in for the Tencent QQ open SDK (com.tencent.tauth), which can't be had here.
 * The listener through which Tencent reports a share or a sign-in: onComplete with the answer,
 * onError with a UiError, onCancel when the user backs out.
 */
package com.tencent.tauth;

public interface IUiListener {

    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}

/*
 * Stand-in for the Facebook SDK (com.facebook), which can't be had here.
 * Receives the outcome of a Facebook dialog: success with its result, a cancel, or an error.
 */
package com.facebook;

public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}

/*
 * Stand-in for the China Unicom one-tap login SDK (com.sdk.base, com.sdk.mobile), which can't be had here.
 * How the authorization screen looks: timeout in seconds, mode, the text and whether a loading
 * animation shows while waiting, and whether it adapts to the system bar.
 */
package com.sdk.mobile.manager;

public class UiConfig {

    private int mTimeOut;
    private int mMode;
    private String mStarMessage;
    private boolean mAdapterSystemBar;
    private boolean mShowLoading;

    public void setTimeOut(int timeOut) {
        mTimeOut = timeOut;
    }

    public void setMode(int mode) {
        mMode = mode;
    }

    public void setStarMessage(String starMessage) {
        mStarMessage = starMessage;
    }

    public void setAdapterSystemBar(boolean adapterSystemBar) {
        mAdapterSystemBar = adapterSystemBar;
    }

    public void setShowLoading(boolean showLoading) {
        mShowLoading = showLoading;
    }

    public boolean isShowLoading() {
        return mShowLoading;
    }
}

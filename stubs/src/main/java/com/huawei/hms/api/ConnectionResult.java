/*
 * Stand-in for Huawei HMS 2.x (com.huawei.hms), which can't be had here.
 * Why a HuaweiApiClient could not connect. The stand-in reports SERVICE_MISSING when the HMS app
 * is not installed.
 */
package com.huawei.hms.api;

public class ConnectionResult {

    public static final int SERVICE_MISSING = 1;

    private final int mErrorCode;

    public ConnectionResult(int errorCode) {
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}

/*
 * Stand-in for Huawei HMS 2.x (com.huawei.hms), which can't be had here.
 * Outcome of an HMS call: code 0 is success, anything else a failure with a message.
 */
package com.huawei.hms.support.api.client;

public class Status {

    public static final Status SUCCESS = new Status(0, "success");

    private final int mStatusCode;
    private final String mStatusMessage;

    public Status(int statusCode, String statusMessage) {
        mStatusCode = statusCode;
        mStatusMessage = statusMessage;
    }

    public boolean isSuccess() {
        return mStatusCode == 0;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public String getStatusMessage() {
        return mStatusMessage;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + mStatusCode + ", statusMessage=" + mStatusMessage + "}";
    }
}

/*
 * Stand-in for the China Unicom one-tap login SDK (com.sdk.base, com.sdk.mobile), which can't be had here.
 * The outcome of an authorization: code 0 with the token as the object, or another code with a
 * message.
 */
package com.sdk.base.framework.bean;

public class OauthResultMode {

    private final int mCode;
    private final String mMsg;
    private final Object mObject;

    public OauthResultMode(int code, String msg, Object object) {
        mCode = code;
        mMsg = msg;
        mObject = object;
    }

    public int getCode() {
        return mCode;
    }

    public String getMsg() {
        return mMsg;
    }

    public Object getObject() {
        return mObject;
    }

    @Override
    public String toString() {
        return "OauthResultMode{code=" + mCode + ", msg=" + mMsg + ", object=" + mObject + "}";
    }
}

/*
 * Stand-in for the vivo account OAuth SDK (com.bbk.account.oauth), which can't be had here.
 * The outcome of Oauth.requestCode: status 200 with the authorization code, or another status
 * with a message.
 */
package com.bbk.account.oauth;

public class OauthResult {

    private final int mStatusCode;
    private final String mStatusMsg;
    private final String mCode;

    public OauthResult(int statusCode, String statusMsg, String code) {
        mStatusCode = statusCode;
        mStatusMsg = statusMsg;
        mCode = code;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public String getStatusMsg() {
        return mStatusMsg;
    }

    public String getCode() {
        return mCode;
    }
}

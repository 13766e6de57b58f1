/*
 * Stand-in for the Sina Weibo SDK (com.sina.weibo.sdk), which can't be had here.
 * The access token read from an authorization bundle (keys access_token, uid, expires_in in
 * seconds, refresh_token). The session is valid while the token is set and not expired.
 */
package com.sina.weibo.sdk.auth;

import android.os.Bundle;
import android.text.TextUtils;

public class Oauth2AccessToken {

    private String mToken = "";
    private String mUid = "";
    private String mRefreshToken = "";
    private long mExpiresTime = 0;

    /** Returns null for a null bundle. A missing or malformed expires_in leaves the token expired. */
    public static Oauth2AccessToken parseAccessToken(Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        Oauth2AccessToken token = new Oauth2AccessToken();
        token.mToken = bundle.getString("access_token", "");
        token.mUid = bundle.getString("uid", "");
        token.mRefreshToken = bundle.getString("refresh_token", "");
        String expiresIn = bundle.getString("expires_in");
        if (!TextUtils.isEmpty(expiresIn)) {
            try {
                token.mExpiresTime = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000L;
            } catch (NumberFormatException e) {
                token.mExpiresTime = 0;
            }
        }
        return token;
    }

    public boolean isSessionValid() {
        return !TextUtils.isEmpty(mToken) && System.currentTimeMillis() < mExpiresTime;
    }

    public String getToken() {
        return mToken;
    }

    public String getUid() {
        return mUid;
    }

    /** Absolute expiry time in milliseconds since the epoch. */
    public long getExpiresTime() {
        return mExpiresTime;
    }

    public String getRefreshToken() {
        return mRefreshToken;
    }
}

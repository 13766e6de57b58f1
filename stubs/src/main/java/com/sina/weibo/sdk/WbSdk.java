/*
 * Stand-in for the Sina Weibo SDK (com.sina.weibo.sdk), which can't be had here.
 * Registers the app's Weibo AuthInfo for the process; WbShareHandler.registerApp needs it.
 */
package com.sina.weibo.sdk;

import android.content.Context;

import com.sina.weibo.sdk.auth.AuthInfo;

public class WbSdk {

    private static volatile AuthInfo sAuthInfo;

    public static void install(Context context, AuthInfo authInfo) {
        sAuthInfo = authInfo;
    }

    /** The AuthInfo given to install, or null before it. */
    public static AuthInfo getAuthInfo() {
        return sAuthInfo;
    }
}

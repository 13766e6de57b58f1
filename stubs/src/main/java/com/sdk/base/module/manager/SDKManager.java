/*
 * Stand-in for the China Unicom one-tap login SDK (com.sdk.base, com.sdk.mobile), which can't be had here.
 * Keeps the app's key pair; UiOauthManager answers only after init.
 */
package com.sdk.base.module.manager;

import android.content.Context;

public class SDKManager {

    private static volatile String sPrivateKey;
    private static volatile String sPublicKey;

    public static void init(Context context, String privateKey, String publicKey) {
        sPrivateKey = privateKey;
        sPublicKey = publicKey;
    }

    public static boolean isInitialized() {
        return sPrivateKey != null && sPublicKey != null;
    }

    public static String getPublicKey() {
        return sPublicKey;
    }
}

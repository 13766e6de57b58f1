package com.evrovan.passportsdk;

/**
 * SDK入口处的初始化，LoginManagerFactory.getInstance首先调用
 *
 * It takes no Context, so it only brings the SDK's static settings up to date: the server base
 * URL from the system property "passport.base.url" (see PassportInternalConstant).
 */
public class SdkInitializer {

    public static void init() {
        PassportInternalConstant.syncBaseUrl();
    }
}

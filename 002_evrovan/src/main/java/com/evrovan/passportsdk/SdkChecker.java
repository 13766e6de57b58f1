package com.evrovan.passportsdk;

/**
 * 分享入口处的检查，ShareManagerFactory.getInstance首先调用
 *
 * The share part can be used without LoginManagerFactory, so it runs the same initialisation.
 */
public class SdkChecker {

    public static void check() {
        SdkInitializer.init();
    }
}

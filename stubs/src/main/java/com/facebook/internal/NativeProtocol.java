/*
 * Stand-in for the Facebook SDK (com.facebook), which can't be had here.
 * Asks whether the Facebook app (package com.facebook.katana) is on the device, from the installed
 * packages; no network. With the app installed the latest protocol version is the stand-in's
 * LATEST_PROTOCOL_VERSION, without it -1, and the platform service Intent is made only when the
 * app is installed.
 */
package com.facebook.internal;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public final class NativeProtocol {

    private static final String FACEBOOK_PACKAGE = "com.facebook.katana";
    private static final String ACTION_PLATFORM_SERVICE = "com.facebook.platform.PLATFORM_SERVICE";
    private static final int LATEST_PROTOCOL_VERSION = 20170417;

    /** The newest protocol version the installed Facebook app speaks, if at least minimumVersion; else -1. */
    public static int getLatestAvailableProtocolVersionForService(int minimumVersion) {
        Context context = currentApplication();
        if (context == null || !isFacebookInstalled(context) || minimumVersion > LATEST_PROTOCOL_VERSION) {
            return -1;
        }
        return LATEST_PROTOCOL_VERSION;
    }

    /** The Intent that reaches the Facebook app's platform service, or null when the app is not installed. */
    public static Intent createPlatformServiceIntent(Context context) {
        if (context == null || !isFacebookInstalled(context)) {
            return null;
        }
        Intent intent = new Intent(ACTION_PLATFORM_SERVICE);
        intent.setPackage(FACEBOOK_PACKAGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private static boolean isFacebookInstalled(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(FACEBOOK_PACKAGE, 0) != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The calling app's Application. The version query takes no Context, and this stand-in has no
     * SDK initialisation that could keep one, so it asks the process's ActivityThread.
     */
    private static Context currentApplication() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }
}

package com.evrovan.passportsdk.util;

import android.util.Log;

import com.evrovan.passportsdk.PassportInternalConstant;

/**
 * android.util.Log for the SDK. Debug and info lines are written only while the SDK debug flag
 * (PassportInternalConstant.DEBUG, set by ConfigUtils.syncIsDebug) is on; errors always are.
 */
public class Logger {

    public static void d(String tag, String msg) {
        if (PassportInternalConstant.DEBUG) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void i(String tag, String msg) {
        if (PassportInternalConstant.DEBUG) {
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}

/*
 * Setup checks for the SDK's public entry points. syncIsDebug copies the host's debuggable flag
 * into the global PassportInternalConstant.DEBUG, and checkArgs rejects missing arguments.
 */
package com.evrovan.passportsdk.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.evrovan.passportsdk.PassportInternalConstant;

/**
 * 对外接口的配置检查
 */
public class ConfigUtils {

    /**
     * 调试开关跟随宿主应用：宿主可调试（debuggable）时打开
     */
    public static void syncIsDebug(Context context) {
        if (context == null) {
            return;
        }
        ApplicationInfo info = context.getApplicationInfo();
        // This writes a static field read everywhere, so the last call wins; a null
        // ApplicationInfo leaves debugging off.
        PassportInternalConstant.DEBUG = info != null
                && (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * 参数检查：任何一个参数为null或空字符串时抛出IllegalArgumentException
     *
     * @param what 出错时提示的参数说明，如"[createLoginManager] clientId clientSecret"
     * @param args 要检查的参数
     */
    public static void checkArgs(String what, Object... args) {
        if (args == null) {
            throw new IllegalArgumentException(what + " must not be null or empty!");
        }
        for (Object arg : args) {
            // Only CharSequence values get a length check. Other objects pass when non-null, and a
            // whitespace-only string also passes.
            if (arg == null || (arg instanceof CharSequence && ((CharSequence) arg).length() == 0)) {
                throw new IllegalArgumentException(what + " must not be null or empty!");
            }
        }
    }
}

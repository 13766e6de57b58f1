package com.evrovan.passportsdk.permission.request;

import android.os.Build;

import com.evrovan.passportsdk.permission.source.ActivitySource;

/**
 * 特殊权限请求类型5：忽略电池优化
 *
 * The battery optimization list, from API 23.
 */
public class BatteryOptimizationSettingsRequest extends SettingsScreenRequest {

    public BatteryOptimizationSettingsRequest(ActivitySource source) {
        // The list screen takes no package; the user picks this app in it.
        super(source, Build.VERSION_CODES.M, "android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS", false);
    }
}

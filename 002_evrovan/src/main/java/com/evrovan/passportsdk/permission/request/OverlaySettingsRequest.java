package com.evrovan.passportsdk.permission.request;

import android.os.Build;

import com.evrovan.passportsdk.permission.source.ActivitySource;

/**
 * 特殊权限请求类型4：悬浮窗（在其他应用上层显示）
 *
 * The overlay screen for this app, from API 23.
 */
public class OverlaySettingsRequest extends SettingsScreenRequest {

    public OverlaySettingsRequest(ActivitySource source) {
        super(source, Build.VERSION_CODES.M, "android.settings.action.MANAGE_OVERLAY_PERMISSION", true);
    }
}

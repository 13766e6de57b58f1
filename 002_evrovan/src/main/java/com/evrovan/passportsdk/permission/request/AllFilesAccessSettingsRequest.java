package com.evrovan.passportsdk.permission.request;

import android.os.Build;

import com.evrovan.passportsdk.permission.source.ActivitySource;

/**
 * 特殊权限请求类型9：所有文件访问权限
 *
 * The all-files access screen for this app, from API 30.
 */
public class AllFilesAccessSettingsRequest extends SettingsScreenRequest {

    public AllFilesAccessSettingsRequest(ActivitySource source) {
        super(source, Build.VERSION_CODES.R, "android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION", true);
    }
}

package com.evrovan.passportsdk.permission.request;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.evrovan.passportsdk.permission.source.ActivitySource;

/**
 * 特殊权限请求类型4：悬浮窗（在其他应用上层显示）
 *
 * Opens the system screen for this app for a result on the source's Activity (RequestActivity,
 * whose onActivityResult reports the return). Below API 23, or where the device has no such
 * screen, the app's details page is opened instead.
 */
public class PermissionRequestType4 {

    private ActivitySource source;

    public PermissionRequestType4(ActivitySource source) {
        this.source = source;
    }

    public void start(int requestCode) {
        String packageName = source.getContext().getPackageName();
        Intent intent;
        if (Build.VERSION.SDK_INT >= 23) {
            intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION");
            intent.setData(Uri.fromParts("package", packageName, null));
        } else {
            intent = appDetails(packageName);
        }
        try {
            source.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            source.startActivityForResult(appDetails(packageName), requestCode);
        }
    }

    private static Intent appDetails(String packageName) {
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", packageName, null));
        return intent;
    }
}

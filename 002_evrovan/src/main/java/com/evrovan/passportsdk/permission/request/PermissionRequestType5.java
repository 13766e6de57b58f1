package com.evrovan.passportsdk.permission.request;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.evrovan.passportsdk.permission.source.ActivitySource;

/**
 * 特殊权限请求类型5：忽略电池优化
 *
 * Opens the system screen for this app for a result on the source's Activity (RequestActivity,
 * whose onActivityResult reports the return). Below API 23, or where the device has no such
 * screen, the app's details page is opened instead.
 */
public class PermissionRequestType5 {

    private ActivitySource source;

    public PermissionRequestType5(ActivitySource source) {
        this.source = source;
    }

    public void start(int requestCode) {
        String packageName = source.getContext().getPackageName();
        Intent intent;
        if (Build.VERSION.SDK_INT >= 23) {
            intent = new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS");
            // The list screen takes no package; the user picks this app in it.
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

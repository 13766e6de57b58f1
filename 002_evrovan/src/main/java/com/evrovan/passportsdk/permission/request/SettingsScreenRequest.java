package com.evrovan.passportsdk.permission.request;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.evrovan.passportsdk.permission.source.ActivitySource;

/**
 * Shared body of the special permission requests (types 4, 5 and 9).
 *
 * Opens the system screen for this app for a result on the source's Activity (RequestActivity,
 * whose onActivityResult reports the return). Below the screen's API level, or where the device
 * has no such screen, the app's details page is opened instead.
 */
public abstract class SettingsScreenRequest {

    private ActivitySource source;
    private final int minSdk;
    private final String action;
    private final boolean withPackage;

    /**
     * @param minSdk      the API level the screen came with
     * @param action      the screen's intent action
     * @param withPackage whether the screen takes this app's package as its data
     */
    protected SettingsScreenRequest(ActivitySource source, int minSdk, String action, boolean withPackage) {
        this.source = source;
        this.minSdk = minSdk;
        this.action = action;
        this.withPackage = withPackage;
    }

    public void start(int requestCode) {
        String packageName = source.getContext().getPackageName();
        Intent intent;
        if (Build.VERSION.SDK_INT >= minSdk) {
            intent = new Intent(action);
            if (withPackage) {
                intent.setData(Uri.fromParts("package", packageName, null));
            }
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

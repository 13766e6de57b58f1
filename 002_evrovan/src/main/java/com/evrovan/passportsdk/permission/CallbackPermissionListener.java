package com.evrovan.passportsdk.permission;

import android.content.Context;
import android.util.Log;

import java.util.List;

/**
 * Runs permittedAction once the permissions are granted and deniedAction when they stay denied:
 * retries used up, or the settings dialog cancelled. Denials are retried the way
 * RetryPermissionListener does (MAX_RETRIES requests in all).
 *
 * permissionType and permission only label the request in the log.
 */
public class CallbackPermissionListener extends RetryPermissionListener {

    private static final String TAG = CallbackPermissionListener.class.getSimpleName();
    private static final int MAX_RETRIES = 2;

    private int permissionType;
    private String permission;
    private PermissionAction permittedAction;
    private PermissionAction deniedAction;

    public CallbackPermissionListener(int permissionType, String permission, PermissionAction permittedAction,
                                      PermissionAction deniedAction) {
        super(MAX_RETRIES);
        this.permissionType = permissionType;
        this.permission = permission;
        this.permittedAction = permittedAction;
        this.deniedAction = deniedAction;
    }

    @Override
    public void onGranted(Context context, List<String> permissions) {
        Log.d(TAG, "onGranted type=" + permissionType + ",permission=" + permission);
        if (permittedAction != null) {
            permittedAction.execute();
        }
    }

    @Override
    public void onPermissionResult(Context context, int action, String... permissions) {
        Log.d(TAG, "onPermissionResult type=" + permissionType + ",permission=" + permission + ",action=" + action);
        if (deniedAction != null) {
            deniedAction.execute();
        }
    }
}

/*
 * Callbacks through which AndPermissionUtils reports each stage: grant, a denial the listener may
 * consume, a repeat request, cancelling the settings dialog, and returning from settings.
 */
package com.evrovan.passportsdk.permission;

import android.content.Context;

import java.util.List;

public interface PermissionListener {

    //request result callback
    void onGranted(Context context, List<String> permissions);

    boolean handleDenied(Context context, List<String> permissions);

    void requestAgain(Context context, String...permissions);

    void onDenied(Context context, String...permissions);

    void retryAfterSettings(Context context, String...permissions);
}

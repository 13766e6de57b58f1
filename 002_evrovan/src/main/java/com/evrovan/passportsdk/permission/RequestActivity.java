/*
 * An Activity that hosts one permission or settings request and reports its end to
 * PermissionManager. Each static launcher starts it with a type number from 1 to 9 and a
 * signature, plus the permission list for type 2. onCreate maps the type to a runtime permission
 * request or a system settings screen. When that returns through onRequestPermissionsResult or
 * onActivityResult, the activity passes its signature to notifyResult and finishes. The caller's
 * callback therefore fires only if the signature still matches the pending request.
 */
package com.evrovan.passportsdk.permission;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.KeyEvent;

import com.evrovan.passportsdk.permission.request.OverlaySettingsRequest;
import com.evrovan.passportsdk.permission.request.BatteryOptimizationSettingsRequest;
import com.evrovan.passportsdk.permission.request.AllFilesAccessSettingsRequest;
import com.evrovan.passportsdk.permission.source.ActivitySource;
import com.evrovan.passportsdk.permission.source.PermissionSource;

public class RequestActivity extends Activity {

    /**
     * Intent extra keys. KEY_SIGN also keys the signature in saved instance state.
     */
    private static final String KEY_TYPE = "KEY_TYPE";
    private static final String KEY_SIGN = "KEY_SIGN";
    private static final String KEY_PERMISSIONS = "KEY_PERMISSIONS";

    /**
     * The request's signature, read from the intent or from restored state and handed back
     * unchanged to notifyResult.
     */
    private String signature;

    /**
     * The launchers differ only in the type number, which onCreate uses to choose the screen and
     * which cases 1, 2, 3, 6, 7 and 8 reuse as the request code.
     */
    static void openAppSettings(PermissionSource source, String signature) {
        Intent intent = new Intent(source.getContext(), RequestActivity.class);
        intent.putExtra(KEY_TYPE, 1);
        intent.putExtra(KEY_SIGN, signature);
        source.startActivity(intent);
    }

    static void requestRuntimePermissions(PermissionSource source, String[] permissions, String signature) {
        Intent intent = new Intent(source.getContext(), RequestActivity.class);
        intent.putExtra(KEY_TYPE, 2);
        intent.putExtra(KEY_PERMISSIONS, permissions);
        intent.putExtra(KEY_SIGN, signature);
        source.startActivity(intent);
    }

    static void openUnknownSourcesSettings(PermissionSource source, String signature) {
        Intent intent = new Intent(source.getContext(), RequestActivity.class);
        intent.putExtra(KEY_TYPE, 3);
        intent.putExtra(KEY_SIGN, signature);
        source.startActivity(intent);
    }

    static void openOverlaySettings(PermissionSource source, String signature) {
        Intent intent = new Intent(source.getContext(), RequestActivity.class);
        intent.putExtra(KEY_TYPE, 4);
        intent.putExtra(KEY_SIGN, signature);
        source.startActivity(intent);
    }

    static void openBatteryOptimizationSettings(PermissionSource source, String signature) {
        Intent intent = new Intent(source.getContext(), RequestActivity.class);
        intent.putExtra(KEY_TYPE, 5);
        intent.putExtra(KEY_SIGN, signature);
        source.startActivity(intent);
    }

    static void openNotificationSettings(PermissionSource source, String signature) {
        Intent intent = new Intent(source.getContext(), RequestActivity.class);
        intent.putExtra(KEY_TYPE, 6);
        intent.putExtra(KEY_SIGN, signature);
        source.startActivity(intent);
    }

    static void openNotificationListenerSettings(PermissionSource source, String signature) {
        Intent intent = new Intent(source.getContext(), RequestActivity.class);
        intent.putExtra(KEY_TYPE, 7);
        intent.putExtra(KEY_SIGN, signature);
        source.startActivity(intent);
    }

    static void openWriteSettings(PermissionSource source, String signature) {
        Intent intent = new Intent(source.getContext(), RequestActivity.class);
        intent.putExtra(KEY_TYPE, 8);
        intent.putExtra(KEY_SIGN, signature);
        source.startActivity(intent);
    }

    static void openAllFilesAccessSettings(PermissionSource source, String signature) {
        Intent intent = new Intent(source.getContext(), RequestActivity.class);
        intent.putExtra(KEY_TYPE, 9);
        intent.putExtra(KEY_SIGN, signature);
        source.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After recreation the request started earlier is still pending, so only the signature is
        // restored and nothing is launched a second time; its result still arrives through the
        // callbacks below.
        if (savedInstanceState != null) {
            signature = savedInstanceState.getString(KEY_SIGN);
            return;
        }

        Intent intent = getIntent();
        // A missing type reads as -1 and matches no case.
        int type = intent.getIntExtra(KEY_TYPE, -1);
        signature = intent.getStringExtra(KEY_SIGN);

        switch (type) {
            case 1: {
                // Type 1 is this app's details page in system settings, addressed by a package:
                // URI.
                Intent setting = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                setting.setData(uri);
                startActivityForResult(setting, 1);
                break;
            }
            case 2: {
                String[] permissions = intent.getStringArrayExtra(KEY_PERMISSIONS);
                // Type 2 is the runtime permission dialog; its answer comes back to
                // onRequestPermissionsResult.
                requestPermissions(permissions, 2);
                break;
            }
            case 3: {
                // Type 3 is the install-unknown-apps screen for this package.
                Intent setting = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                setting.setData(uri);
                startActivityForResult(setting, 3);
                break;
            }
            case 4: {
                // Types 4, 5 and 9 hand the start to a request object wrapping this activity,
                // passing the type number.
                OverlaySettingsRequest request = new OverlaySettingsRequest(new ActivitySource(this));
                request.start(4);
                break;
            }
            case 5: {
                BatteryOptimizationSettingsRequest request = new BatteryOptimizationSettingsRequest(new ActivitySource(this));
                request.start(5);
                break;
            }
            case 6: {
                // This notification settings screen takes the package as an extra rather than as a
                // URI.
                Intent setting = new Intent("android.settings.APP_NOTIFICATION_SETTINGS");
                setting.putExtra("android.provider.extra.APP_PACKAGE", getPackageName());
                startActivityForResult(setting, 6);
                break;
            }
            case 7:{
                // The notification listener screen is given no package.
                Intent setting = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                startActivityForResult(setting, 7);
                break;
            }
            case 8:{
                // Type 8 is the modify-system-settings screen for this package.
                Intent setting = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                setting.setData(uri);
                startActivityForResult(setting, 8);
                break;
            }
            case 9:{
                AllFilesAccessSettingsRequest request = new AllFilesAccessSettingsRequest(new ActivitySource(this));
                request.start(9);
                break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Grant results are not examined; notifyResult only tells PermissionManager that the
        // request with this signature has finished.
        PermissionManager.getInstance().notifyResult(signature);
        finish();
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any return, whatever its request or result code, ends the request the same way.
        PermissionManager.getInstance().notifyResult(signature);
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the signature so a recreated activity can still report under it.
        outState.putString(KEY_SIGN, signature);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed so the user cannot close the activity before the result comes back and
        // notifyResult runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            //屏蔽返回事件
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}

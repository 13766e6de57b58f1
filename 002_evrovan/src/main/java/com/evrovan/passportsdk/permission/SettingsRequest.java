/*
 * Opens the app's settings page through the shared PermissionManager and reports back once the
 * user returns. start overwrites the manager's source, sign, type, permissions and callback, then
 * dispatches. The callback fires whatever changed, so a caller that needs the new permission state
 * must check it itself inside onReturned.
 */
package com.evrovan.passportsdk.permission;

import android.content.Context;

/**
 * 打开本应用的系统设置页，用户返回后回调，由SettingsRequestBuilder创建
 *
 * Goes through PermissionManager with request type 1 (RequestActivity.openAppSettings); whatever
 * the user did there, onReturned is called when the settings page is left.
 */
public class SettingsRequest {

    /**
     * Its own counter, separate from RequestFactory's; the "settings_" prefix keeps the two kinds
     * of sign apart.
     */
    private static int sequence = 0;

    private Context context;
    private SettingsCallback callback;

    private SettingsRequest(SettingsRequestBuilder builder) {
        this.context = builder.context;
        this.callback = builder.callback;
    }

    public void start() {
        PermissionManager manager = PermissionManager.getInstance();
        manager.setSource(AndPermissionUtils.getContextSource(context));
        manager.setSign(newSign());
        manager.setRequestType(1);
        // Cleared explicitly so permissions left on the singleton by an earlier runtime request
        // are not carried into this one.
        manager.setPermissions(null);
        manager.setCallback(new PermissionManager.GrantedCallback() {
            @Override
            public void onGranted() {
                if (callback != null) {
                    callback.onReturned();
                }
            }
        });
        manager.dispatchRequest();
    }

    private static synchronized String newSign() {
        sequence++;
        return "settings_" + System.currentTimeMillis() + "_" + sequence;
    }

    public interface SettingsCallback {
        void onReturned();
    }

    public static class SettingsRequestBuilder {
        private Context context;
        private SettingsCallback callback;

        public SettingsRequestBuilder setContext(Context context) {
            this.context = context;
            return this;
        }

        public SettingsRequestBuilder setCallback(SettingsCallback callback) {
            this.callback = callback;
            return this;
        }

        public SettingsRequest build() {
            return new SettingsRequest(this);
        }
    }
}

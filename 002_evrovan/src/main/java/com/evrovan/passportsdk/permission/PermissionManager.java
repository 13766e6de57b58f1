/*
 * Holds the state of one pending special-permission or settings request in a process-wide
 * singleton and starts it through RequestActivity. Callers set source, sign, request type,
 * permissions and callback, then call dispatchRequest. RequestActivity later calls notifyResult
 * with the sign it was started with. Because the fields are shared, setting up a new request
 * replaces the old one, and a result carrying an older sign is ignored.
 */
package com.evrovan.passportsdk.permission;

import android.text.TextUtils;

import com.evrovan.passportsdk.permission.source.PermissionSource;

public class PermissionManager {
    public static final PermissionManager INSTANCE = new PermissionManager();

    public static PermissionManager getInstance() {
        return INSTANCE;
    }

    private String sign;
    private PermissionSource source;
    private int requestType;
    private String[] permissions;
    public GrantedCallback callback;

    public void setSign(String sign) {
        this.sign = sign;
    }

    public void setSource(PermissionSource source) {
        this.source = source;
    }

    public void setRequestType(int requestType) {
        this.requestType = requestType;
    }

    public GrantedCallback getCallback() {
        return callback;
    }

    public void setCallback(GrantedCallback callback) {
        this.callback = callback;
    }

    public void setPermissions(String[] permissions) {
        this.permissions = permissions;
    }

    /**
     * TextUtils.equals treats two nulls as equal, so an unset sign matches a null signature.
     * onGranted is called for any matching return without looking at grant results, so it only
     * says the flow for that sign has finished.
     */
    public void notifyResult(String signature) {
        if (!TextUtils.equals(signature, this.sign)) return;
        if (getCallback() == null) return;
        getCallback().onGranted();
    }


    public interface GrantedCallback {
        void onGranted();
    }

    public void dispatchRequest() {
        // Types 1 to 9 each open a different screen in RequestActivity with the sign passed along,
        // and any other value starts nothing. permissions is read only for type 2.
        switch (requestType) {
            case 1: {
                RequestActivity.openAppSettings(source, sign);
                break;
            }
            case 2: {
                RequestActivity.requestRuntimePermissions(source, permissions, sign);
                break;
            }
            case 3: {
                RequestActivity.openUnknownSourcesSettings(source, sign);
                break;
            }
            case 4: {
                RequestActivity.openOverlaySettings(source, sign);
                break;
            }
            case 5: {
                RequestActivity.openBatteryOptimizationSettings(source, sign);
                break;
            }
            case 6: {
                RequestActivity.openNotificationSettings(source, sign);
                break;
            }
            case 7:{
                RequestActivity.openNotificationListenerSettings(source, sign);
                break;
            }
            case 8: {
                RequestActivity.openWriteSettings(source, sign);
                break;
            }
            case 9: {
                RequestActivity.openAllFilesAccessSettings(source, sign);
                break;
            }
        }
    }
}

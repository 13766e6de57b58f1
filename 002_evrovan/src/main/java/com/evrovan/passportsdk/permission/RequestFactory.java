/*
 * Checks a set of runtime permissions and, when some are missing, asks for them through the
 * process-wide PermissionManager. The builder copies its fields in once, and start drives the
 * flow. The missing set is recomputed from the Context at every decision point: on entry, when the
 * rationale is cancelled, and when RequestActivity returns. That way the result actions see the
 * real state, not the list first asked for. dispatch must configure source, sign, type,
 * permissions and callback on the shared manager before dispatchRequest, because those setters
 * overwrite whatever a previous request left there.
 */
package com.evrovan.passportsdk.permission;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;

import com.evrovan.passportsdk.permission.source.PermissionSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 运行时权限申请，由RequestBuilder创建
 *
 * start: permissions already held (and every permission below API 23) go straight to the granted
 * action with the full list. Otherwise, when the user denied one before, the rationale is shown
 * first; then RequestActivity asks the system through PermissionManager (request type 2). When it
 * returns, the grants are checked again: all held gives the granted action, else the denied action
 * gets the permissions still missing.
 */
public class RequestFactory {

    /**
     * Shared by every instance and only touched inside the synchronized newSign, so two requests
     * in the same millisecond still get different signs.
     */
    private static int sequence = 0;

    private Context context;
    private String[] permissions;
    private DefaultRationale rationale;
    private PermissionResultAction<List<String>> grantedAction;
    private PermissionResultAction<List<String>> deniedAction;

    private RequestFactory(RequestBuilder builder) {
        this.context = builder.context;
        // A null array becomes empty. getDeniedPermissions then finds nothing, and start calls the
        // granted action at once with an empty list.
        this.permissions = builder.permissions == null ? new String[0] : builder.permissions;
        this.rationale = builder.rationale;
        this.grantedAction = builder.grantedAction;
        this.deniedAction = builder.deniedAction;
    }

    public void start() {
        // When permissions are non-empty on API 23 and above, the Context must have been set on
        // the builder, since it is used for the checks.
        List<String> denied = getDeniedPermissions();
        if (denied.isEmpty()) {
            onGranted();
            return;
        }
        final PermissionSource source = AndPermissionUtils.getContextSource(context);
        boolean showRationale = false;
        for (String permission : denied) {
            // One permission that would show a rationale is enough to show the dialog for the
            // whole denied list.
            if (source.shouldShowRationale(permission)) {
                showRationale = true;
                break;
            }
        }
        final String[] request = denied.toArray(new String[denied.size()]);
        // With no rationale object set, the request goes to the system even when a rationale would
        // apply.
        if (showRationale && rationale != null) {
            rationale.showRationale(source.getContext(), denied, new Runnable() {
                @Override
                public void run() {
                    dispatch(source, request);
                }
            }, new Runnable() {
                @Override
                public void run() {
                    // The cancel path never reaches the system dialog; it reports what is still
                    // missing right now, which is normally the same denied list.
                    onDenied(getDeniedPermissions());
                }
            });
        } else {
            dispatch(source, request);
        }
    }

    private void dispatch(PermissionSource source, String[] request) {
        PermissionManager manager = PermissionManager.getInstance();
        manager.setSource(source);
        // For example, the third request in a process might be signed "request_<millis>_3".
        // SettingsRequest uses a "settings_" prefix, so the two kinds of sign never match.
        manager.setSign(newSign());
        // Type 2 is the runtime-permission path; SettingsRequest uses 1 for the settings page.
        manager.setRequestType(2);
        manager.setPermissions(request);
        // The manager calls onGranted when the request finishes, whatever the user chose, so the
        // real outcome is decided by checking the grants again here.
        manager.setCallback(new PermissionManager.GrantedCallback() {
            @Override
            public void onGranted() {
                List<String> denied = getDeniedPermissions();
                if (denied.isEmpty()) {
                    RequestFactory.this.onGranted();
                } else {
                    // Only the still-missing permissions are passed on. For example, asking for
                    // CAMERA and READ_CONTACTS and being granted only CAMERA gives
                    // [READ_CONTACTS].
                    onDenied(denied);
                }
            }
        });
        manager.dispatchRequest();
    }

    private static synchronized String newSign() {
        sequence++;
        return "request_" + System.currentTimeMillis() + "_" + sequence;
    }

    /**
     * Permissions not held yet. Below API 23 every declared permission is granted at install.
     */
    private List<String> getDeniedPermissions() {
        List<String> denied = new ArrayList<String>();
        // Below API 23 the list is always empty, so start goes straight to the granted action
        // without touching the PermissionSource.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return denied;
        }
        for (String permission : permissions) {
            // Checks against this app's own pid and uid. Order follows the permissions array, and
            // duplicates in it stay duplicated.
            if (context.checkPermission(permission, Process.myPid(), Process.myUid())
                    != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        return denied;
    }

    private void onGranted() {
        if (grantedAction != null) {
            // A fresh list on each call, so the action may modify it without affecting the
            // permissions array.
            grantedAction.accept(new ArrayList<String>(Arrays.asList(permissions)));
        }
    }

    private void onDenied(List<String> denied) {
        if (deniedAction != null) {
            deniedAction.accept(denied);
        }
    }

    public static class RequestBuilder {
        private Context context;
        private String[] permissions;
        private DefaultRationale rationale;
        private PermissionResultAction<List<String>> grantedAction;
        private PermissionResultAction<List<String>> deniedAction;

        public RequestBuilder setContext(Context context) {
            this.context = context;
            return this;
        }

        public RequestBuilder setPermissions(String... permissions) {
            this.permissions = permissions;
            return this;
        }

        public RequestBuilder setRationale(DefaultRationale rationale) {
            this.rationale = rationale;
            return this;
        }

        public RequestBuilder setGrantedAction(PermissionResultAction<List<String>> grantedAction) {
            this.grantedAction = grantedAction;
            return this;
        }

        public RequestBuilder setDeniedAction(PermissionResultAction<List<String>> deniedAction) {
            this.deniedAction = deniedAction;
            return this;
        }

        public RequestFactory build() {
            return new RequestFactory(this);
        }
    }
}

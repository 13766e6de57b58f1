/*
 * Runs a runtime permission request and routes its outcome to a PermissionListener.
 * requestPermission builds the request with a default rationale and calls onGranted on grant. On
 * denial it first lets the listener handle the result. Otherwise it asks again, or, when some
 * denied permission no longer shows a rationale, shows a dialog that opens the app settings.
 * Returning from settings leads to retryAfterSettings and cancelling the dialog leads to onDenied,
 * so the listener decides whether the cycle repeats.
 */
package com.evrovan.passportsdk.permission;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.evrovan.passportsdk.permission.source.ActivitySource;
import com.evrovan.passportsdk.permission.source.ContextSource;
import com.evrovan.passportsdk.permission.source.PermissionSource;
import com.evrovan.passportsdk.view.ConfirmDialog;

import java.util.List;

public class AndPermissionUtils {


    private final static String TAG = AndPermissionUtils.class.getSimpleName();


    /**
     * 申请指定权限，带有回调
     *
     * @param context    上下文
     * @param listener   权限申请结果回调
     * @param permission 需要的权限
     */
    public static final void requestPermission(final Context context, final @NonNull PermissionListener listener, final String...
            permission) {
        log("requestPermission context=" + context + ",listener=" + listener);
        new RequestFactory.RequestBuilder().setContext(context).setPermissions(permission)
                .setRationale(new DefaultRationale())
                .setGrantedAction(new PermissionResultAction<List<String>>() {
                    @Override
                    public void accept(List<String> permissions) {
                        log("requestPermission granted success");
                        if (listener != null) {
                            listener.onGranted(context, permissions);
                        }
                    }
                }).setDeniedAction(new PermissionResultAction<List<String>>() {
            @Override
            public void accept(List<String> permissions) {
                log("requestPermission denied，permissions=" + permission);
                // handleDenied returning true means the listener has dealt with the denial and the
                // default follow-up is skipped. With no listener the default still runs, but its
                // listener calls are skipped.
                if (listener == null || !listener.handleDenied(context, permissions)) {
                    // Only the denied ones are checked: a granted permission shows no rationale.
                    if (AndPermissionUtils.hasAlwaysDeniedPermission(context, permissions)) {

                        // The dialog and any later request get the full permission array first
                        // asked for, not only the denied list.
                        showSettingDialog(context, listener, permission);
                    } else {
                        if (listener != null) {
                            // Every denied permission can still show a rationale, so the listener
                            // may simply ask again; RetryPermissionListener does this up to its
                            // limit.
                            listener.requestAgain(context, permission);
                        }
                    }
                }
            }
        }).build().start();
    }

    private static final void showSettingDialog(final Context context, final PermissionListener listener, final
    String...permission) {
        // Joins the rationale messages for the requested permissions with newlines under the
        // header text.
        String message = "请前往设置授予以下权限:\n\n" + TextUtils.join("\n", PermissionHelper.getRationaleMessages(context, permission));
        log("showSettingDialog message=" + message);
        ConfirmDialog dialog = new ConfirmDialog.Builder(context)
                .setDesc(message)
                .setCancel("取消")
                .setConfirm("启动设置")
                .setConfirmListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Confirm opens the app settings screen; the listener hears back through
                        // retryAfterSettings once the user returns.
                        setPermission(context, listener, permission);
                    }
                })
                .setCancelListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            // Cancel reports the requested permissions as denied through onDenied.
                            listener.onDenied(context, permission);
                        }
                    }
                }).create();
        dialog.show();
    }

    /**
     * 前往设置界面授予权限
     */
    private static final void setPermission(final Context context, final PermissionListener listener, final String... permission) {
        log("setPermission context=" + context + ",listener=" + listener);
        // onReturned only signals that the settings screen was left. It does not say whether the
        // permission was turned on, so the listener learns that only by requesting again.
        new SettingsRequest.SettingsRequestBuilder().setContext(context)
                .setCallback(new SettingsRequest.SettingsCallback() {
                    @Override
                    public void onReturned() {
                        if (listener != null) {
                            listener.retryAfterSettings(context, permission);
                        }
                    }
                })
                .build().start();
    }

    private static final void log(String msg) {
        Log.d(TAG, msg);
    }

    /**
     * Unwraps ContextWrapper layers until it reaches an Activity or a context that is not a
     * wrapper. Activity is tested first because an Activity is itself a ContextWrapper. For
     * example, a wrapper around an Activity yields an ActivitySource, while an Application unwraps
     * to its base context and yields a ContextSource.
     */
    public static PermissionSource getContextSource(Context context) {
        PermissionSource contextSource = null;
        if (context instanceof Activity) {
            contextSource = new ActivitySource((Activity) context);
        } else if (context instanceof ContextWrapper) {
            contextSource = getContextSource(((ContextWrapper) context).getBaseContext());
        } else {
            contextSource = new ContextSource(context);
        }
        return contextSource;
    }

    public static boolean hasAlwaysDeniedPermission(Context context, String... deniedPermissions) {
        return hasAlwaysDeniedPermission(getContextSource(context), deniedPermissions);
    }

    public static boolean hasAlwaysDeniedPermission(Context context, List<String> deniedPermissions) {
        return hasAlwaysDeniedPermission(getContextSource(context), deniedPermissions);
    }

    /**
     * 判断是否有不再显示说明的权限
     *
     * @param source
     * @param deniedPermissions
     * @return 任一权限不需显示说明时为true
     */
    private static boolean hasAlwaysDeniedPermission(PermissionSource source, String[] deniedPermissions) {
        // Stops at the first permission with no rationale and returns true; an empty array returns
        // false.
        for (String permission : deniedPermissions) {
            boolean rationale = source.shouldShowRationale(permission);
            if (!rationale) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasAlwaysDeniedPermission(PermissionSource source, List<String> deniedPermissions) {
        // Same check for the list form the denied action receives, e.g. a permission that still
        // shows a rationale followed by one that does not returns true at the second.
        for (String permission : deniedPermissions) {
            boolean rationale = source.shouldShowRationale(permission);
            if (!rationale) {
                return true;
            }
        }
        return false;
    }

    /**
     * Convenience overload. It wraps the type, the single permission string and the two actions in
     * a CallbackPermissionListener and requests only the varargs permissions, so the single string
     * goes to the listener alone.
     */
    public static final void requestPermission(final Context context,
                                               final int permissionType,
                                               final String permission,
                                               final PermissionAction permittedAction,
                                               final PermissionAction deniedAction,
                                               final String...permissions) {
        PermissionListener listener = new CallbackPermissionListener(permissionType, permission, permittedAction, deniedAction);
        requestPermission(context, listener, permissions);
    }
}

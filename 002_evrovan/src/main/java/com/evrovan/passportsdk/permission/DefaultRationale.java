package com.evrovan.passportsdk.permission;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.evrovan.passportsdk.view.ConfirmDialog;

import java.util.List;

/**
 * 权限说明：再次申请前告诉用户为什么需要这些权限
 *
 * RequestFactory calls it for permissions the user denied before (the system would explain them).
 * "继续" asks again, "取消" ends the request as denied. Without an Activity no dialog can be shown,
 * and the request goes on directly.
 */
public class DefaultRationale {

    public void showRationale(Context context, List<String> permissions, final Runnable proceed,
                              final Runnable cancel) {
        if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
            proceed.run();
            return;
        }
        String[] array = permissions.toArray(new String[permissions.size()]);
        String message = "登录需要以下权限，请在接下来的提示中允许:\n\n"
                + TextUtils.join("\n", PermissionHelper.getRationaleMessages(context, array));
        ConfirmDialog dialog = new ConfirmDialog.Builder(context)
                .setDesc(message)
                .setCancel("取消")
                .setConfirm("继续")
                .setConfirmListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        proceed.run();
                    }
                })
                .setCancelListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cancel.run();
                    }
                }).create();
        dialog.show();
    }
}

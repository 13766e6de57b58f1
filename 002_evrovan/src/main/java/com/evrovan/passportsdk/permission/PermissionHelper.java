/*
 * Turns permission names into readable lines for the rationale dialog. A fixed table covers the
 * common runtime permissions. For any other name, the system's label is looked up through the
 * PackageManager, and the permission string itself is the last fallback. Duplicate labels
 * collapse, so two permissions sharing a label give one line.
 */
package com.evrovan.passportsdk.permission;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 权限说明文字
 */
public class PermissionHelper {

    /**
     * Filled once in the static block and only read afterwards. Both location permissions share
     * one label, so asking for fine and coarse location together yields a single line.
     */
    private static final Map<String, String> NAMES = new HashMap<String, String>();

    static {
        NAMES.put("android.permission.READ_PHONE_STATE", "电话（读取手机状态）");
        NAMES.put("android.permission.GET_ACCOUNTS", "通讯录（读取设备上的帐号）");
        NAMES.put("android.permission.READ_CONTACTS", "通讯录（读取联系人）");
        NAMES.put("android.permission.READ_EXTERNAL_STORAGE", "存储（读取文件）");
        NAMES.put("android.permission.WRITE_EXTERNAL_STORAGE", "存储（写入文件）");
        NAMES.put("android.permission.CAMERA", "相机");
        NAMES.put("android.permission.ACCESS_FINE_LOCATION", "位置信息");
        NAMES.put("android.permission.ACCESS_COARSE_LOCATION", "位置信息");
    }

    /**
     * One line per permission, in the order given, without repeats. A permission not known here
     * is named by the system's label for it, else by its own name.
     */
    public static List<String> getRationaleMessages(Context context, String[] permissions) {
        List<String> messages = new ArrayList<String>();
        // A null array gives an empty list, and the dialog then shows only its header text.
        if (permissions == null) {
            return messages;
        }
        for (String permission : permissions) {
            String name = NAMES.get(permission);
            if (name == null) {
                name = systemLabel(context, permission);
            }
            // The contains check keeps the first occurrence. For example, {CAMERA,
            // ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION} gives two lines: 相机 and 位置信息. Empty
            // names are dropped.
            if (!TextUtils.isEmpty(name) && !messages.contains(name)) {
                messages.add(name);
            }
        }
        return messages;
    }

    private static String systemLabel(Context context, String permission) {
        // With a null context or permission the lookup is skipped and the permission string is
        // returned, which may be null; the caller's isEmpty check then discards it.
        if (context != null && permission != null) {
            try {
                PackageManager pm = context.getPackageManager();
                // Throws for names the system does not define; the catch below turns that into the
                // name fallback.
                PermissionInfo info = pm.getPermissionInfo(permission, 0);
                CharSequence label = info.loadLabel(pm);
                if (!TextUtils.isEmpty(label)) {
                    return label.toString();
                }
            } catch (Exception e) {
                // not a known permission: its name is used
            }
        }
        return permission;
    }
}

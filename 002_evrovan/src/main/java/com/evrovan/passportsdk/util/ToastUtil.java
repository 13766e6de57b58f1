/*
 * Shows a long-duration toast from a string resource id or from plain text, and does nothing when
 * the Context is null.
 */
package com.evrovan.passportsdk.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {

    public static void longToast(Context context, int resId) {
        if (context == null) {
            return;
        }
        Toast.makeText(context, resId, Toast.LENGTH_LONG).show();
    }

    public static void longToast(Context context, String text) {
        if (context == null) {
            return;
        }
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }
}

package com.evrovan.passportsdk.util;

import android.content.Context;

/**
 * Finds the SDK's resources by name. The SDK ships as a jar, so its resources are copied into the
 * host app and compiled there: every id is looked up in the host's package at run time. A name that
 * is not found gives 0.
 */
public class ResourceUtil {

    public static int getLayoutId(Context context, String name) {
        return getDiyId(context, name, "layout");
    }

    public static int getId(Context context, String name) {
        return getDiyId(context, name, "id");
    }

    public static int getStringId(Context context, String name) {
        return getDiyId(context, name, "string");
    }

    public static int getColorId(Context context, String name) {
        return getDiyId(context, name, "color");
    }

    public static int getDrawableId(Context context, String name) {
        return getDiyId(context, name, "drawable");
    }

    public static int getAnimId(Context context, String name) {
        return getDiyId(context, name, "anim");
    }

    /**
     * Any resource type by name, e.g. ("passport_dimen_sso_dynasticuser_padding_left", "integer").
     */
    public static int getDiyId(Context context, String name, String defType) {
        if (context == null || name == null || defType == null) {
            return 0;
        }
        return context.getResources().getIdentifier(name, defType, context.getPackageName());
    }
}

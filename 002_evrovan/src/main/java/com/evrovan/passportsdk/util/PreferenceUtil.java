/*
 * Stores the passport login state (sgid, user-info JSON, third-party openid and login type) as
 * strings in one private SharedPreferences file. Every public getter, setter and remover goes
 * through the three private helpers. With a null Context, writes do nothing and reads return the
 * key's default. That default is "" for the sgid and last login type and null for user info and
 * openid. Writes use commit(), so each value is on disk when the call returns.
 */
package com.evrovan.passportsdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * 当前登录状态的本地保存：sgid、用户信息JSON、第三方openid、上次登录方式
 *
 * Kept in the app's private preferences file "<package>.pp_passport", like the prefs classes.
 * Not the same store as UserInfoPreferences.
 */
public class PreferenceUtil {

    private static final String FILE_NAME = "pp_passport";

    private static final String KEY_SGID = "sgid";
    private static final String KEY_USERINFO = "userinfo";
    private static final String KEY_THIRDPART_OPENID = "thirdpart_openid";
    /** 上次登录的ProviderType，由三个参数的setUserinfo写入 */
    private static final String KEY_LAST_LOGIN_TYPE = "last_login_type";
    /**
     * Separate from KEY_LAST_LOGIN_TYPE: setLoginType writes this key, and no getter in this class
     * reads it.
     */
    private static final String KEY_LOGIN_TYPE = "login_type";

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "." + FILE_NAME,
                Context.MODE_PRIVATE);
    }

    private static void putString(Context context, String key, String value) {
        if (context == null) {
            return;
        }
        // commit() blocks the calling thread until the disk write finishes; its boolean result is
        // ignored, so a failed write goes unnoticed here.
        getPrefs(context).edit().putString(key, value).commit();
    }

    private static String getString(Context context, String key, String defaultValue) {
        if (context == null) {
            return defaultValue;
        }
        // The default comes back both for a missing key and for a null Context, so callers cannot
        // tell the two cases apart.
        return getPrefs(context).getString(key, defaultValue);
    }

    private static void remove(Context context, String key) {
        if (context == null) {
            return;
        }
        getPrefs(context).edit().remove(key).commit();
    }

    /**
     * 当前sgid，未登录时为""。SogouPlus also reads it by reflection.
     */
    public static String getSgid(Context context) {
        return getString(context, KEY_SGID, "");
    }

    public static void setSgid(Context context, String sgid) {
        putString(context, KEY_SGID, sgid);
    }

    public static void removeSgid(Context context) {
        remove(context, KEY_SGID);
    }

    /**
     * 用户信息JSON串，没有时为null
     */
    public static String getUserinfo(Context context) {
        return getString(context, KEY_USERINFO, null);
    }

    public static void setUserinfo(Context context, String userinfo) {
        putString(context, KEY_USERINFO, userinfo);
    }

    /**
     * 保存用户信息，并记下登录方式（ProviderType名）；loginType为空时登录方式不变
     */
    public static void setUserinfo(Context context, String userinfo, String loginType) {
        // The two values go in separate commits, so a read between them can see the new user info
        // with the old login type.
        putString(context, KEY_USERINFO, userinfo);
        if (!TextUtils.isEmpty(loginType)) {
            putString(context, KEY_LAST_LOGIN_TYPE, loginType);
        }
    }

    public static void removeUserinfo(Context context) {
        remove(context, KEY_USERINFO);
    }

    /**
     * 上次登录方式（ProviderType名），没有时为""
     */
    public static String getLastLoginType(Context context) {
        return getString(context, KEY_LAST_LOGIN_TYPE, "");
    }

    public static void setLoginType(Context context, String loginType) {
        putString(context, KEY_LOGIN_TYPE, loginType);
    }

    /**
     * 第三方openid，没有时为null
     */
    public static String getThirdPartOpenId(Context context) {
        return getString(context, KEY_THIRDPART_OPENID, null);
    }

    public static void setThirdPartOpenId(Context context, String openId) {
        putString(context, KEY_THIRDPART_OPENID, openId);
    }

    public static void removeThirdPartOpenId(Context context) {
        remove(context, KEY_THIRDPART_OPENID);
    }
}

package com.evrovan.passportsdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import java.nio.charset.Charset;
import java.util.UUID;

/**
 * Device details for the request header and signatures.
 */
public class MobileUtil {

    private static final String PREFS_NAME = "passport_sdk_mobile";
    private static final String KEY_INSTANCE_ID = "instance_id";

    private static String sInstanceId;

    /**
     * A stable id for this install: 32 hex characters, made once from the IMEI (with
     * READ_PHONE_STATE), else ANDROID_ID, else a random UUID, then kept in the app's private
     * preferences so it does not change when the permission does.
     */
    public static synchronized String getInstanceId(Context context) {
        if (!TextUtils.isEmpty(sInstanceId)) {
            return sInstanceId;
        }
        if (context == null) {
            return "";
        }
        SharedPreferences sp = context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String id = sp.getString(KEY_INSTANCE_ID, null);
        if (TextUtils.isEmpty(id)) {
            String seed = getImei(context);
            if (TextUtils.isEmpty(seed)) {
                seed = getAndroidId(context);
            }
            if (TextUtils.isEmpty(seed)) {
                seed = UUID.randomUUID().toString();
            }
            id = MD5.hexdigest((seed + "|" + context.getPackageName()).getBytes(Charset.forName("UTF-8")));
            sp.edit().putString(KEY_INSTANCE_ID, id).commit();
        }
        sInstanceId = id;
        return id;
    }

    /**
     * The operator's name, e.g. "中国移动"; empty without a SIM.
     */
    public static String getOperatorName(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null && tm.getNetworkOperatorName() != null) {
                return tm.getNetworkOperatorName();
            }
        } catch (Exception e) {
            // no telephony
        }
        return "";
    }

    public static String getPhoneModel() {
        return Build.MODEL;
    }

    public static int getSDKVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static String getSDKRelease() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Screen size in pixels as "width*height", e.g. "1080*1920".
     */
    public static String getResolution(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return dm.widthPixels + "*" + dm.heightPixels;
    }

    private static String getImei(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                return tm.getDeviceId();
            }
        } catch (Exception e) {
            // READ_PHONE_STATE missing, or the platform no longer gives the IMEI to apps
        }
        return null;
    }

    private static String getAndroidId(Context context) {
        try {
            return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            return null;
        }
    }
}

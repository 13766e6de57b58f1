package com.evrovan.passportsdk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Locale;

/**
 * Network state from ConnectivityManager. Needs ACCESS_NETWORK_STATE; without it the state is
 * unknown and the network is taken as available, so requests still try and fail on their own.
 */
public class NetworkUtil {

    private static final String UNKNOWN = "unknown";

    /**
     * "wifi" on Wi-Fi; "mobile" on a mobile network; the lowercase type
     * name for any other connected network; an empty string when offline.
     */
    public static String getNetType(Context context) {
        NetworkInfo info;
        try {
            info = getActiveNetworkInfo(context);
        } catch (SecurityException e) {
            return UNKNOWN;
        }
        if (info == null || !info.isConnected()) {
            return "";
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return "wifi";
            case ConnectivityManager.TYPE_MOBILE:
                return "mobile";
            default:
                String name = info.getTypeName();
                return name == null ? UNKNOWN : name.toLowerCase(Locale.US);
        }
    }

    public static boolean isWifi(Context context) {
        return "wifi".equals(getNetType(context));
    }

    public static boolean isNetworkAvailable(Context context) {
        try {
            NetworkInfo info = getActiveNetworkInfo(context);
            return info != null && info.isConnected();
        } catch (SecurityException e) {
            return true;
        }
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        if (context == null) {
            return null;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return null;
        }
        return cm.getActiveNetworkInfo();
    }
}

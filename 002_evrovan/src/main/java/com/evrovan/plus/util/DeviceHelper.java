/*
 * Collects device, locale, network and app package details into a DeviceInfo whose os field is
 * fixed to "android". getInfo sets the Build, locale and time zone values first. It then reads
 * each context-based value in its own try block, so one failure leaves only that field at its
 * default. getNetworkType classifies the active connection, and isNetworkAvailable builds on it.
 */
package com.evrovan.plus.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import java.util.Locale;
import java.util.TimeZone;

/**
 * 采集设备与应用信息，随统计数据一起上报
 */
public final class DeviceHelper {

	private static final String TAG = DeviceHelper.class.getSimpleName();

	/**
	 * 设备信息，字段名即上报的JSON键名
	 */
	public static class DeviceInfo {
		private String brand;
		private String model;
		private String manufacturer;
		private String os = "android";
		private String osVersion;
		private int sdkInt;
		private String resolution;
		private float density;
		private String language;
		private String timezone;
		private String androidId;
		private String carrier;
		private String network;
		private String packageName;
		private String appVersionName;
		private int appVersionCode;

		public String getBrand() {
			return brand;
		}
	}

	// 每次调用重新采集（网络类型会变）
	public static DeviceInfo getInfo(Context context) {
		DeviceInfo info = new DeviceInfo();
		info.brand = Build.BRAND;
		info.model = Build.MODEL;
		info.manufacturer = Build.MANUFACTURER;
		info.osVersion = Build.VERSION.RELEASE;
		info.sdkInt = Build.VERSION.SDK_INT;
		info.language = Locale.getDefault().toString();
		info.timezone = TimeZone.getDefault().getID();
		// Without a context, only the Build, locale and time zone fields are set; the rest stay
		// null or zero.
		if (context == null) return info;

		try {
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			// Example: 1080 by 2340 pixels gives "1080x2340".
			info.resolution = dm.widthPixels + "x" + dm.heightPixels;
			info.density = dm.density;
		} catch (Exception e) {
			LogUtils.w(TAG, "resolution: " + e);
		}
		try {
			info.androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
			LogUtils.w(TAG, "androidId: " + e);
		}
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// getSystemService can return null, which leaves carrier null.
			if (tm != null) info.carrier = tm.getNetworkOperatorName();
		} catch (Exception e) {
			LogUtils.w(TAG, "carrier: " + e);
		}
		// No try block here because getNetworkType catches its own exceptions.
		info.network = getNetworkType(context);
		try {
			info.packageName = context.getPackageName();
			PackageInfo pi = context.getPackageManager().getPackageInfo(info.packageName, 0);
			info.appVersionName = pi.versionName;
			info.appVersionCode = pi.versionCode;
		} catch (Exception e) {
			LogUtils.w(TAG, "package: " + e);
		}
		return info;
	}

	/**
	 * "wifi"、"mobile"、"none"，没有ACCESS_NETWORK_STATE权限时为"unknown"
	 */
	static String getNetworkType(Context context) {
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = cm == null ? null : cm.getActiveNetworkInfo();
			// No active network, or one that is not connected, counts as "none"; every connected
			// type other than Wi-Fi, Ethernet included, is reported as "mobile".
			if (ni == null || !ni.isConnected()) return "none";
			return ni.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
		} catch (Exception e) {
			// A missing permission ends up here, and so does a null context through its
			// NullPointerException.
			return "unknown";
		}
	}

	/**
	 * 没有网络时返回false，无法判断时按有网络处理
	 */
	public static boolean isNetworkAvailable(Context context) {
		return !"none".equals(getNetworkType(context));
	}
}

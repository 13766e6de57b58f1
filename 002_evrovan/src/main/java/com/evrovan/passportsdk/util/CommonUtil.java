/*
 * Helpers for the passport SDK: MD5 hashing and request signing, account-format checks, host app
 * package details, a manifest check for PassportService, and device ids from SogouPlus.
 * getParamsMD5 builds its signature string and hashes it through String2MD5. The version getters
 * share getPackageInfo, which turns any failure into null, so they return "" or 0. The class keeps
 * no state beyond its compiled regex patterns.
 */
package com.evrovan.passportsdk.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.evrovan.passportsdk.service.PassportService;
import com.evrovan.plus.SogouPlus;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * 通用工具
 */
public class CommonUtil {

    /**
     * Needs at least one digit, so an empty string fails.
     */
    private static final Pattern NUMERIC = Pattern.compile("[0-9]+");
    /** 手机号：1开头的11位数字 */
    private static final Pattern PHONE = Pattern.compile("1[0-9]{10}");
    private static final Pattern EMAIL = Pattern.compile("[A-Za-z0-9_.+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)+");
    /** 个性账号：字母、数字、下划线、点、减号，4-32位 */
    private static final Pattern ACCOUNT = Pattern.compile("[A-Za-z0-9_.-]{4,32}");

    /**
     * 32位小写十六进制MD5；字符串按UTF-8编码
     */
    public static String String2MD5(String str) {
        // Null hashes the same as "", giving the MD5 of empty input.
        if (str == null) {
            str = "";
        }
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(str.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Character.forDigit gives lowercase a-f; writing the high nibble first gives two
                // characters per byte, 32 in total for the 16-byte digest.
                sb.append(Character.forDigit((b >> 4) & 0xf, 16));
                sb.append(Character.forDigit(b & 0xf, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5 and UTF-8, so these exceptions are only
            // rethrown unchecked.
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * 参数签名：MD5("k1=v1&k2=v2&...&kn=vn&secret")，按参数放入的顺序
     */
    public static String getParamsMD5(Map<String, String> params, String secret) {
        StringBuilder code = new StringBuilder();
        if (params != null) {
            // Pairs follow the map's iteration order, so the signature depends on what kind of map
            // the caller passes. For example, {a=1, b=2} with secret s hashes "a=1&b=2&s". A null
            // value appends "null", and null params hash just the secret.
            for (Map.Entry<String, String> entry : params.entrySet()) {
                code.append(entry.getKey()).append("=").append(entry.getValue()).append("&");
            }
        }
        code.append(secret);
        return String2MD5(code.toString());
    }

    /**
     * 是否全部由数字组成（空串为false）
     */
    public static boolean isNumeric(String str) {
        return str != null && NUMERIC.matcher(str).matches();
    }

    /**
     * 宿主应用的versionName，取不到时为""
     */
    public static String getAppVersion(Context context) {
        PackageInfo info = getPackageInfo(context);
        // versionName may be absent from the manifest, and then it is null.
        if (info == null || info.versionName == null) {
            return "";
        }
        return info.versionName;
    }

    /**
     * 宿主应用的versionCode，取不到时为0
     */
    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    /**
     * 宿主应用名称，取不到时为""
     */
    public static String getAppName(Context context) {
        try {
            ApplicationInfo info = context.getApplicationInfo();
            CharSequence label = context.getPackageManager().getApplicationLabel(info);
            return label == null ? "" : label.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Flags 0 asks for no extra details. Any exception is printed and gives null, which the
     * callers map to their defaults.
     */
    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 宿主AndroidManifest.xml中是否声明了PassportService
     */
    public static boolean checkPassportServiceConfig(Context context) {
        if (context == null) {
            return false;
        }
        try {
            // The lookup throws NameNotFoundException when the host manifest has no entry for this
            // service component.
            context.getPackageManager().getServiceInfo(
                    new ComponentName(context, PassportService.class), 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * 统计SDK（SogouPlus）的设备标识，随每个通行证请求发送；都没有时返回null
     */
    public static HashMap<String, String> getDeviceInfoFromPlus(Context context) {
        HashMap<String, String> map = new HashMap<String, String>();
        try {
            String udid = SogouPlus.getUdId();
            if (!TextUtils.isEmpty(udid)) {
                map.put("plus_udid", udid);
            }
            String token = SogouPlus.getToken();
            if (!TextUtils.isEmpty(token)) {
                map.put("plus_token", token);
            }
        } catch (Throwable e) {
            // 统计SDK不可用时不带这些参数
            e.printStackTrace();
        }
        // Callers get null rather than an empty map, so they must check for null before merging. A
        // partial map holds only the non-empty ids.
        return map.isEmpty() ? null : map;
    }

    /**
     * 登录账号格式：手机号、邮箱或个性账号
     */
    public static boolean checkAccountFormat(String account) {
        if (TextUtils.isEmpty(account)) {
            return false;
        }
        // Trimming happens after the empty check, so "   " gets past that check but then fails all
        // three patterns, because ACCOUNT needs 4 or more characters from a set without spaces.
        // For example, " abc_1 " trims to "abc_1" and matches ACCOUNT.
        account = account.trim();
        return PHONE.matcher(account).matches()
                || EMAIL.matcher(account).matches()
                || ACCOUNT.matcher(account).matches();
    }
}

/*
 * Stand-in for the China Mobile one-tap login SDK (com.cmic.sso.sdk), which can't be had here.
 * It plays China Mobile's gateway for a subscriber who accepts, without network:
 * - getNetworkType reads the SIM operator (MCC+MNC) and the active network from the device:
 *   operatortype "1" China Mobile, "2" China Unicom, "3" China Telecom, "0" other or none;
 *   networktype "1" mobile data, "2" Wi-Fi, "0" other or none.
 * - getPhoneInfo answers the masked number (securityphone) of the device's line, or of
 *   13800000000 when the number can't be read.
 * - loginAuth answers a token that stands for the same line's number: the app id, a counter and
 *   the number, joined by "_".
 * Both answer on the main thread with resultCode 103000, or with a failure code when the SIM is not
 * China Mobile's or the app id or key is empty.
 */
package com.cmic.sso.sdk.auth;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthnHelper {

    private static final List<String> CMCC_OPERATORS = Arrays.asList("46000", "46002", "46004", "46007", "46008");
    private static final List<String> UNICOM_OPERATORS = Arrays.asList("46001", "46006", "46009");
    private static final List<String> TELECOM_OPERATORS = Arrays.asList("46003", "46005", "46011");

    private static final String DEFAULT_NUMBER = "13800000000";

    private static final int RESULT_OK = 103000;
    private static final int RESULT_INVALID_APP = 102203;
    private static final int RESULT_NOT_CMCC = 200010;

    private static final AtomicInteger sCounter = new AtomicInteger();
    private static AuthnHelper sInstance;

    private final Context mContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private AuthnHelper(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized AuthnHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AuthnHelper(context);
        }
        return sInstance;
    }

    public JSONObject getNetworkType(Context context) {
        JSONObject result = new JSONObject();
        try {
            result.put("operatortype", String.valueOf(operatorType(context)));
            result.put("networktype", String.valueOf(networkType(context)));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /** Answers the token with which the app's server gets the subscriber's number. */
    public void loginAuth(String appId, String appKey, TokenListener listener) {
        JSONObject answer = check(appId, appKey);
        if (answer == null) {
            answer = answer(RESULT_OK, "resultDesc", "success");
            put(answer, "token", "cmcc_token_" + appId + "_" + sCounter.incrementAndGet() + "_" + phoneNumber());
        }
        deliver(listener, answer);
    }

    /** Answers the masked number of the line, for the app to show before asking for the token. */
    public void getPhoneInfo(String appId, String appKey, TokenListener listener) {
        JSONObject answer = check(appId, appKey);
        if (answer == null) {
            answer = answer(RESULT_OK, "resultString", "success");
            String number = phoneNumber();
            put(answer, "securityphone", number.substring(0, 3) + "****" + number.substring(number.length() - 4));
        }
        deliver(listener, answer);
    }

    /** Null when the request can be answered, else the failure answer. */
    private JSONObject check(String appId, String appKey) {
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey)) {
            return failure(RESULT_INVALID_APP, "appId or appKey is empty");
        }
        if (operatorType(mContext) != 1) {
            return failure(RESULT_NOT_CMCC, "the SIM is not a China Mobile one");
        }
        return null;
    }

    private JSONObject failure(int resultCode, String message) {
        JSONObject answer = answer(resultCode, "resultDesc", message);
        put(answer, "resultString", message);
        return answer;
    }

    private JSONObject answer(int resultCode, String messageKey, String message) {
        JSONObject answer = new JSONObject();
        put(answer, "resultCode", String.valueOf(resultCode));
        put(answer, messageKey, message);
        return answer;
    }

    private static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void deliver(final TokenListener listener, final JSONObject answer) {
        if (listener == null) {
            return;
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onGetTokenComplete(answer);
            }
        });
    }

    private static int operatorType(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = tm == null ? null : tm.getSimOperator();
        if (CMCC_OPERATORS.contains(operator)) {
            return 1;
        } else if (UNICOM_OPERATORS.contains(operator)) {
            return 2;
        } else if (TELECOM_OPERATORS.contains(operator)) {
            return 3;
        }
        return 0;
    }

    private static int networkType(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            if (info == null || !info.isConnected()) {
                return 0;
            }
            if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                return 1;
            } else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                return 2;
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        return 0;
    }

    private String phoneNumber() {
        String number = null;
        try {
            TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            number = tm == null ? null : tm.getLine1Number();
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        if (number == null) {
            return DEFAULT_NUMBER;
        }
        number = number.replaceAll("[^0-9]", "");
        if (number.startsWith("86") && number.length() == 13) {
            number = number.substring(2);
        }
        return number.length() >= 7 ? number : DEFAULT_NUMBER;
    }
}

/*
 * Stand-in for the China Telecom account SDK (cn.com.chinatelecom.account.api), which can't be had here.
 * It plays China Telecom's gateway for a subscriber who accepts, without network, answering on
 * the main thread with JSON text:
 * - requestPreCode: {"result":0,"msg":"success","data":{"number":masked number of the device's
 *   line (or of 13300000000 when it can't be read),"expiredTime":seconds,"accessCode":made from
 *   the app key and a counter}}.
 * - requestNetworkAuth: for an access code it gave out and that has not expired, {"result":0,
 *   "msg":"success","responseData":{"accessToken","atExpiresIn","refreshToken","rfExpiresIn",
 *   "openId"}}; the openid is made from the app key, the tokens from the app key and a counter,
 *   and the access token ends with "_" and the line's number, which it stands for.
 * A failure has a non-zero "result" and a "msg": not initialised, SIM not China Telecom's
 * (SIM operator 46003, 46005 or 46011), or an unknown or expired access code.
 */
package cn.com.chinatelecom.account.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class CtAuth {

    private static final String TAG = "CtAuth";
    private static final List<String> TELECOM_OPERATORS = Arrays.asList("46003", "46005", "46011");
    private static final String DEFAULT_NUMBER = "13300000000";

    private static final int RESULT_OK = 0;
    private static final int RESULT_NOT_INITIALISED = 80000;
    private static final int RESULT_NOT_TELECOM = 80001;
    private static final int RESULT_INVALID_ACCESS_CODE = 80002;

    /** Lifetimes in seconds. */
    private static final int ACCESS_CODE_EXPIRES_IN = 600;
    private static final int ACCESS_TOKEN_EXPIRES_IN = 2592000;
    private static final int REFRESH_TOKEN_EXPIRES_IN = 7776000;

    private static final CtAuth sInstance = new CtAuth();

    private final AtomicInteger mCounter = new AtomicInteger();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /** Access codes given out, with their expiry in uptime milliseconds. */
    private final Map<String, Long> mAccessCodes = new HashMap<String, Long>();

    private Context mContext;
    private String mAppKey;
    private TraceLogger mLogger;

    private CtAuth() {
    }

    public static CtAuth getInstance() {
        return sInstance;
    }

    public synchronized void init(Context context, String appKey, String appSecret, TraceLogger logger) {
        mContext = context.getApplicationContext();
        mAppKey = appKey;
        mLogger = logger;
        if (mLogger != null) {
            mLogger.info(TAG, "init appKey=" + appKey);
        }
    }

    public synchronized void requestPreCode(CtSetting setting, ResultListener listener) {
        JSONObject answer = check();
        if (answer == null) {
            String accessCode = "ct_code_" + mAppKey + "_" + mCounter.incrementAndGet();
            mAccessCodes.put(accessCode, SystemClock.uptimeMillis() + ACCESS_CODE_EXPIRES_IN * 1000L);
            String number = phoneNumber();
            JSONObject data = new JSONObject();
            put(data, "number", number.substring(0, 3) + "****" + number.substring(number.length() - 4));
            put(data, "expiredTime", ACCESS_CODE_EXPIRES_IN);
            put(data, "accessCode", accessCode);
            answer = answer(RESULT_OK, "success");
            put(answer, "data", data);
        }
        deliver("requestPreCode", setting, listener, answer);
    }

    public synchronized void requestNetworkAuth(String accessCode, CtSetting setting, ResultListener listener) {
        JSONObject answer = check();
        if (answer == null) {
            Long expiry = mAccessCodes.remove(accessCode);
            if (expiry == null || SystemClock.uptimeMillis() > expiry) {
                answer = answer(RESULT_INVALID_ACCESS_CODE, "unknown or expired access code");
            } else {
                int n = mCounter.incrementAndGet();
                JSONObject data = new JSONObject();
                put(data, "accessToken", "ct_token_" + mAppKey + "_" + n + "_" + phoneNumber());
                put(data, "atExpiresIn", String.valueOf(ACCESS_TOKEN_EXPIRES_IN));
                put(data, "refreshToken", "ct_refresh_" + mAppKey + "_" + n);
                put(data, "rfExpiresIn", String.valueOf(REFRESH_TOKEN_EXPIRES_IN));
                put(data, "openId", "ct_openid_" + mAppKey);
                answer = answer(RESULT_OK, "success");
                put(answer, "responseData", data);
            }
        }
        deliver("requestNetworkAuth", setting, listener, answer);
    }

    /** Null when a request can be answered, else the failure answer. */
    private JSONObject check() {
        if (mContext == null) {
            return answer(RESULT_NOT_INITIALISED, "CtAuth is not initialised");
        }
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null || !TELECOM_OPERATORS.contains(tm.getSimOperator())) {
            return answer(RESULT_NOT_TELECOM, "the SIM is not a China Telecom one");
        }
        return null;
    }

    private static JSONObject answer(int result, String msg) {
        JSONObject answer = new JSONObject();
        put(answer, "result", result);
        put(answer, "msg", msg);
        return answer;
    }

    private static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void deliver(String request, CtSetting setting, final ResultListener listener, JSONObject answer) {
        final String text = answer.toString();
        if (mLogger != null) {
            mLogger.debug(TAG, request + " " + setting + " -> " + text);
        }
        if (listener == null) {
            return;
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onResult(text);
            }
        });
    }

    private String phoneNumber() {
        String number = null;
        try {
            TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            number = tm == null ? null : tm.getLine1Number();
        } catch (SecurityException e) {
            if (mLogger != null) {
                mLogger.warn(TAG, "can't read the line number", e);
            }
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

/*
 * Stand-in for the China Unicom one-tap login SDK (com.sdk.base, com.sdk.mobile), which can't be had here.
 * It plays China Unicom's authorization screen for a subscriber who taps login, without network.
 * openOauthActivityForCode answers on the main thread: onSuccess with code 0 and a token made from
 * the public key and a counter; onFailed with a non-zero code when SDKManager.init was not called
 * or the SIM is not China Unicom's (SIM operator 46001, 46006 or 46009). Each answer comes with
 * the handler of the screen, which the caller closes.
 */
package com.sdk.mobile.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.sdk.base.api.OauthListener;
import com.sdk.base.framework.bean.OauthResultMode;
import com.sdk.base.module.manager.SDKManager;
import com.sdk.mobile.handler.UiOauthHandler;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class UiOauthManager {

    private static final List<String> UNICOM_OPERATORS = Arrays.asList("46001", "46006", "46009");

    private static final int CODE_OK = 0;
    private static final int CODE_NOT_INITIALISED = 1;
    private static final int CODE_NOT_UNICOM = 2;

    private static final AtomicInteger sCounter = new AtomicInteger();
    private static UiOauthManager sInstance;

    private final Context mContext;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private UiOauthManager(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized UiOauthManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new UiOauthManager(context);
        }
        return sInstance;
    }

    public void openOauthActivityForCode(UiConfig uiConfig, final OauthListener listener) {
        if (listener == null) {
            return;
        }
        final UiOauthHandler handler = new UiOauthHandler(uiConfig != null && uiConfig.isShowLoading());
        final OauthResultMode result;
        if (!SDKManager.isInitialized()) {
            result = new OauthResultMode(CODE_NOT_INITIALISED, "SDKManager is not initialised", null);
        } else if (!isUnicomSim()) {
            result = new OauthResultMode(CODE_NOT_UNICOM, "the SIM is not a China Unicom one", null);
        } else {
            result = new OauthResultMode(CODE_OK, "success",
                    "cucc_token_" + SDKManager.getPublicKey() + "_" + sCounter.incrementAndGet());
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (result.getCode() == CODE_OK) {
                    listener.onSuccess(result, handler);
                } else {
                    listener.onFailed(result, handler);
                }
            }
        });
    }

    private boolean isUnicomSim() {
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        return tm != null && UNICOM_OPERATORS.contains(tm.getSimOperator());
    }
}

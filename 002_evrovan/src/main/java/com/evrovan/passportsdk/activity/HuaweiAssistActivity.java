package com.evrovan.passportsdk.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.huawei.hms.api.HuaweiApiAvailability;
import com.evrovan.passportsdk.HuaweiLoginManager;
import com.evrovan.passportsdk.util.Logger;

/**
 * 华为帐号登录的中转页面（无界面，透明主题）
 *
 * HuaweiLoginManager holds only the application context, so the HMS screens are started from here
 * and their results come back to this Activity: the authorization page (startForAuthorization,
 * request code 1001) and the HMS error resolution (startForResolve, request code 1000). Every
 * result goes to HuaweiLoginManager.onActivityResultData with the manager's own listener. The
 * manager closes this page through finishAssist when it reports success or failure; after a
 * resolved error it reconnects and the page stays until then.
 */
public class HuaweiAssistActivity extends Activity {

    private static final String TAG = HuaweiAssistActivity.class.getSimpleName();

    private static final String KEY_TYPE = "type";
    private static final String KEY_INTENT = "intent";
    private static final String KEY_ERROR_CODE = "errorCode";
    private static final String KEY_REQUEST_CODE = "requestCode";

    private static final int TYPE_AUTHORIZATION = 1;
    private static final int TYPE_RESOLVE = 2;

    /** The open instance, closed by finishAssist. */
    private static HuaweiAssistActivity sInstance;

    public static void startForAuthorization(Context context, Intent intent, int requestCode) {
        Intent assist = new Intent(context, HuaweiAssistActivity.class);
        assist.putExtra(KEY_TYPE, TYPE_AUTHORIZATION);
        assist.putExtra(KEY_INTENT, intent);
        assist.putExtra(KEY_REQUEST_CODE, requestCode);
        startAssist(context, assist);
    }

    public static void startForResolve(Context context, int errorCode, int requestCode) {
        Intent assist = new Intent(context, HuaweiAssistActivity.class);
        assist.putExtra(KEY_TYPE, TYPE_RESOLVE);
        assist.putExtra(KEY_ERROR_CODE, errorCode);
        assist.putExtra(KEY_REQUEST_CODE, requestCode);
        startAssist(context, assist);
    }

    private static void startAssist(Context context, Intent assist) {
        // The manager passes its application context.
        if (!(context instanceof Activity)) {
            assist.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(assist);
    }

    public static synchronized void finishAssist() {
        if (sInstance != null) {
            sInstance.finish();
            sInstance = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        synchronized (HuaweiAssistActivity.class) {
            // A new round replaces a page still open from an earlier one.
            if (sInstance != null && sInstance != this) {
                sInstance.finish();
            }
            sInstance = this;
        }
        // After recreation the started HMS screen still returns its result here.
        if (savedInstanceState != null) {
            return;
        }

        Intent intent = getIntent();
        int type = intent.getIntExtra(KEY_TYPE, -1);
        int requestCode = intent.getIntExtra(KEY_REQUEST_CODE, -1);
        Logger.d(TAG, "onCreate type=" + type + ",requestCode=" + requestCode);
        try {
            if (type == TYPE_AUTHORIZATION) {
                Intent authIntent = intent.getParcelableExtra(KEY_INTENT);
                startActivityForResult(authIntent, requestCode);
            } else if (type == TYPE_RESOLVE) {
                int errorCode = intent.getIntExtra(KEY_ERROR_CODE, -1);
                HuaweiApiAvailability.getInstance().resolveError(this, errorCode, requestCode);
            } else {
                finishAssist();
            }
        } catch (Exception e) {
            // The HMS screen could not be started: answered as that screen failing.
            e.printStackTrace();
            onActivityResult(requestCode, RESULT_CANCELED, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.d(TAG, "onActivityResult requestCode=" + requestCode + ",resultCode=" + resultCode);
        HuaweiLoginManager manager = HuaweiLoginManager.peekInstance();
        if (manager == null) {
            finishAssist();
            return;
        }
        // The resolve result is read from data's extras, so an empty Intent stands in for none.
        manager.onActivityResultData(requestCode, resultCode, data == null ? new Intent() : data,
                manager.getUiListener());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        synchronized (HuaweiAssistActivity.class) {
            if (sInstance == this) {
                sInstance = null;
            }
        }
    }
}

/*
 * Bridges a calling activity and the phone-number login screen. The static starter passes the
 * provider type, the phone text and an optional screen class name as extras. onCreate relaunches
 * them to that screen, or to UnionPhoneLoginActivity, for a result. onActivityResult turns the
 * returned resultCode, token and errMsg extras into a call on the listener held by
 * UnionPhoneLoginManager, then finishes.
 */
package com.evrovan.passportsdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.evrovan.passportsdk.PassportConstant;
import com.evrovan.passportsdk.UnionPhoneLoginManager;
import com.evrovan.passportsdk.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class UnionPhoneAssistActivity extends Activity {
    private static final String TAG = UnionPhoneAssistActivity.class.getSimpleName();

    /**
     * Starts this activity for a result under UnionPhoneLoginManager.REQUEST_CODE; onCreate reads
     * back the same extra keys.
     */
    public static void startActivity(Activity activity, int providerType, String usrComponent, String prePhoneScrip) {
        Intent intent = new Intent(activity, UnionPhoneAssistActivity.class);
        intent.putExtra("providerType", providerType);
        intent.putExtra("securityphone", prePhoneScrip);
        intent.putExtra("usrComponent", usrComponent);
        activity.startActivityForResult(intent, UnionPhoneLoginManager.REQUEST_CODE);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A saved state means the system recreated this activity, so the login screen is not
        // launched a second time.
        if (savedInstanceState == null) {
            Intent intent = new Intent();
            Intent getintent = getIntent();
            // A missing extra yields -1, which fails the provider check and is reported as not
            // supported.
            int providerType = getintent.getIntExtra("providerType", -1);
            intent.putExtra("providerType", providerType);
            intent.putExtra("securityphone", getintent.getStringExtra("securityphone"));
            // only provider types 1 and 3 are supported
            if (providerType == UnionPhoneLoginManager.PROVIDER_TYPE_CMCC || providerType == UnionPhoneLoginManager.PROVIDER_TYPE_TELECOM) {
                String comp = getintent.getStringExtra("usrComponent");
                if (!TextUtils.isEmpty(comp)) {
                    try {
                        // usrComponent is a fully qualified class name; if it cannot be loaded,
                        // the default login screen is used so the flow still runs.
                        intent.setClass(this, Class.forName(comp));
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                        intent.setClass(this, UnionPhoneLoginActivity.class);
                    }
                } else {
                    intent.setClass(this, UnionPhoneLoginActivity.class);
                }
                startActivityForResult(intent, UnionPhoneLoginManager.REQUEST_CODE);
            } else {
                if (UnionPhoneLoginManager.getLoginCallBack() != null) {
                    UnionPhoneLoginManager.getLoginCallBack().onFail(PassportConstant.ERR_CODE_UNIONPHONE_AUTH_NOT_SUPPORT, "当前运营商不支持");
                }
                finish();
            }
        } else {
            // Every result is delivered through getLoginCallBack, so with no listener after
            // recreation the activity just closes.
            if (UnionPhoneLoginManager.getLoginCallBack() == null) {
                finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.i(TAG, "[onActivityResult]data=" + data);
        // A null data intent, as when the started screen finished without calling setResult, is
        // reported as an unknown error.
        if (data == null) {
            finish();
            if (UnionPhoneLoginManager.getLoginCallBack() != null) {
                UnionPhoneLoginManager.getLoginCallBack().onFail(PassportConstant.ERR_CODE_UNKNOWN_ERR, "未知错误");
            }
            return;
        }
        // A result carrying thirdLogin=true gets no callback here; only the finish below runs.
        if (!data.getBooleanExtra("thirdLogin", false)) {
            int code = data.getIntExtra("resultCode", -1);
            // 0 is the success code that UnionPhoneLoginActivity.setReturnResult sets alongside a
            // token. Any other code, including the -1 default when the extra is absent, goes to
            // onFail with errMsg.
            if (code == 0) {
                try {
                    JSONObject object = new JSONObject();
                    object.put("token", data.getStringExtra("token"));
                    if (UnionPhoneLoginManager.getLoginCallBack() != null) {
                        UnionPhoneLoginManager.getLoginCallBack().onSuccess(object);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (UnionPhoneLoginManager.getLoginCallBack() != null) {
                        UnionPhoneLoginManager.getLoginCallBack().onFail(PassportConstant.ERR_CODE_JSON_ERR, "JSON异常");
                    }
                }
            } else {
                if (UnionPhoneLoginManager.getLoginCallBack() != null) {
                    UnionPhoneLoginManager.getLoginCallBack().onFail(code, data.getStringExtra("errMsg"));
                }
            }
        }
        // Reached for every non-null result, including the thirdLogin case.
        finish();
    }
}

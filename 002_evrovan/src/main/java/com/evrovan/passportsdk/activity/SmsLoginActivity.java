/*
 * Runs a phone-number-plus-SMS-code login screen and returns the passport user to the Activity
 * that started it. The send button checks the phone and asks RegistManager for a code;
 * sendCodeListener starts a 60-second resend countdown on success, or opens the picture check-code
 * dialog when the server answers ERR_CODE_LOGIN_OFTEN. The login button checks the policy box and
 * the phone and code formats, then posts a signed request whose success sets the result and
 * finishes the page. clientId and clientSecret come from the start Intent, or from the saved state
 * after recreation.
 */
package com.evrovan.passportsdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.evrovan.passportsdk.IResponseUIListener;
import com.evrovan.passportsdk.PassportConstant;
import com.evrovan.passportsdk.PassportInternalConstant;
import com.evrovan.passportsdk.RegistManager;
import com.evrovan.passportsdk.http.PassportRequest;
import com.evrovan.passportsdk.util.CommonUtil;
import com.evrovan.passportsdk.util.Logger;
import com.evrovan.passportsdk.util.MobileUtil;
import com.evrovan.passportsdk.util.ResourceUtil;
import com.evrovan.passportsdk.util.TextWatchUtil;
import com.evrovan.passportsdk.view.PassportDialogCheckCode;
import com.evrovan.passportsdk.view.PassportTextViewWithClean;
import com.evrovan.upd.alex.httprequest.core.HttpRequestConstants;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONObject;

/**
 * 短信验证码登录页面：手机号 + 短信验证码
 *
 * The SMS code is sent through RegistManager.sendSmsCode (20257: a picture check code first, in
 * PassportDialogCheckCode). Login posts phone and code to PASSPORT_URL_SMS_LOGIN; the passport user
 * JSON goes back to the caller as RESULT_OK with the string extra "result", as RegistActivity does.
 * The caller stores it and reports it to its listener.
 */
public class SmsLoginActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = SmsLoginActivity.class.getSimpleName();

    private static final int MSG_TICK = 0;
    /**
     * Trace: set to 60, the first tick shows "(60s)" at once and the label counts down to "(1s)";
     * the next tick finds 0 and enables the button, 60 seconds after the start.
     */
    private static final int COUNTDOWN_SECONDS = 60;

    private String clientId;
    private String clientSecret;
    private RegistManager registManager;
    private PassportTextViewWithClean phoneEdit;
    private PassportTextViewWithClean codeEdit;
    private Button sendCodeButton;
    private Button loginButton;
    private TextWatchUtil textWatchUtil;
    /**
     * Built on the first ERR_CODE_LOGIN_OFTEN and reused afterwards, together with the token made
     * that first time.
     */
    private PassportDialogCheckCode checkCodeDialog;
    /**
     * Shared by the send button and the check-code dialog, so both kinds of send end in the same
     * countdown or error toast.
     */
    private IResponseUIListener sendCodeListener;
    /**
     * Seconds still to show on the send button; the button is enabled again when a tick finds 0.
     */
    private int countdownSeconds = 0;

    /**
     * Opens the page for a result; onCreate reads these two extras.
     */
    public static void start(Activity activity, String clientId, String clientSecret, int requestCode) {
        Intent intent = new Intent(activity, SmsLoginActivity.class);
        intent.putExtra("clientId", clientId);
        intent.putExtra("clientSecret", clientSecret);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Message 0 ticks the resend countdown once a second.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_TICK) {
                String label = getString(ResourceUtil.getStringId(SmsLoginActivity.this,
                        "passport_string_content_regist_retrieve_verifycode_btn"));
                // While seconds remain the button stays disabled and the tick reschedules itself;
                // the first tick that finds 0 stops the chain.
                if (countdownSeconds > 0) {
                    sendCodeButton.setEnabled(false);
                    sendCodeButton.setText(label + "(" + countdownSeconds + "s)");
                    countdownSeconds--;
                    sendEmptyMessageDelayed(MSG_TICK, 1000);
                } else {
                    sendCodeButton.setEnabled(true);
                    sendCodeButton.setText(label);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtil.getLayoutId(this, "passport_activity_sms_login"));
        // Saved state wins over the Intent; onSaveInstanceState writes the same two keys. With
        // neither, both fields stay null.
        Bundle bundle = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        if (bundle != null) {
            clientId = bundle.getString("clientId");
            clientSecret = bundle.getString("clientSecret");
        }
        registManager = RegistManager.getInstance(this, clientId, clientSecret);
        initViews();
        initListeners();
        setPolicyView(clientId);
    }

    private void initViews() {
        setTitleLeftIv(ResourceUtil.getDrawableId(this, "passport_btn_back_normal"), this);
        setTitleTv(getString(ResourceUtil.getStringId(this, "passport_string_title_sms_login")));

        phoneEdit = (PassportTextViewWithClean) findViewById(ResourceUtil.getId(this, "passport_activity_sms_login_phone_et"));
        codeEdit = (PassportTextViewWithClean) findViewById(ResourceUtil.getId(this, "passport_activity_sms_login_code_et"));
        sendCodeButton = (Button) findViewById(ResourceUtil.getId(this, "passport_activity_sms_login_send_btn"));
        loginButton = (Button) findViewById(ResourceUtil.getId(this, "passport_activity_sms_login_login_btn"));

        sendCodeButton.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        // The login button is enabled only while both phone and code have text.
        textWatchUtil = new TextWatchUtil(loginButton, phoneEdit.getEditText(), codeEdit.getEditText());
    }

    private void initListeners() {
        sendCodeListener = new IResponseUIListener() {
            @Override
            public void onSuccess(JSONObject result) {
                hideLoading();
                // A null result comes from a check-code dialog that sent nothing.
                if (result == null) {
                    return;
                }
                Logger.i(TAG, "[sendSmsCode] onSuccess");
                setToastTv(getString(ResourceUtil.getStringId(SmsLoginActivity.this,
                        "passport_string_sms_login_code_sent")));
                // The countdown starts only after the server confirms the send; a failure leaves
                // the button usable.
                startCountdown();
            }

            @Override
            public void onFail(int errCode, String errMsg) {
                hideLoading();
                Logger.i(TAG, "[sendSmsCode] onFail, errCode=" + errCode + ",errMsg=" + errMsg);
                if (errCode == PassportConstant.ERR_CODE_LOGIN_OFTEN) {
                    // A picture check code is needed first; the dialog sends the SMS code itself
                    // and reports back here.
                    if (checkCodeDialog == null) {
                        // An MD5 of the current time in milliseconds, made only when the dialog is
                        // first created.
                        String token = CommonUtil.String2MD5(System.currentTimeMillis() + "");
                        checkCodeDialog = new PassportDialogCheckCode(SmsLoginActivity.this, clientId,
                                clientSecret, getPhone(), token, sendCodeListener);
                    }
                    // The dialog is given the phone as it reads now, not only the one it was built
                    // with.
                    checkCodeDialog.showDialog(getPhone());
                } else {
                    // Every other failure only shows the server's message.
                    setToastTv(errMsg);
                }
            }
        };
    }

    private String getPhone() {
        return phoneEdit.getEditString();
    }

    private void startCountdown() {
        // Removing pending ticks first keeps a resend from running two chains that would each
        // subtract one second per tick.
        handler.removeMessages(MSG_TICK);
        countdownSeconds = COUNTDOWN_SECONDS;
        handler.sendEmptyMessage(MSG_TICK);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ResourceUtil.getId(this, "passport_activity_sms_login_send_btn")) {
            int check = registManager.formatCheck(RegistManager.FormatCheckType.PHONE, getPhone());
            // formatCheck returns 0 for a valid value; a positive value is an error code that
            // getErrorMsg turns into the toast text.
            if (check > 0) {
                setToastTv(registManager.getErrorMsg(check));
                return;
            }
            showLoading();
            registManager.sendSmsCode(RegistManager.AccountType.PHONE, getPhone(), null, null, sendCodeListener);
        } else if (id == ResourceUtil.getId(this, "passport_activity_sms_login_login_btn")) {
            // getPolicyCheckState shows its own toast when unchecked.
            if (!getPolicyCheckState()) {
                return;
            }
            int check = registManager.formatCheck(RegistManager.FormatCheckType.PHONE, getPhone());
            // The code is checked only once the phone is valid, so at most one message is shown.
            if (check == 0) {
                check = registManager.formatCheck(RegistManager.FormatCheckType.VERIFYCODE, codeEdit.getEditString());
            }
            if (check > 0) {
                setToastTv(registManager.getErrorMsg(check));
                return;
            }
            loginBySms(getPhone(), codeEdit.getEditString());
        } else if (id == ResourceUtil.getId(this, "passport_activity_base_title_left_iv")) {
            // The title's back button returns a cancel, which the caller can tell apart from
            // RESULT_OK.
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * 手机号+短信验证码登录，成功时把用户信息返回给调用页
     */
    private void loginBySms(String phone, String smsCode) {
        showLoading();
        PassportRequest request = new PassportRequest(this, PassportInternalConstant.PASSPORT_URL_SMS_LOGIN, HttpRequestConstants.HTTP_POST, 0,
                new IResponseUIListener() {
                    @Override
                    public void onSuccess(JSONObject result) {
                        hideLoading();
                        Logger.i(TAG, "[loginBySms] onSuccess, result=" + result);
                        Intent intent = new Intent();
                        intent.putExtra("result", result.toString());
                        // The caller reads the user JSON from the "result" string extra.
                        setResult(RESULT_OK, intent);
                        finish();
                    }

                    @Override
                    public void onFail(int errCode, String errMsg) {
                        hideLoading();
                        Logger.i(TAG, "[loginBySms] onFail, errCode=" + errCode + ",errMsg=" + errMsg);
                        // An empty server message falls back to the default error text.
                        setToastTv(TextUtils.isEmpty(errMsg) ? PassportConstant.ERROR_MSG_DEFAULT : errMsg);
                    }
                });
        // Insertion order matters: the code signs the entries put before it.
        HashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put("client_id", clientId);
        params.put("instance_id", MobileUtil.getInstanceId(this));
        params.put("mobile", phone);
        params.put("smscode", smsCode);
        // The current time in milliseconds goes into the signed fields.
        params.put("ct", String.valueOf(System.currentTimeMillis()));
        // This put must stay last: an entry added after it would be sent without being covered by
        // the signature.
        params.put("code", CommonUtil.getParamsMD5(params, clientSecret));
        request.setParams(params);
        request.execute();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("clientId", clientId);
        outState.putString("clientSecret", clientSecret);
    }

    @Override
    protected void onPause() {
        super.onPause();
        hideSoftInputMethod();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops pending ticks so they don't update the button of a destroyed page.
        handler.removeMessages(MSG_TICK);
        if (textWatchUtil != null) {
            textWatchUtil.clear();
        }
        // A dialog still showing is dismissed so it isn't left attached to the finished Activity.
        if (checkCodeDialog != null && checkCodeDialog.isShowing()) {
            checkCodeDialog.dismiss();
        }
    }
}

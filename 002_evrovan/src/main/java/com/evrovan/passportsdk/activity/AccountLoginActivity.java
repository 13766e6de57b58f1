/*
 * Runs an account-and-password login screen inside BaseActivity's frame and reports the outcome to
 * a static listener that the caller sets. start passes the client id and secret as extras.
 * onCreate adds the layout to the base content area, wires the four buttons and reads those extras
 * to build the policy line and the login manager. A password login goes through loginByPassword,
 * which can loop through a check-code dialog. Registration and SMS login run in other screens, and
 * their results return through onActivityResult. Each success is stored by saveLogin before the
 * listener hears of it and the screen finishes; back and the title's back icon report a cancel
 * instead.
 */
package com.evrovan.passportsdk.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.evrovan.passportsdk.IResponseUIListener;
import com.evrovan.passportsdk.LoginManagerFactory;
import com.evrovan.passportsdk.PassportConstant;
import com.evrovan.passportsdk.PassportLoginManager;
import com.evrovan.passportsdk.UserInfoManager;
import com.evrovan.passportsdk.util.CommonUtil;
import com.evrovan.passportsdk.util.Logger;
import com.evrovan.passportsdk.util.PreferenceUtil;
import com.evrovan.passportsdk.util.ResourceUtil;
import com.evrovan.passportsdk.util.TextWatchUtil;
import com.evrovan.passportsdk.util.ToastUtil;
import com.evrovan.passportsdk.view.PassportCheckCodeDialog;
import com.evrovan.passportsdk.view.PassportTextViewWithClean;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountLoginActivity extends BaseActivity implements View.OnClickListener{
    private Context context;
    private String clientId;
    private String clientSecret;
    private TextWatchUtil textWatchUtil;
    private static IResponseUIListener loginListener;
    private PassportLoginManager loginManager;

    /**
     * View ids are resolved by name at runtime through ResourceUtil, not taken from compile-time
     * constants, so onClick compares against these stored ints with an if/else chain rather than a
     * switch.
     */
    private int forgetPasswordBtnId;
    private int smsLoginBtnId;
    private int loginBtnId;
    private int registerBtnId;
    private PassportTextViewWithClean accountEdit;
    private PassportTextViewWithClean passwordEdit;
    private TextView forgetPasswordTv;
    private TextView smsLoginTv;
    private Button loginBtn;
    private Button registerBtn;

    /**
     * The extra keys "clientId" and "clientSecret" must match the ones initData reads back.
     */
    public static void start(Activity context, String clientId, String clientSecret) {
        Intent intent = new Intent(context, AccountLoginActivity.class);
        intent.putExtra("clientId",clientId);
        intent.putExtra("clientSecret",clientSecret);
        context.startActivity(intent);
    }

    /**
     * The listener is static and onDestroy nulls it (a screen recreated for a configuration change
     * keeps it), so it must be set again before every launch.
     */
    public static void setLoginListener(IResponseUIListener listener){
        loginListener = listener;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This goes through BaseActivity's override, which adds the inflated layout into the base
        // frame's content area; it works only because super.onCreate has already found that area.
        setContentView(ResourceUtil.getLayoutId(this,"passport_activity_login_account"));
        context = this;
        initViews();
        initData();
    }

    private void initViews() {
        setTitleLeftIv(ResourceUtil.getDrawableId(this,"passport_btn_back_normal"),this);
        setTitleTv(getString(ResourceUtil.getStringId(this,"passport_string_title_login")));

        accountEdit = (PassportTextViewWithClean) findViewById(ResourceUtil.getId(this,"passport_activity_login_ed_account"));
        passwordEdit = (PassportTextViewWithClean) findViewById(ResourceUtil.getId(this,"passport_activity_login_ed_psw"));
        forgetPasswordBtnId = ResourceUtil.getId(this,"passport_activity_login_forget_bt");
        smsLoginBtnId = ResourceUtil.getId(this,"passport_activity_login_sms_login_bt");
        loginBtnId = ResourceUtil.getId(this,"passport_activity_login_login_bt");
        registerBtnId = ResourceUtil.getId(this,"passport_activity_login_register_bt");

        forgetPasswordTv = (TextView) findViewById(forgetPasswordBtnId);
        smsLoginTv = (TextView) findViewById(smsLoginBtnId);
        loginBtn = (Button) findViewById(loginBtnId);
        registerBtn = (Button) findViewById(registerBtnId);

        forgetPasswordTv.setOnClickListener(this);
        smsLoginTv.setOnClickListener(this);
        loginBtn.setOnClickListener(this);
        registerBtn.setOnClickListener(this);

        // Kept in a field so onDestroy can call clear on it.
        textWatchUtil = new TextWatchUtil(loginBtn, accountEdit.getEditText(), passwordEdit.getEditText());
    }

    private void initData() {
        clientId = getIntent().getStringExtra("clientId");
        clientSecret = getIntent().getStringExtra("clientSecret");
        // Needs the base layout's policy check box, which BaseActivity.onCreate has already looked
        // up.
        setPolicyView(clientId);
        loginManager = PassportLoginManager.getInstance(this,clientId,clientSecret);
    }

    @Override
    public void onClick(View v) {
        // Ids from ResourceUtil are not constant expressions, so the branches test them in turn.
        int   viewId = v.getId();

        if (viewId == forgetPasswordBtnId) {
            ResetPasswordActivity.start(this,clientId,clientSecret);
        } else if (viewId == smsLoginBtnId) {
            // request code 102: SMS login
            SmsLoginActivity.start(this, clientId,clientSecret, 102);
        } else if (viewId == registerBtnId) {
            // request code 101: fast register
            RegistActivity.start(this, clientId,clientSecret,101);
        } else if (viewId == loginBtnId) {
            // getPolicyCheckState shows its own toast when the box is unchecked, so this branch
            // needs no else.
            if (getPolicyCheckState()){
                // Only the account's format is checked here; the password is sent as entered.
                if (CommonUtil.checkAccountFormat(accountEdit.getEditString())){
                    // The first attempt sends no check code; the dialog path below supplies both
                    // values on a retry.
                    loginByPassword(null,null);
                } else {
                    ToastUtil.longToast(this, ResourceUtil.getStringId(this,"passport_string_account_not_correct"));
                }
            }
        } else if (viewId == ResourceUtil.getId(this,"passport_activity_base_title_left_iv")) {
            if (loginListener!=null){
                loginListener.onFail(PassportConstant.ERR_CODE_LOGIN_CANCEL,"login cancel");
            }
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        if (loginListener!=null){
            loginListener.onFail(PassportConstant.ERR_CODE_LOGIN_CANCEL,"login cancel");
        }
        super.onBackPressed();
    }

    /**
     * Each call, first or retry, shows the loading overlay and starts a new request; every
     * callback path hides the overlay before doing anything else.
     */
    private void loginByPassword(final String check_code, final String check_code_id) {
        showLoading();
        loginManager.login(accountEdit.getEditString(), passwordEdit.getEditString(), check_code, check_code_id, new IResponseUIListener() {
                @Override
                public void onSuccess(JSONObject result) {
                    hideLoading();
                    Logger.i("AccountLoginActivity", "[loginByPsw] onSuccess, result="+result);
                    // Stored before the listener is told, so the listener can read the saved
                    // login; false because a password login is not a registration.
                    saveLogin(result, false);
                    if (loginListener!=null)
                        loginListener.onSuccess(result);
                    finish();
                }

                @Override
                public void onFail(int errCode, String errMsg) {
                    hideLoading();
                    Logger.i("AccountLoginActivity","[loginByPsw] onFail, errCode="+errCode+",errMsg="+errMsg);
                    // 20257: a check code is required; 20221: the submitted one was wrong (its
                    // dialog is already closed), so the message is shown with a new dialog.
                    if (errCode == PassportConstant.ERR_CODE_LOGIN_OFTEN || errCode == PassportConstant.ERR_CODE_LOGIN_CHECKCODE) {
                        // For example, errCode 20221 shows the server's message and then a fresh
                        // dialog, while 20257 opens the dialog with no toast.
                        if (errCode == PassportConstant.ERR_CODE_LOGIN_CHECKCODE) {
                            ToastUtil.longToast(context, errMsg);
                        }
                        final PassportCheckCodeDialog dialog = new PassportCheckCodeDialog(
                                context, clientId, clientSecret);
                        dialog.setCallBack(new PassportCheckCodeDialog.CheckCodeChangeListener() {
                            @Override
                            public void onSubmit(String check_code, String check_code_id) {
                                // The retry starts before the dialog is cancelled; a wrong code
                                // comes back as 20221 and opens another dialog.
                                loginByPassword(check_code, check_code_id);
                                dialog.cancel();
                            }
                        });
                        dialog.show();
                    } else {
                        // Any other failure only shows the message, so the user stays on the form
                        // and can try again.
                        ToastUtil.longToast(context,errMsg);
                    }
                }
            });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.i("AccountLoginActivity","[onActivityResult] requestCode="+requestCode+", resultCode="+resultCode+", data == null ?"+(data == null));
        // 101 and 102 are the request codes passed to RegistActivity and SmsLoginActivity in
        // onClick; any other result leaves this screen open.
        if ((requestCode == 101 ||
                requestCode == 102)
                && resultCode == Activity.RESULT_OK
                && data != null){
            // The other screen returns its login as a JSON string under "result".
            String result = data.getStringExtra("result");
            try {
                JSONObject json = new JSONObject(result);
                // Tracing the two codes: 101 saves with reg true, as a new account; 102 saves with
                // reg false.
                saveLogin(json, requestCode == 101);
                if (loginListener!=null){
                    loginListener.onSuccess(json);
                }
            } catch (JSONException e) {
                // On a parse failure nothing is saved and the listener is not called, but the
                // screen still finishes below.
                e.printStackTrace();
            }
            finish();
        }
    }

    /**
     * Stores the login (or the new account of a registration) as the logged-in one, as
     * RegistManager does: user info with its sgid, then the sgid and the user info without
     * passport_id and sgid, marked SOGOU. The listener's object is left as it is.
     */
    private void saveLogin(JSONObject result, boolean reg) {
        // A null result stores nothing and returns without touching preferences.
        if (result == null) {
            return;
        }
        try {
            UserInfoManager.getInstance(this).writeUserInfo(result, reg);
            // getString throws if "sgid" is absent; user info has then already been written, but
            // the sgid and the trimmed user info are not stored.
            PreferenceUtil.setSgid(this, result.getString("sgid"));
            // Reparsing the serialized text builds a separate object, so the two removals below
            // leave result unchanged.
            JSONObject userInfo = new JSONObject(result.toString());
            userInfo.remove("passport_id");
            userInfo.remove("sgid");
            PreferenceUtil.setUserinfo(this, userInfo.toString(), LoginManagerFactory.ProviderType.SOGOU.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hides the keyboard whenever the screen leaves the foreground.
        hideSoftInputMethod();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Guarded because textWatchUtil is only set once initViews has run.
        if (textWatchUtil!=null){
            textWatchUtil.clear();
        }
        // A destroy clears the shared listener, including after success or cancel, so callbacks
        // never reach a stale caller; a screen recreated for a configuration change keeps it.
        if (!isChangingConfigurations()) {
            loginListener = null;
        }
    }
}

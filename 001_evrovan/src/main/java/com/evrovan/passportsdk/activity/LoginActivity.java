/*
 * Drives the account-login screen, reading the client id, secret and any remembered account from
 * the static user entity on LoginManagerFactory. It wires the form and three third-party buttons
 * and hands each attempt to a login manager along with one of four response listeners. A password
 * login shows a loading state; on success its JSON result goes to the caller's listener through
 * the shared login manager, a copy is persisted by dealInfo, and the screen closes. A
 * too-frequent-login error opens a check-code dialog that ends the same way, and a registration
 * started for a result follows the same persist-and-notify path. Leaving by back or the title's
 * left icon reports a cancel instead.
 */
package com.evrovan.passportsdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.evrovan.passportsdk.FindPasswordManager;
import com.evrovan.passportsdk.IResponseUIListener;
import com.evrovan.passportsdk.LoginManagerFactory;
import com.evrovan.passportsdk.PassportConstant;
import com.evrovan.passportsdk.PassportLoginManager;
import com.evrovan.passportsdk.RegistManager;
import com.evrovan.passportsdk.SogouLoginManager;
import com.evrovan.passportsdk.log.LogManager;
import com.evrovan.passportsdk.prefs.UserInfoManager;
import com.evrovan.passportsdk.util.CommonUtil;
import com.evrovan.passportsdk.util.PreferenceUtil;
import com.evrovan.passportsdk.util.ResourceUtil;
import com.evrovan.passportsdk.util.ViewUtil;
import com.evrovan.passportsdk.view.PassportDialogCheckCode;
import com.evrovan.passportsdk.view.PassportTextViewWithClean;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements View.OnClickListener, View.OnFocusChangeListener {

	private static final String TAG = LoginActivity.class.getSimpleName();
	private PassportTextViewWithClean mAccountEt;
	private PassportTextViewWithClean mPasswordEt;
	private Button mLoginBtn;
	private TextView mForgetTv;
	private TextView mWeiboTv;
	private TextView mWechatTv;
	private TextView mQQTv;

	/**
	 * Default credentials, replaced in onCreate when LoginManagerFactory.userEntity exists; every
	 * manager call below reads these fields at the moment it runs.
	 */
	private String mClientId = "1100";
	private String mClientSecret = "";

	/**
	 * Request code passed to RegistManager.registOnUI and matched again in onActivityResult.
	 */
	private static final int REQUESTCODE_REGIST = 1;

	private LoginManagerFactory mLoginFactory;

	private IResponseUIListener mPassportListener;
	private IResponseUIListener mWeiboListener;
	private IResponseUIListener mQQListener;
	private IResponseUIListener mWechatListener;

	/**
	 * Uses a plain startActivity, so the caller gets no activity result and learns the outcome
	 * only through the login manager's listener.
	 */
	public static void actionToLoginActivity(Activity activity) {
		Intent intent = new Intent();

		intent.setClass(activity, LoginActivity.class);

		activity.startActivity(intent);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		super.setContentView(ResourceUtil.getLayoutId(this,
				"passport_activity_login"));
		LogManager.getInstance(this).addProduct(TAG, "onCreate.create");
		// userEntity is a static shared with the factory; when it is null the defaults above stay
		// in use.
		if (LoginManagerFactory.userEntity != null) {
			mClientId = LoginManagerFactory.userEntity.getClientId();
			mClientSecret = LoginManagerFactory.userEntity.getClientSecret();
		}
		// Order matters: views must be found before listeners are attached to them, and
		// initComponents fills the account field that initViews looked up.
		initViews();

		initListeners();

		initComponents();
	}

	private void initViews() {

		mAccountEt = (PassportTextViewWithClean) super.findViewById(ResourceUtil
				.getId(this, "passport_activity_login_account_et"));
		mPasswordEt = (PassportTextViewWithClean) super.findViewById(ResourceUtil
				.getId(this, "passport_activity_login_psw_et"));
		mLoginBtn = (Button) super.findViewById(ResourceUtil.getId(this,
				"passport_activity_login_login_btn"));
		mForgetTv = (TextView) super.findViewById(ResourceUtil.getId(this,
				"passport_activity_login_forget_btn"));
		mWeiboTv = (TextView) super.findViewById(ResourceUtil.getId(this,
				"passport_activity_login_weibo_btn"));
		mWechatTv = (TextView) super.findViewById(ResourceUtil.getId(this,
				"passport_activity_login_wechat_btn"));
		mQQTv = (TextView) super.findViewById(ResourceUtil.getId(this,
				"passport_activity_login_qq_btn"));
		// Factory instance reused by the three third-party buttons in onClick.
		mLoginFactory = LoginManagerFactory
				.getInstance(this);

	}

	private void initListeners() {

		mLoginBtn.setOnClickListener(this);
		mForgetTv.setOnClickListener(this);
		mWeiboTv.setOnClickListener(this);
		mWechatTv.setOnClickListener(this);
		mQQTv.setOnClickListener(this);

		// Starts disabled; the text listeners below are given mLoginBtn as the view they control.
		mLoginBtn.setEnabled(false);

		super.setTitleTv(getString(ResourceUtil.getStringId(this,
				"passport_string_title_login")));
		super.setTitleRightTv(
				getString(ResourceUtil.getStringId(this,
						"passport_string_titleright_login")),
				ResourceUtil
						.getDrawableId(this, "passport_activity_login_btn_regist"),
				this);
		super.setTitleLeftIv(
				ResourceUtil.getDrawableId(this, "passport_btn_back"), this);
		
		
		// Both watchers observe the same pair of fields, so a change in either one re-evaluates
		// the button; the account watcher gets 0 while the password watcher gets
		// PassportConstant.LIMIT_SIZE_PSW.
		mAccountEt.addTextChangedListener(ViewUtil.getNewEditTextListener(mAccountEt.getEditText(), new EditText[]{mAccountEt.getEditText(), mPasswordEt.getEditText()},
				new TextView[] { mLoginBtn },0));
		mPasswordEt.addTextChangedListener(ViewUtil.getNewEditTextListener(mPasswordEt.getEditText(), new EditText[]{mAccountEt.getEditText(), mPasswordEt.getEditText()},
				new TextView[] { mLoginBtn },PassportConstant.LIMIT_SIZE_PSW));
		
		// The three third-party listeners share one shape: success forwards the response under its
		// provider type and closes the screen, while failure only logs and leaves the screen open
		// for another try.
		mQQListener = new IResponseUIListener() {

			@Override
			public void onSuccess(JSONObject response) {

				LogManager.getInstance(LoginActivity.this).addProduct(
						TAG,
						"onSuccess"
								+ ".qqListener"
								+ "." + "result");
				SogouLoginManager
						.getInstance(LoginActivity.this, mClientId, mClientSecret)
						.doListenerOnSucc(LoginManagerFactory.ProviderType.QQ, response);
				finish();

			}

			@Override
			public void onFail(int ret, String msg) {

				LogManager.getInstance(LoginActivity.this).addProduct(
						TAG,
						"onFail" + ".qqListener" + "." + "errCode:" + ret
								+ "-errMsg:" + msg);

			}
		};
		
		mWeiboListener = new IResponseUIListener() {

			@Override
			public void onSuccess(JSONObject response) {

				LogManager.getInstance(LoginActivity.this).addProduct(
						TAG,
						"onSuccess"
								+ ".weiboListener"
								+ "." + "result");
				SogouLoginManager
						.getInstance(LoginActivity.this, mClientId, mClientSecret)
						.doListenerOnSucc(LoginManagerFactory.ProviderType.WEIBO, response);
				finish();


			}

			@Override
			public void onFail(int ret, String msg) {

				LogManager.getInstance(LoginActivity.this).addProduct(
						TAG,
						"onFail" + ".weiboListener" + "." + "errCode:" + ret
								+ "-errMsg:" + msg);

			}
		};

		mWechatListener =  new IResponseUIListener() {

			@Override
			public void onSuccess(JSONObject response) {

				LogManager.getInstance(LoginActivity.this).addProduct(
						TAG,
						"onSuccess"
								+ ".wxListener"
								+ "." + "result");
				SogouLoginManager
						.getInstance(LoginActivity.this, mClientId, mClientSecret)
						.doListenerOnSucc(LoginManagerFactory.ProviderType.WECHAT, response);
				finish();
			}

			@Override
			public void onFail(int ret, String msg) {

				LogManager.getInstance(LoginActivity.this).addProduct(
						TAG,
						"onFail" + ".wxListener" + "." + "errCode:" + ret + "-errMsg:"
								+ msg);

			}
		};
		
		mPassportListener = new IResponseUIListener() {

			@Override
			public void onSuccess(final JSONObject response) {

				// Hidden first on both paths so the loading state from the login click never
				// outlives the request.
				hideLoading();
				LogManager.getInstance(LoginActivity.this).addProduct(
						TAG,
						"onSuccess"
								+ ".wxListener"
								+ "." + "result");
				
				// A null response returns with loading hidden but the screen still open and no
				// listener notified.
				if(response == null){
					return;
				}
				
				try {
					// avatarurl is removed before the response is forwarded or copied, so neither
					// the listener nor the stored user info carries it.
					response.remove("avatarurl");
					SogouLoginManager
					.getInstance(LoginActivity.this, mClientId, mClientSecret)
					.doListenerOnSucc(LoginManagerFactory.ProviderType.SOGOU, response);
					
					// dealInfo catches its own exceptions, so a response without sgid still
					// reaches finish(); in that case the user info is written but neither the sgid
					// nor the stored login info is saved.
					dealInfo(new JSONObject(response.toString()));
					finish();
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFail(int ret, String msg) {

				hideLoading();
				LogManager.getInstance(LoginActivity.this).addProduct(
						TAG,
						"onFail" + ".wxListener" + "." + "errCode:" + ret + "-errMsg:"
								+ msg);
				// the login has to be confirmed with a check code
				if (ret == PassportConstant.ERR_CODE_LOGIN_OFTEN) {
					// The token is an MD5 of the current time in milliseconds, giving each dialog
					// a fresh value; the dialog also receives the account and password currently
					// typed.
					String token = CommonUtil.String2MD5(System.currentTimeMillis() + "");
					PassportDialogCheckCode pc = new PassportDialogCheckCode(LoginActivity.this,
							mClientId, mClientSecret, mAccountEt.getEditString(),
							mPasswordEt.getEditString(), token, new IResponseUIListener() {


								@Override
								public void onSuccess(JSONObject response) {
									if(response == null){
										return;
									}
									// As after the login button, dealInfo strips passport_id and
									// sgid from a copy, and the listener gets them.
									try {
										dealInfo(new JSONObject(response.toString()));
									} catch (JSONException e) {
										e.printStackTrace();
									}
									SogouLoginManager
									.getInstance(LoginActivity.this, mClientId, mClientSecret)
									.doListenerOnSucc(LoginManagerFactory.ProviderType.SOGOU, response);
									finish();
									
									
								}

								@Override
								public void onFail(int ret, String msg) {
									if (!TextUtils.isEmpty(msg)) {
										setToastTv(msg + "");
									} else {
										setToastTv(PassportConstant.ERROR_MSG_DEFAULT);
									}
								}

								
								
							});
					pc.show();

				} else {
					// Shows the server message when there is one, otherwise the default error
					// text.
					if (!TextUtils.isEmpty(msg)) {
						setToastTv(msg + "");
					} else {
						setToastTv(PassportConstant.ERROR_MSG_DEFAULT);
					}
				}
			}
		};
	}


	/**
	 * Pre-fills the account field from the shared user entity; nothing happens when the entity is
	 * null or its account is empty.
	 */
	private void initComponents() {

		if (LoginManagerFactory.userEntity != null
				&& !TextUtils.isEmpty(LoginManagerFactory.userEntity
						.getUserAccount())) {
			LogManager.getInstance(this).addProduct(
					TAG,
					"initComponents" + "." + "setAccount"
							+ ":" + LoginManagerFactory.userEntity.getUserAccount());
			mAccountEt.setEditString(LoginManagerFactory.userEntity
					.getUserAccount());

		}

	}

	@Override
	public void onClick(View v) {
		// Ids are looked up by resource name on every click rather than through R constants; the
		// first matching branch wins, and a view matching none is ignored.
		int id = v.getId();
		if (id == ResourceUtil.getId(this,
				"passport_activity_login_forget_btn")) {

			LogManager.getInstance(LoginActivity.this).addProduct(TAG,
					"onClick" + "." + "passport_forgetBtn");
			FindPasswordManager.getInstance(LoginActivity.this, mClientId, mClientSecret).findPswOnUI(null);
		} else if (id == ResourceUtil.getId(this,
				"passport_activity_login_login_btn")) {
			LogManager.getInstance(LoginActivity.this).addProduct(TAG,
					"onClick" + "." + "passport_loginBtn");
			// Loading is shown here and hidden by mPassportListener on both success and failure.
			showLoading();
			// The two null arguments are passed through unchanged, and the result arrives at
			// mPassportListener.
			PassportLoginManager.getInstance(LoginActivity.this, mClientId, mClientSecret).login(mAccountEt
					.getEditString(), mPasswordEt.getEditString(),null,null,mPassportListener);
			
		} else if (id == ResourceUtil.getId(this,
				"passport_activity_login_qq_btn")) {
			LogManager.getInstance(LoginActivity.this).addProduct(TAG,
					"onClick" + "." + "qq_loginBtn");
			// Each click asks the factory for a manager for that provider, passing the shared user
			// entity; the trailing true is passed as is.
			mLoginFactory.createLoginManager(LoginActivity.this,
					LoginManagerFactory.userEntity, LoginManagerFactory.ProviderType.QQ).login(LoginActivity.this, null, mQQListener, true);

		} else if (id == ResourceUtil.getId(this,
				"passport_activity_login_weibo_btn")) {
			LogManager.getInstance(LoginActivity.this).addProduct(TAG,
					"onClick" + "." + "weibo_loginBtn");
			mLoginFactory.createLoginManager(LoginActivity.this,
					LoginManagerFactory.userEntity, LoginManagerFactory.ProviderType.WEIBO).login(
					LoginActivity.this, null, mWeiboListener, true);

		} else if (id == ResourceUtil.getId(this,
				"passport_activity_login_wechat_btn")) {
			LogManager.getInstance(LoginActivity.this).addProduct(TAG,
					"onClick" + "." + "wx_loginBtn");
			mLoginFactory.createLoginManager(LoginActivity.this,
					LoginManagerFactory.userEntity, LoginManagerFactory.ProviderType.WECHAT).login(
					LoginActivity.this, null, mWechatListener, true);

		} else if (id == ResourceUtil.getId(this,
				"passport_activity_base_title_left_iv")) {
			LogManager.getInstance(LoginActivity.this).addProduct(TAG,
					"onClick" + "." + "exitBtn");
			// Closing reports ERR_CODE_LOGIN_CANCEL to the caller's listener and sets
			// RESULT_CANCELED for any activity that started this one for a result.
			SogouLoginManager
					.getInstance(this, mClientId, mClientSecret)
					.doListenerOnFail(
							PassportConstant.ERR_CODE_LOGIN_CANCEL,
							"login cancel");
			setResult(RESULT_CANCELED);
			finish();
		} else if (id == ResourceUtil.getId(LoginActivity.this,
				"passport_activity_base_title_right_tv")) {
			LogManager.getInstance(LoginActivity.this).addProduct(TAG,
					"onClick" + "." + "passport_registBtn");

			// Registration always opens in phone mode, and its result comes back through
			// onActivityResult under REQUESTCODE_REGIST.
			RegistManager.getInstance(LoginActivity.this, mClientId, mClientSecret).registOnUI(RegistManager.AccountType.PHONE, LoginActivity.this,
					REQUESTCODE_REGIST);

		}

	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		int id = v.getId();
		if (id == ResourceUtil.getId(this, "passport_activity_login_account_et")) {
			LogManager.getInstance(LoginActivity.this).addProduct(TAG,
					"onFocusChange" + "." + "accountEditText" + "." + hasFocus);
		} else if (id == ResourceUtil.getId(this, "passport_activity_login_psw_et")) {
			LogManager.getInstance(LoginActivity.this).addProduct(TAG,
					"onFocusChange" + "." + "passwordEditText" + "." + hasFocus);
		}

	}

	@Override
	public void onBackPressed() {
		LogManager.getInstance(LoginActivity.this).addProduct(TAG,"onBackPressed.click");
		// Back is routed through the title's left icon so its click handler runs, giving the same
		// cancel report as tapping it.
		super.getTitleLeftIv().performClick();

	}
	
	/**
	 * Persists a login result and mutates its argument: it writes the full user info, stores sgid,
	 * then strips passport_id and sgid and saves the rest as a string. Example:
	 * {"sgid":"a","passport_id":"b","k":"c"} stores sgid "a" and saves {"k":"c"}. A missing sgid
	 * makes getString throw, which skips both the stripping and the last save.
	 */
	private void dealInfo(JSONObject jObject){
		try {
			UserInfoManager.getInstance(LoginActivity.this).writeUserInfo(jObject);
			
			PreferenceUtil.setSgid(LoginActivity.this,
					jObject.getString("sgid"));
			
			jObject.remove("passport_id");
			jObject.remove("sgid");
			
			String info = jObject.toString();
			// Every login of this screen is an own-account one; recorded for getLastLoginType.
			PreferenceUtil.setUserinfo(this, info, LoginManagerFactory.ProviderType.SOGOU.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case REQUESTCODE_REGIST:
			// Only a successful registration is handled; a cancelled or failed one leaves the
			// login screen open, as does a missing intent or missing extras.
			if (resultCode == RESULT_OK) {
				if(data == null){
					return;
				}
				Bundle bundle = data.getExtras();
				if(bundle == null){
					return;
				}
				try {
					LogManager.getInstance(LoginActivity.this).addProduct(TAG,"onActivityResult.regist.start");
					// The "result" extra is expected to be a JSON string; a non-string, missing or
					// malformed value throws into the catch below and the screen stays open.
					JSONObject jObject = new JSONObject((String) bundle.get("result"));
					// As after the login button, dealInfo strips passport_id and sgid from a copy,
					// and the listener gets them.
					dealInfo(new JSONObject(jObject.toString()));
					// The listener gets the unstripped object, because dealInfo above worked on a
					// copy.
					SogouLoginManager
							.getInstance(LoginActivity.this, mClientId, mClientSecret)
							.doListenerOnSucc(LoginManagerFactory.ProviderType.SOGOU, jObject);
					LogManager.getInstance(LoginActivity.this).addProduct(TAG,"onActivityResult.regist.obj");
					finish();
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;

		default:
			break;
		}
	}
}

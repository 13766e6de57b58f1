package com.evrovan.passportsdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrovan.passportsdk.IResponseUIListener;
import com.evrovan.passportsdk.LoginManagerFactory;
import com.evrovan.passportsdk.PassportConstant;
import com.evrovan.passportsdk.RegistManager;
import com.evrovan.passportsdk.log.LogManager;
import com.evrovan.passportsdk.util.AnimationUtil;
import com.evrovan.passportsdk.util.CommonUtil;
import com.evrovan.passportsdk.util.ResourceUtil;
import com.evrovan.passportsdk.util.ViewUtil;
import com.evrovan.passportsdk.view.PassportDialogCheckCode;
import com.evrovan.passportsdk.view.PassportTextViewWithClean;

import org.json.JSONObject;

/**
 * Three-step phone registration (account, password plus verification code, protocol) held in one
 * activity. Steps are switched by view visibility rather than by separate activities.
 */
public class RegistActivity extends BaseActivity implements View.OnClickListener,
		View.OnFocusChangeListener {
	private static final String TAG = RegistActivity.class.getSimpleName();

	public static final String REGIST_TYPE = "type";
	private static final int CONS_TIME_MIN = 60;

	// 页面标记位
	public static final int PAGE_ACCOUNT = 0;
	public static final int PAGE_PSW = 1;
	public static final int PAGE_PROTOCOL = 2;

	// 页面参数
	private String mClientId;
	private String mClientSecret;

	// 页面控件
	private RelativeLayout mPageAccount;
	private RelativeLayout mPagePsw;
	private RelativeLayout mPageProtocol;

	// 第一个页面的控件
	private PassportTextViewWithClean mAccountEt;
	private Button mAccountBtn;

	// 第二个面的控件
	private PassportTextViewWithClean mPswEt;
	private PassportTextViewWithClean mVerifyCodeEt;
	private Button mRetrieveBtn;
	private Button mAcceptBtn;
	private TextView mReadTv;

	// 第三个页面的控件
	private WebView mProtocolWv;

	// 页面标星位，当前页面
	private int mPageIndex;
	private int mRetrieveDelay = 0;
	private final static int MSG_RETRIEVETIME = 0;
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MSG_RETRIEVETIME:
				if (mRetrieveDelay > 0) {
					mRetrieveDelay--;
					mRetrieveBtn.setEnabled(false);
					mRetrieveBtn.setText(getString(ResourceUtil.getStringId(
							RegistActivity.this,
							"passport_string_content_regist_retrieve_verifycode_btn"))
							+ "(" + mRetrieveDelay + "s)");
					mRetrieveBtn
							.setBackgroundResource(ResourceUtil
									.getColorId(
											RegistActivity.this,
											"passport_color_activity_regist_page_psw_retrieve_btn_disable"));
					// The literal 0 here must equal MSG_RETRIEVETIME, or the countdown stops after
					// one tick. Each tick reposts itself one second later. Starting from
					// CONS_TIME_MIN = 60, the first tick shows "(59s)" and the sixtieth reaches 0,
					// so the button stays disabled for about 60 seconds.
					mHandler.sendEmptyMessageDelayed(0, 1000);
				} else {
					mRetrieveBtn.setEnabled(true);
					mRetrieveBtn.setText(getString(ResourceUtil.getStringId(
							RegistActivity.this,
							"passport_string_content_regist_retrieve_verifycode_btn")));
					mRetrieveBtn
							.setBackgroundResource(ResourceUtil
									.getColorId(
											RegistActivity.this,
											"passport_color_activity_regist_page_psw_retrieve_btn_enable"));
				}
				break;
			}
		}
	};

	// 用户帐号和密码
	private String mAccount;
	private String mPassword;
	private String mVerifyCode;

	// 账号管理
	private RegistManager mRegistManager;

	/**
	 * The extra keys "clientId" and "clientSecret" must match the keys read in onCreate.
	 */
	public static void actionToRegistActivityForResult(Activity fromActivity,
			String clientId, String clientSecret, int requestCode) {
		Intent intent = new Intent();
		intent.setClass(fromActivity, RegistActivity.class);
		intent.putExtra("clientId", clientId);
		intent.putExtra("clientSecret", clientSecret);
		fromActivity.startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(ResourceUtil.getLayoutId(this,
				"passport_activity_regist"));
		LogManager.getInstance(this).addProduct(TAG, "onCreate.create");
		// 初始化注册管理类
		Intent intent = super.getIntent();
		// If the intent carries no extras, the client id and secret stay null and are passed to
		// RegistManager as such.
		if (intent != null) {
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				// 获取传入参数
				mClientId = bundle.getString("clientId");
				mClientSecret = bundle.getString("clientSecret");
			}
			mRegistManager = RegistManager.getInstance(this, mClientId,
					mClientSecret);
		}

		// Order matters. Views must exist before the listeners attach to them, and
		// mVerifyCodeListener and mRegistListener are only assigned in initListeners.
		initViews();
		initAnims();
		initListeners();
		initComponents();
	}

	private void initViews() {
		mPageAccount = (RelativeLayout) super.findViewById(ResourceUtil.getId(
				RegistActivity.this, "passport_activity_regist_page_account"));
		mPagePsw = (RelativeLayout) super.findViewById(ResourceUtil.getId(this,
				"passport_activity_regist_page_psw"));
		mPageProtocol = (RelativeLayout) super.findViewById(ResourceUtil
				.getId(this, "passport_activity_regist_page_protocol"));

		mAccountEt = (PassportTextViewWithClean) super.findViewById(ResourceUtil
				.getId(RegistActivity.this,
						"passport_activity_regist_page_account_et"));
		mAccountBtn = (Button) super.findViewById(ResourceUtil.getId(this,
				"passport_activity_regist_page_account_btn"));

		mPswEt = (PassportTextViewWithClean) super.findViewById(ResourceUtil.getId(this,
				"passport_activity_regist_page_psw_psw_et"));
		mVerifyCodeEt = (PassportTextViewWithClean) super.findViewById(ResourceUtil.getId(this,
				"passport_activity_regist_page_psw_verifycode_et"));
		mRetrieveBtn = (Button) super.findViewById(ResourceUtil.getId(this,
				"passport_activity_regist_page_psw_retrieve_btn"));
		mAcceptBtn = (Button) super.findViewById(ResourceUtil.getId(this,
				"passport_activity_regist_page_psw_accept_btn"));
		mReadTv = (TextView) super.findViewById(ResourceUtil.getId(this,
				"passport_activity_regist_page_psw_read_btn"));

		mProtocolWv = (WebView) super.findViewById(ResourceUtil.getId(this,
				"passport_activity_regist_page_protocol_wv"));
		mProtocolWv.loadUrl("http://www.terms.example/docs/terms.htm");

		// This runs before initAnims(), while the animation arrays are still null. It is allowed
		// only because mPageIndex is still 0, so showAnim(0, 0) matches no branch and touches
		// nothing.
		showPage(PAGE_ACCOUNT);
	}

	private void initListeners() {
		mAccountBtn.setOnClickListener(this);
		mRetrieveBtn.setOnClickListener(this);
		mAcceptBtn.setOnClickListener(this);
		mReadTv.setOnClickListener(this);

		// Both action buttons start disabled. The text watchers below decide when they become
		// enabled.
		mAccountBtn.setEnabled(false);
		mAcceptBtn.setEnabled(false);

		mAccountEt.addTextChangedListener(ViewUtil.getNewEditTextListener(
				mAccountEt.getEditText(),
				new EditText[] { mAccountEt.getEditText() },
				new TextView[] { mAccountBtn }, 11));
		// The accept button watches both the password and verification-code fields, so either edit
		// can change its state.
		mPswEt.addTextChangedListener(ViewUtil.getNewEditTextListener(
				mPswEt.getEditText(),
				new EditText[] { mPswEt.getEditText(),
						mVerifyCodeEt.getEditText() },
				new TextView[] { mAcceptBtn }, 16));
		mVerifyCodeEt
				.addTextChangedListener(ViewUtil.getNewEditTextListener(
						mVerifyCodeEt.getEditText(),
						new EditText[] { mPswEt.getEditText(),
								mVerifyCodeEt.getEditText() },
						new TextView[] { mAcceptBtn },
						0));

		mVerifyCodeListener = new IResponseUIListener() {

			@Override
			public void onSuccess(JSONObject result) {
				LogManager.getInstance(RegistActivity.this).addProduct(TAG,
						"onSuccess.VerifyCodeListener.result");

				LogManager.getInstance(RegistActivity.this).addProduct(TAG,
						"onSuccess().VerifyCodeListener.toPagePsw");

				// 重置验证码重发计时器
				mHandler.removeMessages(MSG_RETRIEVETIME);
				mRetrieveDelay = CONS_TIME_MIN;
				mHandler.sendEmptyMessage(MSG_RETRIEVETIME);
				// Loading is hidden in both outcomes, including resend requests that never showed
				// it.
				hideLoading();
				showPage(PAGE_PSW);
			}

			@Override
			public void onFail(int errCode, final String errMsg) {
				hideLoading();
				LogManager
						.getInstance(RegistActivity.this)
						.addProduct(
								TAG,
								"onSuccess.VerifyCodeListener.errCode:"
										+ errCode + "    errMsg:" + errMsg);

				// 如果需要验证码，跳出
				if (errCode == 20257) {
					String codeId = CommonUtil.String2MD5(System
							.currentTimeMillis() + "");

					PassportDialogCheckCode dialog = new PassportDialogCheckCode(
							RegistActivity.this, mClientId, mClientSecret,
							mAccount, codeId,

							new IResponseUIListener() {

								@Override
								public void onSuccess(JSONObject result) {
									// A null result is ignored, leaving the user on the current
									// page.
									if (result == null) {
										return;
									}

									LogManager
											.getInstance(RegistActivity.this)
											.addProduct(
													TAG,
													"onSuccess.onSuccess.VerifyCodeListener.toPagePsw");

									// 重置验证码重发计时器
									mHandler.removeMessages(MSG_RETRIEVETIME);
									mRetrieveDelay = CONS_TIME_MIN;
									mHandler.sendEmptyMessage(MSG_RETRIEVETIME);

									// 跳转到密码页面
									showPage(PAGE_PSW);
								}

								@Override
								public void onFail(int errCode,
										final String errMsg) {

									if (!TextUtils.isEmpty(errMsg)) {
										RegistActivity.this
												.setToastTv(errMsg + "");
									} else {
										RegistActivity.this
												.setToastTv(PassportConstant.ERROR_MSG_DEFAULT);
									}
								}

							});
					dialog.show();
				} else {

					if (!TextUtils.isEmpty(errMsg)) {
						RegistActivity.this.setToastTv(errMsg + "");
					} else {
						RegistActivity.this
								.setToastTv(PassportConstant.ERROR_MSG_DEFAULT);
					}
				}
			}
		};

		mRegistListener = new IResponseUIListener() {

			@Override
			public void onSuccess(JSONObject result) {
				hideLoading();
				LogManager.getInstance(RegistActivity.this).addProduct(TAG,
						"onSuccess.RegistListener.result");

				// The server result is returned to the caller as a JSON string under "result" with
				// RESULT_OK, and the activity then closes.
				Intent data = new Intent();
				data.putExtra("result", result.toString());
				setResult(RESULT_OK, data);

				RegistActivity.this.finish();
			}

			@Override
			public void onFail(int errCode, String errMsg) {
				hideLoading();
				LogManager.getInstance(RegistActivity.this).addProduct(TAG,
						"onSuccess.RegistListener.errCode:" + errCode
								+ "    errMsg:" + errMsg);

				if (!TextUtils.isEmpty(errMsg)) {
					RegistActivity.this.setToastTv(errMsg);
				} else {
					RegistActivity.this
							.setToastTv(PassportConstant.ERROR_MSG_DEFAULT);
				}
			}
		};
	}

	private AnimationUtil mAnimShowFromRight;
	private AnimationUtil mAnimHideFromRight;
	private AnimationUtil mAnimShowFromLeft;
	private AnimationUtil mAnimHideFromLeft;
	/**
	 * Single-slot holders shared by all four animations. Each transition overwrites them, so a new
	 * transition started before the last one ends changes which view the pending end callback
	 * hides.
	 */
	private View[] mAnimShowView;
	private View[] mAnimHideView;

	private void initAnims() {
		mAnimShowView = new View[1];
		mAnimHideView = new View[1];

		mAnimShowFromRight = new AnimationUtil();
		mAnimShowFromRight.setTranslate(
				getResources().getDisplayMetrics().widthPixels, 0, 0, 0);
		mAnimShowFromRight.setDuration(300);

		mAnimHideFromRight = new AnimationUtil();
		mAnimHideFromRight.setTranslate(0, 0, -getResources()
				.getDisplayMetrics().widthPixels, 0);
		mAnimHideFromRight.setDuration(300);

		mAnimShowFromLeft = new AnimationUtil();
		mAnimShowFromLeft.setTranslate(-getResources().getDisplayMetrics().widthPixels,
				0, 0, 0);
		mAnimShowFromLeft.setDuration(300);

		mAnimHideFromLeft = new AnimationUtil();
		mAnimHideFromLeft.setTranslate(0, 0,
				getResources().getDisplayMetrics().widthPixels, 0);
		mAnimHideFromLeft.setDuration(300);

		mAnimShowFromRight
				.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						if (mAnimShowView != null && mAnimShowView.length > 0) {
							// Shown views become visible when their slide starts, and hidden views
							// become invisible only when their slide ends, so both are drawn
							// during the 300 ms.
							mAnimShowView[0].setVisibility(View.VISIBLE);
						}
					}

					@Override
					public void onAnimationEnd(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}
				});

		mAnimHideFromRight
				.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						if (mAnimHideView != null && mAnimHideView.length > 0) {
							mAnimHideView[0].setVisibility(View.INVISIBLE);
						}
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}
				});

		mAnimShowFromLeft
				.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
						if (mAnimShowView != null && mAnimShowView.length > 0) {
							mAnimShowView[0].setVisibility(View.VISIBLE);
						}
					}

					@Override
					public void onAnimationEnd(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}
				});

		mAnimHideFromLeft
				.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						if (mAnimHideView != null && mAnimHideView.length > 0) {
							mAnimHideView[0].setVisibility(View.INVISIBLE);
						}
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}
				});

	}

	private void initComponents() {
		// 如果已有登录帐号，预先填入帐号输入框
		if (LoginManagerFactory.userEntity != null
				&& !TextUtils.isEmpty(LoginManagerFactory.userEntity.getUserAccount())) {
			LogManager.getInstance(RegistActivity.this).addProduct(
					TAG,
					"initComponents.setAccount:"
							+ LoginManagerFactory.userEntity.getUserAccount());
			mAccountEt.setEditString(LoginManagerFactory
					.userEntity.getUserAccount());
		}
	}

	/**
	 * 页面动画
	 * 
	 * @param oldPage
	 * @param newPage
	 */
	private void showAnim(int oldPage, int newPage) {
		// Moving forward (account to password, password to protocol) slides pages in from the
		// right. Moving back slides them in from the left. On a screen 1080 pixels wide, the
		// incoming page starts at x = 1080 (or -1080) and reaches 0 in 300 ms.
		if (oldPage == PAGE_ACCOUNT && newPage == PAGE_PSW) {
			mAnimShowView[0] = mPagePsw;
			mAnimHideView[0] = mPageAccount;

			mAnimHideView[0].setAnimation(mAnimHideFromRight);
			mAnimShowView[0].setAnimation(mAnimShowFromRight);

			mAnimHideView[0].startAnimation(mAnimHideFromRight);
			mAnimShowView[0].startAnimation(mAnimShowFromRight);
		} else if (oldPage == PAGE_PSW && newPage == PAGE_ACCOUNT) {
			mAnimShowView[0] = mPageAccount;
			mAnimHideView[0] = mPagePsw;

			mAnimHideView[0].setAnimation(mAnimHideFromLeft);
			mAnimShowView[0].setAnimation(mAnimShowFromLeft);

			mAnimHideView[0].startAnimation(mAnimHideFromLeft);
			mAnimShowView[0].startAnimation(mAnimShowFromLeft);
		} else if (oldPage == PAGE_PSW && newPage == PAGE_PROTOCOL) {
			mAnimShowView[0] = mPageProtocol;
			mAnimHideView[0] = mPagePsw;

			mAnimHideView[0].setAnimation(mAnimHideFromRight);
			mAnimShowView[0].setAnimation(mAnimShowFromRight);

			mAnimHideView[0].startAnimation(mAnimHideFromRight);
			mAnimShowView[0].startAnimation(mAnimShowFromRight);
		} else if (oldPage == PAGE_PROTOCOL && newPage == PAGE_PSW) {
			mAnimShowView[0] = mPagePsw;
			mAnimHideView[0] = mPageProtocol;

			mAnimHideView[0].setAnimation(mAnimHideFromLeft);
			mAnimShowView[0].setAnimation(mAnimShowFromLeft);

			mAnimHideView[0].startAnimation(mAnimHideFromLeft);
			mAnimShowView[0].startAnimation(mAnimShowFromLeft);
		}
	}

	/**
	 * 切换显示页
	 * 
	 * @param pageIndex
	 */
	private void showPage(int pageIndex) {
		int oldPageIndex = mPageIndex;
		if (pageIndex == PAGE_ACCOUNT) {
			mPageIndex = PAGE_ACCOUNT;
			mPageAccount.setVisibility(View.VISIBLE);
			mPagePsw.setVisibility(View.INVISIBLE);
			mPageProtocol.setVisibility(View.INVISIBLE);

			super.setTitleLeftIv(ResourceUtil.getDrawableId(this,
					"passport_btn_back"), this);
			super.setTitleTv(getString(ResourceUtil.getStringId(this,
					"passport_string_title_regist_page1")));
		} else if (pageIndex == PAGE_PSW) {
			mPageIndex = PAGE_PSW;
			mPageAccount.setVisibility(View.INVISIBLE);
			mPagePsw.setVisibility(View.VISIBLE);
			mPageProtocol.setVisibility(View.INVISIBLE);

			super.setTitleLeftIv(ResourceUtil.getDrawableId(this,
					"passport_btn_back"), this);
			super.setTitleTv(getString(ResourceUtil.getStringId(this,
					"passport_string_title_regist_page2")));
		} else if (pageIndex == PAGE_PROTOCOL) {
			mPageIndex = PAGE_PROTOCOL;
			mPageAccount.setVisibility(View.INVISIBLE);
			mPagePsw.setVisibility(View.INVISIBLE);
			mPageProtocol.setVisibility(View.VISIBLE);

			super.setTitleLeftIv(ResourceUtil.getDrawableId(this,
					"passport_btn_back"), this);
			super.setTitleTv(getString(ResourceUtil.getStringId(this,
					"passport_string_title_regist_page3")));
		}

		// When the old and new index are equal, or the pair is not one of the four listed
		// transitions, no animation runs and the visibility set above takes effect at once.
		showAnim(oldPageIndex, mPageIndex);
	}

	/**
	 * 回退事件
	 */
	@Override
	public void onBackPressed() {
		// 退出注册过程
		if (mPageIndex == PAGE_ACCOUNT) {
			LogManager.getInstance(this).addProduct(TAG, "onBackPressed.exit");
			// Leaving without setResult returns the activity default, RESULT_CANCELED, to the
			// caller.
			super.finish();
		} else if (mPageIndex == PAGE_PSW) {
			LogManager.getInstance(this).addProduct(TAG,
					"onBackPressed.toPageAccount");
			showPage(PAGE_ACCOUNT);
		} else if (mPageIndex == PAGE_PROTOCOL) {
			LogManager.getInstance(this).addProduct(TAG,
					"onBackPressed.toPagePsw");
			showPage(PAGE_PSW);
		}
	}

	@Override
	protected void onDestroy() {
		// Drops any queued countdown tick so the handler never updates the retrieve button after
		// the activity is destroyed.
		mHandler.removeMessages(MSG_RETRIEVETIME);
		super.onDestroy();
	}

	/**
	 * 按钮点击触发事件
	 */
	@Override
	public void onClick(View v) {

		int id = v.getId();

		// 获取验证码按钮事件
		if (id == ResourceUtil.getId(RegistActivity.this,
				"passport_activity_regist_page_account_btn")) {
			LogManager.getInstance(this).addProduct(TAG, "onClick.getVerifyCodeBtn");

			Editable account = mAccountEt.getEditText().getEditableText();
			if (account == null) {
				return;
			}

			// 帐号名基础格式检查（长度 等）
			int errCode = mRegistManager.formatCheck(RegistManager.FormatCheckType.PHONE,
					account.toString());
			// Any positive code from formatCheck is a format error. Zero or below passes.
			if (errCode > 0) {
				// 帐号名不符合格式
				String errMsg = mRegistManager.getErrorMsg(errCode);
				if (!TextUtils.isEmpty(errMsg)) {
					this.setToastTv(errMsg);
				} else {
					this.setToastTv(PassportConstant.ERROR_MSG_DEFAULT);
				}
				return;
			}
			// The account is stored only after it passes the check. The resend button later reuses
			// this stored value, not the current field text.
			mAccount = account.toString();
			super.showLoading();
			mRegistManager.getVerifyCode(RegistManager.AccountType.PHONE, mAccount, null, null,
					mVerifyCodeListener);
		}
		// 重新发送验证码事件
		else if (id == ResourceUtil.getId(this,
				"passport_activity_regist_page_psw_retrieve_btn")) {
			LogManager.getInstance(this).addProduct(TAG, "onClick.retrieveVerifyCodeBtn");
			// No loading indicator is shown for a resend, but the listener still calls
			// hideLoading.
			mRegistManager.getVerifyCode(RegistManager.AccountType.PHONE, mAccount, null, null,
					mVerifyCodeListener);
		}
		// 注册事件
		else if (id == ResourceUtil.getId(this,
				"passport_activity_regist_page_psw_accept_btn")) {
			LogManager.getInstance(this).addProduct(TAG, "onClick.registBtn");
			int errCode = 0;

			// 获取密码
			Editable password = mPswEt.getEditText().getEditableText();
			if (password == null) {
				return;
			}
			// Password is checked before the verification code. The first failure shows its
			// message and stops the request.
			errCode = mRegistManager.formatCheck(RegistManager.FormatCheckType.PASSWORD,
					password.toString());
			if (errCode > 0) {
				String errMsg = mRegistManager.getErrorMsg(errCode);
				this.setToastTv(errMsg);
				return;
			}
			mPassword = password.toString();

			// 获取验证码
			Editable verifyCode = mVerifyCodeEt.getEditText().getEditableText();
			if (verifyCode == null) {
				return;
			}
			errCode = mRegistManager.formatCheck(RegistManager.FormatCheckType.VERIFYCODE,
					verifyCode.toString());
			if (errCode > 0) {
				String errMsg = mRegistManager.getErrorMsg(errCode);
				this.setToastTv(errMsg);
				return;
			}
			mVerifyCode = verifyCode.toString();

			// 注册事件
			super.showLoading();
			mRegistManager.regist(RegistManager.AccountType.PHONE, mAccount, mPassword, mVerifyCode,
					mRegistListener);
		}
		// 阅读相应协议
		else if (id == ResourceUtil.getId(this,
				"passport_activity_regist_page_psw_read_btn")) {
			LogManager.getInstance(this).addProduct(TAG, "onClick.toPageProtocol");
			showPage(PAGE_PROTOCOL);
		}
		// 界面跳转退出按钮
		else if (id == ResourceUtil.getId(this,
				"passport_activity_base_title_left_iv")) {
			// The title back button mirrors onBackPressed: it exits from the account page and
			// otherwise steps back one page.
			if (mPageIndex == PAGE_ACCOUNT) {
				// 退出注册过程
				LogManager.getInstance(this).addProduct(TAG,
						"onClick.exitBtn.toExit");
				setResult(RESULT_CANCELED);
				super.finish();
			} else if (mPageIndex == PAGE_PSW) {
				LogManager.getInstance(this).addProduct(TAG,
						"onClick.exitBtn.toPageAccount");
				showPage(PAGE_ACCOUNT);
			} else if (mPageIndex == PAGE_PROTOCOL) {
				LogManager.getInstance(this).addProduct(TAG,
						"onClick.exitBtn.toPagePsw");
				showPage(PAGE_PSW);
			}
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		int id = v.getId();
		if (id == ResourceUtil.getId(this,
				"passport_activity_regist_page_account_et")) {
			LogManager.getInstance(this).addProduct(TAG,
					"onFocusChange.accountEditText." + hasFocus);
		} else if (id == ResourceUtil.getId(this,
				"passport_activity_regist_page_psw_psw_et")) {
			LogManager.getInstance(this).addProduct(TAG,
					"onFocusChange.passwordEditText." + hasFocus);
		} else if (id == ResourceUtil.getId(this,
				"passport_activity_regist_page_psw_verifycode_et")) {
			LogManager.getInstance(this).addProduct(TAG,
					"onFocusChange().verifyCodeEditText." + hasFocus);
		}
	}

	/**
	 * Assigned in initListeners and used by onClick, so clicks before that would see null.
	 */
	private IResponseUIListener mVerifyCodeListener;
	private IResponseUIListener mRegistListener;

}

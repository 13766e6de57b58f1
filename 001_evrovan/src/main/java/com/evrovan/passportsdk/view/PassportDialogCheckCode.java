/*
 * A captcha dialog used in the login and phone-registration flows. It shows a check-code image
 * fetched with the stored token, takes the user's answer, and resends the login or
 * verification-code request with that answer. Which constructor is used fixes the mode through
 * flagFrom. onCreate must build the views, then the animations, then the listeners, before it
 * loads the first image. A wrong-check-code reply keeps the dialog open with an in-dialog toast
 * that a Handler hides three seconds later. Success or any other failure goes to the caller's
 * listener and cancels the dialog.
 */
package com.evrovan.passportsdk.view;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrovan.passportsdk.IResponseUIListener;
import com.evrovan.passportsdk.PassportConstant;
import com.evrovan.passportsdk.PassportLoginManager;
import com.evrovan.passportsdk.RegistManager;
import com.evrovan.passportsdk.activity.BaseActivity;
import com.evrovan.passportsdk.http.ImageDownloaderListener;
import com.evrovan.passportsdk.util.AnimationUtil;
import com.evrovan.passportsdk.util.ResourceUtil;
import com.evrovan.passportsdk.util.ViewUtil;

import org.json.JSONObject;

public class PassportDialogCheckCode extends Dialog implements View.OnClickListener {

	private BaseActivity mActivity;
	private PassportTextViewWithClean mInputEt;
	private ImageView mCheckCodeIv;
	private TextView mReplaceTv;
	private TextView mCommitTv;
	private TextView mCancelTv;

	// Toast：文字
	private TextView mToastTv;
	// Toast：整体
	private RelativeLayout mToast;
	// Toast：出现消失动画
	private AnimationUtil animShow, animHide;

	/**
	 * Passed unchanged to PassportLoginManager or RegistManager on each request.
	 */
	private String mClientId, mClientSecret;
	private String mAccount;
	private String mPassword;
	/**
	 * Passed with both the image fetch and the submit request.
	 */
	private String mToken;

	private static final int FROM_REGIST = 0;
	private static final int FROM_LOGIN = 1;

	/**
	 * -1 until a constructor runs. Each constructor sets FROM_REGIST or FROM_LOGIN, and the commit
	 * branch of onClick sends nothing for any other value.
	 */
	private int flagFrom = -1;

	private IResponseUIListener mListener;

	/**
	 * Registration mode: no password is kept, and submit asks RegistManager for a phone
	 * verification code.
	 */
	public PassportDialogCheckCode(BaseActivity activity, String clientId, String clientSecret, String account,
			String token, IResponseUIListener listener) {
		super(activity);
		mActivity = activity;
		mClientId = clientId;
		mClientSecret = clientSecret;
		mAccount = account;
		mToken = token;
		mListener = listener;
		flagFrom = FROM_REGIST;
	}

	/**
	 * Login mode: the password is kept so that submit can repeat the full login together with the
	 * check code.
	 */
	public PassportDialogCheckCode(BaseActivity activity, String clientId, String clientSecret, String account,
			String psw, String token, IResponseUIListener listener) {
		super(activity);
		mActivity = activity;
		mClientId = clientId;
		mClientSecret = clientSecret;
		mAccount = account;
		mPassword = psw;
		mToken = token;
		mListener = listener;
		flagFrom = FROM_LOGIN;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because Android rejects window features requested after
		// the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(ResourceUtil.getLayoutId(getContext(), "passport_dialog_checkcode"));
		initViews();
		// Must precede initListeners, which sets listeners on animShow and animHide and would
		// otherwise hit null.
		initComponents();
		initListeners();
		// Runs after initListeners so that the click reaches onClick and loads the first image.
		mReplaceTv.performClick();
	}

	private void initViews() {
		mToast = (RelativeLayout) super.findViewById(ResourceUtil.getId(getContext(),
				"passport_dialog_checkcode_toast"));
		mInputEt = (PassportTextViewWithClean) super.findViewById(ResourceUtil.getId(getContext(),
				"passport_dialog_checkcode_et"));
		mCheckCodeIv = (ImageView) super.findViewById(ResourceUtil.getId(getContext(),
				"passport_dialog_checkcode_iv"));
		mReplaceTv = (TextView) super.findViewById(ResourceUtil.getId(getContext(),
				"passport_dialog_checkcode_change_tv"));
		mCommitTv = (TextView) super.findViewById(ResourceUtil.getId(getContext(),
				"passport_dialog_checkcode_commit"));
		mCancelTv = (TextView) super.findViewById(ResourceUtil.getId(getContext(),
				"passport_dialog_checkcode_cancel"));
		mToastTv = (TextView) super.findViewById(ResourceUtil.getId(getContext(),
				"passport_dialog_checkcode_toast_tv"));
	}

	private void initListeners() {
		// 控件监听
		mReplaceTv.setOnClickListener(this);
		mCommitTv.setOnClickListener(this);
		mCancelTv.setOnClickListener(this);
		mCheckCodeIv.setOnClickListener(this);
		// 默认禁用按钮
		mCommitTv.setEnabled(false);
		// 动画监听
		animShow.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				// The toast is made visible as the fade-in starts and set INVISIBLE when the
				// fade-out ends.
				mToast.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});
		animHide.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				mToast.setVisibility(View.INVISIBLE);
			}
		});
		// 文字监听
		mInputEt.addTextChangedListener(ViewUtil.getNewEditTextListener(
				mInputEt.getEditText(),// 当前输入框
				new EditText[] { mInputEt.getEditText() },// 关联必须有文字的输入框数组
				new TextView[] { mCommitTv },// 关联按钮数组
				0));// 输入无限制
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == ResourceUtil.getId(getContext(), "passport_dialog_checkcode_change_tv")) {// 更换验证码
			changeImage();
		} else if (v.getId() == ResourceUtil.getId(getContext(), "passport_dialog_checkcode_iv")) {// 更换验证码
			changeImage();
		} else if (v.getId() == ResourceUtil.getId(getContext(), "passport_dialog_checkcode_commit")) {// 提交
			// The loading indicator is hidden in both callbacks below, so every reply clears it.
			mActivity.showLoading();
			if (flagFrom == FROM_LOGIN) {
				PassportLoginManager
						.getInstance(getContext(), mClientId, mClientSecret)
						.login(mAccount, mPassword, mInputEt.getEditString(), mToken,
								new IResponseUIListener() {
									@Override
									public void onSuccess(JSONObject obj) {
										mActivity.hideLoading();
										mListener.onSuccess(obj);
										PassportDialogCheckCode.this.cancel();
									}

									@Override
									public void onFail(int errCode, String errMsg) {
										mActivity.hideLoading();
										// 验证码错误：留在对话框内提示
										if (errCode == PassportConstant.ERR_CODE_LOGIN_CHECKCODE) {
											// The concatenation yields a non-null String even when
											// errMsg is null. The dialog stays open so the user
											// can retry or load a new image.
											setToastTv(errMsg + "");
										} else {
											mListener.onFail(errCode, errMsg);
											// Any other error is handed to the caller and ends the
											// dialog. cancel() also fires any OnCancelListener set
											// on this dialog.
											PassportDialogCheckCode.this.cancel();
										}
									}
								});
			} else if (flagFrom == FROM_REGIST) {
				// Sends the typed check code and the token with the phone account mAccount.
				RegistManager
						.getInstance(getContext(), mClientId, mClientSecret)
						.getVerifyCode(RegistManager.AccountType.PHONE, mAccount, mInputEt.getEditString(), mToken,
								new IResponseUIListener() {
									@Override
									public void onSuccess(JSONObject obj) {
										mActivity.hideLoading();
										mListener.onSuccess(obj);
										PassportDialogCheckCode.this.cancel();
									}

									@Override
									public void onFail(int errCode, String errMsg) {
										mActivity.hideLoading();
										// 验证码错误：留在对话框内提示
										if (errCode == PassportConstant.ERR_CODE_LOGIN_CHECKCODE) {
											setToastTv(errMsg + "");
										} else {
											mListener.onFail(errCode, errMsg);
											PassportDialogCheckCode.this.cancel();
										}
									}
								});
			}

		} else if (v.getId() == ResourceUtil.getId(getContext(), "passport_dialog_checkcode_cancel")) {// 取消
			// Uses cancel() rather than dismiss(), so any cancel listener set on the dialog runs.
			cancel();
		}
	}

	/**
	 * Shows the dialog for this account, so one dialog can be reused as the account changes. The
	 * first show loads an image in onCreate; a later show clears the input and loads a new one.
	 */
	public void showDialog(String account) {
		mAccount = account;
		// mReplaceTv is set only in onCreate, which runs on the first show(), so it must be read
		// before show(). Example: on the first call created is false and onCreate loads the image.
		// On a later call it is true, so the old answer is cleared and a new image is fetched.
		boolean created = mReplaceTv != null;
		show();
		if (created) {
			mInputEt.setEditString("");
			changeImage();
		}
	}

	private void changeImage() {
		// Each call fetches a new image for the same token. A failure or a null result leaves the
		// previous image in place.
		mActivity.showLoading();
		PassportLoginManager.getInstance(getContext(), mClientId, mClientSecret).getCheckCode(mToken,
				new ImageDownloaderListener() {
					@Override
					public void onSucc(Object obj) {
						mActivity.hideLoading();
						if (obj != null) {
							Bitmap bitmap = (Bitmap) obj;
							mCheckCodeIv.setImageBitmap(bitmap);
						}
					}

					@Override
					public void onFail(int code, String msg) {
						mActivity.hideLoading();
					}
				});
	}

	private void initComponents() {
		// 错误Toast动画显示
		animShow = new AnimationUtil();
		animShow.setAlpha(0f, 1f);
		// Fades last 1000 ms. With the 3000 ms delay in setToastTv, the fade-out starts three
		// seconds after the fade-in starts.
		animShow.setDuration(1000);
		// 错误Toast动画隐藏
		animHide = new AnimationUtil();
		animHide.setAlpha(1f, 0f);
		animHide.setDuration(1000);
	}

	public void setToastTv(String text) {
		mToastTv.setText(text);
		showToastTv();
		// A hide queued by an earlier error is dropped, so this message stays its full time.
		mHandler.removeMessages(MSG_HIDE_TOAST);
		// Example: errors at 0 s and 2 s hide the toast at 5 s, not at 3 s.
		mHandler.sendEmptyMessageDelayed(MSG_HIDE_TOAST, 3000);
	}

	private static final int MSG_HIDE_TOAST = 1;
	/**
	 * A no-argument Handler binds to the Looper of the thread that builds the dialog. The dialog
	 * must therefore be constructed on a Looper thread, such as the UI thread, and the hide runs
	 * there.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_HIDE_TOAST:
				hideToastTv();
				break;
			default:
				break;
			}
		}
	};

	private void hideToastTv() {
		// Starting a new animation replaces any fade still running on the toast, so an error
		// arriving during a fade-out shows the toast again.
		mToast.setAnimation(animHide);
		mToast.startAnimation(animHide);
	}

	private void showToastTv() {
		mToast.setAnimation(animShow);
		mToast.startAnimation(animShow);
	}

}

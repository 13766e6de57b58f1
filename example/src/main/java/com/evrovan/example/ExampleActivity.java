package com.evrovan.example;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrovan.passportsdk.ILoginManager;
import com.evrovan.passportsdk.IResponseUIListener;
import com.evrovan.passportsdk.LoginManagerFactory;
import com.evrovan.passportsdk.entity.UserEntity;

import org.json.JSONObject;

/**
 * The example host app: it creates the SDK through LoginManagerFactory as a host app does, logs in
 * with the SDK's own accounts (ProviderType.SOGOU, which opens the SDK's login screen), shows the
 * user info once logged in, and logs out from its button. The results are kept in static fields
 * for the launcher (src/test/java/com/evrovan/example/ExampleRun.java).
 */
public class ExampleActivity extends Activity implements View.OnClickListener {

	private static final String TAG = ExampleActivity.class.getSimpleName();

	// The host's ids with the passport; the SDK sends them with every request.
	public static final String CLIENT_ID = "1120";
	public static final String CLIENT_SECRET = "example_client_secret";
	// The providers the SDK's login screen offers besides the own accounts.
	public static final String WECHAT_APP_ID = "wx0123456789abcdef";
	public static final String QQ_APP_ID = "100000001";
	public static final String WEIBO_APP_KEY = "1000000001";
	public static final String WEIBO_REDIRECT_URL = "http://127.0.0.1/weibo/callback";

	/** The login listener's answer: the success object, or the failure code and message. */
	public static volatile JSONObject loginResult;
	public static volatile int loginErrCode;
	public static volatile String loginErrMsg;
	/** getUserInfo's answer after the login (success object or failure text). */
	public static volatile JSONObject userInfo;
	public static volatile String userInfoErr;
	/** Set once logout has run, with getUserInfo's answer afterwards. */
	public static volatile boolean loggedOut;
	public static volatile String afterLogout;

	private ILoginManager mLoginManager;
	private TextView mStatusTv;
	private Button mLogoutBtn;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		mStatusTv = new TextView(this);
		mLogoutBtn = new Button(this);
		mLogoutBtn.setText("Log out");
		mLogoutBtn.setEnabled(false);
		mLogoutBtn.setOnClickListener(this);
		root.addView(mStatusTv);
		root.addView(mLogoutBtn);
		setContentView(root);

		UserEntity userEntity = new UserEntity();
		userEntity.setClientId(CLIENT_ID);
		userEntity.setClientSecret(CLIENT_SECRET);
		userEntity.setWeChatMobileAppId(WECHAT_APP_ID);
		userEntity.setWeChatWapAppId(WECHAT_APP_ID);
		userEntity.setQqMobileAppId(QQ_APP_ID);
		userEntity.setQqWapAppId(QQ_APP_ID);
		userEntity.setWeiboMobileAppId(WEIBO_APP_KEY);
		userEntity.setWeiboWapAppId(WEIBO_APP_KEY);
		userEntity.setWeiboRedirectUrl(WEIBO_REDIRECT_URL);

		mLoginManager = LoginManagerFactory.getInstance(this).createLoginManager(this, userEntity,
				LoginManagerFactory.ProviderType.SOGOU);
		mStatusTv.setText("Logging in...");
		mLoginManager.login(this, null, new IResponseUIListener() {

			@Override
			public void onSuccess(JSONObject result) {
				Log.d(TAG, "login onSuccess " + result);
				loginResult = result;
				mStatusTv.setText("Logged in: " + (result == null ? "" : result.optString("userid")));
				mLogoutBtn.setEnabled(true);
				// The login screen stores the user info right after this call returns, so the
				// info is asked for once this call is done.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						requestUserInfo();
					}
				});
			}

			@Override
			public void onFail(int errCode, String errMsg) {
				Log.d(TAG, "login onFail " + errCode + " " + errMsg);
				loginErrCode = errCode;
				loginErrMsg = errMsg;
				mStatusTv.setText("Login failed: " + errCode + " " + errMsg);
			}
		}, false);
	}

	private void requestUserInfo() {
		mLoginManager.getUserInfo(new IResponseUIListener() {

			@Override
			public void onSuccess(JSONObject result) {
				Log.d(TAG, "getUserInfo onSuccess " + result);
				userInfo = result;
				mStatusTv.setText("User info: " + result);
			}

			@Override
			public void onFail(int errCode, String errMsg) {
				Log.d(TAG, "getUserInfo onFail " + errCode + " " + errMsg);
				userInfoErr = errCode + " " + errMsg;
				mStatusTv.setText("No user info: " + userInfoErr);
			}
		});
	}

	public Button getLogoutButton() {
		return mLogoutBtn;
	}

	@Override
	public void onClick(View v) {
		if (v == mLogoutBtn) {
			mLoginManager.logout();
			mLogoutBtn.setEnabled(false);
			mLoginManager.getUserInfo(new IResponseUIListener() {

				@Override
				public void onSuccess(JSONObject result) {
					afterLogout = "still has user info: " + result;
				}

				@Override
				public void onFail(int errCode, String errMsg) {
					afterLogout = "no user info (" + errCode + " " + errMsg + ")";
				}
			});
			loggedOut = true;
			mStatusTv.setText("Logged out");
		}
	}
}

/*
 * Shows a third-party login page in a WebView and turns the redirect that carries the login result
 * into a callback. onCreate sets the layout, then initViews reads the provider from the intent's
 * "type" extra, picks that provider's URL constant, title and listener, and loads the URL.
 * MyWebViewClient checks each navigated URL, and a query holding "sgid" is passed to dealInfo,
 * which reshapes the fields, may store the session, calls onSuccess and closes the screen. Back,
 * cancel and load errors report through onFail instead. Both paths null the listener after
 * reporting, so the caller gets at most one result.
 */
package com.evrovan.passportsdk.activity;

import static com.evrovan.passportsdk.PassportConstant.ERR_CODE_LOGIN_CANCEL;
import static com.evrovan.passportsdk.PassportInternalConstant.PASSPORT_URL_WAP_ALIPAY;
import static com.evrovan.passportsdk.PassportInternalConstant.PASSPORT_URL_WAP_BAIDU;
import static com.evrovan.passportsdk.PassportInternalConstant.PASSPORT_URL_WAP_FACEBOOK;
import static com.evrovan.passportsdk.PassportInternalConstant.PASSPORT_URL_WAP_MEIZU;
import static com.evrovan.passportsdk.PassportInternalConstant.PASSPORT_URL_WAP_MI;
import static com.evrovan.passportsdk.PassportInternalConstant.PASSPORT_URL_WAP_QQ;
import static com.evrovan.passportsdk.PassportInternalConstant.PASSPORT_URL_WAP_REN;
import static com.evrovan.passportsdk.PassportInternalConstant.PASSPORT_URL_WAP_SOGOU;
import static com.evrovan.passportsdk.PassportInternalConstant.PASSPORT_URL_WAP_UNION;
import static com.evrovan.passportsdk.PassportInternalConstant.PASSPORT_URL_WAP_WEIBO;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evrovan.passportsdk.ALIPAYLoginManager;
import com.evrovan.passportsdk.BaiduLoginManager;
import com.evrovan.passportsdk.FacebookLoginManager;
import com.evrovan.passportsdk.IResponseUIListener;
import com.evrovan.passportsdk.LoginManagerFactory.ProviderType;
import com.evrovan.passportsdk.MILoginManager;
import com.evrovan.passportsdk.MeiZuLoginManager;
import com.evrovan.passportsdk.QQLoginManager;
import com.evrovan.passportsdk.QQWapLoginManager;
import com.evrovan.passportsdk.RenLoginManager;
import com.evrovan.passportsdk.SogouWebLoginManager;
import com.evrovan.passportsdk.UnionLoginManager;
import com.evrovan.passportsdk.WeiboLoginManager;
import com.evrovan.passportsdk.log.LogManager;
import com.evrovan.passportsdk.prefs.UserInfoManager;
import com.evrovan.passportsdk.util.PreferenceUtil;
import com.evrovan.passportsdk.util.ResourceUtil;

import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 基于 WebView 布局的登录界面，
 * 用于第三方登录界面
 */
public class WebViewLoginActivity extends Activity {

	private final static String TAG = WebViewLoginActivity.class.getSimpleName();
	private WebView mWebView;
	private ProgressBar mProgressBar;
	/**
	 * Read from the chosen provider manager's static field. It is set to null after the first
	 * onSuccess or onFail, and from then on isUrlWithUserInfo stops parsing URLs.
	 */
	private IResponseUIListener mIResponseUIListener;
	private Context mContext;
	/**
	 * Provider from the intent. It drives the title, the URL, the listener, how back works and the
	 * log names. It is null if the extra is missing, and then no branch in initViews matches.
	 */
	private ProviderType type;
	private TextView mTitleTv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		try {
			// The layout is looked up by name at run time. An id of 0 or a failed lookup calls
			// finish().
			int layoutId = ResourceUtil.getLayoutId(this, "passport_web_view");
			if(layoutId != 0){
				setContentView(layoutId);
			}else{
				finish();
			}
		} catch (Exception e) {
			e.printStackTrace();
			finish();
		}
		
		
		initViews();
	}

	/**
	 * 初始化界面
	 */
	private void initViews() {
		mContext = this;
		mTitleTv = (TextView) findViewById(ResourceUtil.getId(this, "passport_activity_base_title_tv"));
		mWebView = (WebView) findViewById(ResourceUtil.getId(this,"login_webview"));
		mWebView.getSettings().setJavaScriptEnabled(true);

		mProgressBar = (ProgressBar) findViewById(ResourceUtil.getId(this,"passport_view_loading"));

		// The client is attached before loadUrl, so the first page's navigations already pass
		// through the result checks.
		MyWebViewClient client = new MyWebViewClient();
		mWebView.setWebViewClient(client);
		
		String url = "";
		type = (ProviderType) getIntent().getSerializableExtra("type");
		String clientId = getIntent().getStringExtra("clientId");
		String thirdInfo = getIntent().getStringExtra("thirdInfo");
		String thirdAppid = getIntent().getStringExtra("third_appid");
		if (type == ProviderType.QQ) {
			// A default title is written only when the layout left the title empty.
			if (TextUtils.isEmpty(mTitleTv.getText())) {
				mTitleTv.setText("腾讯QQ");
			}
			
			url = PASSPORT_URL_WAP_QQ;
			mIResponseUIListener = QQLoginManager.mIResponseUIListener;
		}else if(type == ProviderType.WEIBO){
			if (TextUtils.isEmpty(mTitleTv.getText())) {
				mTitleTv.setText("新浪微博");
			}
			
			url = PASSPORT_URL_WAP_WEIBO;
			mIResponseUIListener = WeiboLoginManager.mIResponseUIListener;
		}else if(type == ProviderType.RENREN){
			if (TextUtils.isEmpty(mTitleTv.getText())) {
				mTitleTv.setText("人人");
			}
			
			url = PASSPORT_URL_WAP_REN;
			mIResponseUIListener = RenLoginManager.mIResponseUIListener;
		}else if(type == ProviderType.BAIDU){
			if (TextUtils.isEmpty(mTitleTv.getText())) {
				mTitleTv.setText("百度");
			}
			
			url = PASSPORT_URL_WAP_BAIDU;
			mIResponseUIListener = BaiduLoginManager.mIResponseUIListener;
		}else if(type == ProviderType.QQWAP){
			if (TextUtils.isEmpty(mTitleTv.getText())) {
				mTitleTv.setText("腾讯QQ");
			}
			
			url = PASSPORT_URL_WAP_QQ;
			mIResponseUIListener = QQWapLoginManager.mIResponseUIListener;
		}else if(type == ProviderType.MI){
			if (TextUtils.isEmpty(mTitleTv.getText())) {
				mTitleTv.setText("小米");
			}
			
			url = PASSPORT_URL_WAP_MI;
			mIResponseUIListener = MILoginManager.mIResponseUIListener;
		}else if(type == ProviderType.SOGOUWEB){
			if (TextUtils.isEmpty(mTitleTv.getText())) {
				mTitleTv.setText("帐号登录");
			}
			
			url = PASSPORT_URL_WAP_SOGOU;
			mIResponseUIListener = SogouWebLoginManager.mIResponseUIListener;
		}else if(type == ProviderType.SOGOUNION){
			if (TextUtils.isEmpty(mTitleTv.getText())) {
				mTitleTv.setText("联合登录");
			}
			
			url = PASSPORT_URL_WAP_UNION;
			mIResponseUIListener = UnionLoginManager.mIResponseUIListener;
		}else if(type == ProviderType.FACEBOOK){
			if (TextUtils.isEmpty(mTitleTv.getText())) {
				mTitleTv.setText("Facebook");
			}
			
			url = PASSPORT_URL_WAP_FACEBOOK;
			mIResponseUIListener = FacebookLoginManager.mIResponseUIListener;
		}else if(type == ProviderType.MEIZU_IMPLICIT || type == ProviderType.MEIZU_AUTHCODE){
			if (TextUtils.isEmpty(mTitleTv.getText())) {
				mTitleTv.setText("魅族");
			}
			
			url = PASSPORT_URL_WAP_MEIZU;
			mIResponseUIListener = MeiZuLoginManager.mIResponseUIListener;
		}else if(type == ProviderType.ALIPAY){
			if (TextUtils.isEmpty(mTitleTv.getText())) {
				mTitleTv.setText("支付宝");
			}
			
			url = PASSPORT_URL_WAP_ALIPAY;
			mIResponseUIListener = ALIPAYLoginManager.mIResponseUIListener;
		}

		// The client id is appended straight after the constant, so each constant must end where
		// that value starts. For example, clientId "1120" and thirdInfo "0" add
		// "1120&thirdInfo=0". A null extra is appended as the text "null".
		url += clientId + "&thirdInfo=" + thirdInfo;
		if (!TextUtils.isEmpty(thirdAppid)) {
			url += ("&third_appid=" + thirdAppid);
		}
		// Further provider parameters (redirect url, scope, ...) come already encoded, each as
		// "&key=value".
		String thirdParams = getIntent().getStringExtra("third_params");
		if (!TextUtils.isEmpty(thirdParams)) {
			url += thirdParams;
		}

		mWebView.loadUrl(url);

		// An empty event logs the start entry, and only QQ and WEIBO are logged.
		addLog("");
	}

	/**
	 * 失败回调
	 * 
	 * @param errorCode
	 *            错误码
	 * @param errorMsg
	 *            错误信息
	 */
	private void onFail(int errorCode, String errorMsg) {
		// The caller hears only the first failure. The log entry is written either way.
		if (mIResponseUIListener != null) {
			mIResponseUIListener.onFail(errorCode, errorMsg);
			mIResponseUIListener = null;
		}
		
		// With QQ, a cancel logs "login_qq_wap_cancel", and code -2 with message "x" logs
		// "login_qq_wap_fail.-2.x".
		if (errorCode == ERR_CODE_LOGIN_CANCEL) {
			addLog("cancel");
		}else{
			addLog("fail." + errorCode + "." + errorMsg);
		}
	}

	/**
	 * 后退
	 * 
	 * @param v
	 */
	public void onBack(View v) {
		// QQ cancels and closes at once. Other providers step back through WebView history and
		// cancel only when no history is left.
		if (type == ProviderType.QQ) {
			onFail(ERR_CODE_LOGIN_CANCEL, "操作被取消");
			finish();
		}else{
			if(mWebView.canGoBack()){
				mWebView.goBack();
			}else{
				onFail(ERR_CODE_LOGIN_CANCEL, "操作被取消");
				finish();
			}
		}
	}
	
	/**
	 * 记录 QQ、微博 wap 登录日志
	 */
	private void addLog(String event) {
		// An event "succ" becomes "_succ", giving for example "login_weibo_wap_succ". Any provider
		// other than QQ or WEIBO writes nothing.
		if(TextUtils.isEmpty(event)){
			event = "";
		}else{
			event = "_" + event;
		}
		
		if (type == ProviderType.QQ) {
			LogManager.getInstance(this).addProduct(TAG, "login_qq_wap" + event);
		} else if(type == ProviderType.WEIBO){
			LogManager.getInstance(this).addProduct(TAG, "login_weibo_wap" + event);
		}

		
	}

	/**
	 * 刷新
	 * 
	 * @param v
	 */
	public void onRefresh(View v) {
		// Clearing history means that after a refresh there is nothing to go back to, so the next
		// back press cancels the login.
		mWebView.clearCache(true);
		mWebView.clearHistory();
		mWebView.reload();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (type == ProviderType.QQ) {
				onFail(ERR_CODE_LOGIN_CANCEL, "操作被取消");
				finish();
			}else{
				// When the WebView can go back, the key is consumed by returning true. Every other
				// path reports a cancel where needed and then hands the key to the superclass.
				if(mWebView.canGoBack()){
					mWebView.goBack();
					return true;
				}else{
					onFail(ERR_CODE_LOGIN_CANCEL, "操作被取消");
					finish();
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the WebView's resources once the activity is gone.
		mWebView.destroy();
	}

	private class MyWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			LogManager.getInstance(WebViewLoginActivity.this).addProduct(TAG, "shouldOverrideUrlLoading.url:" + stripQuery(url));
			// Returning true keeps the WebView from loading the result URL. The screen closes
			// instead.
			if (isUrlWithUserInfo(url)) {
				finish();
				return true;
			}
			
			return false;
		}

		/**
		 * 去掉 url 中的参数，避免登录凭证写入日志
		 */
		private String stripQuery(String url) {
			if (url == null) {
				return null;
			}
			int index = url.indexOf('?');
			return index == -1 ? url : url.substring(0, index);
		}

		/**
		 * 结果的url中是否包含用户信息
		 * 
		 * @param url
		 *            结果的url
		 * @return true 有用户信息，false 无用户信息
		 */
		public boolean isUrlWithUserInfo(String url) {
			// The listener is cleared after success or failure, so later URLs are not treated as
			// results again.
			if (mIResponseUIListener == null) {
				return false;
			}

			String[] strArray = null;
			try {
				// Split before decoding, so an encoded "?", "&" or "=" inside a value stays in it.
				// A URL with more than one "?" is ignored.
				strArray = url.split("\\?");

			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}

			JSONObject jo = null;
			// Only a URL with exactly one "?" is parsed. "cb?sgid=a&userid=b" gives ["cb",
			// "sgid=a&userid=b"]. "cb?" splits to ["cb"], because trailing empty strings are
			// dropped, so it is ignored.
			if (strArray != null && strArray.length == 2) {
				String params = strArray[1];
				jo = decodeUrl(params);
			}

			// A "sgid" key is what marks a page as the login result.
			if (jo != null && jo.has("sgid")) {
				dealInfo(jo);
				return true;
			}
			return false;
		}

		/**
		 * 处理回调信息
		 * 
		 * @param jo
		 *            回调信息
		 */
		private void dealInfo(JSONObject jo) {
			try {
				// A login run for another app (PassportService) goes to that app only; this app's
				// own session stays as it was.
				boolean ownSession = !getIntent().getBooleanExtra("for_other_app", false);
				
				// Flips Baidu's gender value: "1" becomes "0", and any other value becomes "1".
				if (type == ProviderType.BAIDU && jo.has("gender")) {
					String gender = jo.getString("gender");
					if (gender.equals("1")) {
						gender = "0";
					}else{
						gender = "1";
					}
					jo.put("gender", gender);
				}
				
				if (ownSession && jo.has("userid")) {
					String userId = jo.getString("userid");
					// Everything before "@qq" is stored as the open id, so "abc@qq" stores "abc".
					// A userid without "@qq" stores nothing.
					int index = userId.indexOf("@qq");
					if (index != -1) {
						PreferenceUtil.setThirdPartOpenId(mContext, userId.substring(0, index));
					}
				}
				
				// Renames the avatar keys to large_avatar, mid_avatar and tiny_avatar before the
				// data is stored or handed on.
				if(jo.has("avatarLarge")){
					jo.put("large_avatar", jo.getString("avatarLarge"));
					jo.remove("avatarLarge");
				}
				if(jo.has("avatarMiddle")){
					jo.put("mid_avatar", jo.getString("avatarMiddle"));
					jo.remove("avatarMiddle");
				}
				if(jo.has("avatarSmall")){
					jo.put("tiny_avatar", jo.getString("avatarSmall"));
					jo.remove("avatarSmall");
				}
				
				String sgid = jo.getString("sgid");
				if (ownSession) {
					UserInfoManager.getInstance(mContext).writeUserInfo(jo);
					PreferenceUtil.setSgid(mContext, sgid);

					jo.remove("sgid");
					PreferenceUtil.setUserinfo(mContext, jo.toString(), type.toString());
				}
				if (mIResponseUIListener != null) {
					jo.put("sgid", sgid);
					mIResponseUIListener.onSuccess(jo);
					mIResponseUIListener = null;
					addLog("succ");
				}
			} catch (JSONException e) {
				// On a JSON error no callback happens and the listener stays set, so a later URL
				// can be processed again.
				e.printStackTrace();
			}

		}

		/**
		 * 解码地址信息
		 * 
		 * @param urlStr
		 *            Url Str
		 * @return 返回 JSONObject
		 */
		private JSONObject decodeUrl(String urlStr) {
			JSONObject jo = new JSONObject();
			String[] splits = urlStr.split("&");

			if (splits == null) {
				return jo;
			}

			try {
				for (int i = 0; i < splits.length; i++) {
					String s = splits[i];
					// A pair is kept only when it has exactly one "=". "a=b=c", "flag" and "a="
					// (which splits to ["a"]) are all skipped. A repeated key keeps its last
					// value.
					String[] array = s.split("=");
					if (array.length == 2) {
						// Uses the single-argument decode, which uses the platform's default
						// charset. A malformed "%" escape throws, which ends the loop and keeps
						// the pairs read so far.
						jo.put(URLDecoder.decode(array[0]), URLDecoder.decode(array[1]));
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			return jo;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			LogManager.getInstance(WebViewLoginActivity.this).addProduct(TAG, "onPageStarted.url:" + stripQuery(url));
			// Repeats the result check for loads that reach page start. Once a result has been
			// handled the listener is null, so the same URL is not processed a second time.
			if (isUrlWithUserInfo(url)) {
				finish();
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// The progress bar is hidden after any page finishes and is never shown again, even on
			// refresh.
			mProgressBar.setVisibility(View.GONE);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			LogManager.getInstance(WebViewLoginActivity.this).addProduct(TAG, "onReceivedError.code:" + errorCode + "    description:" + description);
			// The main page could not load: the failure is the one report, and the screen closes.
			onFail(errorCode, description);
			mProgressBar.setVisibility(View.GONE);
			finish();
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			LogManager.getInstance(WebViewLoginActivity.this).addProduct(TAG, "onReceivedSslError.cancel");
			// Cancelling stops the load. No failure is reported here, so the screen stays open.
			handler.cancel();
		}
	};

}

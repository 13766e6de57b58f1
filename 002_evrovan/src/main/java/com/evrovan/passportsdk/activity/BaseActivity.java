/*
 * Supplies the shared frame for the passport screens: a title bar with left and right text or icon
 * slots, a content area, a policy check box, an in-layout toast strip and a full-screen loading
 * overlay. onCreate sets the base layout through super.setContentView and then looks up its views
 * by name. Subclasses call setContentView after super.onCreate, and the overrides here add their
 * layout into the content frame instead of replacing the window content. The toast strip fades in
 * and is faded out by a handler message 3000 ms after the latest text. The loading overlay is a
 * separate view that is added to and removed from the window manager.
 */
package com.evrovan.passportsdk.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrovan.passportsdk.LoginManagerFactory;
import com.evrovan.passportsdk.entity.UserEntity;
import com.evrovan.passportsdk.log.LogManager;
import com.evrovan.passportsdk.util.AnimationUtil;
import com.evrovan.passportsdk.util.ResourceUtil;
import com.evrovan.passportsdk.util.ToastUtil;

public class BaseActivity extends Activity{
	
	private final static String TAG = BaseActivity.class.getSimpleName();
	
	/**
	 * Null until initViews runs; the setContentView overrides drop any layout given before then.
	 */
	private FrameLayout mContentFL;
	
	private FrameLayout mTitleLeft;
	private ImageView mTitleLeftIv;
	private TextView mTitleLeftTv;
	private FrameLayout mTitleRight;
	private ImageView mTitleRightIv;
	private TextView mTitleRightTv;
	private TextView mTitleTv;
	
	private RelativeLayout mToast;
	private TextView mToastTv;

	/**
	 * Lives in the base layout and is made visible only by setPolicyView; until then
	 * getPolicyCheckState sees it unchecked.
	 */
	private CheckBox policyCheckBox;

	/**
	 * Inflated with no parent and attached to the window manager rather than the view tree, so
	 * getParent() being non-null marks it as on screen.
	 */
	private RelativeLayout mLoading;
	
	private WindowManager mWm;
	private WindowManager.LayoutParams mLayoutParams;
	
	private AnimationUtil animShow;
	private AnimationUtil animHide;
	
	private static final int MSG_HIDE_TOAST = 1;
	
	/**
	 * The no-argument Handler binds to the looper of the thread that builds the activity, the main
	 * thread, so hideToastTv runs there.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_HIDE_TOAST:
				hideToastTv();
				break;
			}
		};
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before content is set, so this comes ahead of the
		// layout call below.
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Calls the superclass directly to bypass this class's overrides, which would drop the
		// base layout while mContentFL is still null.
		super.setContentView(ResourceUtil.getLayoutId(this,"passport_activity_base"));
		overridePendingTransition(ResourceUtil.getAnimId(this,"passport_push_left_in"), ResourceUtil.getAnimId(this,"passport_push_left_out"));
		initViews();
		// initComponents must run before initListeners, which attaches listeners to the animations
		// it creates.
		initComponents();
		initListeners();
	}
	

	public void setTitleLeftTv(String text, int background, View.OnClickListener listener) {
		// The text and icon setters on each side share one container, and each setter makes that
		// container visible.
		mTitleLeft.setVisibility(View.VISIBLE);
		mTitleLeftTv.setBackgroundResource(background);
		mTitleLeftTv.setText(text);
		mTitleLeftTv.setOnClickListener(listener);
	}
	
	public void setTitleLeftIv(int background, View.OnClickListener listener) {
		mTitleLeft.setVisibility(View.VISIBLE);
		mTitleLeftIv.setImageResource(background);
		mTitleLeftIv.setOnClickListener(listener);
	}
	
	public void setTitleRightTv(String text, int background, View.OnClickListener listener) {
		mTitleRight.setVisibility(View.VISIBLE);
		mTitleRightTv.setBackgroundResource(background);
		mTitleRightTv.setText(text);
		mTitleRightTv.setOnClickListener(listener);
	}
	
	public void setTitleRightIv(int background, View.OnClickListener listener) {
		mTitleRight.setVisibility(View.VISIBLE);
		mTitleRightIv.setImageResource(background);
		mTitleRightIv.setOnClickListener(listener);
	}
	
	public void setTitleTv(String text) {
		mTitleTv.setText(text);
	}

	/**
	 * Both phrases must occur inside the policy sentence; each URLSpan covers the first
	 * occurrence, for example start 5 and length 4 give the range 5 to 9. If a phrase is missing,
	 * indexOf returns -1 and setSpan rejects the range. LinkMovementMethod makes the spans respond
	 * to taps.
	 */
	public void setPolicyView(String clientId){
		String policy = getString(ResourceUtil.getStringId(this,"passport_string_policy"));
		String agreementString = getString(ResourceUtil.getStringId(this,"passport_string_agreement"));
		String privatePolicyString = getString(ResourceUtil.getStringId(this,"passport_string_private_policy"));
		SpannableString ss = new SpannableString(policy);
		ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.parseColor("#aaaaaa"));
		ss.setSpan(new URLSpan(getArgeementUrl(clientId)),policy.indexOf(agreementString),policy.indexOf(agreementString)+agreementString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		ss.setSpan(new URLSpan(getPrivatePolicyUrl(clientId)),policy.indexOf(privatePolicyString),policy.indexOf(privatePolicyString)+privatePolicyString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		// Grey is applied to the whole text, over the link spans, and the inclusive end lets text
		// appended later take the colour too.
		ss.setSpan(colorSpan,0,ss.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		policyCheckBox.setText(ss);
		policyCheckBox.setMovementMethod(LinkMovementMethod.getInstance());
		policyCheckBox.setVisibility(View.VISIBLE);

	}
	public String getArgeementUrl(String clientId){
		// Uses the agreement address from the shared user entity when it is present and non-empty;
		// otherwise it builds a default with the client id as a query value.
		UserEntity entity = LoginManagerFactory.userEntity;
		if (entity != null && !TextUtils.isEmpty(entity.getPassportUrlAgreement())) {
			return entity.getPassportUrlAgreement();
		} else {
			return "https://passport.example/static/agreement.html?client_id=" + clientId;
		}

	}
	public String getPrivatePolicyUrl(String clientId){
		// Follows the same precedence as getArgeementUrl, but for the privacy policy address.
		UserEntity entity = LoginManagerFactory.userEntity;
		if (entity != null && !TextUtils.isEmpty(entity.getPassportUrlPrivatePolicy())) {
			return entity.getPassportUrlPrivatePolicy();
		} else {
			return "http://policy.example/private.html?client_id=" + clientId;
		}
	}

	public boolean getPolicyCheckState(){
		// True only when the box exists and is checked; otherwise it shows a toast and returns
		// false, so callers just stop.
		if (policyCheckBox!=null&& policyCheckBox.isChecked()){
			return true;
		} else {
			ToastUtil.longToast(this,ResourceUtil.getStringId(this,"passport_string_select_policy"));
			return false;
		}
	}
	
	public void hideSoftInputMethod() {
		InputMethodManager inputMethodManager = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);  
        View view = this.getCurrentFocus();  
        // Only acts when some view holds focus, because the window token comes from the focused
        // view.
        if (view != null){
        	inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);  
        }
	}
	
	public void setToastTv(final String text) {
		// Posting to the UI thread lets any thread call this.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mToastTv.setText(text);
				showToastTv();
				// Clearing the pending hide first gives the newest text its full 3000 ms; calls at
				// 0 ms and 2000 ms fade out at 5000 ms.
				mHandler.removeMessages(MSG_HIDE_TOAST);
				mHandler.sendEmptyMessageDelayed(MSG_HIDE_TOAST, 3000);
			}
		});
	}
	
	public TextView getTitleLeftTv(){
		return mTitleLeftTv;
	}
	
	public ImageView getTitleLeftIv(){
		return mTitleLeftIv;
	}
	
	public TextView getTitleRightTv(){
		return mTitleRightTv;
	}
	
	public ImageView getTitleRightIv(){
		return mTitleRightIv;
	}
	
	public synchronized void showLoading(){
		LogManager.getInstance(this).addCommon(TAG, "showLoading().start");
		// Adds the overlay only when it is not already attached, so repeated calls show a single
		// overlay.
		if (mLoading.getParent() == null) {
			LogManager.getInstance(this).addCommon(TAG, "showLoading().addView");
			try {
				mWm.addView(mLoading, mLayoutParams);
			} catch (IllegalStateException e) {
				// On an IllegalStateException from the window manager, the view is removed and
				// then added again.
				mWm.removeView(mLoading);
				mWm.addView(mLoading, mLayoutParams);
			}
		}
	}
	
	public synchronized void hideLoading() {
		LogManager.getInstance(this).addCommon(TAG, "hideLoading().start");
		// Removes the overlay only when it is attached, and ignores an IllegalStateException, so
		// repeated calls do not throw.
		if (mLoading.getParent() != null) {
			LogManager.getInstance(this).addCommon(TAG, "hideLoading().removeView");
			try {
				mWm.removeView(mLoading);
			} catch (IllegalStateException e) {
			}
		}
	}
	
	private void initViews() {
		mContentFL = (FrameLayout) super.findViewById(ResourceUtil.getId(this,"passport_activity_base_content"));
		mTitleLeft = (FrameLayout) super.findViewById(ResourceUtil.getId(this,"passport_activity_base_title_left"));
		mTitleLeftIv = (ImageView) super.findViewById(ResourceUtil.getId(this,"passport_activity_base_title_left_iv"));
		mTitleLeftTv = (TextView) super.findViewById(ResourceUtil.getId(this,"passport_activity_base_title_left_tv"));
		mTitleRight = (FrameLayout) super.findViewById(ResourceUtil.getId(this,"passport_activity_base_title_right"));
		mTitleRightIv = (ImageView) super.findViewById(ResourceUtil.getId(this,"passport_activity_base_title_right_iv"));
		mTitleRightTv = (TextView) super.findViewById(ResourceUtil.getId(this,"passport_activity_base_title_right_tv"));
		mTitleTv = (TextView) super.findViewById(ResourceUtil.getId(this,"passport_activity_base_title_tv"));
		mToast = (RelativeLayout) super.findViewById(ResourceUtil.getId(this,"passport_activity_base_toast"));
		mToastTv = (TextView) super.findViewById(ResourceUtil.getId(this,"passport_activity_base_toast_tv"));
		policyCheckBox = (CheckBox) findViewById(ResourceUtil.getId(this,"passport_activity_base_policy_check_box"));
		
		mLoading = (RelativeLayout) getLayoutInflater().inflate(ResourceUtil.getLayoutId(this,"passport_view_loading"), null, false);
		mWm = (WindowManager) getSystemService(WINDOW_SERVICE);
		// A full-screen, translucent window of application type that covers the activity while a
		// request runs.
		mLayoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON, PixelFormat.TRANSLUCENT);
	}
	
	private void initComponents() {
		animShow = new AnimationUtil();
		// Fade-in runs from alpha 0 to 1 over 1000 ms; the fade-out below runs the reverse.
		animShow.setAlpha(0, 1);
		animShow.setDuration(1000);
		
		animHide = new AnimationUtil();
		animHide.setAlpha(1, 0);
		animHide.setDuration(1000);
	}
	
	private void initListeners() {
		animShow.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				// The strip becomes visible as the fade-in starts and is set INVISIBLE once the
				// fade-out ends, keeping its place in the layout.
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
	}
	
	private void showToastTv() {
		LogManager.getInstance(this).addCommon(TAG, "showToastTv().show");
		mToast.setAnimation(animShow);
		mToast.startAnimation(animShow);
	}
	
	private void hideToastTv() {
		LogManager.getInstance(this).addCommon(TAG, "hideToastTv().hide");
		mToast.setAnimation(animHide);
		mToast.startAnimation(animHide);
	}
	
	@Override
	public void setContentView(int layoutResID) {
		if (mContentFL != null) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			// Inflated without a parent, so the root's XML layout params are dropped and
			// FrameLayout's default of match_parent in both directions applies.
			View contentView = inflater.inflate(layoutResID, null, false);
			mContentFL.addView(contentView);
		}
	}
	
	@Override
	public void setContentView(View view) {
		if (mContentFL != null) {
			mContentFL.addView(view);
		}
	}
	
	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		if (mContentFL != null) {
			mContentFL.addView(view, params);
		}
	}
	
	@Override
	public void finish() {
		super.finish();
		// Must follow super.finish() so the slide-out transition replaces the default exit
		// animation.
		overridePendingTransition(ResourceUtil.getAnimId(this,"passport_push_right_in"), ResourceUtil.getAnimId(this,"passport_push_right_out"));
	}
	
	@Override
	protected void onDestroy() {
		// Drops a pending hide so the handler does not animate views after destroy, and takes
		// the loading overlay off the window manager.
		mHandler.removeMessages(MSG_HIDE_TOAST);
		// Takes the overlay off the window manager before the activity's window is destroyed.
		hideLoading();
		super.onDestroy();
	}
	
	
}

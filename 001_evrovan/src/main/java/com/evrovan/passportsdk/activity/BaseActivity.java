package com.evrovan.passportsdk.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrovan.passportsdk.log.LogManager;
import com.evrovan.passportsdk.util.AnimationUtil;
import com.evrovan.passportsdk.util.ResourceUtil;

/**
 * Base screen with a title bar, a content frame, a fading toast and a full-screen loading overlay.
 * Subclass layouts go into the content frame.
 */
public class BaseActivity extends Activity {

    private static final String TAG = BaseActivity.class.getSimpleName();
    
    private FrameLayout mContentFL;
    
    private FrameLayout mTitleLeft;
    private ImageView   mTitleLeftIv;
    private TextView    mTitleLeftTv;
    private FrameLayout mTitleRight;
    private ImageView   mTitleRightIv;
    private TextView    mTitleRightTv;
    private TextView    mTitleTv;
    
    private RelativeLayout mToast;
    private TextView       mToastTv;
    
    private RelativeLayout mLoading;
    private WindowManager mWm;
    private WindowManager.LayoutParams mLayoutParams;
    
    private AnimationUtil animShow;
    private AnimationUtil animHide;
    
    private static final int MSG_HIDE_TOAST = 1;
    
    /**
     * This Handler uses the main looper when the activity creates it, so hideToastTv runs on the
     * UI thread.
     */
    private Handler mHandler = new Handler() {
        @Override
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
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 隐藏标题栏
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.setContentView(ResourceUtil.getLayoutId(this, "passport_activity_base"));
        // 开启动画
        overridePendingTransition(ResourceUtil.getAnimId(this, "passport_push_left_in"), ResourceUtil.getAnimId(this, "passport_push_left_out"));
        // 初始化界面
        initViews();
        initComponents();
        initListeners();
    }
    
    // left
    public void setTitleLeftTv(String text, int bg, View.OnClickListener listener) {
        mTitleLeft.setVisibility(View.VISIBLE);
        mTitleLeftTv.setBackgroundResource(bg);
        mTitleLeftTv.setText(text);
        mTitleLeftTv.setOnClickListener(listener);
    }

    public void setTitleLeftIv(int res, View.OnClickListener listener) {
        mTitleLeft.setVisibility(View.VISIBLE);
        mTitleLeftIv.setImageResource(res);
        mTitleLeftIv.setOnClickListener(listener);
    }
    
    // right
    public void setTitleRightTv(String text, int bg, View.OnClickListener listener) {
        mTitleRight.setVisibility(View.VISIBLE);
        mTitleRightTv.setBackgroundResource(bg);
        mTitleRightTv.setText(text);
        mTitleRightTv.setOnClickListener(listener);
    }

    public void setTitleRightIv(int res, View.OnClickListener listener) {
        mTitleRight.setVisibility(View.VISIBLE);
        mTitleRightIv.setImageResource(res);
        mTitleRightIv.setOnClickListener(listener);
    }
    
    // center
    public void setTitleTv(String text) {
        mTitleTv.setText(text);
    }
    
    // toast
    public void setToastTv(String text) {
        mToastTv.setText(text);
        showToastTv();
        // Each call schedules its own hide after 3000 ms. Pending hides from earlier calls are not
        // removed, so they still fire.
        mHandler.sendEmptyMessageDelayed(MSG_HIDE_TOAST, 3000);
    }
    
    
    // getters
    public TextView getTitleLeftTv() {
        return mTitleLeftTv;
    }

    public ImageView getTitleLeftIv() {
        return mTitleLeftIv;
    }

    public TextView getTitleRightTv() {
        return mTitleRightTv;
    }

    public ImageView getTitleRightIv() {
        return mTitleRightIv;
    }
    
    // loading
    public synchronized void showLoading() {
        LogManager.getInstance(this).addCommon(TAG, "showLoading().start");
        // WindowManager throws if a view is added twice, so the parent check keeps repeated calls
        // harmless.
        if (mLoading.getParent() == null) {
            LogManager.getInstance(this).addCommon(TAG, "showLoading().addView");
            mWm.addView(mLoading, mLayoutParams);
        }
    }

    public synchronized void hideLoading() {
        LogManager.getInstance(this).addCommon(TAG, "hideLoading().start");
        // removeView throws for a view that is not attached, so this is a no-op when loading is
        // not shown.
        if (mLoading.getParent() != null) {
            LogManager.getInstance(this).addCommon(TAG, "hideLoading().removeView");
            mWm.removeView(mLoading);
        }
    }

    // private
    private void initViews() {
        mContentFL = (FrameLayout) super.findViewById(ResourceUtil.getId(this, "passport_activity_base_content"));
        // left
        mTitleLeft  = (FrameLayout) super.findViewById(ResourceUtil.getId(this, "passport_activity_base_title_left"));
        mTitleLeftIv = (ImageView) super.findViewById(ResourceUtil.getId(this, "passport_activity_base_title_left_iv"));
        mTitleLeftTv = (TextView) super.findViewById(ResourceUtil.getId(this, "passport_activity_base_title_left_tv"));
        // right
        mTitleRight  = (FrameLayout) super.findViewById(ResourceUtil.getId(this, "passport_activity_base_title_right"));
        mTitleRightIv = (ImageView) super.findViewById(ResourceUtil.getId(this, "passport_activity_base_title_right_iv"));
        mTitleRightTv = (TextView) super.findViewById(ResourceUtil.getId(this, "passport_activity_base_title_right_tv"));
        // center
        mTitleTv    = (TextView) super.findViewById(ResourceUtil.getId(this, "passport_activity_base_title_tv"));
        // toast
        mToast = (RelativeLayout) super.findViewById(ResourceUtil.getId(this, "passport_activity_base_toast"));
        mToastTv = (TextView) super.findViewById(ResourceUtil.getId(this, "passport_activity_base_toast_tv"));
        // loading
        mLoading = (RelativeLayout) getLayoutInflater().inflate(ResourceUtil.getLayoutId(this,  "passport_view_loading"), null, false);
        mWm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // This is a full-screen application window on top of the activity. TRANSLUCENT lets the
        // screen behind show through the loading view.
        mLayoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, 
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON, PixelFormat.TRANSLUCENT);
    }
    
    private void initComponents() {
        animShow = new AnimationUtil();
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
                // The toast becomes visible when the fade-in starts, so it is never shown before
                // the animation runs.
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
                // INVISIBLE keeps the toast's layout space, so the content does not shift when it
                // hides.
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
    
    
    // Layout
    @Override
    public void setContentView(int layoutResID) {
        // Calls made before initViews find mContentFL null and are dropped. After that, views go
        // into the content frame, not the window root.
        if (mContentFL != null) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(layoutResID, null, false);
            mContentFL.addView(view);
        }
    }
    
    @Override
    public void setContentView(View view) {
        if (mContentFL != null) {
            mContentFL.addView(view);
        }
    }

    public void setContentView(View view, ViewGroup.LayoutParams params) {
        if (mContentFL != null) {
            mContentFL.addView(view, params);
        }
    }

    
    
    
    @Override
    public void finish() {
        super.finish();
        // This runs after super.finish() so the slide-out transition applies to the closing
        // activity.
        overridePendingTransition(ResourceUtil.getAnimId(this, "passport_push_right_in"), ResourceUtil.getAnimId(this, "passport_push_right_out"));
    }
    
    @Override
    protected void onDestroy() {
        // A pending hide is dropped so hideToastTv does not run after the activity is destroyed.
        mHandler.removeMessages(MSG_HIDE_TOAST);
        super.onDestroy();
    }
    
}

package com.evrovan.passportsdk.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evrovan.passportsdk.FindPasswordManager;
import com.evrovan.passportsdk.LoginManagerFactory;
import com.evrovan.passportsdk.PassportInternalConstant;
import com.evrovan.passportsdk.entity.UserEntity;
import com.evrovan.passportsdk.log.LogManager;
import com.evrovan.passportsdk.util.ResourceUtil;
import com.evrovan.passportsdk.util.ViewUtil;

/**
 * 找回密码页面：在WebView中打开通行证的找回密码页，到达返回地址即表示密码已重置
 *
 * The return URL is UserEntity.getFindPasswordReturnUrl() when the host set one, otherwise the
 * passport's own done page (find-password URL + "/done"). When the WebView reaches it, the result
 * goes to FindPasswordManager's listener. The screen then closes, unless the host gave its own
 * return URL without the destroy flag: its page is then shown here and back closes the screen.
 */
public class FindPasswordActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = FindPasswordActivity.class.getSimpleName();

    protected String mClientId;
    protected String mClientSecret;
    private WebView mWebView;
    private String mReturnUrl;
    private boolean mDestroyOnReturn;
    private boolean mReturned;

    /**
     * The context may be the application context kept by FindPasswordManager, so a new task is
     * asked for when it is not an Activity.
     */
    public static void actionToFindPasswordActivity(Context context, String clientId, String clientSecret) {
        Intent intent = new Intent(context, FindPasswordActivity.class);
        intent.putExtra("clientId", clientId);
        intent.putExtra("clientSecret", clientSecret);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(ResourceUtil.getLayoutId(this, "passport_activity_find_password"));
        LogManager.getInstance(this).addProduct(TAG, "onCreate.create");
        Bundle bundle = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        if (bundle != null) {
            mClientId = bundle.getString("clientId");
            mClientSecret = bundle.getString("clientSecret");
        }
        setTitleLeftIv(ResourceUtil.getDrawableId(this, "passport_btn_back"), this);
        setTitleTv(getString(ResourceUtil.getStringId(this, "passport_string_title_find_password")));
        initWebView();
        mWebView.loadUrl(buildUrl());
    }

    private void initWebView() {
        mWebView = (WebView) findViewById(ResourceUtil.getId(this, "passport_activity_find_password_wv"));
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true keeps the return page from loading when the screen closes.
                return checkReturnUrl(url) && mDestroyOnReturn;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Covers redirects that skip shouldOverrideUrlLoading.
                checkReturnUrl(url);
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                ViewUtil.showSSLErrorAlert(FindPasswordActivity.this, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.proceed();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                    }
                });
            }
        });
    }

    /**
     * e.g. https://passport.example/wap/findpwd?client_id=1100&ru=<encoded return url>[&skin=red]
     */
    private String buildUrl() {
        UserEntity userEntity = LoginManagerFactory.userEntity;
        String findUrl = PassportInternalConstant.PASSPORT_URL_FINDPASSWORD;
        mReturnUrl = userEntity == null ? null : userEntity.getFindPasswordReturnUrl();
        if (TextUtils.isEmpty(mReturnUrl)) {
            mReturnUrl = stripQuery(findUrl) + "/done";
            mDestroyOnReturn = true;
        } else {
            mDestroyOnReturn = userEntity.isFindPasswordDestroyFlag();
        }
        Uri.Builder builder = Uri.parse(findUrl).buildUpon()
                .appendQueryParameter("client_id", mClientId == null ? "" : mClientId)
                .appendQueryParameter("ru", mReturnUrl);
        String skin = userEntity == null ? null : userEntity.getWebViewSkin();
        if (!TextUtils.isEmpty(skin)) {
            builder.appendQueryParameter("skin", skin);
        }
        return builder.build().toString();
    }

    private static String stripQuery(String url) {
        int index = url.indexOf('?');
        return index == -1 ? url : url.substring(0, index);
    }

    /**
     * True when url is the return URL (its query may differ). The result is reported only once.
     */
    private boolean checkReturnUrl(String url) {
        if (url == null || mReturnUrl == null || !stripQuery(url).equals(stripQuery(mReturnUrl))) {
            return false;
        }
        if (!mReturned) {
            mReturned = true;
            LogManager.getInstance(this).addProduct(TAG, "checkReturnUrl.done");
            onPasswordReset();
            if (mDestroyOnReturn) {
                finish();
            }
        }
        return true;
    }

    /**
     * 密码已重置：通知找回密码的监听
     */
    protected void onPasswordReset() {
        FindPasswordManager.getInstance(this, mClientId, mClientSecret).doCallBack();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == ResourceUtil.getId(this, "passport_activity_base_title_left_iv")) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Steps back through the recovery pages first; once the password was reset the screen
        // simply closes.
        if (!mReturned && mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("clientId", mClientId);
        outState.putString("clientSecret", mClientSecret);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mWebView != null) {
            mWebView.destroy();
        }
    }
}

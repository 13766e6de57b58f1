/*
 * Shows the phone-number login or bind screen: the phone text, a button that asks
 * UnionPhoneLoginManager.getToken for a token, and two lines of agreement links that open in an
 * embedded WebView. setReturnResult writes the token or an error as this activity's result. The
 * screen then closes through the static finishInstance, which depends on mInstance being set in
 * onCreate. currentTap records whether a policy page is showing, so back either closes that page
 * or cancels the login. The third-party path returns only a thirdLogin flag.
 */
package com.evrovan.passportsdk.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.evrovan.passportsdk.IResponseUIListener;
import com.evrovan.passportsdk.LoginManagerFactory;
import com.evrovan.passportsdk.PassportConstant;
import com.evrovan.passportsdk.UnionPhoneLoginManager;
import com.evrovan.passportsdk.entity.UserEntity;
import com.evrovan.passportsdk.util.Logger;
import com.evrovan.passportsdk.util.ResourceUtil;
import com.evrovan.passportsdk.util.ViewUtil;
import com.evrovan.plus.SogouPlus;

import org.json.JSONObject;

public class UnionPhoneLoginActivity extends BaseActivity {
    protected static final String TAG = UnionPhoneLoginActivity.class.getSimpleName();

    /**
     * TAP_DEFAULT means the login view is showing; TAP_POLICY_WEB means the WebView is showing a
     * policy page over it.
     */
    protected static final int TAP_DEFAULT = 0;
    protected static final int TAP_POLICY_WEB = 1;
    protected Button btnLogin;

    protected WebView mWebView;
    protected TextView mPhoneScripTv, mPolicyTv1, mPolicyTv2;
    /**
     * Replaced in onCreate; any value other than PROVIDER_TYPE_CMCC selects the telecom tip,
     * policy name and link.
     */
    protected int providerType = 1;

    protected String mClientId;
    protected String mClientSecret;
    /**
     * Built once in initListener and passed to UnionPhoneLoginManager.getToken on each button
     * press.
     */
    protected IResponseUIListener uiListener = null;
    protected int currentTap;
    protected String mPrePhoneScrip;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentTap = TAP_DEFAULT;
        // finishInstance closes the screen through this static reference; a later onCreate
        // replaces it.
        mInstance = this;

        Intent intent = getIntent();
        providerType = intent ==null?1:intent.getIntExtra("providerType", 1);
        mPrePhoneScrip = intent ==null?"":intent.getStringExtra("securityphone");
        // If the shared user entity is null, both fields stay null and initPolicy builds the
        // agreement URLs from a null client id.
        if (LoginManagerFactory.userEntity != null) {
            mClientId = LoginManagerFactory.userEntity.getClientId();
            mClientSecret = LoginManagerFactory.userEntity.getClientSecret();
        }
        // initView must run before initPolicy, because initPolicy looks up views in the layout
        // that initView sets.
        initListener();
        initView();
        initPolicy();
    }

    private void initListener() {
        uiListener = new IResponseUIListener() {
            @Override
            public void onSuccess(JSONObject json) {
                try {
                    Logger.i(TAG, "onGetTokenComplete: " + json.toString() + ":time:" + System.currentTimeMillis());
                    String token = null;
                    String errMsg = PassportConstant.ERROR_MSG_DEFAULT;
                    int status = PassportConstant.ERR_CODE_UNKNOWN_ERR;
                    if (json != null) {
                        if (json.has("token")) {
                            token = json.optString("token");
                        }
                        status = json.optInt("status",PassportConstant.ERR_CODE_UNKNOWN_ERR);
                        errMsg = json.optString("errMsg",PassportConstant.ERROR_MSG_DEFAULT);
                    }
                    if(TextUtils.isEmpty(token)){
                        setReturnResult(status,errMsg,"");
                    }else{
                        setReturnResult(0,"",token);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    setReturnResult(PassportConstant.ERR_CODE_JSON_ERR,"JSON异常","");
                    SogouPlus.onException(e);
                }
                // The result is set first; hiding the loader and finishing are posted to the UI
                // thread, whichever thread delivers the callback.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideLoading();
                        finishInstance(false);
                    }
                });
            }

            @Override
            public void onFail(int status, String errMsg) {
                setReturnResult(status,errMsg,"");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideLoading();
                        finishInstance(false);
                    }
                });
            }
        };
    }

    protected void initView() {
        setContentView(ResourceUtil.getLayoutId(this, "passport_activity_union_phone_login"));
        setTitleLeftIv(ResourceUtil.getDrawableId(this, "passport_btn_back_normal"), new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // On the login view, back cancels with ERR_CODE_LOGIN_CANCEL_AUTH; while a policy
                // page is open, it only closes that page.
                if (currentTap == TAP_DEFAULT) {
                    setReturnResult(PassportConstant.ERR_CODE_LOGIN_CANCEL_AUTH,"用户取消授权","");
                    finishInstance(false);
                } else {
                    hidePolicyView();
                }
            }
        });
        setLoginTitle();
        // Only PROVIDER_TYPE_CMCC gets its own tip; every other type shows the telecom tip.
        if (providerType == UnionPhoneLoginManager.PROVIDER_TYPE_CMCC) {
            ((TextView)findViewById(ResourceUtil.getId(this,"passport_union_phone_tip"))).setText(ResourceUtil.getStringId(this,"passport_string_cmcc_auth_tip"));
        } else {
            ((TextView)findViewById(ResourceUtil.getId(this,"passport_union_phone_tip"))).setText(ResourceUtil.getStringId(this,"passport_string_telecom_auth_tip"));
        }
        mPhoneScripTv = (TextView) findViewById(ResourceUtil.getId(this,"passport_activity_union_phone_text_phone"));
        // Without phone text, a placeholder string is shown in its own color.
        if(!TextUtils.isEmpty(mPrePhoneScrip)){
            mPhoneScripTv.setText(mPrePhoneScrip);
        }else{
            mPhoneScripTv.setText(ResourceUtil.getStringId(this,"passport_string_no_pre_phone_num"));
            mPhoneScripTv.setTextColor(getResources().getColor(ResourceUtil.getColorId(this,"passport_color_no_pre_phone_num")));
        }
        btnLogin = (Button)findViewById(ResourceUtil.getId(this,"passport_activity_union_phone_login_button"));
        // isBindMobile picks the button label here, and also the title and the agreement prefix.
        btnLogin.setText(ResourceUtil.getStringId(this,UnionPhoneLoginManager.isBindMobile ? "passport_string_unionphone_bind": "passport_string_unionphone_login"));
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling the button stops a second tap from starting another getToken. It is
                // not re-enabled here, since both callbacks close the screen.
                btnLogin.setEnabled(false);
                showLoading();
                UnionPhoneLoginManager.getToken(UnionPhoneLoginActivity.this, uiListener);
            }
        });
    }

    /**
     * Delegates with a null entity, which makes the two-argument form fall back to
     * LoginManagerFactory.userEntity.
     */
    public void toThirdLogin(LoginManagerFactory.ProviderType providerType){
        toThirdLogin(providerType,null);
    }
    public void toThirdLogin(LoginManagerFactory.ProviderType providerType, UserEntity userEntity){
        // On success this screen closes with only the thirdLogin flag as its result, which
        // UnionPhoneAssistActivity finishes without a callback.
        UnionPhoneLoginManager unionPhoneLoginManager = (UnionPhoneLoginManager) LoginManagerFactory.getInstance(this).createLoginManager(this, LoginManagerFactory.userEntity, LoginManagerFactory.ProviderType.UNIONPHONE);
        unionPhoneLoginManager.toThirdLogin(this, providerType, userEntity ==null? LoginManagerFactory.userEntity: userEntity, new IResponseUIListener() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                finishInstance(true);
            }

            @Override
            public void onFail(int i, String s) {

            }
        });
    }

    protected void initPolicy() {
        mWebView = (WebView) findViewById(ResourceUtil.getId(this, "passport_activity_webview"));
        // JavaScript is enabled for the policy pages, while file access is turned off.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setAllowFileAccess(false);
        mWebView.getSettings().setTextSize(WebSettings.TextSize.NORMAL);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // From Lollipop on, the request overload delegates to the string overload, so both
                // follow one rule.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    return shouldOverrideUrlLoading(view, request.getUrl().toString());
                } else {
                    return super.shouldOverrideUrlLoading(view, request);
                }
            }

            // The user decides on an SSL error: one dialog button proceeds with the load, the
            // other cancels it.
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                ViewUtil.showSSLErrorAlert(UnionPhoneLoginActivity.this, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        handler.proceed();
                    }
                }, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                    }
                });
            }
        });

        mPolicyTv1 = (TextView) findViewById(ResourceUtil.getId(this, "passport_activity_login_policy2"));
        // The first line is the agreed text followed by the provider's policy name; the name alone
        // forms one link.
        String agreedText = getString(ResourceUtil.getStringId(this, "passport_string_agreed"));
        String carrierPolicyText = providerType == UnionPhoneLoginManager.PROVIDER_TYPE_CMCC ? getString(ResourceUtil.getStringId(this, "passport_string_cmcc_private_policy")) : getString(ResourceUtil.getStringId(this, "passport_string_telecom_private_policy"));
        StringBuilder sbText = new StringBuilder(agreedText).append(carrierPolicyText);

        SpannableString spannableString = new SpannableString(sbText.toString());
        // Color and click cover only the policy name after the prefix: with a 5-char agreedText,
        // chars 5 to the end.
        spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#6EA7E7")), agreedText.length(), spannableString.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

        // The page is chosen by the same PROVIDER_TYPE_CMCC test as the policy name, so the text
        // and the link always match.
        String url = providerType == UnionPhoneLoginManager.PROVIDER_TYPE_CMCC ? "https://wap.cmpassport.com/resources/html/contract.html" : "https://e.189.cn/sdk/agreement/detail.do?hidetop=true";
        spannableString.setSpan(new PolicyClick(url, "passport_string_title_private_policy"), agreedText.length(), spannableString.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        // LinkMovementMethod makes the ClickableSpans respond to taps; the transparent highlight
        // hides the press tint.
        mPolicyTv1.setMovementMethod(LinkMovementMethod.getInstance());
        mPolicyTv1.setHighlightColor(getResources().getColor(android.R.color.transparent));
        mPolicyTv1.setText(spannableString);

        mPolicyTv2 = (TextView) findViewById(ResourceUtil.getId(this, "passport_activity_login_policy1"));
        String agreePrefix = getString(ResourceUtil.getStringId(this,UnionPhoneLoginManager.isBindMobile ? "passport_string_bind_agree" : "passport_string_login_agree"));
        String agreementText = getString(ResourceUtil.getStringId(this, "passport_string_regist_agreement"));
        String privatePolicyText = getString(ResourceUtil.getStringId(this, "passport_string_regist_private_policy"));

        // Three parts: prefix, agreement and policy. The agreement link covers [len(agreePrefix),
        // len(agreePrefix)+len(agreementText)). The policy range starts at the first place
        // privatePolicyText occurs in sb.
        StringBuilder sb = new StringBuilder(agreePrefix).append(agreementText).append(privatePolicyText);
        SpannableString spannableString1 = new SpannableString(sb.toString());
        // The color covers everything after the prefix, so both links share it.
        spannableString1.setSpan(new ForegroundColorSpan(Color.parseColor("#6EA7E7")), agreePrefix.length(), spannableString1.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        spannableString1.setSpan(new PolicyClick(getArgeementUrl(mClientId), "passport_string_title_regist_page3"), agreePrefix.length(), agreePrefix.length() + agreementText.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        spannableString1.setSpan(new PolicyClick(getPrivatePolicyUrl(mClientId), "passport_string_title_private_policy"), sb.indexOf(privatePolicyText), sb.indexOf(privatePolicyText) + privatePolicyText.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        mPolicyTv2.setMovementMethod(LinkMovementMethod.getInstance());
        mPolicyTv2.setHighlightColor(getResources().getColor(android.R.color.transparent));
        mPolicyTv2.setText(spannableString1);
    }

    /**
     * Link span that opens url in the embedded WebView, under a title taken from the string
     * resource named titleId. The underline is removed, and the color comes from the separate
     * ForegroundColorSpan.
     */
    public class PolicyClick extends ClickableSpan {
        String url;
        private String titleId;

        public PolicyClick(String url, String titleId) {
            this.url = url;
            this.titleId = titleId;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setUnderlineText(false);
        }

        @Override
        public void onClick(View widget) {
            showPolicyView(url, titleId);
        }
    }

    /**
     * Setting TAP_POLICY_WEB is what makes back close this page instead of cancelling the login.
     */
    protected void showPolicyView(String url, String titleId) {
        currentTap = TAP_POLICY_WEB;
        setTitleTv(getString(ResourceUtil.getStringId(this, titleId)));
        getTitleRightTv().setVisibility(View.GONE);
        mWebView.loadUrl(url);
        mWebView.setVisibility(View.VISIBLE);
    }

    protected void hidePolicyView() {
        // Drops the current page before the view is hidden, then restores the login title and
        // state.
        mWebView.loadUrl("about:blank");
        mWebView.setVisibility(View.GONE);
        currentTap = TAP_DEFAULT;
        setLoginTitle();
    }

    protected void setLoginTitle() {
        setTitleTv(getString(ResourceUtil.getStringId(this, UnionPhoneLoginManager.isBindMobile ? "passport_string_phone_num_bind" : "passport_string_phone_num_login")));
    }

    @Override
    public void onBackPressed() {
        // Hardware back reuses the title back button's handler, so both follow the same
        // cancel-or-close-page rule.
        getTitleLeftIv().performClick();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the WebView when the screen is destroyed.
        if (mWebView != null) {
            mWebView.destroyDrawingCache();
            mWebView.clearFormData();
            mWebView.destroy();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private static UnionPhoneLoginActivity mInstance;

    /**
     * Does nothing once mInstance is null, so repeated calls finish only once. With thirdLogin,
     * the flag-only intent replaces any earlier result before finishing.
     */
    public static void finishInstance(boolean thirdLogin) {
        if(mInstance != null){
            if(thirdLogin) mInstance.setThirdReturnResult();
            mInstance.finish();
            mInstance = null;
        }
    }

    /**
     * The result code is always RESULT_OK; the outcome lives in the extras, where 0 with a token
     * means success. A later call overwrites an earlier result.
     */
    public void setReturnResult(int resultCode ,String resultMsg ,String token ){
        Intent intent1 = new Intent();
        intent1.putExtra("resultCode",resultCode);
        intent1.putExtra("errMsg",resultMsg);
        intent1.putExtra("token",token);
        setResult(RESULT_OK, intent1);
    }

    public void setThirdReturnResult(){
        Intent intent1 = new Intent();
        intent1.putExtra("thirdLogin",true);
        setResult(RESULT_OK, intent1);
    }
}

/*
 * Shows a single sign-on screen that lists the accounts UserInfoManager returns as tappable
 * avatars, and offers QQ, Sogou, WeChat and Weibo login plus phone registration. Tapping an avatar
 * starts a two-step exchange through SSOManager. First, obtainToken returns a voucher whose first
 * part is decrypted with the client secret into a token. Then obtainNewSgid returns a new sgid,
 * which is decrypted with that token. Success, cancel and fatal errors are reported to
 * SSOManager's listener before the page finishes; failures passed to dealFail with remove false,
 * and failed provider logins, leave the page open. Client id and secret are read from
 * LoginManagerFactory.userEntity in onCreate and passed to every SSOManager and RegistManager
 * call.
 */
package com.evrovan.passportsdk.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evrovan.passportsdk.IResponseUIListener;
import com.evrovan.passportsdk.LoginManagerFactory;
import com.evrovan.passportsdk.PassportConstant;
import com.evrovan.passportsdk.RegistManager;
import com.evrovan.passportsdk.SSOManager;
import com.evrovan.passportsdk.entity.UserInfoEntity;
import com.evrovan.passportsdk.log.LogManager;
import com.evrovan.passportsdk.prefs.UserInfoManager;
import com.evrovan.passportsdk.util.EnOrDecryped;
import com.evrovan.passportsdk.util.PreferenceUtil;
import com.evrovan.passportsdk.util.ResourceUtil;
import com.evrovan.passportsdk.util.Utils4UI;
import com.evrovan.passportsdk.view.PassportDynasticUserView;

import java.util.ArrayList;

import org.json.JSONObject;

public class SSOActivity extends BaseActivity implements View.OnClickListener {

    /**
     * TAG is also set as the view tag on each avatar image, which is how onClick tells avatars
     * apart from the fixed buttons.
     */
    private static final String TAG = SSOActivity.class.getSimpleName();
    /**
     * Request code given to registOnUI; onActivityResult acts only on results that come back with
     * it.
     */
    private static final int REQUESTCODE_REGIST = 0x1; 
   
    /**
     * One listener per login provider, built in initListeners and handed to that provider's login
     * call in onClick.
     */
    private IResponseUIListener mSogouListener;
    private IResponseUIListener mQQListener;
    private IResponseUIListener mWbListener;
    private IResponseUIListener mWxListener;
     
    /**
     * Container that initComponents fills with one PassportDynasticUserView per stored account.
     */
    private LinearLayout mDynasticUser;

    private TextView mSogouTv;
    private TextView mQqTv;
    private TextView mWbTv;
    private TextView mWxTv;
    private TextView mRegistTv;

    /**
     * These defaults are kept only when LoginManagerFactory.userEntity is null in onCreate;
     * otherwise both are replaced before any manager is created.
     */
    private String mClientId = "1100";
    private String mClientSecret = "";
    /**
     * Assigned in initComponents; dealFail, requestToken and requestSgid all use it, so none of
     * them may run before that assignment.
     */
    private SSOManager mSSOManager;

    /**
     * Unlike start, this adds no new-task flag, so the context passed in should be an Activity.
     */
    public static void actionToSSOActivity(Context from) {
        Intent intent = new Intent(from, SSOActivity.class);
        from.startActivity(intent);
    }

    /**
     * Opens the SSO screen from SSOManager.fastLogin with the account info another app gave
     * (extra "userInfo"). The context is the application context, so a new task is asked for. With
     * empty userInfo no extra is put and the screen lists the accounts it finds itself.
     */
    public static void start(Context context, String userInfo) {
        Intent intent = new Intent(context, SSOActivity.class);
        if (!TextUtils.isEmpty(userInfo)) {
            intent.putExtra("userInfo", userInfo);
        }
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * The credentials are read first because initComponents passes them to SSOManager.getInstance.
     * Views must be found before initListeners attaches handlers to them.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(ResourceUtil.getLayoutId(this, "passport_activity_sso"));
        if (null != LoginManagerFactory.userEntity) {
            mClientId = LoginManagerFactory.userEntity.getClientId();
            mClientSecret = LoginManagerFactory.userEntity.getClientSecret();
        }
        LogManager.getInstance(this).addProduct(TAG, "onCreate.create");
        initViews();
        initListeners();
        // This call may finish the activity at once when no stored account is found.
        initComponents();
    }

    private void initViews() {
        mDynasticUser = (LinearLayout) super.findViewById(ResourceUtil
                .getId(this, "passport_activity_sso_dynastic_user"));
        mQqTv = (TextView) super.findViewById(ResourceUtil.getId(this,
                "passport_activity_sso_login_ll1_qq"));
        mSogouTv = (TextView) super.findViewById(ResourceUtil.getId(this,
                "passport_activity_sso_login_ll1_sogou"));
        mWxTv = (TextView) super.findViewById(ResourceUtil.getId(this,
                "passport_activity_sso_login_ll1_wx"));
        mWbTv = (TextView) super.findViewById(ResourceUtil.getId(this,
                "passport_activity_sso_login_ll2_sina"));
        mRegistTv = (TextView) super.findViewById(ResourceUtil.getId(this,
                "passport_activity_sso_regist"));
    }

    private void initListeners() {
        mSogouTv.setOnClickListener(this);
        mQqTv.setOnClickListener(this);
        mWxTv.setOnClickListener(this);
        mWbTv.setOnClickListener(this);
        mRegistTv.setOnClickListener(this);

        // Passing this as the click listener sends back-arrow taps to onClick's cancel branch,
        // which onBackPressed also triggers.
        super.setTitleLeftIv(ResourceUtil
                .getDrawableId(this, "passport_btn_back"), this);
        
        // On success the provider result is passed on unchanged and the page closes. onFail only
        // logs, so the user can pick another option; the QQ, Weibo and WeChat listeners below
        // follow the same pattern.
        mSogouListener = new IResponseUIListener() {
            @Override
	    public void onSuccess(JSONObject result) {
                LogManager.getInstance(SSOActivity.this).addProduct(TAG,
                        "onSuccess.sogouListener.result");
                SSOManager.getInstance(SSOActivity.this, mClientId, mClientSecret)
                    .doListenerOnSucc(result);
                SSOActivity.this.finish();
	    }
		
            @Override
            public void onFail(int errCode, String errMsg) {
                 LogManager.getInstance(SSOActivity.this).addProduct(TAG, 
                        "onFail.sogouListener.errCode:" + errCode + "-errMsg:" + errMsg);
            }
        };

        mQQListener = new IResponseUIListener() {
            @Override
	    public void onSuccess(JSONObject result) {
                LogManager.getInstance(SSOActivity.this).addProduct(TAG,
                        "onSuccess.qqListener.result");
                SSOManager.getInstance(SSOActivity.this, mClientId, mClientSecret)
                    .doListenerOnSucc(result);
                SSOActivity.this.finish();
	    }
		
            @Override
            public void onFail(int errCode, String errMsg) {
                 LogManager.getInstance(SSOActivity.this).addProduct(TAG, 
                        "onFail.qqListener.errCode:" + errCode + "-errMsg:" + errMsg);
            }
        };

        mWbListener = new IResponseUIListener() {
            @Override
	    public void onSuccess(JSONObject result) {
                LogManager.getInstance(SSOActivity.this).addProduct(TAG,
                        "onSuccess.weiboListener.result");
                SSOManager.getInstance(SSOActivity.this, mClientId, mClientSecret)
                    .doListenerOnSucc(result);
                SSOActivity.this.finish();
	    }
		
            @Override
            public void onFail(int errCode, String errMsg) {
                 LogManager.getInstance(SSOActivity.this).addProduct(TAG, 
                        "onFail.weiboListener.errCode:" + errCode + "-errMsg:" + errMsg);
            }
        };

        mWxListener = new IResponseUIListener() {
            @Override
	    public void onSuccess(JSONObject result) {
                LogManager.getInstance(SSOActivity.this).addProduct(TAG,
                        "onSuccess.wxListener.result");
                SSOManager.getInstance(SSOActivity.this, mClientId, mClientSecret)
                    .doListenerOnSucc(result);
                SSOActivity.this.finish();
	    }
		
            @Override
            public void onFail(int errCode, String errMsg) {
                 LogManager.getInstance(SSOActivity.this).addProduct(TAG, 
                        "onFail.wxListener.errCode:" + errCode + "-errMsg:" + errMsg);
            }
        };
    }

    private void initComponents() {
        // Obtained with the credentials read in onCreate; it is set before the list check because
        // the failure branch calls dealFail, which uses this field.
        mSSOManager = SSOManager.getInstance(this, mClientId, mClientSecret);

        /** 缺省页面展示数据：标题 **/
        super.setTitleTv(getResources().getString(
                ResourceUtil.getStringId(this, "passport_string_title_sso")));

        /** 动态用户列表数据：存在，展示列表；不存在，失败退出 **/
        UserInfoManager manager = UserInfoManager.getInstance(this);
        // Called here with null for the user id, whereas onClick passes the tapped account's id
        // and uses the first entry returned.
        ArrayList<UserInfoEntity> userList = manager.getUserInfoList(
                null, LoginManagerFactory.userEntity);

        // A null list and an empty list both take the failure branch.
        if (null != userList && 0 < userList.size()) {
            int paddingLeft = getResources().getInteger(
                    ResourceUtil.getDiyId(this, "passport_dimen_sso_dynasticuser_padding_left",
                            "integer"));
            // With three or fewer accounts the container is centred; with four or more it keeps
            // the gravity from the layout. The cast requires the container's parent to be a
            // FrameLayout.
            if (3 >= userList.size()) {
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mDynasticUser.getLayoutParams();
                lp.gravity = Gravity.CENTER;
            }
            for (int i = 0; i < userList.size(); i++) {
                // Only the item's front image is tagged and wired to onClick. The item keeps its
                // UserInfoEntity, which onClick reads back after walking up from the image.
                PassportDynasticUserView item = new PassportDynasticUserView(this, userList.get(i));
                item.getFrontIv().setTag(TAG);
                item.getFrontIv().setOnClickListener(this);

                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // paddingLeft is an integer resource treated as dp and applied on both sides, so
                // two neighbours sit twice that far apart; for example, 10 gives a 20 dp gap.
                lp.leftMargin = Utils4UI.dip2px(this, paddingLeft);
                lp.rightMargin = Utils4UI.dip2px(this, paddingLeft);
                mDynasticUser.addView(item, lp);
            }
            LogManager.getInstance(this).addProduct(TAG, "initComponents.userList_" + userList.size());
        } else {
            // With remove true, dealFail reports ERR_CODE_USERINFO_NO_CONTENT to SSOManager's
            // listener and finishes the page.
            dealFail(PassportConstant.ERR_CODE_USERINFO_NO_CONTENT, "", true);
            this.finish();
        }
    }

    /**
     * Each id is resolved by resource name at click time and compared with the clicked view. A
     * view that matches none of the named ids falls to the last branch, which handles avatar
     * images.
     */
    public void onClick(View v) {
        int id = v.getId();
        LoginManagerFactory mFactory = LoginManagerFactory.getInstance(this);

        /** 动态用户列表点击：获取token，申请新的sgid，成功后退出当前页 */
        if (ResourceUtil.getId(this, "passport_activity_sso_login_ll1_qq") == id) {
            LogManager.getInstance(this).addProduct(TAG, "onClick.qq_loginBtn");
            // Each provider branch builds a login manager of its own type from the shared
            // userEntity and routes the result to that provider's listener.
            mFactory.createLoginManager(this, LoginManagerFactory.userEntity,
                    LoginManagerFactory.ProviderType.QQ)
                    .login(this, null, mQQListener, true);
        } else if (ResourceUtil.getId(this, "passport_activity_sso_login_ll1_sogou") == id) {
            LogManager.getInstance(this).addProduct(TAG, "onClick.sogou_loginBtn");
            mFactory.createLoginManager(this, LoginManagerFactory.userEntity,
                    LoginManagerFactory.ProviderType.SOGOU)
                    .login(this, null, mSogouListener, true);
        } else if (ResourceUtil.getId(this, "passport_activity_sso_login_ll1_wx") == id) {
            LogManager.getInstance(this).addProduct(TAG, "onClick.wx_loginBtn");
            mFactory.createLoginManager(this, LoginManagerFactory.userEntity,
                    LoginManagerFactory.ProviderType.WECHAT)
                    .login(this, null, mWxListener, true);
        } else if (ResourceUtil.getId(this, "passport_activity_sso_login_ll2_sina") == id) {
            LogManager.getInstance(this).addProduct(TAG, "onClick.weibo_loginBtn");
            mFactory.createLoginManager(this, LoginManagerFactory.userEntity,
                    LoginManagerFactory.ProviderType.WEIBO).login(this, null, mWbListener, true);
        } else if (ResourceUtil.getId(this, "passport_activity_sso_regist") == id) {
            LogManager.getInstance(this).addProduct(TAG, "onClick.passport_registBtn");

            RegistManager registManager = RegistManager.getInstance(this,
                    mClientId, mClientSecret);
            // The registration screen is started for a result, and its outcome arrives in
            // onActivityResult under REQUESTCODE_REGIST.
            registManager.registOnUI(RegistManager.AccountType.PHONE, this, REQUESTCODE_REGIST);
        } else if (ResourceUtil.getId(this, "passport_activity_base_title_left_iv") == id) {
            LogManager.getInstance(this).addProduct(TAG, "onClick.exitBtn");
            // Cancelling reports ERR_CODE_LOGIN_CANCEL to the caller's listener before the
            // activity closes with RESULT_CANCELED.
            SSOManager.getInstance(this, mClientId, mClientSecret)
                .doListenerOnFail(PassportConstant.ERR_CODE_LOGIN_CANCEL, "login cancel");
            setResult(RESULT_CANCELED);
            finish();
        } else {
            // Only avatar images carry TAG, so any other unmatched view is ignored.
            if (TAG.equals(v.getTag())) {
                ViewParent parent = v.getParent();
                // The tagged image may sit several levels below its PassportDynasticUserView, so
                // ancestors are walked until one is found or the chain ends.
                while (null != parent && !(parent instanceof PassportDynasticUserView)) {
                    parent = parent.getParent();
                }
                if (null != parent) {
                    PassportDynasticUserView item = (PassportDynasticUserView) parent;
                    // Loading stays visible until dealFail or requestSgid's success hides it.
                    showLoading();

                    // The list is queried again by the tapped account's id, and the sgid of the
                    // first entry returned is the one that is exchanged.
                    ArrayList<UserInfoEntity> userList = UserInfoManager.getInstance(
                            SSOActivity.this).getUserInfoList(item.getUserInfoEntity().getUserid(),
                                LoginManagerFactory.userEntity);
                    if (null == userList || 1 > userList.size()) {
                        // With remove false, only the loading indicator is hidden, and the page
                        // stays open so another account can be tried.
                        dealFail(PassportConstant.ERR_CODE_USERINFO_NO_CONTENT, "", false);
                        return;
                    }

                    String sgid = userList.get(0).getSgid();
                    LogManager.getInstance(this).addProduct(TAG, "onClick.ssoBtn_"
                        + userList.get(0).getUserid() + "_" + userList.get(0).getAccouttype()
                        + "_" + userList.get(0).getPackageName());

                    requestToken(sgid);
                }
            }
        }
    }

    /**
     * remove decides whether a failure ends the flow. True reports it to SSOManager's listener and
     * finishes; false only hides the loading indicator so the user can try again.
     */
    private void dealFail(int errCode, String errMsg, boolean remove) {
        hideLoading();
        if (remove) {
            mSSOManager.doListenerOnFail(errCode, errMsg);
            this.finish();
        }
    }

    /** 鉴权：获取token，用secret解密后申请新的sgid **/
    private void requestToken(final String sgid) {
        mSSOManager.obtainToken(new IResponseUIListener () {
	    @Override
	    public void onSuccess(JSONObject result) {
                // optString returns the default when the key is absent, so a missing voucher is
                // caught by the isEmpty check.
                String voucher = result.optString("voucher", "");
                if (TextUtils.isEmpty(voucher)) {
                    dealFail(PassportConstant.ERR_CODE_RESULT_FORMAT, "", false);
                    return;
                }
                // Splits on a literal '|' because the backslash escapes its regex meaning. For
                // example, "A|B" gives A, which is decrypted into the token key, and B, which is
                // sent as shared. Java's split drops trailing empty parts, so "A|" yields one part
                // and fails the check below.
                String[] vouchers = voucher.split("\\" + "|");
                if (null == vouchers || 2 > vouchers.length) {
                    dealFail(PassportConstant.ERR_CODE_RESULT_FORMAT, "", false);
                    return;
                }

                String tokenKey = "";
                try {
                    // A decryption error lands in the catch and is reported as a format error,
                    // with the page left open.
                    tokenKey = EnOrDecryped.decryptSSO(vouchers[0], mClientSecret);
                    requestSgid(sgid, tokenKey, vouchers[1]);
                } catch (Exception e) {
                    dealFail(PassportConstant.ERR_CODE_RESULT_FORMAT, "", false);
                    e.printStackTrace();
                }
	    }
		
            @Override
            public void onFail(int errCode, String errMsg) {
                // A failed token request ends the flow: remove true reports it and closes the
                // page.
                dealFail(errCode, errMsg, true);
            }
        });
    }

    /** 申请新的sgid：用token解密返回的新sgid，回调成功并退出当前页 **/
    private void requestSgid(final String sgid, final String token, final String shared) {
        // The old sgid, the decrypted token and the voucher's second part are sent together to
        // request a replacement sgid.
        mSSOManager.obtainNewSgid(sgid, token, shared, new IResponseUIListener () {
	    @Override
	    public void onSuccess(JSONObject result) {
                String newsgid = result.optString("newsgid", "");
                try {
                    // The new sgid is decrypted with the token from requestToken, not with the
                    // client secret.
                    newsgid = EnOrDecryped.decryptSSO(newsgid, token);

                    JSONObject resultObj = new JSONObject();
                    // The caller receives only the new sgid, under the key "sgid".
                    resultObj.put("sgid", newsgid);

                    // The loading indicator is hidden and success is reported before the page
                    // finishes.
                    hideLoading();
                    mSSOManager.doListenerOnSucc(resultObj);
                    SSOActivity.this.finish();
                } catch (Exception e) {
                    e.printStackTrace();
                    // This calls the listener's own onFail, so an undecryptable response is
                    // handled like a failed request: loading is hidden and the page stays open.
                    onFail(PassportConstant.ERR_CODE_RESULT_FORMAT, "");
                }
	    }
		
            @Override
            public void onFail(int errCode, String errMsg) {
                dealFail(errCode, errMsg, false);
            }
        });
    }

    /**
     * Stores a registration result. writeUserInfo runs first, so it still happens even if "sgid"
     * is absent. In that case getString throws, the exception is caught, and neither preference is
     * written. The object saved as userinfo has passport_id and sgid removed.
     */
    private void dealInfo(JSONObject resultObj) {
        try {
            UserInfoManager manager = UserInfoManager.getInstance(SSOActivity.this);
            manager.writeUserInfo(resultObj);

	    PreferenceUtil.setSgid(SSOActivity.this, resultObj.getString("sgid"));
	    resultObj.remove("passport_id");
            resultObj.remove("sgid");
	    String result = resultObj.toString();
            PreferenceUtil.setUserinfo(SSOActivity.this, result);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
   
    @Override
    public void onBackPressed() {
        // Performs a click on the title's left icon, so the back key takes the same cancel path as
        // tapping that icon: cancellation is reported to the listener instead of the page closing
        // silently.
        super.getTitleLeftIv().performClick();
    }

    /**
     * Only registration results are handled; a result code other than RESULT_OK leaves the page
     * open.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Bundle bundle;
        switch (requestCode) {
            case REQUESTCODE_REGIST:
                // A missing intent or bundle returns quietly and leaves the page open.
                if (RESULT_OK == resultCode) {
                    if (null == data) return;
                    bundle = data.getExtras();
                    if (null == bundle) return;
                    
                    try {
                        LogManager.getInstance(SSOActivity.this).addProduct(TAG, "onActivityResult.regist.start");

                        // The "result" extra must be a JSON string. A value of another type fails
                        // the cast and, like malformed JSON, is caught below, leaving the page
                        // open without notifying the listener.
                        JSONObject obj = new JSONObject((String) (bundle.get("result")));
                        // dealInfo must run before the listener call. It stores the sgid and
                        // strips it from a copy, so the listener gets obj whole.
                        dealInfo(new JSONObject(obj.toString()));
                        SSOManager.getInstance(SSOActivity.this, mClientId, mClientSecret)
                            .doListenerOnSucc(obj);

                        LogManager.getInstance(SSOActivity.this).addProduct(TAG,
                                "onActivityResult.regist.obj");
                        // The page closes only after success has been reported to the listener.
                        SSOActivity.this.finish();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
	    default: break;
        }
    }
}

/*
 * Runs a three-page phone-number registration screen: page 0 takes a phone number and requests an
 * SMS code, page 1 takes a password and that code and submits the registration, and page 2 shows
 * the user agreement or privacy policy in a WebView. Network callbacks from RegistManager never
 * touch views directly; they post numbered messages to the handler, which runs the resend
 * countdown, hides the loading view, switches pages, shows toasts and finishes the activity.
 * showPage sets each page's visibility and the title, then switchPage slides between adjacent
 * pages using four animations built once in initAnimations. Those animations share the single-slot
 * currentViews and previousViews arrays. onCreate must run initArgs before initListeners and
 * initViews before the other setup steps, because each later step reads fields the earlier one
 * fills.
 */
package com.evrovan.passportsdk.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrovan.passportsdk.IResponseUIListener;
import com.evrovan.passportsdk.LoginManagerFactory;
import com.evrovan.passportsdk.PassportConstant;
import com.evrovan.passportsdk.RegistManager;
import com.evrovan.passportsdk.entity.UserEntity;
import com.evrovan.passportsdk.log.LogManager;
import com.evrovan.passportsdk.util.AnimationUtil;
import com.evrovan.passportsdk.util.CommonUtil;
import com.evrovan.passportsdk.util.Logger;
import com.evrovan.passportsdk.util.ResourceUtil;
import com.evrovan.passportsdk.util.ViewUtil;
import com.evrovan.passportsdk.view.PassportDialogCheckCode;
import com.evrovan.passportsdk.view.PassportTextViewWithClean;

import org.json.JSONObject;

// 手机号码注册页面
/**
 * 0 第一页：填写账户
 * 1 第二页：填写密码
 * 2 第三页：协议
 */
public class RegistActivity extends BaseActivity implements View.OnClickListener,
        View.OnFocusChangeListener {
    /**
     * Used as the tag for every LogManager and Logger entry written by this screen.
     */
    private static final String TAG = RegistActivity.class.getSimpleName();

    public static final String REGIST_TYPE = "type";

    // 页面标记位
    public static final int PAGE_ACCOUNT = 0;
    /**
     * These values match the literal 0, 1 and 2 that showPage, onBackPressed and the title-button
     * branch of onClick compare against currentPage.
     */
    public static final int PAGE_PSW = 1;
    public static final int PAGE_PROTOCOL = 2;

    /**
     * Obtained in initArgs from the client id and secret; it does the phone, password and code
     * format checks as well as the SMS and registration requests.
     */
    private RegistManager registManager;
    /**
     * Read from the launch intent, or from the saved state after recreation; also passed to the
     * check-code dialog and used to build both policy URLs.
     */
    private String clientId;
    private String clientSecret;
    private RelativeLayout accountPage;
    private RelativeLayout passwordPage;
    private RelativeLayout protocolPage;
    private PassportTextViewWithClean accountEditText;
    private Button accountButton;
    private PassportTextViewWithClean passwordEditText;
    private PassportTextViewWithClean verifyCodeEditText;
    private Button retrieveButton;
    private Button acceptButton;
    private TextView readButton;
    private TextView privatePolicyView;
    private WebView protocolWebView;
    private CheckBox protocolCheckBox;
    /**
     * Set only after the page-0 format check passes, then reused by the resend button, the
     * check-code dialog and the registration request.
     */
    private String phone;
    private String password;
    private String verifyCode;
    /**
     * Which page is showing, 0 to 2; back navigation and the title button step down one page from
     * this value.
     */
    private int currentPage;
    /**
     * Set by onClick just before showPage(2): 1 loads the user agreement, any other value loads
     * the privacy policy.
     */
    private int policyType;
    /**
     * Seconds left before the resend button is enabled again; set to 60 when a code is sent and
     * counted down by handler message 0.
     */
    private int countdownSeconds = 0;
    private IResponseUIListener sendCodeListener;
    private IResponseUIListener registListener;
    private AnimationUtil slideInFromRight;
    private AnimationUtil slideOutToLeft;
    private AnimationUtil slideInFromLeft;
    private AnimationUtil slideOutToRight;
    /**
     * Each array holds one page, filled by switchPage before the animations start, so the
     * listeners attached once in initAnimations always act on the pages of the current transition.
     */
    private View[] currentViews;
    private View[] previousViews;
    /**
     * Created lazily on the first too-frequent failure and reused afterwards; the phone and sign
     * given to its constructor are the ones from that first creation, while showDialog receives
     * the current phone each time.
     */
    private PassportDialogCheckCode checkCodeDialog;


    /**
     * Puts the id and secret under the same keys that initArgs reads back; the outcome comes back
     * to the caller's onActivityResult with the given request code.
     */
    public static void start(Activity activity, String clientId, String clientSecret, int requestCode) {
        Intent intent = new Intent();
        intent.setClass(activity, RegistActivity.class);
        intent.putExtra("clientId", clientId);
        intent.putExtra("clientSecret", clientSecret);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Same as start.
     */
    public static void actionToRegistActivityForResult(Activity fromActivity,
            String clientId, String clientSecret, int requestCode) {
        start(fromActivity, clientId, clientSecret, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout and all views are looked up by resource name through ResourceUtil rather than
        // by generated R constants.
        super.setContentView(ResourceUtil.getLayoutId(this, "passport_activity_regist"));
        LogManager.getInstance(this).addProduct(TAG, "onCreate.create");
        // A fresh launch reads the intent extras; a recreated activity reads the values that
        // onSaveInstanceState stored under the same keys.
        if(savedInstanceState == null) {
            initArgs(super.getIntent().getExtras());
        } else {
            initArgs(savedInstanceState);
        }
        // initViews calls showPage(0) while currentPage is still 0, so switchPage matches no
        // branch and does not need the animation arrays that initAnimations creates next.
        initViews();
        initAnimations();
        initListeners();
        fillSavedAccount();
        // Only a shared user entity whose agree flag is false unticks the checkbox; otherwise the
        // checkbox keeps its layout state. The change listener set in initListeners then disables
        // the accept button.
        UserEntity userEntity = LoginManagerFactory.userEntity; 
        if(userEntity != null) {
            if (!userEntity.isPassportRegisterAgreeFlag()) {
                protocolCheckBox.setChecked(false);
            }
        }
    }

    /**
     * A null bundle leaves the id and secret null, yet a RegistManager is still requested with
     * those nulls.
     */
    private void initArgs(Bundle bundle) {
        if (bundle != null) {
            clientId = bundle.getString("clientId");
            clientSecret = bundle.getString("clientSecret");
        }
        registManager = RegistManager.getInstance(this, clientId, clientSecret);
    }

    private void initViews() {
        accountPage = (RelativeLayout) super.findViewById(ResourceUtil.getId(this, "passport_activity_regist_page_account"));
        passwordPage = (RelativeLayout) super.findViewById(ResourceUtil.getId(this, "passport_activity_regist_page_psw"));
        protocolPage = (RelativeLayout) super.findViewById(ResourceUtil.getId(this, "passport_activity_regist_page_protocol"));
        accountEditText = (PassportTextViewWithClean) super.findViewById(ResourceUtil.getId(this, "passport_activity_regist_page_account_et"));
        accountButton = (Button) super.findViewById(ResourceUtil.getId(this, "passport_activity_regist_page_account_btn"));
        passwordEditText = (PassportTextViewWithClean) super.findViewById(ResourceUtil.getId(this, "passport_activity_regist_page_psw_psw_et"));
        verifyCodeEditText = (PassportTextViewWithClean) super.findViewById(ResourceUtil.getId(this, "passport_activity_regist_page_psw_verifycode_et"));
        retrieveButton = (Button) super.findViewById(ResourceUtil.getId(this, "passport_activity_regist_page_psw_retrieve_btn"));
        acceptButton = (Button) super.findViewById(ResourceUtil.getId(this, "passport_activity_regist_page_psw_accept_btn"));
        readButton = (TextView) super.findViewById(ResourceUtil.getId(this, "passport_activity_regist_page_psw_read_btn"));
        privatePolicyView = (TextView) findViewById(ResourceUtil.getId(this, "passport_activity_regist_page_private_policy"));
        protocolWebView = (WebView) super.findViewById(ResourceUtil.getId(this, "passport_activity_regist_page_protocol_wv"));
        protocolCheckBox = (CheckBox) findViewById(ResourceUtil.getId(this, "passport_activity_regist_page_check_protocol"));
        // JavaScript is turned on for the agreement and privacy pages loaded on page 2.
        protocolWebView.getSettings().setJavaScriptEnabled(true);
        protocolWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false keeps every link click inside this WebView instead of handing
                // the URL to another app.
                return false;
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler sslErrorHandler, SslError sslError) {
                // The user chooses in an alert: the first listener passed continues loading
                // despite the certificate error, the second cancels the load.
                ViewUtil.showSSLErrorAlert(RegistActivity.this,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                sslErrorHandler.proceed();
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                sslErrorHandler.cancel();
                            }
                        });
            }
        });
        // Registration always opens on the phone-number page.
        showPage(0);
    }

    private void initListeners() {
        accountButton.setOnClickListener(this);
        retrieveButton.setOnClickListener(this);
        acceptButton.setOnClickListener(this);
        readButton.setOnClickListener(this);
        privatePolicyView.setOnClickListener(this);

        // Both action buttons start disabled; the text watchers below enable them once their
        // fields are filled.
        accountButton.setEnabled(false);
        acceptButton.setEnabled(false);

        // The account watcher observes only the phone field and toggles only the account button,
        // with the number-length limit passed along.
        accountEditText.addTextChangedListener(ViewUtil.getNewEditTextListener(accountEditText.getEditText(), new EditText[]{accountEditText.getEditText()}, new TextView[]{accountButton}, PassportConstant.LIMIT_SIZE_NUM));
        // The password and code watchers each get both fields, the accept button and the checkbox,
        // so an edit to either field re-evaluates the same button; the code field passes 0 as its
        // limit while the password passes the password limit.
        passwordEditText.addTextChangedListener(ViewUtil.getNewEditTextListener(passwordEditText.getEditText(), new EditText[]{passwordEditText.getEditText(), verifyCodeEditText.getEditText()}, new TextView[]{acceptButton}, protocolCheckBox, PassportConstant.LIMIT_SIZE_PSW));
        verifyCodeEditText.addTextChangedListener(ViewUtil.getNewEditTextListener(verifyCodeEditText.getEditText(), new EditText[]{passwordEditText.getEditText(), verifyCodeEditText.getEditText()}, new TextView[]{acceptButton}, protocolCheckBox, 0));

        // Ticking enables the accept button only when both fields are non-empty, for example a
        // password "abc" with an empty code leaves it disabled; unticking always greys it out and
        // disables it.
        protocolCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    String password = passwordEditText.getEditString();
                    String verifyCode = verifyCodeEditText.getEditString();
                    if (!TextUtils.isEmpty(password) && !TextUtils.isEmpty(verifyCode)) {
                        acceptButton.setTextColor(getResources().getColor(ResourceUtil.getColorId(RegistActivity.this, "passport_color_view_linkedbtn_btn_enable")));
                        acceptButton.setEnabled(true);
                    }
                } else {
                    acceptButton.setTextColor(getResources().getColor(ResourceUtil.getColorId(RegistActivity.this, "passport_color_view_linkedbtn_btn_disable")));
                    acceptButton.setEnabled(false);
                }
            }
        });

        // Shared by the account button and the resend button, so a first send and a resend both
        // restart the countdown and land on page 1.
        sendCodeListener = new IResponseUIListener() {
            @Override
            public void onSuccess(JSONObject jsonObj) {
                LogManager.getInstance(RegistActivity.this).addProduct(TAG,
                        "onSuccess.VerifyCodeListener.result");

                LogManager.getInstance(RegistActivity.this).addProduct(TAG,
                        "onSuccess().VerifyCodeListener.toPagePsw");

                // Pending ticks are removed before resetting to 60, so repeated sends never leave
                // two countdowns running; then message 0 starts the countdown, 1 hides loading and
                // 2 shows page 1.
                handler.removeMessages(0);
                countdownSeconds = 60;
                handler.sendEmptyMessage(0);
                handler.sendEmptyMessage(1);
                handler.sendEmptyMessage(2);
            }

            @Override
            public void onFail(int errorCode, String errorMsg) {
                // Loading is hidden first on every failure, whichever branch follows.
                handler.sendEmptyMessage(1);
                LogManager
                        .getInstance(RegistActivity.this)
                        .addProduct(
                                TAG,
                                "onSuccess.VerifyCodeListener.errCode:"
                                        + errorCode + "    errMsg:" + errorMsg);

                // 需要图片验证码 弹框提示
                if (errorCode == PassportConstant.ERR_CODE_LOGIN_OFTEN) {
                    // On a too-frequent error, an MD5 of the current millisecond timestamp string
                    // is passed as the sign, and an image check-code dialog is shown for the
                    // stored phone.
                    long time = System.currentTimeMillis();
                    String msg = time + "";
                    String sign = CommonUtil.String2MD5(msg);

                    if (checkCodeDialog == null) {
                        checkCodeDialog = new PassportDialogCheckCode(RegistActivity.this, clientId,
                                clientSecret, phone, sign, new IResponseUIListener() {
                            @Override
                            public void onSuccess(JSONObject jsonObj) {
                                // A null result only hides loading; otherwise the countdown
                                // restarts and page 1 is shown, as in the outer success path.
                                handler.sendEmptyMessage(1);
                                if (jsonObj == null) {
                                    return;
                                }

                                LogManager
                                        .getInstance(RegistActivity.this)
                                        .addProduct(
                                                TAG,
                                                "onSuccess.onSuccess.VerifyCodeListener.toPagePsw");

                                handler.removeMessages(0);
                                countdownSeconds = 60;
                                handler.sendEmptyMessage(0);
                                handler.sendEmptyMessage(2);
                            }

                            @Override
                            public void onFail(int errorCode, String errorMsg) {
                                // A failed check-code attempt hides loading and shows the server
                                // message through message 3, which falls back to the default text
                                // when it is empty.
                                handler.sendEmptyMessage(1);
                                Message msg = handler.obtainMessage(3, errorMsg);
                                handler.sendMessage(msg);
                            }
                        });
                    }
                    checkCodeDialog.showDialog(phone);

                } else {
                    // Any other error code just shows the returned message, or the default one
                    // when it is empty.
                    Message msg = handler.obtainMessage(3, errorMsg);
                    handler.sendMessage(msg);
                }
            }
        };
        // Used only by the accept button; success always ends with message 4, which finishes the
        // activity.
        registListener = new IResponseUIListener() {
            @Override
            public void onSuccess(JSONObject jsonObj) {
                handler.sendEmptyMessage(1);
                LogManager.getInstance(RegistActivity.this).addProduct(TAG,
                        "onSuccess.RegistListener.result");
                // When the manager has a UI listener registered, the result goes to it; otherwise
                // the JSON text is returned to the caller as the "result" extra with RESULT_OK.
                if (registManager != null && registManager.isSetUiListener()) {
                    registManager.dealRegisterResult(jsonObj);
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("result", jsonObj.toString());
                    RegistActivity.this.setResult(Activity.RESULT_OK, intent);
                }
                handler.sendEmptyMessage(4);
            }

            @Override
            public void onFail(int errorCode, String errorMsg) {
                // Failure keeps the user on page 1 and only shows a toast, so the fields stay
                // filled for another attempt.
                handler.sendEmptyMessage(1);
                LogManager.getInstance(RegistActivity.this).addProduct(TAG,
                        "onSuccess.RegistListener.errCode:" + errorCode
                                + "    errMsg:" + errorMsg);
                Message msg = handler.obtainMessage(3, errorMsg);
                handler.sendMessage(msg);
            }
        };
    }

    private void initAnimations() {
        // Single-slot holders that switchPage overwrites on each transition.
        currentViews = new View[1];
        previousViews = new View[1];

        slideInFromRight = new AnimationUtil();
        // Slides in from one full screen width to the right to position zero over 300 ms; the
        // other three animations mirror this with the sign and the start or end swapped.
        slideInFromRight.setTranslate(RegistActivity.this.getResources().getDisplayMetrics().widthPixels, 0, 0, 0);
        slideInFromRight.setDuration(300);

        slideOutToLeft = new AnimationUtil();
        slideOutToLeft.setTranslate(0, 0, -RegistActivity.this.getResources().getDisplayMetrics().widthPixels, 0);
        slideOutToLeft.setDuration(300);

        slideInFromLeft = new AnimationUtil();
        slideInFromLeft.setTranslate(-RegistActivity.this.getResources().getDisplayMetrics().widthPixels, 0, 0, 0);
        slideInFromLeft.setDuration(300);

        slideOutToRight = new AnimationUtil();
        slideOutToRight.setTranslate(0, 0, RegistActivity.this.getResources().getDisplayMetrics().widthPixels, 0);
        slideOutToRight.setDuration(300);

        slideInFromRight.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
                // The incoming page is made visible as soon as the slide starts, so it is drawn
                // while moving in.
                if (currentViews != null && currentViews.length > 0) {
                    currentViews[0].setVisibility(View.VISIBLE);
                }
            }
        });
        slideOutToLeft.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // The outgoing page is hidden only after it has fully slid off, so it stays drawn
                // during the animation.
                if (previousViews != null && previousViews.length > 0) {
                    previousViews[0].setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
        slideInFromLeft.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
                if (currentViews != null && currentViews.length > 0) {
                    currentViews[0].setVisibility(View.VISIBLE);
                }
            }
        });
        slideOutToRight.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                if (previousViews != null && previousViews.length > 0) {
                    previousViews[0].setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
    }

    /**
     * Prefills the phone field from the shared user entity when it holds a non-empty account; the
     * account text watcher then reacts to that text.
     */
    private void fillSavedAccount() {
        if (LoginManagerFactory.userEntity != null && !TextUtils.isEmpty(LoginManagerFactory.userEntity.getUserAccount())) {
            LogManager.getInstance(RegistActivity.this).addProduct(
                    TAG,
                    "initComponents.setAccount:"
                            + LoginManagerFactory.userEntity.getUserAccount());
            accountEditText.setEditString(LoginManagerFactory.userEntity.getUserAccount());
        }
    }

    /**
     * Created on the main thread along with the activity, so every message runs on the UI thread:
     * 0 countdown tick, 1 hide loading, 2 show page 1, 3 toast, 4 finish.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // Each tick decrements first and then shows the value, so a start of 60
                    // displays 59s, 58s and so on, one per second, until 0 re-enables the button
                    // with its plain label.
                    if (countdownSeconds > 0) {
                        countdownSeconds--;
                        retrieveButton.setEnabled(false);
                        String label = RegistActivity.this.getString(ResourceUtil.getStringId(RegistActivity.this, "passport_string_content_regist_retrieve_verifycode_btn"));
                        retrieveButton.setText(label + "(" + countdownSeconds + "s)");
                        retrieveButton.setBackgroundResource(ResourceUtil.getColorId(RegistActivity.this, "passport_color_activity_regist_page_psw_retrieve_btn_disable"));
                        // Schedules the next tick; onDestroy removes these so no tick reaches the
                        // views after destruction.
                        handler.sendEmptyMessageDelayed(0, 1000);
                    } else {
                        retrieveButton.setEnabled(true);
                        retrieveButton.setText(RegistActivity.this.getString(ResourceUtil.getStringId(RegistActivity.this, "passport_string_content_regist_retrieve_verifycode_btn")));
                        retrieveButton.setBackgroundResource(ResourceUtil.getColorId(RegistActivity.this, "passport_color_activity_regist_page_psw_retrieve_btn_enable"));
                    }
                    break;
                case 1:
                    hideLoading();
                    break;
                case 2:
                    showPage(1);
                    break;
                case 3:
                    // msg.obj carries the error text from the network callbacks; an empty or null
                    // text falls back to the default error message.
                    String msgInfo = (String) msg.obj;
                    if (!TextUtils.isEmpty(msgInfo)) {
                        setToastTv(msgInfo + "");
                    } else {
                        setToastTv(PassportConstant.ERROR_MSG_DEFAULT);
                    }
                    break;
                case 4:
                    // Finishes after the registration result has been delivered, either to the
                    // manager's listener or through setResult.
                    RegistActivity.this.finish();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Hides the keyboard, remembers the old page, sets the visibility and title of the new one,
     * then animates from old to new. A number outside 0 to 2 changes nothing and switchPage then
     * does nothing.
     */
    private void showPage(int pageNumber) {
        this.hideKeyboard();

        int prePageNumber = this.currentPage;
        if (pageNumber == 0) {
            currentPage = 0;
            accountPage.setVisibility(View.VISIBLE);
            passwordPage.setVisibility(View.INVISIBLE);
            protocolPage.setVisibility(View.INVISIBLE);
            super.setTitleLeftIv(ResourceUtil.getDrawableId(this, "passport_btn_back"), this);
            super.setTitleTv(getString(ResourceUtil.getStringId(this, "passport_string_title_regist_page1")));
        } else if (pageNumber == 1) {
            currentPage = 1;
            accountPage.setVisibility(View.INVISIBLE);
            passwordPage.setVisibility(View.VISIBLE);
            protocolPage.setVisibility(View.INVISIBLE);
            super.setTitleLeftIv(ResourceUtil.getDrawableId(this, "passport_btn_back"), this);
            super.setTitleTv(getString(ResourceUtil.getStringId(this, "passport_string_title_regist_page2")));
        } else if (pageNumber == 2) {
            currentPage = 2;
            accountPage.setVisibility(View.INVISIBLE);
            passwordPage.setVisibility(View.INVISIBLE);
            protocolPage.setVisibility(View.VISIBLE);
            super.setTitleLeftIv(ResourceUtil.getDrawableId(this, "passport_btn_back"), this);
            if (policyType == 1) {
                super.setTitleTv(getString(ResourceUtil.getStringId(this, "passport_string_title_regist_page3")));
                // The agreement or privacy-policy URL is built from the client id and loaded again
                // each time page 2 is shown.
                protocolWebView.loadUrl(getArgeementUrl(clientId));
            } else {
                super.setTitleTv(getString(ResourceUtil.getStringId(this, "passport_string_title_private_policy")));
                protocolWebView.loadUrl(getPrivatePolicyUrl(clientId));
            }
        }
        switchPage(prePageNumber, currentPage);
    }

    /**
     * Animates only between neighbouring pages: moving forward slides the old page out to the left
     * and the new one in from the right, moving back does the reverse. For example, 1 to 2 slides
     * the password page left and the protocol page in from the right; the same page or 0 to 2 gets
     * no animation.
     */
    private void switchPage(int prePageNumber, int currentPageNumber) {
        if (prePageNumber == 0 && currentPageNumber == 1) {
            currentViews[0] = passwordPage;
            previousViews[0] = accountPage;

            previousViews[0].setAnimation(slideOutToLeft);
            currentViews[0].setAnimation(slideInFromRight);
            previousViews[0].startAnimation(slideOutToLeft);
            currentViews[0].startAnimation(slideInFromRight);
        } else if (prePageNumber == 1 && currentPageNumber == 0) {
            currentViews[0] = accountPage;
            previousViews[0] = passwordPage;

            previousViews[0].setAnimation(slideOutToRight);
            currentViews[0].setAnimation(slideInFromLeft);
            previousViews[0].startAnimation(slideOutToRight);
            currentViews[0].startAnimation(slideInFromLeft);
        } else if (prePageNumber == 1 && currentPageNumber == 2) {
            currentViews[0] = protocolPage;
            previousViews[0] = passwordPage;

            previousViews[0].setAnimation(slideOutToLeft);
            currentViews[0].setAnimation(slideInFromRight);
            previousViews[0].startAnimation(slideOutToLeft);
            currentViews[0].startAnimation(slideInFromRight);
        } else if (prePageNumber == 2 && currentPageNumber == 1) {
            currentViews[0] = passwordPage;
            previousViews[0] = protocolPage;

            previousViews[0].setAnimation(slideOutToRight);
            currentViews[0].setAnimation(slideInFromLeft);
            previousViews[0].startAnimation(slideOutToRight);
            currentViews[0].startAnimation(slideInFromLeft);
        }
    }

    @Override
    public void onBackPressed() {
        // Loading is hidden first, so a pending request's spinner never outlives the page it was
        // started on.
        hideLoading();
        if (currentPage == 0) {
            LogManager.getInstance(this).addProduct(TAG, "onBackPressed.exit");
            // Leaving from page 0 sets no result, so the caller gets Android's default
            // RESULT_CANCELED unless a result was set earlier.
            super.finish();
        } else if (currentPage == 1) {
            LogManager.getInstance(this).addProduct(TAG,
                    "onBackPressed.toPageAccount");
            showPage(0);
        } else if (currentPage == 2) {
            LogManager.getInstance(this).addProduct(TAG,
                    "onBackPressed.toPagePsw");
            showPage(1);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Any key press hides the loading view before normal key handling.
        hideLoading();
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Stops the countdown ticks and releases the WebView before the activity is torn down.
        handler.removeMessages(0);
        protocolWebView.destroy();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Keeps the soft keyboard from staying open while the activity is in the background.
        hideKeyboard();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the id and secret so that initArgs can rebuild the RegistManager after recreation.
        Logger.d(TAG, "[onSaveInstanceState] clientId=" + clientId);
        outState.putString("clientId", clientId);
        outState.putString("clientSecret", clientSecret);
    }

    @Override
    public void onClick(View v) {
        // Each branch compares the clicked view's id against an id looked up by resource name.
        int id = v.getId();
        if (id == ResourceUtil.getId(this, "passport_activity_regist_page_account_btn")) {
            LogManager.getInstance(this).addProduct(TAG, "onClick.getVerifyCodeBtn");
            Editable accountEditable = accountEditText.getEditText().getEditableText();
            if (null == accountEditable) {
                return;
            }
            // A result greater than 0 means the phone failed the format check; the toast uses the
            // manager's message, or the default when that message is empty.
            int errorCode = registManager.formatCheck(RegistManager.FormatCheckType.PHONE, accountEditable.toString());
            if (errorCode > 0) {
                String errorMsg = registManager.getErrorMsg(errorCode);
                if (!TextUtils.isEmpty(errorMsg)) {
                    super.setToastTv(errorMsg);
                } else {
                    super.setToastTv(PassportConstant.ERROR_MSG_DEFAULT);
                }
                return;
            }
            // Stored before the request so that the resend button, the dialog and the registration
            // request use the same number.
            phone = accountEditable.toString();
            super.showLoading();
            registManager.sendSmsCode(RegistManager.AccountType.PHONE, phone, null, null, sendCodeListener);
        } else if (id == ResourceUtil.getId(this, "passport_activity_regist_page_psw_retrieve_btn")) {
            LogManager.getInstance(this).addProduct(TAG, "onClick.retrieveVerifyCodeBtn");
            // Resends to the stored phone without a format check or a loading view; the countdown
            // keeps this button disabled until it reaches 0.
            registManager.sendSmsCode(RegistManager.AccountType.PHONE, phone, null, null, sendCodeListener);
        } else if (id == ResourceUtil.getId(this, "passport_activity_regist_page_psw_accept_btn")) {
            LogManager.getInstance(this).addProduct(TAG, "onClick.registBtn");
            Editable passwordEditable = passwordEditText.getEditText().getEditableText();
            if (null == passwordEditable) {
                return;
            }
            // Checks the password first and then the code; the first failure shows its message and
            // stops, and unlike the phone branch there is no fallback to the default text.
            int errorCode = registManager.formatCheck(RegistManager.FormatCheckType.PASSWORD, passwordEditable.toString());
            if (errorCode > 0) {
                super.setToastTv(registManager.getErrorMsg(errorCode));
                return;
            }
            password = passwordEditable.toString();
            Editable verifycodeEditable = verifyCodeEditText.getEditText().getEditableText();
            if (null == verifycodeEditable) {
                return;
            }
            int errorCode2 = registManager.formatCheck(RegistManager.FormatCheckType.VERIFYCODE, verifycodeEditable.toString());
            if (errorCode2 > 0) {
                super.setToastTv(registManager.getErrorMsg(errorCode2));
                return;
            }
            verifyCode = verifycodeEditable.toString();
            super.showLoading();
            // Both values passed here come from the checks above and the phone from page 0.
            registManager.regist(RegistManager.AccountType.PHONE, phone, password, verifyCode, registListener);
        } else if (id == ResourceUtil.getId(this, "passport_activity_regist_page_psw_read_btn")) {
            LogManager.getInstance(this).addProduct(TAG, "onClick.toPageProtocol");
            // 1 makes page 2 load the user agreement; the privacy-policy link below sets 2.
            policyType = 1;
            showPage(2);
        } else if (id == ResourceUtil.getId(this, "passport_activity_regist_page_private_policy")) {
            policyType = 2;
            showPage(2);
        } else if (id == ResourceUtil.getId(this, "passport_activity_base_title_left_iv")) {
            if (currentPage == 0) {
                LogManager.getInstance(this).addProduct(TAG,
                        "onClick.exitBtn.toExit");
                setResult(Activity.RESULT_CANCELED);
                super.finish();
            } else if (currentPage == 1) {
                LogManager.getInstance(this).addProduct(TAG,
                        "onClick.exitBtn.toPageAccount");
                showPage(0);
            } else if (currentPage == 2) {
                LogManager.getInstance(this).addProduct(TAG,
                        "onClick.exitBtn.toPagePsw");
                showPage(1);
            }
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Only logs focus changes for the three input fields, by resource-name id; no other view
        // changes.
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
     * Uses the phone field's window token; all three pages share one window, so this hides the
     * keyboard whichever field has focus.
     */
    private void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(accountEditText.getWindowToken(), 0);
    }
}
